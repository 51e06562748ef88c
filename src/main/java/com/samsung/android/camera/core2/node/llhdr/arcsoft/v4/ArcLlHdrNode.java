/*
 * Works like the V3 node but uses its own node id and a V4 log tag. When the count is 1, it sends
 * two values to native code in a fixed order: first the ZSL flag derived from the dynamic shot
 * mode, then the reference frame index read from the same capture result.
 */
package com.samsung.android.camera.core2.node.llhdr.arcsoft.v4;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.llhdr.arcsoft.ArcLlHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

public class ArcLlHdrNode extends ArcLlHdrNodeBase {

    private static final CLog.Tag ARC_LLHDR_V4_TAG = new CLog.Tag("V4/" + ArcLlHdrNode.class.getSimpleName());

    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_ZSL_TYPE = new NativeNode.Command<Void>(106, Boolean.class) {};
    /**
     * Command 107 is used only in this V4 node and carries one Integer.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_REF_FRAME_INDEX = new NativeNode.Command<Void>(107, Integer.class) {};

    public ArcLlHdrNode(LlHdrNodeBase.LlHdrInitParam initParam, LlHdrNodeBase.NodeCallback callback) {
        super(1100400, ARC_LLHDR_V4_TAG, initParam, callback);
    }

    @Override
    protected void nativeCallCommandInit() {
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    @Override
    protected void nativeCallSpecificCommand(CaptureResult result) {
        // Both native commands below go out only at a count of exactly 1, and always as a pair.
        if (getCurrentCount() == 1) {
            int dsMode = PublicMetadata.getDsMode(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
            // Dynamic shot modes 30 and 39 are handled as ZSL captures
            boolean isZslType = dsMode == PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE_LZT ||
                    dsMode == PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE_LDEBLURVEHDR_QZM;

            CLog.i(ARC_LLHDR_V4_TAG, "NATIVE_COMMAND_SET_ZSL_TYPE: dsMode=0x%X, isZslType=%b", dsMode, isZslType);
            nativeCall(NATIVE_COMMAND_SET_ZSL_TYPE, isZslType);

            // A null reference frame index becomes 0, because unboxing a null Integer into int
            // would throw. So a missing key sends 0, and a value of 2 sends 2.
            int sw3aRefIndex = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_REF_FRAME_INDEX)).orElse(0);
            nativeCall(NATIVE_COMMAND_SET_REF_FRAME_INDEX, sw3aRefIndex);
        }
    }
}
