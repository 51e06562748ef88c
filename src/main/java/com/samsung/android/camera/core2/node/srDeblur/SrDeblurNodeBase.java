/*
 * Declares what a super-resolution deblur node must offer: a constructor taking an id, a tag and a
 * native-node flag, and reconfigure with the camera capability. It also holds the per-picture
 * parameter type and an error callback.
 */
package com.samsung.android.camera.core2.node.srDeblur;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Base of the super-resolution deblur nodes, which work on one picture in place.
 */
public abstract class SrDeblurNodeBase extends Node {

    protected SrDeblurNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    /**
     * Takes a new CamCapability so a node can follow a change of camera; the dummy node only logs
     * the call.
     */
    public abstract void reconfigure(CamCapability camCapability);

    /**
     * Per-picture parameters handed to the native process command.
     */
    public static class SrDeblurInitParam {
        /**
         * The class sets no defaults: object fields start as null and number fields as 0 until the
         * caller fills them.
         */
        public Size pictureSize;
        public int runType;
        public String cameraType;
        public int iso;
        public float zoomRatio;
        /**
         * May stay null when the caller has no face data; the array is stored by reference.
         */
        public Face[] faces;
        public int dsExtraInfo;
        public Rect focusRegion;
        public int[] specialSceneAe;
        public int personalPresetIndex;
        public int[] personalizeParams;
    }

    public interface NodeCallback {
        void onError(int errorCode);
    }
}
