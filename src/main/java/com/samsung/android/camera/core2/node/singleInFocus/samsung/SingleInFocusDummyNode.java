package com.samsung.android.camera.core2.node.singleInFocus.samsung;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no single-in-focus library is configured: node id -1, no native node, pictures
 * pass through.
 */
public class SingleInFocusDummyNode extends SingleInFocusNodeBase {
    private static final CLog.Tag SINGLE_IN_FOCUS_DUMMY_TAG = new CLog.Tag(SingleInFocusDummyNode.class.getSimpleName());

    public SingleInFocusDummyNode() {
        super(-1, SINGLE_IN_FOCUS_DUMMY_TAG, false);
    }
}
