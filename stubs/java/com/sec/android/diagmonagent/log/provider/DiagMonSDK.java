/* Stand-in: the DiagMon SDK, which reports the app's crashes and performance to the DiagMon agent, a
   Samsung system app with its server. The agent is not rebuilt: the SDK keeps its configuration, and
   uncaught exceptions are logged and handed on to the handler that was there before. */
package com.sec.android.diagmonagent.log.provider;

import android.content.Context;

import com.sec.android.diagmonagent.common.logger.AppLog;

public class DiagMonSDK {
    private static DiagMonConfig sConfig;
    private static boolean sExceptionLogging;

    public static synchronized void setDefaultConfiguration(Context context, String serviceId) {
        sConfig = new DiagMonConfig(context, serviceId);
    }

    public static synchronized void enableUncaughtExceptionLogging(Context context) {
        if (sConfig == null) {
            AppLog.w("enableUncaughtExceptionLogging: no configuration");
            return;
        }
        if (sExceptionLogging) {
            return;
        }
        sExceptionLogging = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            AppLog.w("Uncaught exception (" + sConfig.getServiceId() + ") in " + thread.getName() + ": " + e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
