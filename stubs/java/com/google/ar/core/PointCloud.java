/* Stand-in for ARCore's PointCloud (com.google.ar.core is not served): feature points lying on the stand-in floor. */
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PointCloud {
    private final FloatBuffer points;
    private final IntBuffer ids;

    PointCloud(float[] points, int[] ids) {
        this.points = FloatBuffer.wrap(points);
        this.ids = IntBuffer.wrap(ids);
    }

    /** x, y, z, confidence per point. */
    public FloatBuffer getPoints() {
        return points;
    }

    public IntBuffer getIds() {
        return ids;
    }

    public void close() {
    }
}
