/* Stand-in for the Azure Spatial Anchors SDK (not served): result of looking for one anchor id. */
package com.microsoft.azure.spatialanchors;

public class AnchorLocatedEvent {
    final long handle;

    AnchorLocatedEvent(long handle, boolean freeHandle) {
        this.handle = handle;
    }

    public String getIdentifier() {
        return NativeLibrary.<NativeLibrary.LocatedData>get(handle).identifier;
    }

    public LocateAnchorStatus getStatus() {
        return NativeLibrary.<NativeLibrary.LocatedData>get(handle).status;
    }

    /** The anchor found, or null when it was not located. */
    public CloudSpatialAnchor getAnchor() {
        long anchor = NativeLibrary.<NativeLibrary.LocatedData>get(handle).anchor;
        return anchor != 0 ? new CloudSpatialAnchor(anchor, false) : null;
    }
}
