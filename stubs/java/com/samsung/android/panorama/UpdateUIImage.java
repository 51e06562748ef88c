/*
 * Stand-in for the Samsung panorama library (com.samsung.android.panorama), which is not served.
 * Plain: every preview frame is selected in place and no stitching is done; the result is the
 * last added frame as a JPEG.
 */
package com.samsung.android.panorama;

import java.nio.ByteBuffer;

public class UpdateUIImage {
    final ByteBuffer buffer;
    public int UIWidth;
    public int UIHeight;

    public UpdateUIImage(ByteBuffer buffer) {
        this.buffer = buffer;
    }
}
