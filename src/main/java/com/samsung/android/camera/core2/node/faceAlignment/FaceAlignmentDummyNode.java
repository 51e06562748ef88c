/*
 * A placeholder face alignment node that accepts every call, logs it through
 * printDummyMethodCallingMessage and otherwise does nothing. It has node type -1, no native part
 * and a zero preview size. Its getters return -1 because its setters store nothing.
 */
package com.samsung.android.camera.core2.node.faceAlignment;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

public class FaceAlignmentDummyNode extends FaceAlignmentNodeBase {

    private static final CLog.Tag FACE_ALIGNMENT_DUMMY_TAG = new CLog.Tag(FaceAlignmentDummyNode.class.getSimpleName());

    public FaceAlignmentDummyNode() {
        super(-1, FACE_ALIGNMENT_DUMMY_TAG, false, new Size(0, 0));
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        // Returns -1 regardless of any earlier setDeviceOrientation call.
        return -1;
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getFaceAlignmentType() {
        printDummyMethodCallingMessage("getFaceAlignmentType");
        return -1;
    }

    @Override
    public void setFaceAlignmentType(int type) {
        printDummyMethodCallingMessage("setFaceAlignmentType");
    }

    @Override
    public long getInterval() {
        printDummyMethodCallingMessage("getInterval");
        // Same -1 result, even after setInterval.
        return -1;
    }

    @Override
    public void setInterval(long interval) {
        printDummyMethodCallingMessage("setInterval");
    }

    @Override
    protected void processBackgroundPreviewInternal(DirectBuffer preview, ImageInfo imageInfo, ExtraBundle extraInfo) {
        // Frames are dropped, so nothing reaches an output port or callback.
        printDummyMethodCallingMessage("processBackgroundPreviewInternal");
    }
}
