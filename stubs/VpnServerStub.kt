/*
 * Stand-in for the Umbra VPN server, used by tests and the start command. It listens with TLS on
 * an ephemeral loopback port under a self-signed certificate (bundles pin its SPKI), runs the
 * server side of protocol.Handshake as the mirror of Handshake.client, closes the connection of a
 * client whose static key is not on its allow-list, sends a hello, and then serves the record
 * layer: IPv4 ICMP echo requests get computed echo replies, keepalives are counted, and dropAll()
 * ends every live session.
 */
package stubs

import com.jaldanex.umbra.protocol.Bundle
import com.jaldanex.umbra.protocol.CryptoUtil
import com.jaldanex.umbra.protocol.KeyPair
import com.jaldanex.umbra.protocol.SessionKeys
import java.io.BufferedInputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class VpnServerStub(private val name: String = "stub") : Closeable {
    val cert = SelfSignedCert.create("localhost")
    val keys = KeyPair.generate()
    private val allowed = ConcurrentHashMap.newKeySet<String>()
    private val live = ConcurrentHashMap.newKeySet<Socket>()
    private val server: ServerSocket =
        cert.serverContext().serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    /** Handshakes completed, that is sessions opened. */
    val sessions = AtomicInteger()
    val keepalives = AtomicInteger()

    init {
        thread(isDaemon = true, name = "vpn-stub-accept") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                live += s
                thread(isDaemon = true, name = "vpn-stub-session") {
                    s.use { runCatching { serve(it) } }
                    live -= s
                }
            }
        }
    }

    /**
     * A bundle naming this server with a fresh client key, allowed unless [allow] is false, and
     * the certificate's SPKI pin in hex.
     */
    fun bundle(allow: Boolean = true, pin: String = cert.spkiSha256Hex(), insecure: Boolean = false): Bundle {
        val client = KeyPair.generate()
        if (allow) allowed += KeyPair.encode(client.public)
        return Bundle(
            server = "127.0.0.1:$port", serverPublicKey = KeyPair.encode(keys.public),
            clientPrivateKey = KeyPair.encode(client.private), clientPublicKey = KeyPair.encode(client.public),
            address = "10.77.0.2/32", name = name, tlsCertPin = pin, tlsInsecure = insecure,
        )
    }

    /** Closes every live session; the listener stays up for redials. */
    fun dropAll() = live.forEach { runCatching { it.close() } }

    override fun close() {
        server.close()
        dropAll()
    }

    private fun serve(s: Socket) {
        val input = BufferedInputStream(s.getInputStream())
        val out = s.getOutputStream()
        // hs1: version 1, client ephemeral, client static (the associated data), nonce, sealed.
        val msg = SessionKeys.readRaw(input)
        require(msg.size >= 65 + 12 + 16 && msg[0] == 1.toByte()) { "bad hs1" }
        val cEph = msg.copyOfRange(1, 33)
        val cStatic = msg.copyOfRange(33, 65)
        val dh1 = KeyPair.shared(keys.private, cEph)
        CryptoUtil.aeadOpen(kdf(dh1, null, "umbra-hs1"), msg.copyOfRange(65, 77), msg.copyOfRange(77, msg.size), msg.copyOfRange(0, 65))
        if (KeyPair.encode(cStatic) !in allowed) return
        val eph = KeyPair.generate()
        val ikm = KeyPair.shared(eph.private, cEph) + dh1 + KeyPair.shared(eph.private, cStatic)
        val session = kdf(ikm, CryptoUtil.sha256(msg + eph.public), "umbra-session")
        val nameBytes = name.toByteArray()
        val pub = KeyPair.encode(keys.public).toByteArray()
        val hello = byteArrayOf(nameBytes.size.toByte()) + nameBytes + byteArrayOf(1, pub.size.toByte()) + pub
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sealed = CryptoUtil.aeadSeal(kdf(session, null, "umbra-hs2"), nonce, hello, byteArrayOf(1) + eph.public)
        SessionKeys.writeRaw(out, byteArrayOf(1) + eph.public + nonce + sealed)
        sessions.incrementAndGet()
        // The server sends with s2c and receives with c2s.
        val rec = SessionKeys(kdf(session, null, "s2c"), kdf(session, null, "c2s"))
        while (true) {
            val (type, payload) = rec.readRecord(input)
            when (type) {
                1 -> echoReply(payload)?.let { rec.writeRecord(out, 1, it); out.flush() }
                2 -> keepalives.incrementAndGet()
            }
        }
    }

    private fun kdf(secret: ByteArray, salt: ByteArray?, label: String) = CryptoUtil.hkdf(secret, salt, label.toByteArray(), 32)

    companion object {
        /** An IPv4 ICMP echo request from [src] to [dst] with the given id, sequence and payload. */
        fun echoRequest(src: ByteArray, dst: ByteArray, id: Int, seq: Int, data: ByteArray): ByteArray {
            val p = ByteArray(28 + data.size)
            p[0] = 0x45; p[2] = (p.size shr 8).toByte(); p[3] = p.size.toByte(); p[8] = 64; p[9] = 1
            src.copyInto(p, 12); dst.copyInto(p, 16)
            p[20] = 8; p[24] = (id shr 8).toByte(); p[25] = id.toByte(); p[26] = (seq shr 8).toByte(); p[27] = seq.toByte()
            data.copyInto(p, 28)
            sum(p, 10, 0, 20); sum(p, 22, 20, p.size - 20)
            return p
        }

        /** The echo reply to an IPv4 echo request: addresses swapped, type 0, checksums recomputed. */
        fun echoReply(p: ByteArray): ByteArray? {
            val ihl = (p[0].toInt() and 15) * 4
            if (p.size < ihl + 8 || p[0].toInt() shr 4 != 4 || p[9].toInt() != 1 || p[ihl].toInt() != 8) return null
            val r = p.copyOf()
            p.copyInto(r, 12, 16, 20); p.copyInto(r, 16, 12, 16)
            r[ihl] = 0
            sum(r, 10, 0, ihl); sum(r, ihl + 2, ihl, r.size - ihl)
            return r
        }

        /** The Internet checksum of [len] bytes at [off]; 0 over a block whose checksum is right. */
        fun checksum(b: ByteArray, off: Int, len: Int): Int {
            var s = 0L
            for (i in 0 until len step 2) {
                s += ((b[off + i].toInt() and 0xff) shl 8) + if (i + 1 < len) b[off + i + 1].toInt() and 0xff else 0
            }
            while (s > 0xffff) s = (s and 0xffff) + (s ushr 16)
            return s.inv().toInt() and 0xffff
        }

        private fun sum(b: ByteArray, at: Int, off: Int, len: Int) {
            b[at] = 0; b[at + 1] = 0
            val c = checksum(b, off, len)
            b[at] = (c shr 8).toByte(); b[at + 1] = c.toByte()
        }
    }
}
