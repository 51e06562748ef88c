package com.samsung.android.camera.core2.node.mfhdr.arcsoft.v1;

import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.arcsoft.ArcMfHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Version 1 of the ArcSoft multi-frame HDR node: the base alone, with no per-frame extra command.
 */
public class ArcMfHdrNode extends ArcMfHdrNodeBase {
    private static final CLog.Tag ARC_MFHDR_V1_TAG = new CLog.Tag("V1/" + ArcMfHdrNode.class.getSimpleName());

    public ArcMfHdrNode(MfHdrNodeBase.MfHdrInitParam initParam, MfHdrNodeBase.NodeCallback callback) {
        super(600100, ARC_MFHDR_V1_TAG, initParam, callback);
    }
}
