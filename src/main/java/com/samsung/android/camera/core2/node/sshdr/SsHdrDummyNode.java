package com.samsung.android.camera.core2.node.sshdr;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no SS HDR library is configured: node id -1, no native node, pictures
 * pass through.
 */
public class SsHdrDummyNode extends SsHdrNodeBase {
    private static final CLog.Tag SS_HDR_DUMMY_TAG = new CLog.Tag(SsHdrDummyNode.class.getSimpleName());

    public SsHdrDummyNode() {
        super(-1, SS_HDR_DUMMY_TAG, false);
    }
}
