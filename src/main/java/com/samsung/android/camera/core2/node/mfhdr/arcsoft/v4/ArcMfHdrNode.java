/*
 * Sends per-capture and per-frame metadata to the native MFHDR processing. When getCurrentCount()
 * returns 1, it first sends whether the dynamic shot mode is one of two MFHDR merge modes, then
 * the reference frame index from the result. On every frame it then sends the sensor capture EV.
 * So the frame at count 1 issues three commands in that order, and every other frame issues only
 * the EV.
 */
package com.samsung.android.camera.core2.node.mfhdr.arcsoft.v4;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.arcsoft.ArcMfHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

public class ArcMfHdrNode extends ArcMfHdrNodeBase {
    private static final CLog.Tag ARC_MFHDR_V4_TAG = new CLog.Tag("V4/" + ArcMfHdrNode.class.getSimpleName());

    /**
     * Uses the same command id and Boolean argument type as the v3 node.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_ZSL_TYPE = new NativeNode.Command<Void>(106, Boolean.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EV = new NativeNode.Command<Void>(107, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_REF_FRAME_INDEX = new NativeNode.Command<Void>(108, Integer.class) {};

    public ArcMfHdrNode(MfHdrNodeBase.MfHdrInitParam initParam, MfHdrNodeBase.NodeCallback callback) {
        super(600400, ARC_MFHDR_V4_TAG, initParam, callback);
    }

    @Override
    protected void nativeCallSpecificCommand(CaptureResult result) {
        if (getCurrentCount() == 1) {
            int dsMode = PublicMetadata.getDsMode(SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
            // Dynamic shot modes 20 and 29 are the ZSL types
            boolean isZslType = (dsMode == PublicMetadata.CONTROL_DS_MODE_MFHDR_MERGE_LZT ||
                    dsMode == PublicMetadata.CONTROL_DS_MODE_MFHDR_MERGE_QZM7);

            CLog.i(ARC_MFHDR_V4_TAG, "NATIVE_COMMAND_SET_ZSL_TYPE: dsMode=0x%X, isZslType=%b",
                    dsMode, isZslType);
            nativeCall(NATIVE_COMMAND_SET_ZSL_TYPE, isZslType);

            // A result without the reference index key sends index 0.
            Integer refFrameIndexMH = Optional.ofNullable(SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_REF_FRAME_INDEX)).orElse(0);
            nativeCall(NATIVE_COMMAND_SET_REF_FRAME_INDEX, refFrameIndexMH);
        }
        // Read outside the count check, so each frame reports its own EV; a result without the key
        // logs and sends ev=0.
        Integer sensorEv = Optional.ofNullable(SemCaptureResult.get(result,
                SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);
        CLog.i(ARC_MFHDR_V4_TAG, "processPicture: ev=%d", sensorEv);
        nativeCall(NATIVE_COMMAND_SET_EV, sensorEv);
    }
}
