/* Stand-in for the Azure Spatial Anchors SDK (not served): turns a failed native call into an exception carrying the client's error message. */
package com.microsoft.azure.spatialanchors;

class NativeLibraryHelpers {
    static void checkStatus(long handle, status value) {
        if (value != status.OK) {
            throw new IllegalStateException(value + ": " + NativeLibrary.lastError.get());
        }
    }
}
