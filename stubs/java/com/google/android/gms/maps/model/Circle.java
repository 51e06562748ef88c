// Stand-in for Google Maps (com.google.android.gms.maps), which is not served: a circle on the map.
package com.google.android.gms.maps.model;

public final class Circle {
    private final double radius;
    private boolean visible = true;

    public Circle(CircleOptions options) {
        radius = options.radius;
    }

    public double getRadius() {
        return radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
