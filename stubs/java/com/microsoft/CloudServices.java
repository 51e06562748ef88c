/* Stand-in for the Azure Spatial Anchors SDK (not served): its one-time start, which sets up the project's binding of the native client. */
package com.microsoft;

import android.content.Context;

import com.microsoft.internal.AzureSpatialAnchorsCloudClientHelpers;

public class CloudServices {
    public static void initialize(Context context) {
        AzureSpatialAnchorsCloudClientHelpers.setupARCore(context);
    }
}
