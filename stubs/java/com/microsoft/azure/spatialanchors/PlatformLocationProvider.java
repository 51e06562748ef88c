/* Stand-in for the Azure Spatial Anchors SDK (not served): location provider handle wrapper. */
package com.microsoft.azure.spatialanchors;

public class PlatformLocationProvider {
    final long handle;

    PlatformLocationProvider(long handle, boolean freeHandle) {
        this.handle = handle;
    }
}
