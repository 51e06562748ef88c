package com.samsung.android.camera.core2.node.ultraLensDistortion;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no lens distortion library is configured: every override only logs that
 * it was called.
 */
public class UltraLensDistortionDummyNode extends UltraLensDistortionNodeBase {
    private static final CLog.Tag ULTRA_LENS_DISTORTION_DUMMY_TAG = new CLog.Tag(UltraLensDistortionDummyNode.class.getSimpleName());

    public UltraLensDistortionDummyNode() {
        super(-1, ULTRA_LENS_DISTORTION_DUMMY_TAG, false);
    }

    @Override
    public void reconfigure(CamCapability camCapability) {
        printDummyMethodCallingMessage("reconfigure");
    }
}
