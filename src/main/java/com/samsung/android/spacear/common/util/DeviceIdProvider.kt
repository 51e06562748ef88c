/*
 * Supplies a device identifier string through a swappable implementation.
 */
package com.samsung.android.spacear.common.util

interface DeviceIdProvider {
    fun getDeviceId(): String
}
