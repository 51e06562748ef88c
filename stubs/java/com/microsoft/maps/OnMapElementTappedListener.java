// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): called when elements of a layer are tapped.
package com.microsoft.maps;

public interface OnMapElementTappedListener {
    boolean onMapElementTapped(MapElementTappedEventArgs args);
}
