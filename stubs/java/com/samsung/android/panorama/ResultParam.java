/*
 * Stand-in for the Samsung panorama library (com.samsung.android.panorama), which is not served.
 * Plain: every preview frame is selected in place and no stitching is done; the result is the
 * last added frame as a JPEG.
 */
package com.samsung.android.panorama;

import java.nio.ByteBuffer;

public class ResultParam {
    public ByteBuffer panoramaJPEG;
    public int panoramaJPEGSize;
    public int width;
    public int height;
    public int orientation;
    public int croppedWidth;
    public int croppedHeight;
    public int fullPanoWidth;
}
