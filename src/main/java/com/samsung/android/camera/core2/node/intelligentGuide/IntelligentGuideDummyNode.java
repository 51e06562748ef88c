package com.samsung.android.camera.core2.node.intelligentGuide;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no intelligent guide library is configured: every override only logs
 * that it was called.
 */
public class IntelligentGuideDummyNode extends IntelligentGuideNodeBase {
    private static final CLog.Tag INTELLIGENT_GUIDE_DUMMY_TAG = new CLog.Tag(IntelligentGuideDummyNode.class.getSimpleName());

    public IntelligentGuideDummyNode() {
        super(-1, INTELLIGENT_GUIDE_DUMMY_TAG, false);
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public void setLatestRepeatingCaptureResult(CaptureResult captureResult) {
        printDummyMethodCallingMessage("setLatestRepeatingCaptureResult");
    }
}
