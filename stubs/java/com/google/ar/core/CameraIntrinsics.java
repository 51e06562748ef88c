/* Stand-in for ARCore's CameraIntrinsics (com.google.ar.core is not served): a pinhole model of the image. */
package com.google.ar.core;

public class CameraIntrinsics {
    private final float focal;
    private final int width;
    private final int height;

    CameraIntrinsics(float focal, int width, int height) {
        this.focal = focal;
        this.width = width;
        this.height = height;
    }

    /**
     * The same focal length goes on both axes, unlike ARCore's calibrated per-axis values.
     */
    public void getFocalLength(float[] dest, int offset) {
        dest[offset] = focal;
        dest[offset + 1] = focal;
    }

    public void getPrincipalPoint(float[] dest, int offset) {
        dest[offset] = width / 2f;
        dest[offset + 1] = height / 2f;
    }

    public void getImageDimensions(int[] dest, int offset) {
        dest[offset] = width;
        dest[offset + 1] = height;
    }
}
