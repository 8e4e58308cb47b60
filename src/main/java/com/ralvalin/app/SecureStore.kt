/*
 * Encrypts strings with an AES-GCM key kept in the Android Keystore and stores encrypted JSON
 * values, Base64-encoded, in a private SharedPreferences file. encrypt lays out the IV followed by
 * the ciphertext, and decrypt splits them apart again.
 */
package com.ralvalin.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure", Context.MODE_PRIVATE)

    private fun getKey(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("little-days", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                "little-days",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    fun encrypt(value: String): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getKey())
        // The provider picks a fresh IV for each call, and the output is that IV followed by the
        // ciphertext with its GCM tag.
        return cipher.iv + cipher.doFinal(value.toByteArray())
    }

    fun decrypt(value: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are taken as the IV, the size the Keystore generates for GCM.
        val iv = value.copyOfRange(0, 12)
        cipher.init(Cipher.DECRYPT_MODE, getKey(), GCMParameterSpec(128, iv))
        return String(cipher.doFinal(value.copyOfRange(12, value.size)))
    }

    @Synchronized
    fun read(name: String): JSONObject? = prefs.getString(name, null)
        ?.let { runCatching { JSONObject(decrypt(Base64.decode(it, Base64.NO_WRAP))) }.getOrNull() }

    @Synchronized
    fun write(name: String, value: JSONObject?) {
        // commit = true writes synchronously, and a null value removes the entry.
        prefs.edit(commit = true) {
            if (value == null) remove(name)
            else putString(name, Base64.encodeToString(encrypt(value.toString()), Base64.NO_WRAP))
        }
    }
}
