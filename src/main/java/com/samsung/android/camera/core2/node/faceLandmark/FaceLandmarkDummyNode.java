package com.samsung.android.camera.core2.node.faceLandmark;

import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

public class FaceLandmarkDummyNode extends FaceLandmarkNodeBase {
    private static final CLog.Tag FACE_LANDMARK_DUMMY_TAG = new CLog.Tag(FaceLandmarkDummyNode.class.getSimpleName());

    public FaceLandmarkDummyNode() {
        // Node id -1, no native node (false) and a 0x0 preview size, because nothing is ever
        // processed.
        super(-1, FACE_LANDMARK_DUMMY_TAG, false, new Size(0, 0));
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        return -1;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getFaceLandmarkMode() {
        printDummyMethodCallingMessage("getFaceLandmarkMode");
        // None of the mode or type constants in FaceLandmarkNodeMeta is -1, since they start at 0,
        // so callers can tell this result apart from a real mode.
        return -1;
    }

    @Override
    public void setFaceLandmarkMode(int faceLandmarkMode) {
        printDummyMethodCallingMessage("setFaceLandmarkMode");
    }

    @Override
    public int getFaceLandmarkType() {
        printDummyMethodCallingMessage("getFaceLandmarkType");
        return -1;
    }

    @Override
    public void setFaceLandmarkType(int faceLandmarkType) {
        printDummyMethodCallingMessage("setFaceLandmarkType");
    }

    /**
     * Unlike the other overrides, this one does not log; the capture result is discarded.
     */
    @Override
    public void setLatestRepeatingCaptureResult(CaptureResult captureResult) {
    }

    @Override
    protected void processBackgroundPreviewInternal(DirectBuffer buffer, ImageInfo info, ExtraBundle extras) {
        printDummyMethodCallingMessage("processBackgroundPreviewInternal");
    }
}
