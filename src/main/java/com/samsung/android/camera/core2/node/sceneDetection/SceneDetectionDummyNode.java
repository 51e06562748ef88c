/*
 * Stands in for a scene detection node and keeps no state. Setters do nothing beyond logging, and
 * getters return fixed answers: 0 for the orientation and the mode, and an empty list of supported
 * modes.
 */
package com.samsung.android.camera.core2.node.sceneDetection;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no scene detection library is configured: every override only logs that
 * it was called.
 */
public class SceneDetectionDummyNode extends SceneDetectionNodeBase {
    private static final CLog.Tag SCENE_DETECTION_DUMMY_TAG = new CLog.Tag(SceneDetectionDummyNode.class.getSimpleName());

    public SceneDetectionDummyNode() {
        // A node id of -1 and false for the native flag tell the base that no native node backs
        // this one.
        super(-1, SCENE_DETECTION_DUMMY_TAG, false);
    }

    @Override
    public void onRepeatingCaptureResult(CaptureResult partialResult, boolean forceUpdate) {
        printDummyMethodCallingMessage("onRepeatingCaptureResult");
    }

    @Override
    public void setDeviceOrientation(int orientationDeg) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        // Always 0, whatever was passed to setDeviceOrientation, because the setter stores
        // nothing.
        return 0;
    }

    @Override
    public void setSceneDetectMode(int mode) {
        printDummyMethodCallingMessage("setSceneDetectMode");
    }

    @Override
    public int[] getSupportedSceneMode() {
        printDummyMethodCallingMessage("getSupportedSceneMode");
        // An empty array rather than null, so callers can loop over it or check its length without
        // a null test.
        return new int[0];
    }

    @Override
    public int getSceneDetectMode() {
        printDummyMethodCallingMessage("getSceneDetectMode");
        // Always 0, whatever was passed to setSceneDetectMode.
        return 0;
    }
}
