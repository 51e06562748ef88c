/*
 * Builds a one-time calibration pose from the first ARCore camera frame that is tracking, then
 * reports localization as stable. Each frame goes to localization(), and only the first frame in
 * TRACKING state builds the matrix from the camera's position and its heading about the vertical
 * axis. getCalibrationMatrix() returns that matrix, which is the identity until then.
 * isLocalizationStable() needs both the back-facing camera setting and a captured pose.
 */
package com.samsung.android.spacear.camera.engine;

import android.opengl.Matrix;
import android.util.Log;

import com.google.ar.core.Camera;
import com.google.ar.core.TrackingState;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

import java.util.Arrays;

import javax.vecmath.Vector3f;

/**
 * ARCore engine. Handles the use of ARCore in localization mode.
 */
public class ARLocalizationEngine {

    private static final String TAG = ARLocalizationEngine.class.getSimpleName();
    private int mCameraFacing = 0;
    private boolean mFirstFrame = true;
    private boolean mLocalizationStable = false;
    private InternalEngine mEngine;
    /**
     * Set to identity in the constructor, so callers get a neutral transform before the first
     * tracking frame.
     */
    private float[] mZeroMatrix = new float[16];

    ARLocalizationEngine(InternalEngine engine) {
        mEngine = engine;
        Matrix.setIdentityM(mZeroMatrix, 0);
    }

    public void initialize() {
        Log.i(TAG, "initialize");
    }

    public void release() {
        Log.i(TAG, "release");
        mLocalizationStable = false;
    }

    public void localization(Camera camera) {
        doLocalization(camera);
    }

    public void setCameraMode(int cameraFacing) {
        mCameraFacing = cameraFacing;
    }

    public boolean isLocalizationStable() {
        boolean result = false;
        if (isReadyLocalization()) {
            result = true;
        }
        return result;
    }


    private void doLocalization(Camera camera) {
        // Frames that are not tracking are ignored, so the pose comes from the first valid frame
        // only; mFirstFrame then blocks any recalculation.
        if (mFirstFrame && camera.getTrackingState() == TrackingState.TRACKING) {
            getCalibrationMatrix(camera);
            mLocalizationStable = true;
            mFirstFrame = false;
        }
    }

    public void getCalibrationMatrix(Camera camera) {
        float[] trans = new float[3];
        float[] originPose = new float[16];
        camera.getPose().getTranslation(trans, 0);
        // zAxis is outwards normal
        float[] zAxis = camera.getPose().getZAxis();

        Vector3f localizationWorldAxisD = new Vector3f(zAxis[0], zAxis[1], zAxis[2]);
        // Dropping y projects the forward axis onto the horizontal plane, so only yaw is kept and
        // pitch and roll are discarded.
        localizationWorldAxisD.y = 0;
        localizationWorldAxisD.normalize();

        // Calculate world angle
        double angleY = Math.atan2(localizationWorldAxisD.x, localizationWorldAxisD.z);

        Matrix.setIdentityM(originPose, 0);
        Matrix.translateM(originPose, 0, trans[0], trans[1], trans[2]);
        // rotateM post-multiplies, so the result is translate × rotate: the heading turns about
        // the camera's own position rather than the world origin.
        Matrix.rotateM(originPose, 0, (float) Math.toDegrees(angleY), 0, 1, 0);

        // Assigns a new array, so arrays returned earlier by getCalibrationMatrix() keep their old
        // values.
        mZeroMatrix = Arrays.copyOf(originPose, originPose.length);
    }

    public float[] getCalibrationMatrix() {
        // Returns the field itself, not a copy, so a caller that writes into it changes the stored
        // pose.
        return mZeroMatrix;
    }

    private boolean isReadyLocalization() {
        // Only the back-facing camera (0) is localized
        return (mCameraFacing == 0 && mLocalizationStable);
    }

}
