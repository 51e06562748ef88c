/*
 * Binds the shared ArcSoft high-resolution node base to node id 3000100 and a log tag prefixed
 * "V1/". It passes the init parameters and callback through and adds no behaviour of its own.
 */
package com.samsung.android.camera.core2.node.highRes.arcsoft.v1;

import com.samsung.android.camera.core2.node.highRes.HighResNodeBase;
import com.samsung.android.camera.core2.node.highRes.arcsoft.ArcHighResNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class ArcHighResNode extends ArcHighResNodeBase {
    private static final CLog.Tag ARC_HIGHRES_V1_TAG = new CLog.Tag("V1/" + ArcHighResNode.class.getSimpleName());

    public ArcHighResNode(HighResNodeBase.HighResInitParam highResInitParam, HighResNodeBase.NodeCallback callback) {
        super(3000100, ARC_HIGHRES_V1_TAG, highResInitParam, callback);
    }
}
