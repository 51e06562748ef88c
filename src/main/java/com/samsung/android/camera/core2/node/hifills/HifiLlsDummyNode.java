package com.samsung.android.camera.core2.node.hifills;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no HiFi LLS library is configured: node id -1, no native node, pictures
 * pass through.
 */
public class HifiLlsDummyNode extends HifiLlsNodeBase {
    private static final CLog.Tag HIFI_LLS_DUMMY_TAG = new CLog.Tag(HifiLlsDummyNode.class.getSimpleName());

    public HifiLlsDummyNode() {
        super(-1, HIFI_LLS_DUMMY_TAG, false);
    }
}
