package com.samsung.android.camera.core2.node.srDeblur;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no deblur library is configured: every override only logs that it was
 * called.
 */
public class SrDeblurDummyNode extends SrDeblurNodeBase {
    private static final CLog.Tag SR_DEBLUR_DUMMY_TAG = new CLog.Tag(SrDeblurDummyNode.class.getSimpleName());

    public SrDeblurDummyNode() {
        super(-1, SR_DEBLUR_DUMMY_TAG, false);
    }

    @Override
    public void reconfigure(CamCapability camCapability) {
        printDummyMethodCallingMessage("reconfigure");
    }
}
