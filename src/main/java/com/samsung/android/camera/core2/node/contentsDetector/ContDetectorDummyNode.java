/*
 * A content detector node with no native part, created with id -1 and its own log tag, and adding
 * nothing to the base behaviour.
 */
package com.samsung.android.camera.core2.node.contentsDetector;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Dummy content detector node
 */
public class ContDetectorDummyNode extends ContDetectorNodeBase {

    private static final CLog.Tag CONTDETECTOR_DUMMY_TAG
            = new CLog.Tag(ContDetectorDummyNode.class.getSimpleName());

    public ContDetectorDummyNode() {
        super(-1, CONTDETECTOR_DUMMY_TAG, false);
    }
}
