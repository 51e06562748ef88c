/*
 * Supplies the device identifier by reading the ANDROID_ID secure setting through the app's
 * content resolver.
 */
package com.samsung.android.spacear.common.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

class SSAIDProvider(private val appContext: Context) : DeviceIdProvider {
    /**
     * Suppresses the lint check on reading hardware identifiers.
     */
    @SuppressLint("HardwareIds")
    override fun getDeviceId(): String {
        return Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }
}
