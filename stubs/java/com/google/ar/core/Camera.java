/*
 * Stand-in for ARCore's Camera (com.google.ar.core is not served): the device pose of one frame, held steady, a
 * pinhole projection, and whether the frame tracks (and why not).
 */
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {
    /** Vertical field of view of the stand-in camera, in degrees. */
    static final float FOV_Y = 60f;

    private final Session session;
    private final Pose pose;
    private final TrackingState trackingState;
    private final TrackingFailureReason trackingFailureReason;

    Camera(Session session, Pose pose, TrackingFailureReason trackingFailureReason) {
        this.session = session;
        this.pose = pose;
        this.trackingState = trackingFailureReason == TrackingFailureReason.NONE ? TrackingState.TRACKING
                : TrackingState.PAUSED;
        this.trackingFailureReason = trackingFailureReason;
    }

    public Pose getPose() {
        return pose;
    }

    public Pose getDisplayOrientedPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public TrackingFailureReason getTrackingFailureReason() {
        return trackingFailureReason;
    }

    public void getViewMatrix(float[] viewMatrix, int offset) {
        float[] m = new float[16];
        pose.toMatrix(m, 0);
        Matrix.invertM(viewMatrix, offset, m, 0);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Matrix.perspectiveM(dest, offset, FOV_Y, session.aspectRatio(), near, far);
    }

    public CameraIntrinsics getImageIntrinsics() {
        int w = session.getCameraConfig().getImageSize().getWidth();
        int h = session.getCameraConfig().getImageSize().getHeight();
        float focal = (float) (h / 2 / Math.tan(Math.toRadians(FOV_Y / 2)));
        return new CameraIntrinsics(focal, w, h);
    }
}
