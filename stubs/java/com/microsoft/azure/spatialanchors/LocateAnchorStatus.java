/* Stand-in for the Azure Spatial Anchors SDK (not served): outcome of looking for one anchor. */
package com.microsoft.azure.spatialanchors;

public enum LocateAnchorStatus {
    AlreadyTracked,
    Located,
    NotLocated,
    NotLocatedAnchorDoesNotExist
}
