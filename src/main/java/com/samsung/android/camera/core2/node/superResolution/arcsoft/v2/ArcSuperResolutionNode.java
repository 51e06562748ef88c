/*
 * Version-2 super-resolution node that overrides one hook, nativeCallSpecificCommand, and inherits
 * everything else from its base. For each capture result passed to that hook, it reads the sensor
 * exposure value and the WDR sensitivity vendor keys and sends both to the native side in a single
 * command.
 */
package com.samsung.android.camera.core2.node.superResolution.arcsoft.v2;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase;
import com.samsung.android.camera.core2.node.superResolution.arcsoft.ArcSuperResolutionNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

public class ArcSuperResolutionNode extends ArcSuperResolutionNodeBase {
    private static final CLog.Tag ARC_SUPER_RESOLUTION_V2_TAG = new CLog.Tag("V2/" + ArcSuperResolutionNode.class.getSimpleName());

    /**
     * The command declares its arguments as int[] then int, so nativeCall must pass them in that
     * order.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO = new NativeNode.Command<Void>(
            106, int[].class, int.class) {
    };

    public ArcSuperResolutionNode(SuperResolutionNodeBase.SuperResolutionInitParam superResolutionInitParam, SuperResolutionNodeBase.NodeCallback nodeCallback) {
        super(2900200, ARC_SUPER_RESOLUTION_V2_TAG, superResolutionInitParam, nodeCallback);
    }

    @Override
    protected void nativeCallSpecificCommand(CaptureResult captureResult) {
        // Missing keys fall back to defaults, so the command never gets null: EV becomes 0 and WDR
        // sensitivity becomes the two-element array {99, 99}.
        int exposureValue = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);
        int[] wdrSensitivity = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[]{99, 99});

        nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, wdrSensitivity, exposureValue);
    }
}
