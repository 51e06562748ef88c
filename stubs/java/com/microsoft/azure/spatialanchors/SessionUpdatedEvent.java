/* Stand-in for the Azure Spatial Anchors SDK (not served): session status update. */
package com.microsoft.azure.spatialanchors;

public class SessionUpdatedEvent {
    final long handle;

    SessionUpdatedEvent(long handle, boolean freeHandle) {
        this.handle = handle;
    }

    public SessionStatus getStatus() {
        return new SessionStatus(handle, false);
    }
}
