/*
 * Declares the contract that star-effect nodes add on top of Node2: they receive preview capture
 * results, keep a detected-light count through a setter and getter, and report detections through
 * NodeCallback.
 */
package com.samsung.android.camera.core2.node.starEffect;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.node.Node2;
import com.samsung.android.camera.core2.util.CLog;

abstract public class StarEffectNodeBase extends Node2 {

    protected StarEffectNodeBase(int nodeId,
                                CLog.Tag tag,
                                boolean isNativeUsed) {
        super(nodeId, tag, isNativeUsed);
    }

    abstract public void onPreviewCaptureResult(CaptureResult previewCaptureResult);

    public interface NodeCallback {
        /**
         * The Srib node calls this on its own worker thread after each preview frame, passing the
         * star count that the native run returned.
         */
        void onLightDetected(int numberOfLight);
    }

    abstract public void setDetectedLightNum(int detectedLightNum);
    abstract public int getDetectedLightNum();
}
