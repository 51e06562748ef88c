package com.samsung.android.camera.core2.node.mfhdr;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no multi-frame HDR library is configured: node id -1, no native node, pictures
 * pass through.
 */
public class MfHdrDummyNode extends MfHdrNodeBase {
    private static final CLog.Tag MF_HDR_DUMMY_TAG = new CLog.Tag(MfHdrDummyNode.class.getSimpleName());

    public MfHdrDummyNode() {
        super(-1, MF_HDR_DUMMY_TAG, false);
    }
}
