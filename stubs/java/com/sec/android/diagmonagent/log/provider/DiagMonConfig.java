/* Stand-in: the DiagMon SDK's configuration: the app's context and its service id. */
package com.sec.android.diagmonagent.log.provider;

import android.content.Context;

public class DiagMonConfig {
    private final Context mContext;
    private final String mServiceId;

    public DiagMonConfig(Context context, String serviceId) {
        mContext = context;
        mServiceId = serviceId;
    }

    public Context getContext() {
        return mContext;
    }

    public String getServiceId() {
        return mServiceId;
    }
}
