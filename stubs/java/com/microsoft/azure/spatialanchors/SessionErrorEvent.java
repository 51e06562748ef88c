/* Stand-in for the Azure Spatial Anchors SDK (not served): session error. */
package com.microsoft.azure.spatialanchors;

public class SessionErrorEvent {
    final long handle;

    SessionErrorEvent(long handle, boolean freeHandle) {
        this.handle = handle;
    }

    public String getErrorMessage() {
        return NativeLibrary.get(handle);
    }
}
