// Stand-in for Google Maps (com.google.android.gms.maps), which is not served: a marker on the map; removing it takes it off the map's list.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private float rotation;
    public final Bitmap bitmap;
    public final float anchorU;
    public final float anchorV;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        position = options.position;
        bitmap = options.icon == null ? null : options.icon.bitmap;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
