/*
 * Super-resolution node with no behavior of its own: it registers node type -1 and its tag, and
 * sets the native flag to false.
 */
package com.samsung.android.camera.core2.node.uwSuperResolution;

import com.samsung.android.camera.core2.util.CLog;

public class UwSuperResolutionDummyNode extends UwSuperResolutionNodeBase {
    private static final CLog.Tag UW_SUPER_RESOLUTION_DUMMY_TAG = new CLog.Tag(UwSuperResolutionDummyNode.class.getSimpleName());

    public UwSuperResolutionDummyNode() {
        super(-1, UW_SUPER_RESOLUTION_DUMMY_TAG, false);
    }

}
