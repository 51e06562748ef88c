// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): how a MapView renders.
package com.microsoft.maps;

public enum MapRenderMode {
    VECTOR,
    RASTER
}
