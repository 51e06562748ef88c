// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): the layers of a MapView.
package com.microsoft.maps;

import java.util.ArrayList;

public class MapLayerCollection extends ArrayList<MapElementLayer> {
}
