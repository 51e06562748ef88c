/* Stand-in for the Azure Spatial Anchors SDK (not served): log level of a session. */
package com.microsoft.azure.spatialanchors;

public enum SessionLogLevel {
    None,
    Error,
    Warning,
    Information,
    Debug,
    All
}
