/*
 * Stand-in for the Samsung panorama library (com.samsung.android.panorama), which is not served.
 * Plain: every preview frame is selected in place and no stitching is done; the result is the
 * last added frame as a JPEG.
 */
package com.samsung.android.panorama;

public class InitParam {
    final int maxFrameCount;
    final int previewWidth;
    final int previewHeight;

    public InitParam(int maxFrameCount, float maxHorizontalRate, float maxVerticalRate, int previewWidth,
                     int previewHeight, int cameraOrientation, float horizontalScaleRate, float verticalScaleRate,
                     float verticalViewAngle, float horizontalViewAngle) {
        this.maxFrameCount = maxFrameCount;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }
}
