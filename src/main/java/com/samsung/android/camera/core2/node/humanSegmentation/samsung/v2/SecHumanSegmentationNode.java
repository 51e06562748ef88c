/*
 * Hands the shared segmentation base the fixed number 3200200 and a log tag prefixed "V2/",
 * passing the init parameters and callback straight through.
 */
package com.samsung.android.camera.core2.node.humanSegmentation.samsung.v2;

import com.samsung.android.camera.core2.node.humanSegmentation.HumanSegmentationNodeBase;
import com.samsung.android.camera.core2.node.humanSegmentation.samsung.SecHumanSegmentationNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class SecHumanSegmentationNode extends SecHumanSegmentationNodeBase {
    private static final CLog.Tag SEC_HUMAN_SEGMENTATION_V2_TAG = new CLog.Tag("V2/" + SecHumanSegmentationNode.class.getSimpleName());

    public SecHumanSegmentationNode(HumanSegmentationNodeBase.HumanSegmentationInitParam humanSegmentationInitParam, HumanSegmentationNodeBase.NodeCallback callback) {
        // This number and the tag prefix are the only differences from the v1 class.
        super(3200200, SEC_HUMAN_SEGMENTATION_V2_TAG, humanSegmentationInitParam, callback);
    }
}
