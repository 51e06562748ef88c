/* Stand-in for the Azure Spatial Anchors SDK (not served): handle wrapper; the callers use no member of it. */
package com.microsoft.azure.spatialanchors;

public class LocateAnchorsCompletedEvent {
    final long handle;

    LocateAnchorsCompletedEvent(long handle, boolean freeHandle) {
        this.handle = handle;
    }
}
