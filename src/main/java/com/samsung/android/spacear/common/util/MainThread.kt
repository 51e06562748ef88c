/*
 * Runs a task on the Android main thread, immediately if already on it, otherwise queued through a
 * Handler to run later.
 */
package com.samsung.android.spacear.common.util

import android.os.Handler
import android.os.Looper

object MainThread {
    @JvmStatic
    fun doOnMainThread(task: () -> Unit) {
        val mainLooper = Looper.getMainLooper()
        if (mainLooper.isCurrentThread) {
            task()
        } else {
            Handler(mainLooper).post {
                task()
            }
        }
    }
}
