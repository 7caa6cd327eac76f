/*
 * Stores string secrets encrypted with AES-GCM, using one Android Keystore key and one private
 * SharedPreferences file per namespace. put encrypts with a fresh cipher, then stores the IV the
 * cipher chose in front of the ciphertext. get splits that value again, rebuilds the GCM
 * parameters from the IV and decrypts with the same namespace key. The key is created on first
 * use, so get for a missing value returns null before any key is looked up or made.
 */
package com.jalvirix.securevault

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Secrets kept AES-GCM encrypted in per-namespace SharedPreferences ("securevault_<namespace>"),
 * under a Keystore key per namespace. Each value is stored as "<iv>.<ciphertext>" in Base64.
 */
object SecureVault {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    private fun prefs(context: Context, namespace: String) =
        context.getSharedPreferences("securevault_$namespace", Context.MODE_PRIVATE)

    /**
     * Lookup and creation run as one step, so concurrent first calls for a namespace don't each
     * generate a key under the same alias.
     */
    @Synchronized
    private fun key(namespace: String): SecretKey {
        val alias = "securevault_$namespace"
        // The AndroidKeyStore must be loaded, with no stream or password, before entries can be
        // read.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    /** The stored value, or null when absent. Throws when the Keystore or the decryption fails. */
    fun get(context: Context, namespace: String, key: String): String? {
        val stored = prefs(context, namespace).getString(key, null) ?: return null
        // limit = 2 splits at the first dot only; standard Base64 never contains a dot, so the dot
        // always separates IV from ciphertext.
        val parts = stored.split('.', limit = 2)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // 128 is the GCM authentication tag length in bits.
        cipher.init(Cipher.DECRYPT_MODE, key(namespace), GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)))
        return String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
    }

    /** Encrypts and stores the value; false when the write was not committed. */
    fun put(context: Context, namespace: String, key: String, value: String): Boolean {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher generates a random one; Keystore keys require randomized
        // encryption by default.
        cipher.init(Cipher.ENCRYPT_MODE, key(namespace))
        val sealed = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val encoded = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + "." + Base64.encodeToString(sealed, Base64.NO_WRAP)
        // commit writes synchronously and reports success, which apply cannot.
        return prefs(context, namespace).edit().putString(key, encoded).commit()
    }

    fun remove(context: Context, namespace: String, key: String) {
        prefs(context, namespace).edit().remove(key).commit()
    }
}
