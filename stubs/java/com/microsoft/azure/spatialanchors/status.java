/* Stand-in for the Azure Spatial Anchors SDK (not served): result code of the native client's calls. */
package com.microsoft.azure.spatialanchors;

enum status {
    OK,
    Failed
}
