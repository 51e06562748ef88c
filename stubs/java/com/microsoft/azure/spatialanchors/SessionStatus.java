/* Stand-in for the Azure Spatial Anchors SDK (not served): how much of the space the session has seen. */
package com.microsoft.azure.spatialanchors;

public class SessionStatus {
    final long handle;

    SessionStatus(long handle, boolean freeHandle) {
        this.handle = handle;
    }

    public float getRecommendedForCreateProgress() {
        return NativeLibrary.<NativeLibrary.StatusData>get(handle).recommendedForCreateProgress;
    }
}
