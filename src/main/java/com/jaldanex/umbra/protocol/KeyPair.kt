/*
 * Creates, restores and uses X25519 key pairs as raw 32-byte arrays, and converts keys to and from
 * base64 text. Private scalars are clamped before every use, so any 32 random bytes form a usable
 * key.
 */
package com.jaldanex.umbra.protocol

import java.security.SecureRandom
import java.util.Base64

import org.bouncycastle.math.ec.rfc7748.X25519

/** X25519 key pair (BouncyCastle). */
data class KeyPair(val private: ByteArray, val public: ByteArray) {
    companion object {
        fun generate(): KeyPair {
            val priv = ByteArray(32)
            SecureRandom().nextBytes(priv)
            clamp(priv)
            val pub = ByteArray(32)
            X25519.scalarMultBase(priv, 0, pub, 0)
            return KeyPair(priv, pub)
        }

        fun fromPrivate(privIn: ByteArray): KeyPair {
            require(privIn.size == 32)
            // Copied before clamping so the caller's array is left unchanged.
            val priv = privIn.copyOf()
            clamp(priv)
            val pub = ByteArray(32)
            X25519.scalarMultBase(priv, 0, pub, 0)
            return KeyPair(priv, pub)
        }

        fun shared(priv: ByteArray, peerPub: ByteArray): ByteArray {
            val out = ByteArray(32)
            val k = priv.copyOf()
            clamp(k)
            X25519.scalarMult(k, 0, peerPub, 0, out, 0)
            return out
        }

        fun encode(key: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(key)

        /**
         * Tries URL-safe base64 first, falls back to standard base64, and accepts only 32-byte
         * results.
         */
        fun decode(s: String): ByteArray {
            val raw = try {
                Base64.getUrlDecoder().decode(s)
            } catch (_: IllegalArgumentException) {
                Base64.getDecoder().decode(s)
            }
            require(raw.size == 32) { "key length ${raw.size}" }
            return raw
        }

        private fun clamp(k: ByteArray) {
            // Clears the low three bits and the top bit and sets bit 254, as X25519 clamping
            // requires.
            k[0] = (k[0].toInt() and 248).toByte()
            k[31] = ((k[31].toInt() and 127) or 64).toByte()
        }
    }
}
