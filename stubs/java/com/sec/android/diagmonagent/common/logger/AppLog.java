/* Stand-in: the DiagMon SDK's logger, over android.util.Log. */
package com.sec.android.diagmonagent.common.logger;

import android.util.Log;

public class AppLog {
    private static final String TAG = "DIAGMON_SDK";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
