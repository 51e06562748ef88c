/*
 * Fixes the ArcSoft low-light HDR base to its own node id and a V1/ log tag. It also decides what
 * the native init command receives: the lens facing and nothing else.
 */
package com.samsung.android.camera.core2.node.llhdr.arcsoft.v1;

import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.llhdr.arcsoft.ArcLlHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Version 1 of the ArcSoft low-light HDR node: the base with its lens-facing init.
 */
public class ArcLlHdrNode extends ArcLlHdrNodeBase {
    private static final CLog.Tag ARC_LLHDR_V1_TAG = new CLog.Tag("V1/" + ArcLlHdrNode.class.getSimpleName());

    public ArcLlHdrNode(LlHdrNodeBase.LlHdrInitParam initParam, LlHdrNodeBase.NodeCallback callback) {
        super(110100, ARC_LLHDR_V1_TAG, initParam, callback);
    }

    @Override
    protected void nativeCallCommandInit() {
        // mLensFacing is held by the base; this override only chooses it as the argument that goes
        // with NATIVE_COMMAND_INIT.
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }
}
