package com.samsung.android.camera.core2.node.food.saliencyFood;

import android.graphics.Rect;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no saliency food library is configured: every override only logs that it
 * was called.
 */
public class SaliencyFoodDummyNode extends SaliencyFoodNodeBase {
    private static final CLog.Tag SALIENCY_FOOD_DUMMY_TAG = new CLog.Tag(SaliencyFoodDummyNode.class.getSimpleName());

    public SaliencyFoodDummyNode() {
        super(-1, SALIENCY_FOOD_DUMMY_TAG, false);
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
