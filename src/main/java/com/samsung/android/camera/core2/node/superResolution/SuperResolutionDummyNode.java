package com.samsung.android.camera.core2.node.superResolution;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no super resolution library is configured: node id -1, no native node, pictures
 * pass through.
 */
public class SuperResolutionDummyNode extends SuperResolutionNodeBase {
    private static final CLog.Tag SUPER_RESOLUTION_DUMMY_TAG = new CLog.Tag(SuperResolutionDummyNode.class.getSimpleName());

    public SuperResolutionDummyNode() {
        super(-1, SUPER_RESOLUTION_DUMMY_TAG, false);
    }
}
