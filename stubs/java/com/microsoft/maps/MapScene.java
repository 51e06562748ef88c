// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): the part of the world a MapView shows.
package com.microsoft.maps;

public class MapScene {
    final Geopoint location;
    final double zoomLevel;

    private MapScene(Geopoint location, double zoomLevel) {
        this.location = location;
        this.zoomLevel = zoomLevel;
    }

    public static MapScene createFromLocationAndZoomLevel(Geopoint location, double zoomLevel) {
        return new MapScene(location, zoomLevel);
    }
}
