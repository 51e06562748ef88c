/*
 * Stand-in for the selfie face-undistortion engine (com.sec.android.hq.vsw.selfiecorrection), a
 * vendor image algorithm that is not served: the picture is left as it is.
 */
package com.sec.android.hq.vsw.selfiecorrection.solution;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;

public class SelfieCorrectionEngine {
    public static void InitNative(int width, int height) {
    }

    public static void ReleaseNative() {
    }

    public static void setContext(Context context) {
    }

    /** Corrects the picture in place; here it stays unchanged. */
    public static void RunFaceUndistortionWithPadding(byte[] picture, byte[] calibration, int width, int height,
                                                      int rowStride, int heightSlice, int orientation,
                                                      Rect activeArraySize, Rect cropRegion, Face[] faces, int fov) {
    }
}
