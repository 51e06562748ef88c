package com.samsung.android.camera.core2.node.food.depthFood;

import android.graphics.Rect;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no depth food library is configured: every override only logs that it
 * was called.
 */
public class DepthFoodDummyNode extends DepthFoodNodeBase {
    private static final CLog.Tag DEPTH_FOOD_DUMMY_TAG = new CLog.Tag(DepthFoodDummyNode.class.getSimpleName());

    public DepthFoodDummyNode() {
        super(-1, DEPTH_FOOD_DUMMY_TAG, false);
    }

    @Override
    protected int getRegionShape(int[] nativeFoodResultRegion) {
        printDummyMethodCallingMessage("getRegionShape");
        return 0;
    }

    @Override
    protected Rect createFoodRegion(int[] nativeFoodResultRegion) {
        printDummyMethodCallingMessage("createFoodRegion");
        return null;
    }
}
