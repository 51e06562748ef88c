// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): a point on the map.
package com.microsoft.maps;

public class Geopoint {
    private final Geoposition position;

    public Geopoint(double latitude, double longitude) {
        position = new Geoposition(latitude, longitude);
    }

    public Geoposition getPosition() {
        return position;
    }
}
