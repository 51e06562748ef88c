/*
 * Runs a background check for a newer app version, records the outcome in shared preferences and
 * broadcasts a completion intent. getInstance hands out one shared manager, built on the
 * application context. Callers can use checkTimeForAppUpdate as a gate: it needs a network and
 * more than two days since the last recorded check. startUpdateCheckTask cancels any pending job
 * and launches runUpdateCheck on the main scope. runUpdateCheck fetches the store result on the IO
 * dispatcher, compares version codes, sets the badge flag and stamps the check time before
 * broadcasting.
 */
package com.samsung.android.spacear.common.manager

import android.content.Context
import android.content.Intent
import android.util.Log
import com.samsung.android.spacear.camera.util.AppsStubUtil
import com.samsung.android.spacear.common.SharedPreferencesHelper
import com.samsung.android.spacear.common.StandardVersionHelper
import com.samsung.android.spacear.common.util.Util
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

class AppUpdateCheckManager private constructor(context: Context) {
    /**
     * The application context is kept rather than the caller's, so the long-lived singleton does
     * not hold on to an activity.
     */
    private val appContext: Context = context.applicationContext
    private val mainScope = CoroutineScope(Dispatchers.Main)
    @Volatile
    private var updateCheckJob: Job? = null

    fun cancelUpdateCheckTask() {
        synchronized(this) {
            updateCheckJob?.cancel()
            updateCheckJob = null
        }
    }

    fun checkTimeForAppUpdate(context: Context): Boolean {
        // With neither mobile data nor Wi-Fi, the saved check time is not even read.
        if (!Util.isMobileDataEnabled(context) && !Util.isWifiAvailable(context)) {
            return false
        }

        // The default of 0 makes the first run's diff equal to the current epoch time, which
        // always exceeds two days.
        val savedAppUpdateCheckTime = SharedPreferencesHelper.loadPreferences(
            context,
            "pref_recent_app_update_check_time",
            0L
        )
        val diff = System.currentTimeMillis() - savedAppUpdateCheckTime
        Log.v(
            TAG,
            "checkTimeForAppUpdate : recent = $savedAppUpdateCheckTime, diff = $diff"
        )
        // Check again only after two days have passed
        return diff > 172800000L
    }

    fun startUpdateCheckTask() {
        Log.v(TAG, "startUpdateCheckTask")
        synchronized(this) {
            // Monitors are reentrant, so this nested lock on the same object does not block, and
            // any earlier job is cancelled before the new one is assigned.
            cancelUpdateCheckTask()

            updateCheckJob = mainScope.launch {
                runUpdateCheck()
            }
        }
    }

    /**
     * If the fetch fails for any reason other than cancellation, processing continues. For
     * example, with an empty result and a current code of 120, the market code becomes 0. The
     * badge is then set to false, and the broadcast carries result code 3.
     */
    suspend fun runUpdateCheck() {
        Log.i(TAG, "runUpdateCheck")
        var result: Map<String, String> = emptyMap()
        var resultCode = RESULT_CODE_NO_NETWORK
        try {
            // runInterruptible interrupts the blocking stub call when the coroutine is cancelled.
            result = runInterruptible(Dispatchers.IO) {
                AppsStubUtil.checkAppUpdate(appContext, appContext.packageName)
            }
            // result is assigned before this parse, so a non-numeric resultCode keeps the map but
            // leaves resultCode at RESULT_CODE_NO_NETWORK via the Throwable branch.
            resultCode = result["resultCode"]?.toInt()
                ?: RESULT_CODE_PARAMETER_MISSING
        } catch (e: CancellationException) {
            // Kotlin's CancellationException aliases this type, so a cancelled job returns here
            // without saving anything or broadcasting.
            Log.e(TAG, "Failed to check app update: canceled", e)
            return
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to check app update", e)
        }

        try {
            val currentVersionCode: String = AppsStubUtil.getVersionCode(appContext, appContext.packageName)
            // A non-numeric code throws NumberFormatException, which skips every save and the
            // broadcast below.
            val currentVersionCodeInt = currentVersionCode.toInt()
            val marketVersionCode = result["versionCode"] ?: "0"
            val marketVersionCodeInt = marketVersionCode.toInt()

            Log.d(
                TAG,
                "## currentVersionCode : " + currentVersionCodeInt
                        + ", marketVersionCode : " + marketVersionCodeInt
            )
            SharedPreferencesHelper.savePreferences(
                appContext,
                "pref_last_app_version_from_stub",
                marketVersionCodeInt
            )

            // Only a strictly newer market code enables the badge, for example current 120 and
            // market 121.
            if (currentVersionCodeInt > marketVersionCodeInt) {
                Log.v(TAG, "case 1 : currentVersionCode > marketVersionCode")
                SharedPreferencesHelper.savePreferences(
                    appContext,
                    "pref_update_badge_enabled",
                    false
                )
            } else if (currentVersionCodeInt == marketVersionCodeInt) {
                Log.v(TAG, "case 2 : currentVersionCode == marketVersionCode")
                SharedPreferencesHelper.savePreferences(
                    appContext,
                    "pref_update_badge_enabled",
                    false
                )
            } else {
                Log.v(TAG, "case 3 : currentVersionCode < marketVersionCode")
                SharedPreferencesHelper.savePreferences(
                    appContext,
                    "pref_update_badge_enabled",
                    true
                )
            }

            val intent = Intent("camera.action.UPDATE_CHECK_COMPLETED")

            // The check time is stored only after both codes parse, so a parse failure lets the
            // next time check pass at once.
            SharedPreferencesHelper.savePreferences(
                appContext,
                "pref_recent_app_update_check_time",
                System.currentTimeMillis()
            )
            intent.putExtra(
                "app_update_required",
                StandardVersionHelper.isUpdateRequired(
                    currentVersionCodeInt,
                    marketVersionCodeInt
                )
            )
            intent.putExtra("update_check_result", resultCode)
            ArLocalBroadcastManager.send(appContext, intent)
        } catch (e: NumberFormatException) {
            Log.e(TAG, "Failed to parse number", e)
        }

        Log.i(TAG, "runUpdateCheck: done")
    }

    companion object {
        private const val TAG = "AppUpdateCheckManager"
        const val RESULT_CODE_NOT_AVAILABLE = 0
        const val RESULT_CODE_UPDATE_AVAILABLE = 2
        const val RESULT_CODE_NO_NETWORK = 3
        const val RESULT_CODE_PARAMETER_MISSING = 1000
        const val RESULT_CODE_UPDATE_CHECK_REQUESTED = -1
        const val RESULT_CODE_DEFAULT = -2

        @Volatile
        private var singleInstance: AppUpdateCheckManager? = null

        @JvmStatic
        fun getInstance(context: Context): AppUpdateCheckManager {
            // The fast path reads the volatile field without locking; the lock is taken only while
            // no instance exists yet.
            singleInstance?.run {
                return@getInstance singleInstance!!
            }
            synchronized(this) {
                singleInstance?.run {
                    // This leaves only the synchronized block, so control falls through to the
                    // return below.
                    return@synchronized
                }
                singleInstance = AppUpdateCheckManager(context)
            }
            return singleInstance!!
        }
    }
}
