/*
 * Provides an event detection node that does no detection. Each lifecycle and frame method only
 * passes its own name to printDummyMethodCallingMessage. In particular,
 * requestEventDetectionResult never invokes a NodeCallback, so a caller waiting on this node for a
 * result gets none.
 */
package com.samsung.android.camera.core2.node.eventDetection;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageInfo;

public class EventDetectionDummyNode extends EventDetectionNodeBase {
    private static final CLog.Tag EVENTDETECTION_DUMMY_TAG = new CLog.Tag(EventDetectionDummyNode.class.getSimpleName());

    /**
     * The constructor of EventDetection dummy node
     */
    public EventDetectionDummyNode() {
        // Passes node id -1, no native node and a 0x0 preview size to EventDetectionNodeBase. That
        // class forwards them to BackgroundPreviewNodeBase with byte[] frames.
        super(-1, EVENTDETECTION_DUMMY_TAG, false, new Size(0, 0));
    }

    @Override
    public void initEventDetection() {
        printDummyMethodCallingMessage("initEventDetection");
    }

    @Override
    public void releaseEventDetection() {
        printDummyMethodCallingMessage("releaseEventDetection");
    }

    @Override
    public void requestEventDetectionResult() {
        printDummyMethodCallingMessage("requestEventDetectionResult");
    }


    @Override
    protected void processBackgroundPreviewInternal(byte[] bytes, ImageInfo imageInfo, ExtraBundle extraInfo) {
        printDummyMethodCallingMessage("processBackgroundPreviewInternal");
    }

}
