/*
 * Stand-in for the ultra-wide distortion correction engine
 * (com.sec.android.vsw.uwdistortioncorrection), a vendor image algorithm that is not served: the
 * corrected output is the input unchanged.
 */
package com.sec.android.vsw.uwdistortioncorrection.solution;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;

public class UWDistortionCorrectionEngine {
    public static void init(Context context) {
    }

    public static void setImgInfo(int rowStride, int heightSlice, int width, int height, int activeWidth,
                                  int activeHeight, int fov, float zoomRatio) {
    }

    public static void setFaceInfo(Face[] faces, int faceCount, Rect activeArraySize, Rect cropRegion, int scoreThreshold) {
    }

    public static void DistortionCorrection(byte[] input, byte[] output, byte[] calibration, int orientation) {
        System.arraycopy(input, 0, output, 0, Math.min(input.length, output.length));
    }

    public static void release() {
    }
}
