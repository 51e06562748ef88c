/*
 * Wraps a native deferral handle with the session's reference counting: the constructor adds a
 * reference unless ownership is handed over, finalize releases it, and complete forwards
 * completion to native code.
 */
package com.microsoft.azure.spatialanchors;

public class CloudSpatialAnchorSessionDeferral {
    long handle;

    CloudSpatialAnchorSessionDeferral(long handle, boolean freeHandle) {

        this.handle = handle;
        if (!freeHandle)
            NativeLibrary.ssc_cloud_spatial_anchor_session_deferral_addref(handle);
            

    }

    @Override
    protected void finalize() {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_deferral_release(handle));
        handle = 0;
    }

    public void complete() {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_deferral_complete(handle));

    }
	
}
