/* Stand-in for ARCore's Plane (com.google.ar.core is not served): a horizontal rectangle, the floor the stand-in session "detects". */
package com.google.ar.core;

import java.nio.FloatBuffer;

public class Plane implements Trackable {
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    Plane(Pose centerPose, float extentX, float extentZ) {
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public float getExtentX() {
        return extentX;
    }

    public float getExtentZ() {
        return extentZ;
    }

    /** The boundary as (x, z) pairs in the plane's own frame. */
    public FloatBuffer getPolygon() {
        float x = extentX / 2, z = extentZ / 2;
        return FloatBuffer.wrap(new float[]{x, z, x, -z, -x, -z, -x, z});
    }

    public Plane getSubsumedBy() {
        return null;
    }

    public boolean isPoseInPolygon(Pose pose) {
        float[] local = centerPose.inverse().compose(pose).getTranslation();
        return Math.abs(local[0]) <= extentX / 2 && Math.abs(local[2]) <= extentZ / 2;
    }
}
