/* Stand-in for the Azure Spatial Anchors SDK (not served): out-parameter holder of the native client's calls. */
package com.microsoft.azure.spatialanchors;

class Out<T> {
    T value;
}
