// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): the picture of a map icon.
package com.microsoft.maps;

import android.graphics.Bitmap;

public class MapImage {
    final Bitmap bitmap;

    public MapImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
