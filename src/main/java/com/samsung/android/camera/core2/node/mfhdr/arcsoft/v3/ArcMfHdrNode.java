/*
 * When getCurrentCount() returns 1, reads the dynamic shot hint from the capture result and
 * converts it with PublicMetadata.getDsMode. It then tells the native side, through a Boolean
 * command, whether the mode is one of two MFHDR merge modes. Frames at any other count make no
 * native call from this hook. The constructor only hands a fixed id and log tag to the base.
 */
package com.samsung.android.camera.core2.node.mfhdr.arcsoft.v3;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.arcsoft.ArcMfHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class ArcMfHdrNode extends ArcMfHdrNodeBase {
    private static final CLog.Tag ARC_MFHDR_V3_TAG = new CLog.Tag("V3/" + ArcMfHdrNode.class.getSimpleName());
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_ZSL_TYPE = new NativeNode.Command<Void>(106, Boolean.class) {};

    public ArcMfHdrNode(MfHdrNodeBase.MfHdrInitParam initParam, MfHdrNodeBase.NodeCallback callback) {
        super(600300, ARC_MFHDR_V3_TAG, initParam, callback);
    }

    @Override
    protected void nativeCallSpecificCommand(CaptureResult result) {
        if (getCurrentCount() == 1) {
            int dsMode = PublicMetadata.getDsMode(SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
            // Dynamic shot modes 20 and 29 are the ZSL types
            boolean isZslType = (dsMode == PublicMetadata.CONTROL_DS_MODE_MFHDR_MERGE_LZT ||
                    dsMode == PublicMetadata.CONTROL_DS_MODE_MFHDR_MERGE_QZM7);

            CLog.i(ARC_MFHDR_V3_TAG, "NATIVE_COMMAND_SET_ZSL_TYPE: dsMode=0x%X, isZslType=%b",
                    dsMode, isZslType);
            nativeCall(NATIVE_COMMAND_SET_ZSL_TYPE, isZslType);
        }
    }
}
