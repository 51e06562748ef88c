/*
 * Hands the shared segmentation base the fixed number 3200100 and a log tag prefixed "V1/",
 * passing the init parameters and callback straight through.
 */
package com.samsung.android.camera.core2.node.humanSegmentation.samsung.v1;

import com.samsung.android.camera.core2.node.humanSegmentation.HumanSegmentationNodeBase;
import com.samsung.android.camera.core2.node.humanSegmentation.samsung.SecHumanSegmentationNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class SecHumanSegmentationNode extends SecHumanSegmentationNodeBase {
    private static final CLog.Tag SEC_HUMAN_SEGMENTATION_V1_TAG = new CLog.Tag("V1/" + SecHumanSegmentationNode.class.getSimpleName());

    public SecHumanSegmentationNode(HumanSegmentationNodeBase.HumanSegmentationInitParam humanSegmentationInitParam, HumanSegmentationNodeBase.NodeCallback callback) {
        // This number and the tag prefix are the only differences from the v2 class.
        super(3200100, SEC_HUMAN_SEGMENTATION_V1_TAG, humanSegmentationInitParam, callback);
    }
}
