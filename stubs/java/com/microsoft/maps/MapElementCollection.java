// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): the elements of a layer.
package com.microsoft.maps;

import java.util.ArrayList;

public class MapElementCollection extends ArrayList<MapElement> {
}
