/* Stand-in for the Azure Spatial Anchors SDK (not served): a running search for anchors. */
package com.microsoft.azure.spatialanchors;

public class CloudSpatialAnchorWatcher {
    final long handle;

    CloudSpatialAnchorWatcher(long handle, boolean freeHandle) {
        this.handle = handle;
    }

    public void stop() {
        NativeLibrary.<NativeLibrary.WatcherData>get(handle).stopped = true;
    }
}
