package com.samsung.android.camera.core2.node.superNight;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no super night library is configured: node id -1, no native node, pictures
 * pass through.
 */
public class SuperNightDummyNode extends SuperNightNodeBase {
    private static final CLog.Tag SUPER_NIGHT_DUMMY_TAG = new CLog.Tag(SuperNightDummyNode.class.getSimpleName());

    public SuperNightDummyNode() {
        super(-1, SUPER_NIGHT_DUMMY_TAG, false);
    }
}
