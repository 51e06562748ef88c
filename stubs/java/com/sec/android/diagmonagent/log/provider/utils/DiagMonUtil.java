/* Stand-in: the DiagMon SDK's constants: the agent's provider and the SDK version. No agent provider is
   installed on this machine, so calls to it fail and are logged by the caller. */
package com.sec.android.diagmonagent.log.provider.utils;

import android.net.Uri;

public class DiagMonUtil {
    public static final Uri URI = Uri.parse("content://com.sec.android.diagmonagent/");

    public static String getSdkVersion() {
        return "1";
    }
}
