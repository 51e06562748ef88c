package com.samsung.android.camera.core2.node.allInFocus.arcsoft;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no all-in-focus library is configured: node id -1, no native node, pictures
 * pass through.
 */
public class AllInFocusDummyNode extends AllInFocusNodeBase {
    private static final CLog.Tag ALL_IN_FOCUS_DUMMY_TAG = new CLog.Tag(AllInFocusDummyNode.class.getSimpleName());

    public AllInFocusDummyNode() {
        super(-1, ALL_IN_FOCUS_DUMMY_TAG, false);
    }
}
