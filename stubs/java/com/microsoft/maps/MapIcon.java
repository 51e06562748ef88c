// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): an image pinned to a map location.
package com.microsoft.maps;

import android.graphics.PointF;

public class MapIcon extends MapElement {
    Geopoint location;
    MapImage image;
    PointF anchor = new PointF(0.5f, 1.0f);
    private String contentDescription = "";

    public void setLocation(Geopoint location) {
        this.location = location;
    }

    public Geopoint getLocation() {
        return location;
    }

    public void setImage(MapImage image) {
        this.image = image;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public void setNormalizedAnchorPoint(PointF anchor) {
        this.anchor = anchor;
    }
}
