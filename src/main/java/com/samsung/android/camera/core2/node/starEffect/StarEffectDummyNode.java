/*
 * Provides a no-op star-effect node: it gives the base node id -1 and no native use, and each
 * override only logs that a dummy method was called.
 */
package com.samsung.android.camera.core2.node.starEffect;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.util.CLog;

public class StarEffectDummyNode extends StarEffectNodeBase {

    private static final CLog.Tag STAREFFECT_DUMMY_TAG = new CLog.Tag(StarEffectDummyNode.class.getSimpleName());

    public StarEffectDummyNode() {
        super(-1, STAREFFECT_DUMMY_TAG, false);
    }

    @Override
    public void onPreviewCaptureResult(CaptureResult previewCaptureResult) {
        printDummyMethodCallingMessage("onPreviewCaptureResult");
    }

    @Override
    public int getDetectedLightNum() {
        printDummyMethodCallingMessage("getDetectedLightNum");
        // Returns -1 whatever was passed to setDetectedLightNum, because no count is ever stored.
        return -1;
    }

    @Override
    public void setDetectedLightNum(int detectedLightNum) {
        printDummyMethodCallingMessage("setDetectedLightNum");
    }
}
