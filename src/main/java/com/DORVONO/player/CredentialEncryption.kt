/*
 * Encrypts single strings and whole catalog streams with AES-GCM, using one 256-bit key kept in
 * the Android keystore under a fixed alias and created on first use. Each operation gets the key
 * through getOrCreateSecretKey. On encryption the cipher chooses a new IV, which is stored with
 * the data. Both formats are the Base64 IV, a colon, then Base64 ciphertext that carries a 128-bit
 * tag. The string path returns an empty string on blank input or any failure, while the stream
 * path throws.
 */
package com.DORVONO.player

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Base64InputStream
import android.util.Base64OutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object CredentialEncryption {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "DORVONO_CREDENTIAL_KEY"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply {
            // The keystore must be loaded before it is queried; null means no password or load
            // parameters.
            load(null)
        }

        // Reusing the stored key keeps earlier ciphertext readable; any newly generated key could
        // not decrypt it.
        val existingKey = keyStore.getKey(KEY_ALIAS, null)
        if (existingKey is SecretKey) {
            return existingKey
        }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )

        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    internal fun encryptCatalogStream(output: OutputStream): OutputStream {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        // The IV exists only after init in encrypt mode, where the cipher generates it.
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        // The IV header is written in plain ASCII ahead of the encrypting stream, so
        // decryptCatalogStream can read it byte by byte.
        output.write("$iv:".toByteArray(Charsets.US_ASCII))
        // Data is encrypted first and then Base64-encoded. The GCM tag is only produced when the
        // returned stream is closed, so callers must close it.
        return CipherOutputStream(Base64OutputStream(output, Base64.NO_WRAP), cipher)
    }

    internal fun decryptCatalogStream(input: InputStream): InputStream {
        // Envelope: Base64 IV, then ':', then the Base64 ciphertext
        val header = StringBuilder()
        while (true) {
            val value = input.read()
            // Stops when input ends or once more than 64 header characters have been gathered
            // without a colon, then throws.
            if (value < 0 || header.length > 64) break
            if (value == ':'.code) {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                val iv = Base64.decode(header.toString(), Base64.NO_WRAP)
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(128, iv))
                // The rest of the input is the Base64 ciphertext. Its tag is checked only when
                // that input ends, inside CatalogDecryptingStream.
                return CatalogDecryptingStream(Base64InputStream(input, Base64.NO_WRAP), cipher)
            }
            header.append(value.toChar())
        }
        throw IllegalArgumentException("Invalid catalog envelope")
    }

    fun encrypt(value: String): String {
        // Blank input maps to an empty string, and decrypt maps blank back to empty, so empty
        // values round-trip without using the keystore.
        if (value.isBlank()) return ""

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())

        val encryptedBytes = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val iv = cipher.iv

        return "${Base64.encodeToString(iv, Base64.NO_WRAP)}:${Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)}"
    }

    fun decrypt(encryptedValue: String): String {
        if (encryptedValue.isBlank()) return ""

        return try {
            // limit = 2 splits only at the first colon.
            val parts = encryptedValue.split(":", limit = 2)
            // A return inside try still exits the whole function with an empty string.
            if (parts.size != 2) return ""

            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val encryptedBytes = Base64.decode(parts[1], Base64.NO_WRAP)

            val cipher = Cipher.getInstance(TRANSFORMATION)
            // Expects a 128-bit tag, the length the encrypting cipher produced by default here.
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), spec)

            String(cipher.doFinal(encryptedBytes), Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }
}
