/*
 * Fixes the ArcSoft SS HDR base to its own node id and a V1/ log tag. It also decides what the
 * native init command receives: the lens facing and nothing else.
 */
package com.samsung.android.camera.core2.node.sshdr.arcsoft.v1;

import com.samsung.android.camera.core2.node.sshdr.SsHdrNodeBase;
import com.samsung.android.camera.core2.node.sshdr.arcsoft.ArcSsHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Version 1 of the ArcSoft SS HDR node: the base with its lens-facing init.
 */
public class ArcSsHdrNode extends ArcSsHdrNodeBase {
    private static final CLog.Tag ARC_SSHDR_V1_TAG = new CLog.Tag("V1/" + ArcSsHdrNode.class.getSimpleName());

    public ArcSsHdrNode(SsHdrNodeBase.SsHdrInitParam initParam, SsHdrNodeBase.NodeCallback callback) {
        super(3700100, ARC_SSHDR_V1_TAG, initParam, callback);
    }

    @Override
    protected void nativeCallCommandInit() {
        // mLensFacing is held by the base; this override only chooses it as the argument that goes
        // with NATIVE_COMMAND_INIT.
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }
}
