/*
 * Binds the shared ArcSoft human tracking base to a fixed node id and a V3/ log tag, and passes
 * the init parameters and the callback on unchanged.
 */
package com.samsung.android.camera.core2.node.humanTracking.arcsoft.v3;

import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.arcsoft.ArcHumanTrackingNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Version 3 of the ArcSoft human tracking node; the base does all the work.
 */
public class ArcHumanTrackingNode extends ArcHumanTrackingNodeBase {
    /**
     * The V3/ prefix tells these log lines apart from the V2 class, which has the same simple
     * name.
     */
    private static final CLog.Tag ARC_HUMAN_TRACKING_V3_TAG = new CLog.Tag("V3/" + ArcHumanTrackingNode.class.getSimpleName());

    public ArcHumanTrackingNode(HumanTrackingNodeBase.HumanTrackingInitParam humanTrackingInitParam,
                                HumanTrackingNodeBase.NodeCallback callback) {
        // The id and the tag are fixed here; only the init parameters and the callback come from
        // the caller.
        super(230300, ARC_HUMAN_TRACKING_V3_TAG, humanTrackingInitParam, callback);
    }
}
