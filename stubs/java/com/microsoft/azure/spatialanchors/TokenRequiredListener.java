/* Stand-in for the Azure Spatial Anchors SDK (not served): session callback. */
package com.microsoft.azure.spatialanchors;

public interface TokenRequiredListener {
    void onTokenRequired(TokenRequiredEvent args);
}
