// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): a layer of pins with its tap listeners.
package com.microsoft.maps;

import java.util.ArrayList;
import java.util.List;

public class MapElementLayer {
    private final MapElementCollection elements = new MapElementCollection();
    final List<OnMapElementTappedListener> tappedListeners = new ArrayList<>();

    public MapElementCollection getElements() {
        return elements;
    }

    public void addOnMapElementTappedListener(OnMapElementTappedListener listener) {
        tappedListeners.add(listener);
    }
}
