package com.samsung.android.camera.core2.node.llhdr;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no low-light HDR library is configured: node id -1, no native node, pictures
 * pass through.
 */
public class LlHdrDummyNode extends LlHdrNodeBase {
    private static final CLog.Tag LL_HDR_DUMMY_TAG = new CLog.Tag(LlHdrDummyNode.class.getSimpleName());

    public LlHdrDummyNode() {
        super(-1, LL_HDR_DUMMY_TAG, false);
    }
}
