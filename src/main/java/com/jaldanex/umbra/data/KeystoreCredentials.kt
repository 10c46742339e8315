/*
 * Encrypts each profile's private key with one AES-256-GCM key kept in the AndroidKeyStore and
 * stores the result as Base64 text in private SharedPreferences. save and load both go through
 * getOrCreateMaster, so whichever runs first creates the key and later calls reuse it under the
 * same alias. Each stored value is the 12-byte IV followed by ciphertext and tag, which load
 * splits apart again.
 */
package com.jaldanex.umbra.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals a profile's private key with an AES-256-GCM master key held in the AndroidKeyStore.
 *
 * Storage: SharedPreferences "umbra_ckey", key "pk_<profileId>" = B64(iv ‖ ciphertext with GCM tag).
 */
object KeystoreCredentials {

    private const val ANDROID_KS = "AndroidKeyStore"
    private const val MASTER_ALIAS = "umbra_ckey_master_v1"
    private const val PREFS = "umbra_ckey"
    /**
     * The cipher generates the IV during init; save rejects any other length so that load can
     * split the blob at this fixed offset.
     */
    private const val IV_LEN = 12
    private const val GCM_TAG_BITS = 128
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    /** Encrypt [privateKey] under the Keystore master key and store it for [profileId]. */
    fun save(ctx: Context, profileId: String, privateKey: String) {
        require(!privateKey.isBlank()) { "empty private key" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateMaster())
        val iv = cipher.iv
        require(iv.size == IV_LEN) { "unexpected IV length ${iv.size}" }
        val combo = cipher.doFinal(privateKey.toByteArray(Charsets.UTF_8))
        // Example: a 32-byte key gives 12 + 32 + 16 = 60 bytes before Base64, the last 16 being
        // the 128-bit tag.
        val b64 = Base64.encodeToString(iv + combo, Base64.NO_WRAP)
        prefs(ctx).edit().putString(account(profileId), b64).apply()
    }

    /** Decrypt the private key for [profileId]; null if none is stored or it can't be decrypted. */
    fun load(ctx: Context, profileId: String): String? {
        val b64 = prefs(ctx).getString(account(profileId), null) ?: return null
        // Any failure, such as bad Base64, a short blob, a tag mismatch or a replaced master key,
        // yields null instead of throwing.
        return runCatching {
            val blob = Base64.decode(b64, Base64.NO_WRAP)
            require(blob.size > IV_LEN) { "ciphertext too short" }
            val iv = blob.copyOfRange(0, IV_LEN)
            val combo = blob.copyOfRange(IV_LEN, blob.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateMaster(), GCMParameterSpec(GCM_TAG_BITS, iv))
            String(cipher.doFinal(combo), Charsets.UTF_8)
        }.getOrNull()
    }

    fun delete(ctx: Context, profileId: String) {
        // Only this profile's stored ciphertext is removed; the master key stays for other
        // profiles.
        prefs(ctx).edit().remove(account(profileId)).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun account(profileId: String) = "pk_$profileId"

    private fun getOrCreateMaster(): SecretKey {
        // load(null) initialises the AndroidKeyStore, which must happen before any lookup.
        val ks = KeyStore.getInstance(ANDROID_KS).apply { load(null) }
        (ks.getKey(MASTER_ALIAS, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KS)
        // GCM with no padding must be declared here, or the Keystore refuses the key for
        // TRANSFORMATION.
        gen.init(
            KeyGenParameterSpec.Builder(
                MASTER_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }
}
