/*
 * Stand-in certificate authority for the stand-in servers (the VPN server peer, the cabinet and
 * update server), used by tests and the start command: a fresh EC key pair and a self-signed
 * certificate for the given DNS names and 127.0.0.1, with the server's and a trusting client's
 * SSLContext and the SubjectPublicKeyInfo SHA-256 that a bundle pins.
 */
package stubs

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class SelfSignedCert private constructor(val certificate: X509Certificate, private val keyStore: KeyStore) {

    val keyManagers get() = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        .apply { init(keyStore, PASS) }.keyManagers

    fun serverContext(): SSLContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }

    /**
     * Trusts only this one certificate and none of the platform's default roots.
     */
    fun trustingContext(): SSLContext {
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("stub", certificate)
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
    }

    fun spkiSha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
    fun spkiSha256Hex(): String = spkiSha256().joinToString("") { "%02x".format(it) }
    fun spkiSha256B64(): String = Base64.getEncoder().encodeToString(spkiSha256())

    companion object {
        private val PASS = "stub".toCharArray()

        fun create(vararg dnsNames: String): SelfSignedCert {
            val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val name = X500Name("CN=" + (dnsNames.firstOrNull() ?: "localhost"))
            val now = System.currentTimeMillis()
            val sans = dnsNames.map { GeneralName(GeneralName.dNSName, it) } +
                GeneralName(GeneralName.iPAddress, "127.0.0.1")
            // Unlike a CA-issued certificate, subject and issuer are the same name, the serial is
            // the creation time in milliseconds, and validity runs from one minute before creation
            // to one day after, so a certificate held longer than a day fails validation.
            val holder = JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000L), name, kp.public,
            ).addExtension(Extension.subjectAlternativeName, false, GeneralNames(sans.toTypedArray()))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(kp.private))
            val cert = JcaX509CertificateConverter().getCertificate(holder)
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setKeyEntry("stub", kp.private, PASS, arrayOf(cert))
            }
            return SelfSignedCert(cert, ks)
        }
    }
}
