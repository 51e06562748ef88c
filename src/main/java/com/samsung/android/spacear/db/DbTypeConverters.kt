package com.samsung.android.spacear.db

import androidx.room.TypeConverter
import com.samsung.android.spacear.db.util.Encrypted
import com.samsung.android.spacear.db.util.EncryptedTypeConverters

/**
 * Room's converters for the encrypted columns: the ciphertext is stored as it is.
 */
class DbTypeConverters {
    @TypeConverter
    fun encryptedDoubleToByteArray(encrypted: Encrypted<Double?>): ByteArray? =
        EncryptedTypeConverters.encryptedValueToByteArray(encrypted)

    @TypeConverter
    fun byteArrayToEncryptedDouble(bytes: ByteArray?): Encrypted<Double?> =
        EncryptedTypeConverters.encryptedDouble(bytes)
}
