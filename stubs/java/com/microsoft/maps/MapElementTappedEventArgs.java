// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): the elements under a tap, topmost first.
package com.microsoft.maps;

import java.util.List;

public class MapElementTappedEventArgs {
    public final List<MapElement> mapElements;

    MapElementTappedEventArgs(List<MapElement> mapElements) {
        this.mapElements = mapElements;
    }
}
