package com.samsung.android.camera.core2.node.ultraLensDistortion;

import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageInfo;

/**
 * Base of the ultra-wide lens distortion nodes, which correct one picture in place.
 */
public abstract class UltraLensDistortionNodeBase extends Node {

    protected UltraLensDistortionNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    public abstract void reconfigure(CamCapability camCapability);

    /**
     * Per-picture parameters handed to the native process command.
     */
    public static class UltraLensDistortionParam {
        public Size pictureSize;
        public ImageInfo.StrideInfo strideInfo;
        public float zoomRatio;
    }

    public interface NodeCallback {
        void onError(int errorCode);
    }
}
