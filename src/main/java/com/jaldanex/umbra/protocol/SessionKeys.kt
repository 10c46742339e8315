/*
 * Encrypts and decrypts length-prefixed records with ChaCha20-Poly1305, using one key and one
 * 64-bit counter per direction. writeRecord seals a type byte plus payload under a nonce built
 * from sendN, then writes the sealed size and bytes; readRecord reads the size, bounds it, opens
 * the body under a nonce from recvN and splits off the type byte. Every later open fails if a
 * record is lost, reordered or skipped, because each side's sendN must stay in step with the
 * peer's recvN. writeRaw and readRaw use the same length framing but no cipher or counter.
 */
package com.jaldanex.umbra.protocol

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Per-direction session keys + per-stream record layer for an established
 * session. Each side holds a SessionKeys instance:
 *  - writeRecord encrypts with `sendKey` using a monotonic per-direction nonce.
 *  - readRecord  decrypts with `recvKey` using a monotonic nonce that mirrors
 *    the peer's send counter.
 *
 * Wire format: `[4-byte BE length][AEAD ciphertext]`. Plaintext frame is
 * `[1-byte type][payload]`.
 *
 * Thread-safety: writes are gated by `writeLock` so several threads can call
 * writeRecord without interleaving the length prefix and body of different
 * records. Reads are expected to be single-threaded.
 */
class SessionKeys(
    private val sendKey: ByteArray,
    private val recvKey: ByteArray,
) {
    // NOT thread-safe: reused across calls to avoid per-record allocations.
    // Safe under two constraints — (a) a single readRecord caller at a time
    // and (b) all writeRecord calls are gated by writeLock. If either changes,
    // sendCipher/recvCipher and the nonce buffers need to stop being fields.
    private val sendCipher = ChaCha20Poly1305()
    private val recvCipher = ChaCha20Poly1305()
    private val sendNonce = ByteArray(12)
    private val recvNonce = ByteArray(12)

    /**
     * Both counters start at 0, so the first record in each direction uses counter 0.
     */
    private var sendN = 0L
    private var recvN = 0L
    private val writeLock = Any()

    fun writeRecord(out: OutputStream, type: Int, payload: ByteArray) {
        writeRecord(out, type, payload, 0, payload.size)
    }

    // Range variant avoids forcing callers to build a fresh per-chunk payload
    // just to prepend the type byte; the plaintext is assembled in a reused
    // scratch buffer that grows on demand.
    private var plainScratch = ByteArray(2048)

    fun writeRecord(
        out: OutputStream,
        type: Int,
        payload: ByteArray,
        off: Int,
        len: Int,
    ) {
        // A range past the end of payload is rejected before the lock is taken, so no counter is
        // used up.
        require(off >= 0 && len >= 0 && off + len <= payload.size)
        synchronized(writeLock) {
            val plainLen = 1 + len
            if (plainScratch.size < plainLen) {
                // The buffer at least doubles: a 3000-byte payload needs 3001 bytes, so a
                // 2048-byte buffer becomes max(3001, 4096) = 4096. The buffer never shrinks.
                plainScratch = ByteArray(maxOf(plainLen, plainScratch.size * 2))
            }
            plainScratch[0] = type.toByte()
            System.arraycopy(payload, off, plainScratch, 1, len)
            // The current value is used and then sendN moves on, all under the lock, so two
            // writers never share a nonce.
            fillNonce(sendNonce, sendN++)
            // Only the first plainLen bytes are sealed, and any older bytes further along the
            // scratch buffer are ignored. The output is plainLen plus the 16-byte tag, so a
            // 10-byte payload gives 27 sealed bytes and 31 bytes on the wire.
            val sealed = aeadSeal(sendCipher, sendKey, sendNonce, plainScratch, plainLen)
            val d = DataOutputStream(out)
            d.writeInt(sealed.size)
            // Nothing is flushed here, unlike writeRaw, so with a buffered stream the caller must
            // flush.
            d.write(sealed)
        }
    }

    fun readRecord(input: InputStream): Pair<Int, ByteArray> {
        val d = DataInputStream(input)
        val n = d.readInt()
        // Minimum frame: the 16-byte Poly1305 tag (an empty plaintext is
        // rejected after opening). Must stay below 65535 + type byte + tag.
        require(16 <= n && n < 65552) { "bad frame len $n" }
        val sealed = ByteArray(n)
        d.readFully(sealed)
        // The counter advances before opening, so a record that fails authentication still uses up
        // recvN.
        fillNonce(recvNonce, recvN++)
        val plain = aeadOpen(recvCipher, recvKey, recvNonce, sealed)
        require(plain.isNotEmpty())
        val type = plain[0].toInt() and 0xFF
        val payload = plain.copyOfRange(1, plain.size)
        return type to payload
    }

    companion object {
        fun writeRaw(out: OutputStream, data: ByteArray) {
            val d = DataOutputStream(out)
            d.writeInt(data.size)
            d.write(data)
            d.flush()
        }

        fun readRaw(input: InputStream): ByteArray {
            val d = DataInputStream(input)
            val n = d.readInt()
            // A length from 0 to 65535 is accepted, and zero gives an empty array. A negative or
            // larger length is rejected before anything is allocated.
            require(n in 0 until 65536) { "bad raw len $n" }
            val buf = ByteArray(n)
            d.readFully(buf)
            return buf
        }

        // ChaCha20-Poly1305 is deterministic under (key, nonce), so the same
        // counter must NEVER be re-used with the same key within a direction.
        // The 12-byte layout is prefix(4 zeros) || counter(8 BE).
        private fun fillNonce(dst: ByteArray, counter: Long) {
            require(dst.size == 12)
            java.util.Arrays.fill(dst, 0, 4, 0)
            // Counter 1 gives 00 00 00 00 followed by 00 00 00 00 00 00 00 01, written straight
            // into dst through the wrapped buffer.
            ByteBuffer.wrap(dst, 4, 8).putLong(counter)
        }

        private fun aeadSeal(
            cipher: ChaCha20Poly1305,
            key: ByteArray,
            nonce: ByteArray,
            plaintext: ByteArray,
            plainLen: Int,
        ): ByteArray {
            // The cipher is re-initialised on every record because the instance is reused. 128 is
            // the tag length in bits, and no associated data is bound.
            cipher.init(true, AEADParameters(KeyParameter(key), 128, nonce, null))
            val maxOut = cipher.getOutputSize(plainLen)
            val out = ByteArray(maxOut)
            val produced = cipher.processBytes(plaintext, 0, plainLen, out, 0)
            val final = produced + cipher.doFinal(out, produced)
            return if (final == out.size) out else out.copyOf(final)
        }

        private fun aeadOpen(
            cipher: ChaCha20Poly1305,
            key: ByteArray,
            nonce: ByteArray,
            ciphertext: ByteArray,
        ): ByteArray {
            cipher.init(false, AEADParameters(KeyParameter(key), 128, nonce, null))
            val maxOut = cipher.getOutputSize(ciphertext.size)
            val out = ByteArray(maxOut)
            try {
                val produced = cipher.processBytes(ciphertext, 0, ciphertext.size, out, 0)
                // doFinal checks the tag. A mismatch becomes IllegalArgumentException, the same
                // type require raises for a bad length, so callers catch one type of failure.
                val final = produced + cipher.doFinal(out, produced)
                return if (final == out.size) out else out.copyOf(final)
            } catch (e: InvalidCipherTextException) {
                throw IllegalArgumentException("aead open failed", e)
            }
        }
    }
}
