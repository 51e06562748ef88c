// Stand-in for the Microsoft Maps SDK (com.microsoft.maps), which no registry serves: a latitude/longitude pair.
package com.microsoft.maps;

public class Geoposition {
    private final double latitude;
    private final double longitude;

    public Geoposition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
