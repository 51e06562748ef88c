/*
 * Passes a per-frame exposure compensation value to the native MFHDR processing. For each result,
 * nativeCallSpecificCommand multiplies the AE compensation index by the camera's compensation step
 * and sends the product as a Float command. The step is fetched from the capability only when
 * getCurrentCount() returns 1, and mAeCompStep is then reused for the following frames.
 */
package com.samsung.android.camera.core2.node.mfhdr.arcsoft.v2;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.arcsoft.ArcMfHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

public class ArcMfHdrNode extends ArcMfHdrNodeBase {
    private static final CLog.Tag ARC_MFHDR_V2_TAG = new CLog.Tag("V2/" + ArcMfHdrNode.class.getSimpleName());
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EV_COMPENSATION = new NativeNode.Command<Void>(105, Float.class) {};

    /**
     * Starts at 0.0f, so a frame handled before the count has been 1 sends 0 whatever its index.
     */
    private float mAeCompStep;

    public ArcMfHdrNode(MfHdrNodeBase.MfHdrInitParam initParam, MfHdrNodeBase.NodeCallback callback) {
        super(600200, ARC_MFHDR_V2_TAG, initParam, callback);
    }

    @Override
    protected void nativeCallSpecificCommand(CaptureResult result) {
        Integer evCompVal = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult
                .CONTROL_AE_EXPOSURE_COMPENSATION)).orElse(0);
        // The compensation step is read once, on the first frame of the capture
        if (getCurrentCount() == 1) {
            mAeCompStep = mCamCapability.getControlAeCompensationStep().floatValue();
        }
        CLog.i(ARC_MFHDR_V2_TAG, "processPicture: evCompVal=%d, AeCompStep=%f",
                evCompVal, mAeCompStep);
        // Example: an index of -2 with a step of 0.5 sends -1.0f, and an absent index sends 0.
        nativeCall(NATIVE_COMMAND_SET_EV_COMPENSATION, evCompVal * mAeCompStep);
    }
}
