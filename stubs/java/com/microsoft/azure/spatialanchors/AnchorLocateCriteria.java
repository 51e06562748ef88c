/* Stand-in for the Azure Spatial Anchors SDK (not served): which anchor ids a watcher looks for. */
package com.microsoft.azure.spatialanchors;

public class AnchorLocateCriteria {
    final long handle = NativeLibrary.put(new String[0]);

    public void setIdentifiers(String[] identifiers) {
        NativeLibrary.set(handle, identifiers.clone());
    }
}
