// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): which built-in controls a MapView shows.
package com.microsoft.maps;

public class MapUserInterfaceOptions {
    boolean zoomButtonsVisible = true;
    boolean tiltButtonVisible = true;
    boolean compassButtonVisible = true;

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setTiltButtonVisible(boolean visible) {
        tiltButtonVisible = visible;
    }

    public void setCompassButtonVisible(boolean visible) {
        compassButtonVisible = visible;
    }
}
