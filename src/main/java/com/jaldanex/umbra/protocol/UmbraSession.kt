/*
 * One transport session to the Umbra server. connect() dials bundle.server over TLS (bound to the
 * preferred underlying network when there is one), applies the bundle's pin rules, runs the
 * client handshake and keeps the server hello and the session keys. Records then go out through
 * SessionKeys over a CoalesceOutputStream with its periodic flush, and come in through SessionKeys
 * from the TLS input. close() closes the dialled socket, which ends a blocked readRecord.
 */
package com.jaldanex.umbra.protocol

import android.net.Network
import android.net.VpnService
import android.os.Build
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class UmbraSession(
    private val bundle: Bundle,
    private val vpnService: VpnService,
    private val preferred: Network?,
) {
    /** Set by connect() once the handshake has opened the server's hello. */
    var hello: ServerHello? = null
        private set
    private val raw = Socket()
    private lateinit var keys: SessionKeys
    private lateinit var input: InputStream
    private lateinit var output: CoalesceOutputStream

    /**
     * With tls_cert_pin the chain is not checked against CAs: the SHA-256 of the server
     * certificate's SubjectPublicKeyInfo, in hex, must equal the pin. tls_insecure without a pin
     * is refused before dialling.
     */
    fun connect() {
        val pin = bundle.tlsCertPin
        check(pin.isNotBlank() || !bundle.tlsInsecure) { "tls_insecure is not allowed" }
        val host = bundle.server.substringBeforeLast(':')
        val port = bundle.server.substringAfterLast(':').toInt()
        try {
            preferred?.bindSocket(raw)
            // Protected before the dial as well, so a redial with the TUN up and no preferred
            // network does not route into the tunnel itself.
            vpnService.protect(raw)
            raw.connect(InetSocketAddress(host, port), TIMEOUT_MS)
            raw.soTimeout = TIMEOUT_MS
            val factory = if (pin.isBlank()) SSLSocketFactory.getDefault() as SSLSocketFactory
                else SSLContext.getInstance("TLS").apply { init(null, arrayOf(AcceptAll), SecureRandom()) }.socketFactory
            val tls = factory.createSocket(raw, host, port, true) as SSLSocket
            if (pin.isBlank()) tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            tls.startHandshake()
            if (pin.isNotBlank()) {
                val spki = (tls.session.peerCertificates[0] as X509Certificate).publicKey.encoded
                val got = CryptoUtil.sha256(spki).joinToString("") { "%02x".format(it) }
                if (!got.equals(pin, ignoreCase = true)) throw SSLPeerUnverifiedException("spki pin mismatch")
            }
            input = BufferedInputStream(tls.inputStream)
            val (k, h) = Handshake.client(
                input, tls.outputStream,
                KeyPair.fromPrivate(KeyPair.decode(bundle.clientPrivateKey)),
                KeyPair.decode(bundle.serverPublicKey), Build.MODEL.orEmpty(),
            )
            raw.soTimeout = 0
            keys = k
            hello = h
            output = CoalesceOutputStream(tls.outputStream).also { it.startPeriodicFlush() }
        } catch (t: Throwable) {
            // A failed dial is never handed to the caller, so its socket is closed here.
            runCatching { raw.close() }
            throw t
        }
    }

    /** VpnService.protect on the dialled socket, so its traffic stays out of the TUN. */
    fun protectTunnelSocket(): Boolean = vpnService.protect(raw)

    fun readRecord(): Pair<Int, ByteArray> = keys.readRecord(input)

    fun writeRecord(type: Int, payload: ByteArray) = keys.writeRecord(output, type, payload)

    fun writeRecord(type: Int, payload: ByteArray, off: Int, len: Int) =
        keys.writeRecord(output, type, payload, off, len)

    fun close() {
        runCatching { raw.close() }
        if (::output.isInitialized) runCatching { output.close() }
    }

    /** Trusts any chain; the pin is checked on the finished handshake instead. */
    private object AcceptAll : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
    }
}
