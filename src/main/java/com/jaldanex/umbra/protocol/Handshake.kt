/*
 * Runs the client side of a two-message key exchange and yields directional session keys plus the
 * server's hello. The client sends its ephemeral and static public keys with a sealed timestamp
 * and name. It then reads the server's ephemeral key and sealed hello, and combines three X25519
 * results into keys bound to a hash of the exchanged bytes. It returns only once the hello opens
 * under a derived key; messages pass through SessionKeys.writeRaw and readRaw.
 */
package com.jaldanex.umbra.protocol

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom

import org.bouncycastle.crypto.InvalidCipherTextException

object Handshake {
    /** Client-side handshake. Returns (sessionKeys, serverHello) or throws. */
    @Throws(IOException::class, InvalidCipherTextException::class)
    fun client(
        input: InputStream,
        output: OutputStream,
        clientStatic: KeyPair,
        serverStaticPub: ByteArray,
        clientName: String,
    ): Pair<SessionKeys, ServerHello> {
        val eph = KeyPair.generate()
        val dh1 = KeyPair.shared(eph.private, serverStaticPub)
        val kHs1 = CryptoUtil.hkdf(dh1, null, "umbra-hs1".toByteArray(Charsets.UTF_8), 32)
        val nonce1 = ByteArray(12)
        SecureRandom().nextBytes(nonce1)

        var nameBytes = clientName.toByteArray(Charsets.UTF_8)
        // The name is cut to 255 bytes so its length fits in the single byte that follows the
        // timestamp in seconds.
        if (nameBytes.size > 255) nameBytes = nameBytes.copyOf(255)
        val hs1Plain = ByteBuffer.allocate(8 + 1 + nameBytes.size)
            .putLong(System.currentTimeMillis() / 1000)
            .put(nameBytes.size.toByte())
            .put(nameBytes)
            .array()

        val hs1Header = ByteArray(1 + 32 + 32)
        hs1Header[0] = 1
        System.arraycopy(eph.public, 0, hs1Header, 1, 32)
        System.arraycopy(clientStatic.public, 0, hs1Header, 33, 32)
        // The 65-byte header (version 1, ephemeral key, static key) is bound as associated data,
        // while the timestamp and name form the encrypted payload.
        val sealed = CryptoUtil.aeadSeal(kHs1, nonce1, hs1Plain, hs1Header)
        val msg = hs1Header + nonce1 + sealed
        SessionKeys.writeRaw(output, msg)
        output.flush()

        val resp = try {
            SessionKeys.readRaw(input)
        } catch (e: EOFException) {
            throw IllegalStateException("handshake EOF (unauthorized or server closed) — re-import umbra:// from cabinet", e)
        }
        // The minimum is 61 bytes: a version byte, a 32-byte ephemeral key, a 12-byte nonce and a
        // 16-byte tag for an empty payload.
        require(resp.size >= 1 + 32 + 12 + 16 && resp[0] == 1.toByte()) { "bad hs2" }
        val peerEph = resp.copyOfRange(1, 33)
        val nonce2 = resp.copyOfRange(33, 45)
        val ciphertext = resp.copyOfRange(45, resp.size)

        val dhEe = KeyPair.shared(eph.private, peerEph)
        val dhSe = KeyPair.shared(clientStatic.private, peerEph)
        // The key material is ephemeral-ephemeral, then the first ephemeral-static result, then
        // the client-static result, in that fixed order. The salt hashes the whole first message
        // plus the peer ephemeral key.
        val ikm = dhEe + dh1 + dhSe
        val transcript = msg + peerEph
        val th = CryptoUtil.sha256(transcript)
        val session = CryptoUtil.hkdf(ikm, th, "umbra-session".toByteArray(Charsets.UTF_8), 32)
        val kC2s = CryptoUtil.hkdf(session, null, "c2s".toByteArray(Charsets.UTF_8), 32)
        val kS2c = CryptoUtil.hkdf(session, null, "s2c".toByteArray(Charsets.UTF_8), 32)
        val kHs2 = CryptoUtil.hkdf(session, null, "umbra-hs2".toByteArray(Charsets.UTF_8), 32)
        val aadResp = byteArrayOf(1) + peerEph
        val helloPlain = CryptoUtil.aeadOpen(kHs2, nonce2, ciphertext, aadResp)
        val hello = decodeHello(helloPlain)
        return Pair(SessionKeys(kC2s, kS2c), hello)
    }

    private fun decodeHello(b: ByteArray): ServerHello {
        require(b.isNotEmpty())
        var i = 0
        val nameLen = b[i++].toInt() and 0xff
        // Ensures the name bytes and the following count byte are both present before reading
        // them.
        require(i + nameLen + 1 <= b.size)
        val name = String(b, i, nameLen, Charsets.UTF_8)
        i += nameLen
        val pubCount = b[i++].toInt() and 0xff
        val pubs = ArrayList<String>(pubCount)
        repeat(pubCount) {
            require(i < b.size)
            val l = b[i++].toInt() and 0xff
            require(i + l <= b.size)
            pubs.add(String(b, i, l, Charsets.UTF_8))
            i += l
        }
        return ServerHello(name, pubs)
    }
}
