/*
 * Builds Encrypted wrappers for Int and Double that hold only ciphertext from DataEncryptionHelper
 * and decrypt on every read. set writes a value big-endian (4 bytes for Int, 8 for Double) before
 * encrypting it, and get reverses that. A null value is stored as null bytes instead of being
 * encrypted.
 */
package com.samsung.android.spacear.db.util

import java.nio.ByteBuffer
import java.nio.ByteOrder

object EncryptedTypeConverters {

    /**
     * Returns the stored ciphertext as it is, without decrypting it.
     */
    fun encryptedValueToByteArray(encrypted: Encrypted<*>): ByteArray? {
        return encrypted.bytes
    }

    /**
     * Wraps encrypted bytes as an encrypted integer.
     */
    fun encryptedInt(initialEncryptedBytes: ByteArray?): Encrypted<Int?> {
        return object : Encrypted<Int?> {

            private var encryptedBytes: ByteArray? = initialEncryptedBytes

            override val bytes: ByteArray?
                get() = encryptedBytes

            override fun get(): Int? {
                // Having no stored bytes means the value is null, so decryption is skipped.
                val bytes = bytes ?: return null
                val decryptedData = DataEncryptionHelper.decrypt(bytes)

                val decryptedBuffer = ByteBuffer.wrap(decryptedData).order(ByteOrder.BIG_ENDIAN)
                return decryptedBuffer.int
            }

            override fun set(value: Int?) {
                // Each non-null set encrypts again and replaces the previous bytes.
                encryptedBytes = if (value != null) {
                    val intData =
                        ByteBuffer.allocate(Int.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN)
                            .putInt(value).array()
                    DataEncryptionHelper.encrypt(intData)
                } else {
                    null
                }
            }

        }
    }

    fun encryptedDouble(initialEncryptedBytes: ByteArray?): Encrypted<Double?> {
        return object : Encrypted<Double?> {
            private var encryptedBytes: ByteArray? = initialEncryptedBytes

            override val bytes: ByteArray?
                get() = encryptedBytes

            override fun get(): Double? {
                val bytes = bytes ?: return null
                val decryptedData = DataEncryptionHelper.decrypt(bytes)

                val decryptedBuffer = ByteBuffer.wrap(decryptedData).order(ByteOrder.BIG_ENDIAN)
                // Reads the first 8 decrypted bytes in the same big-endian order that set wrote
                // them.
                return decryptedBuffer.double
            }

            override fun set(value: Double?) {
                encryptedBytes = if (value != null) {
                    val doubleData =
                        ByteBuffer.allocate(Double.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN)
                            .putDouble(value).array()
                    DataEncryptionHelper.encrypt(doubleData)
                } else {
                    null
                }
            }
        }
    }
}
