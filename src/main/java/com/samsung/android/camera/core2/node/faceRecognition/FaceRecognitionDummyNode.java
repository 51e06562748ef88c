/*
 * A face-recognition node whose every overridden method does no work beyond logging a dummy-call
 * message, so it can fill the slot of a real node. getInterval returns -1 and setInterval ignores
 * its value.
 */
package com.samsung.android.camera.core2.node.faceRecognition;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.FRFeatureDataRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

public class FaceRecognitionDummyNode extends FaceRecognitionNodeBase {
    private static final CLog.Tag FACE_RECOGNITION_DUMMY_TAG = new CLog.Tag(FaceRecognitionDummyNode.class.getSimpleName());

    public FaceRecognitionDummyNode() {
        // Engine id -1, no native node, and a 0x0 size, since nothing is ever processed.
        super(-1, FACE_RECOGNITION_DUMMY_TAG, false, new Size(0, 0));
    }

    @Override
    public long getInterval() {
        printDummyMethodCallingMessage("getInterval");
        // -1 is returned for every call, whatever was passed to setInterval.
        return -1;
    }

    @Override
    public void setInterval(long interval) {
        printDummyMethodCallingMessage("setInterval");
    }

    @Override
    protected void processCustomPreviewInternal(ImageBuffer previewBuffer,
                                                ExtraBundle inputParams) {
        printDummyMethodCallingMessage("processCustomPreviewInternal");
    }

    @Override
    public void requestFRFeatureData(FRFeatureDataRequest requestFeatureData) {
        printDummyMethodCallingMessage("requestFRFeatureData");
    }
}
