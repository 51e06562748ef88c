/*
 * Stand-in for the Samsung panorama library (com.samsung.android.panorama), which is not served.
 * Plain: every preview frame is selected in place and no stitching is done; the result is the
 * last added frame as a JPEG.
 */
package com.samsung.android.panorama;

public interface PanoCallbackInterface {
    void onResult(ResultParam resultParam);

    void onProgress(int progress);
}
