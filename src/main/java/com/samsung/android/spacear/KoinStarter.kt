/*
 * Starts Koin for the app with Android logging and the application context, loading every module
 * in appModules.
 */
package com.samsung.android.spacear

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

fun start(app: Application) {
    startKoin {
        androidLogger()
        androidContext(app)
        modules(appModules)
    }
}
