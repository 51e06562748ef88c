/*
 * Fixes the ArcSoft low-light HDR base to its own node id and a V2/ log tag. It also decides what
 * the native init command receives: the lens facing and nothing else.
 */
package com.samsung.android.camera.core2.node.llhdr.arcsoft.v2;

import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.llhdr.arcsoft.ArcLlHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Version 2 of the ArcSoft low-light HDR node: the base with its lens-facing init.
 */
public class ArcLlHdrNode extends ArcLlHdrNodeBase {
    private static final CLog.Tag ARC_LLHDR_V2_TAG = new CLog.Tag("V2/" + ArcLlHdrNode.class.getSimpleName());

    public ArcLlHdrNode(LlHdrNodeBase.LlHdrInitParam initParam, LlHdrNodeBase.NodeCallback callback) {
        super(110200, ARC_LLHDR_V2_TAG, initParam, callback);
    }

    @Override
    protected void nativeCallCommandInit() {
        // mLensFacing is held by the base; this override only chooses it as the argument that goes
        // with NATIVE_COMMAND_INIT.
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }
}
