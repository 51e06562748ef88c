/*
 * Encrypts and decrypts byte arrays with a 256-bit AES key in CBC mode with PKCS7 padding, kept in
 * the Android Keystore under a fixed alias. ensureKeyPrepared must run once before encrypt or
 * decrypt, because the key getter only looks the alias up. encrypt puts the IV and its length
 * before the ciphertext, and decrypt reads that same layout to rebuild the cipher.
 */
package com.samsung.android.spacear.db.util

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

object DataEncryptionHelper {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "SpaceARDataEncryption"
    private const val CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding"

    private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply {
        load(null)
    }

    /**
     * The key is looked up on every access. If the alias has not been generated yet, the lookup
     * yields null and the cast throws.
     */
    private val key: SecretKey
        get() = keyStore.getKey(KEY_ALIAS, null) as SecretKey

    fun ensureKeyPrepared() {
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val keyParams = KeyGenParameterSpec
                .Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build()
            val keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            keyGenerator.init(keyParams)
            keyGenerator.generateKey()
        }
    }

    fun encrypt(data: ByteArray): ByteArray {
        with(Cipher.getInstance(CIPHER_TRANSFORMATION)) {
            init(Cipher.ENCRYPT_MODE, key)
            val encryptedData = doFinal(data)
            // No IV was passed to init, so the cipher generated one. It must be stored with the
            // ciphertext so decrypt can use it.
            val iv = iv
            // Example: a 4-byte input pads to 16 bytes of ciphertext. With a 16-byte AES IV, the
            // result is 4 + 16 + 16 = 36 bytes.
            return ByteBuffer.allocate(4 + iv.size + encryptedData.size)
                .order(ByteOrder.BIG_ENDIAN).apply {
                    putInt(iv.size)
                    put(iv)
                    put(encryptedData)
                }.array()
        }
    }

    fun decrypt(data: ByteArray): ByteArray {
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val ivLength = byteBuffer.int
        val iv = ByteArray(ivLength)
        // The ciphertext is everything after the 4-byte length prefix and the IV.
        val encrypted = ByteArray(data.size - ivLength - 4)
        byteBuffer.get(iv)
        byteBuffer.get(encrypted)
        return with(Cipher.getInstance(CIPHER_TRANSFORMATION)) {
            init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            doFinal(encrypted)
        }
    }
}
