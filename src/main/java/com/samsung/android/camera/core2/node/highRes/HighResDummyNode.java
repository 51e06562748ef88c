package com.samsung.android.camera.core2.node.highRes;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no high resolution library is configured: node id -1, no native node, pictures
 * pass through.
 */
public class HighResDummyNode extends HighResNodeBase {
    private static final CLog.Tag HIGH_RES_DUMMY_TAG = new CLog.Tag(HighResDummyNode.class.getSimpleName());

    public HighResDummyNode() {
        super(-1, HIGH_RES_DUMMY_TAG, false);
    }
}
