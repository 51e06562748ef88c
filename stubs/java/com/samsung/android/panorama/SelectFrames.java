/*
 * Stand-in for the Samsung panorama library (com.samsung.android.panorama), which is not served.
 * Plain: every preview frame is selected in place and no stitching is done; the result is the
 * last added frame as a JPEG.
 */
package com.samsung.android.panorama;

import java.nio.ByteBuffer;

public class SelectFrames {
    final ByteBuffer buffer;
    final int rowStride;
    final int heightSlice;
    public int point_x;
    public int point_y;
    public int select;
    public int direction;

    public SelectFrames(ByteBuffer buffer, int rowStride, int heightSlice) {
        this.buffer = buffer;
        this.rowStride = rowStride;
        this.heightSlice = heightSlice;
    }
}
