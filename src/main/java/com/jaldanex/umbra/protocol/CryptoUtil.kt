/*
 * Wraps the BouncyCastle primitives the handshake needs: HKDF-SHA256 key derivation, SHA-256
 * hashing, ChaCha20-Poly1305 sealing and opening with a 32-byte key, 12-byte nonce and 128-bit
 * tag, and HMAC-SHA256. Each call builds a fresh engine, so no state is shared between calls.
 */
package com.jaldanex.umbra.protocol

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

object CryptoUtil {
    /**
     * Runs HKDF extract-then-expand with SHA-256 and returns exactly length bytes; a null salt is
     * passed straight to HKDFParameters.
     */
    fun hkdf(secret: ByteArray, salt: ByteArray?, info: ByteArray, length: Int): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(secret, salt, info))
        val out = ByteArray(length)
        gen.generateBytes(out, 0, length)
        return out
    }

    fun sha256(data: ByteArray): ByteArray {
        val d = SHA256Digest()
        d.update(data, 0, data.size)
        val out = ByteArray(32)
        d.doFinal(out, 0)
        return out
    }

    @Throws(InvalidCipherTextException::class)
    fun aeadSeal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray?): ByteArray {
        require(key.size == 32) { "chacha20 key must be 32 bytes" }
        require(nonce.size == 12) { "chacha20-poly1305 nonce must be 12 bytes" }
        val c = ChaCha20Poly1305()
        c.init(true, AEADParameters(KeyParameter(key), 128, nonce, aad))
        // The output is the plaintext plus the 16-byte tag, so a 10-byte plaintext yields 26
        // bytes; the copy below only trims when fewer bytes were written than reserved.
        val outLen = c.getOutputSize(plaintext.size)
        val out = ByteArray(outLen)
        var written = c.processBytes(plaintext, 0, plaintext.size, out, 0)
        written += c.doFinal(out, written)
        return if (written == out.size) out else out.copyOf(written)
    }

    fun aeadOpen(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray?): ByteArray {
        require(key.size == 32) { "chacha20 key must be 32 bytes" }
        require(nonce.size == 12) { "chacha20-poly1305 nonce must be 12 bytes" }
        val c = ChaCha20Poly1305()
        c.init(false, AEADParameters(KeyParameter(key), 128, nonce, aad))
        // For decryption the reserved size is the ciphertext length minus the 16-byte tag.
        val outLen = c.getOutputSize(ciphertext.size)
        val out = ByteArray(outLen)
        // A failed tag check surfaces as IllegalArgumentException instead of
        // InvalidCipherTextException, the same type the size checks above throw.
        return try {
            var written = c.processBytes(ciphertext, 0, ciphertext.size, out, 0)
            written += c.doFinal(out, written)
            if (written == out.size) out else out.copyOf(written)
        } catch (e: InvalidCipherTextException) {
            throw IllegalArgumentException("aead open failed", e)
        }
    }

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val mac = HMac(SHA256Digest())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        val out = ByteArray(mac.macSize)
        mac.doFinal(out, 0)
        return out
    }
}
