/* Stand-in for the Azure Spatial Anchors SDK (not served): a cloud anchor: a local ARCore anchor and, once created in the cloud, its id. */
package com.microsoft.azure.spatialanchors;

import com.google.ar.core.Anchor;

public class CloudSpatialAnchor {
    final long handle;

    public CloudSpatialAnchor() {
        handle = NativeLibrary.put(new NativeLibrary.AnchorData());
    }

    CloudSpatialAnchor(long handle, boolean freeHandle) {
        this.handle = handle;
    }

    public Anchor getLocalAnchor() {
        return NativeLibrary.<NativeLibrary.AnchorData>get(handle).localAnchor;
    }

    public void setLocalAnchor(Anchor anchor) {
        NativeLibrary.<NativeLibrary.AnchorData>get(handle).localAnchor = anchor;
    }

    public String getIdentifier() {
        return NativeLibrary.<NativeLibrary.AnchorData>get(handle).identifier;
    }
}
