/*
 * Abstract FoodNodeBase subtype adding nothing of its own; its constructor forwards node id, tag
 * and native-node flag unchanged.
 */
package com.samsung.android.camera.core2.node.food.saliencyFood;

import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Food node working on background preview frames alone.
 */
public abstract class SaliencyFoodNodeBase extends FoodNodeBase {

    protected SaliencyFoodNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }
}
