/*
 * A value that is held only as encrypted bytes. The companion helpers create an empty wrapper,
 * then encrypt the given value into it.
 */
package com.samsung.android.spacear.db.util

interface Encrypted<T> {

    companion object {
        @JvmStatic
        fun encryptInt(value: Int): Encrypted<Int?> {
            return EncryptedTypeConverters.encryptedInt(null).also { it.set(value) }
        }

        @JvmStatic
        fun encryptDouble(value: Double): Encrypted<Double?> {
            return EncryptedTypeConverters.encryptedDouble(null).also { it.set(value) }
        }
    }

    fun get(): T
    val bytes: ByteArray?
    fun set(value: T)
}
