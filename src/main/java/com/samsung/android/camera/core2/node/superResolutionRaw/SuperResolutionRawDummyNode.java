/*
 * Placeholder raw super-resolution node that adds no behavior, passing node id -1 and useNative
 * false to the base.
 */
package com.samsung.android.camera.core2.node.superResolutionRaw;

import com.samsung.android.camera.core2.util.CLog;

public class SuperResolutionRawDummyNode extends SuperResolutionRawNodeBase {
    private static final CLog.Tag SUPER_RESOLUTION_RAW_DUMMY_TAG = new CLog.Tag(SuperResolutionRawDummyNode.class.getSimpleName());

    public SuperResolutionRawDummyNode() {
        super(-1, SUPER_RESOLUTION_RAW_DUMMY_TAG, false);
    }
}
