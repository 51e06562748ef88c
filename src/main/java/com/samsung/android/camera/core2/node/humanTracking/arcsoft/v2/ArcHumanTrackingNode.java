/*
 * Binds the shared ArcSoft human tracking base to a fixed node id and a V2/ log tag, and passes
 * the init parameters and the callback on unchanged.
 */
package com.samsung.android.camera.core2.node.humanTracking.arcsoft.v2;

import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.arcsoft.ArcHumanTrackingNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Version 2 of the ArcSoft human tracking node; the base does all the work.
 */
public class ArcHumanTrackingNode extends ArcHumanTrackingNodeBase {
    /**
     * The V2/ prefix tells these log lines apart from the V3 class, which has the same simple
     * name.
     */
    private static final CLog.Tag ARC_HUMAN_TRACKING_V2_TAG = new CLog.Tag("V2/" + ArcHumanTrackingNode.class.getSimpleName());

    public ArcHumanTrackingNode(HumanTrackingNodeBase.HumanTrackingInitParam humanTrackingInitParam,
                                HumanTrackingNodeBase.NodeCallback callback) {
        // The id and the tag are fixed here; only the init parameters and the callback come from
        // the caller.
        super(230200, ARC_HUMAN_TRACKING_V2_TAG, humanTrackingInitParam, callback);
    }
}
