/* Stand-in for the Azure Spatial Anchors SDK (not served): criteria for anchors near the device; the session only reads its handle. */
package com.microsoft.azure.spatialanchors;

public class NearDeviceCriteria {
    long handle;
}
