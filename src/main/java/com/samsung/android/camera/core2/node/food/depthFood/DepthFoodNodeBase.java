package com.samsung.android.camera.core2.node.food.depthFood;

import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Locale;

/**
 * Food node working on a preview frame together with its depth map.
 */
public abstract class DepthFoodNodeBase extends FoodNodeBase {

    protected DepthFoodNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    /**
     * Layouts of the preview and depth buffers handed to the native process command.
     */
    public static class DepthFoodParam {
        public ImageInfo.StrideInfo previewStrideInfo;
        public ImageInfo.StrideInfo depthStrideInfo;

        public DepthFoodParam(ImageInfo.StrideInfo previewStrideInfo, ImageInfo.StrideInfo depthStrideInfo) {
            this.previewStrideInfo = previewStrideInfo;
            this.depthStrideInfo = depthStrideInfo;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - preview %s, depth %s", getClass().getSimpleName(),
                    previewStrideInfo, depthStrideInfo);
        }
    }
}
