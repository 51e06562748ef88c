/*
 * Abstract base for scene detection nodes that defines the callback for detected scenes, the
 * per-frame and init parameter holders, and the abstract methods subclasses implement for capture
 * results, device orientation and scene mode. It keeps no state of its own and passes its
 * constructor arguments straight to Node.
 */
package com.samsung.android.camera.core2.node.sceneDetection;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageInfo;

public abstract class SceneDetectionNodeBase extends Node {

    /**
     * Shared timing defaults for subclasses: a zero interval and a 1500 ms analyzing break.
     */
    protected static final long DEFAULT_INTERVAL_TIME_MILLIS = 0L;
    protected static final long DEFAULT_ANALYZING_BREAK_TIME_MILLIS = 1500L;

    public interface NodeCallback {
        /**
         * Receives the detected scene mode together with an array of output metadata values.
         */
        void onDetectScene(int detectedSceneMode, long[] sceneDetectOutputMeta);
    }

    protected SceneDetectionNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeInst) {
        super(nodeId, nodeTag, hasNativeInst);
    }

    /**
     * Per-frame input bundle; the four boxed camera values become primitives, with null read as 0.
     */
    public static class SceneDetectionParam {
        public Size imageSize;
        public ImageInfo.StrideInfo strideInfo;
        public int imageOrientation;
        public Face[] faces;
        public Rect activeArraySize;
        public Rect cropRegion;
        public int autoMode;
        public float lensFocusDistance;
        public int brightnessValue;
        public int aweBv;

        public SceneDetectionParam(Size imageSize, ImageInfo.StrideInfo strideInfo,
                int imageOrientation, Face[] faces,
                Rect activeArraySize, Rect cropRegion,
                Integer autoMode, Float lensFocusDistance, Integer brightnessValue, Integer aweBv) {
            this.imageSize = imageSize;
            this.strideInfo = strideInfo;
            this.imageOrientation = imageOrientation;
            this.faces = faces;
            this.activeArraySize = activeArraySize;
            this.cropRegion = cropRegion;
            // For example, an autoMode of null gives 0, while a lensFocusDistance of 2.5f is
            // stored as is.
            this.autoMode = autoMode != null ? autoMode : 0;
            this.lensFocusDistance = lensFocusDistance != null ? lensFocusDistance : 0;
            this.brightnessValue = brightnessValue != null ? brightnessValue : 0;
            this.aweBv = aweBv != null ? aweBv : 0;
        }
    }

    /**
     * Unlike SceneDetectionParam, this holder keeps lensFacing and sensorOrientation boxed, so
     * they may stay null.
     */
    public static class SceneDetectionInitParam {
        public Size previewSize;
        public Rect activeArraySize;
        public Integer lensFacing;
        public Integer sensorOrientation;
        public Context context;

        public SceneDetectionInitParam(Size previewSize, Rect activeArraySize,
                Integer lensFacing, Integer sensorOrientation, Context context) {
            this.previewSize = previewSize;
            this.activeArraySize = activeArraySize;
            this.lensFacing = lensFacing;
            this.sensorOrientation = sensorOrientation;
            this.context = context;
        }
    }

    /**
     * forceUpdate is passed by the caller to implementations along with each repeating capture
     * result.
     */
    public abstract void onRepeatingCaptureResult(CaptureResult partialResult, boolean forceUpdate);

    public abstract void setDeviceOrientation(int orientationDeg);

    public abstract int getDeviceOrientation();

    public abstract void setSceneDetectMode(int mode);

    public abstract int[] getSupportedSceneMode();

    public abstract int getSceneDetectMode();
}
