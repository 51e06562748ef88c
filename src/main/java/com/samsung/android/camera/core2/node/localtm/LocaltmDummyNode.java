package com.samsung.android.camera.core2.node.localtm;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no local tone mapping library is configured: node id -1, no native node, pictures
 * pass through.
 */
public class LocaltmDummyNode extends LocaltmNodeBase {
    private static final CLog.Tag LOCALTM_DUMMY_TAG = new CLog.Tag(LocaltmDummyNode.class.getSimpleName());

    public LocaltmDummyNode() {
        super(-1, LOCALTM_DUMMY_TAG, false);
    }
}
