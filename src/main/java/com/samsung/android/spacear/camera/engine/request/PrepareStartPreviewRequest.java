/*
 * Starts the AR processor and fills in the initial preview request settings once the engine is
 * connected and no capture is running. execute reads the current maker, its public settings and
 * the engine capability, then calls startArProcessor before either helper, so both activation
 * checks run after that call. Only maker type 1 gets the default exposure, white balance, FPS,
 * focus, HDR, crop, flash and light-condition values. Every maker then has its repeating-request
 * hint bit updated to match whether the AR processor is active.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.util.Range;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Capability;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.samsung.android.spacear.camera.util.MakerParameter;

class PrepareStartPreviewRequest extends Request {
    PrepareStartPreviewRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    /**
     * Accepted only in IDLE capture state, and by the override below only while the engine is
     * CONNECTED.
     */
    @Override
    boolean isSupportedCaptureState(Engine.CaptureState captureState) {
        return captureState == Engine.CaptureState.IDLE;
    }

    @Override
    boolean isSupportedState(Engine.State state) {
        return state == Engine.State.CONNECTED;
    }

    @Override
    void execute() {
        Log.i("SpaceARPerformance", "Device - PrepareStartPreviewRequest : Start[" + System.currentTimeMillis() + "]");

        MakerInterface makerInterface = mMakerHolder.getCurrentMaker();
        MakerPublicSettings settings = mMakerHolder.getMakerPublicSettings();
        Capability capability = mEngine.getCapability();

        // prepare ar processor
        mEngine.startArProcessor();

        // Other maker types keep whatever settings they already hold, but still get the request
        // hint update below.
        if (makerInterface.getMakerType() == 1) {
            setDefaultCameraPreviewSettings(settings, capability);
        }

        // set request hint
        setRequestHint(settings, capability);

        Log.i("SpaceARPerformance", "Device - PrepareStartPreviewRequest : End[" + System.currentTimeMillis() + "]");
    }

    private void setDefaultCameraPreviewSettings(MakerPublicSettings settings, Capability capability) {
        CameraSettings cameraSettings = mEngine.getCameraContext().getCameraSettings();

        // set initial AE mode
        settings.set(MakerPublicKey.REQUEST_CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        settings.set(MakerPublicKey.REQUEST_CONTROL_AE_LOCK, false);
        // set initial AWB lock
        settings.set(MakerPublicKey.REQUEST_CONTROL_AWB_LOCK, false);

        // set preview FPS range
        Range<Integer> defaultPreviewFpsRange = mEngine.getCapability().getAvailableEffectPreviewFpsRange();
        // The AR effect FPS range wins only when the processor is active and a range exists.
        // Otherwise the facing decides: an inactive processor with the rear camera gives Range(10,
        // 30), and the front camera gives Range(7, 30).
        if (mEngine.getARProcessor().isArProcessorActivated() && defaultPreviewFpsRange != null) {
            settings.set(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE, defaultPreviewFpsRange);
        } else if (cameraSettings.getCameraFacing() == CameraSettings.CAMERA_FACING_FRONT) {
            settings.set(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE, new Range<>(7, 30));
        } else {
            settings.set(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE, new Range<>(10, 30));
        }

        // set AF mode
        if (capability.isCafSupported()) {
            // The chosen focus mode is stored in the camera settings first because the AF mode
            // line below derives the request value from it, so this branch must run before that
            // line.
            cameraSettings.setFocusMode(CameraSettings.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            // Without continuous AF the mode is 1 when plain AF is supported and 0 otherwise.
            cameraSettings.setFocusMode(capability.isAfSupported() ? 1 : 0);
        }

        settings.set(MakerPublicKey.REQUEST_CONTROL_AF_MODE, MakerParameter.getAfMode(cameraSettings.getFocusMode()));
        if (capability.isPhaseAfSupported()) {
            settings.set(MakerPublicKey.SEM_REQUEST_CONTROL_PHASE_AF_MODE, 1);
        }
        // set Live HDR
        if (capability.isLiveHdrSupported()) {
            settings.set(MakerPublicKey.SEM_REQUEST_CONTROL_LIVE_HDR_MODE, 2);
        }

        // set scaler crop region
        if (capability.getScalerAvailableMaxDigitalZoom() > 1.0f) {
            // The crop region is set to the full active array only when digital zoom above 1.0 is
            // possible.
            settings.set(MakerPublicKey.REQUEST_SCALER_CROP_REGION, mEngine.getCapability().getSensorInfoActiveArraySize());
        }

        // set flash mode to off
        settings.set(MakerPublicKey.REQUEST_FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

        // light condition mode
        settings.set(MakerPublicKey.SEM_REQUEST_CONTROL_LIGHT_CONDITION_ENABLE_MODE, 1);
    }

    /**
     * Reads the stored hint, treating a missing value as 0. It sets bit 0 when the AR processor is
     * active and clears it otherwise, and writes and logs only on change. For example, a stored 6
     * with the processor active becomes 7, while a missing value with the processor inactive stays
     * 0 and nothing is written.
     */
    private void setRequestHint(MakerPublicSettings settings, Capability capability) {
        Integer storedFlag = settings.get(MakerPublicKey.SEM_REQUEST_CONTROL_REPEATING_REQUEST_HINT);
        int currentFlag = storedFlag != null ? storedFlag : 0;
        int newFlag;

        newFlag = mEngine.getARProcessor().isArProcessorActivated() ? currentFlag | 1 : currentFlag & ~1;

        if (currentFlag != newFlag) {
            settings.set(MakerPublicKey.SEM_REQUEST_CONTROL_REPEATING_REQUEST_HINT, newFlag);
            Log.v(TAG, "Request hint : Current flag = " + Integer.toBinaryString(currentFlag) + ", New flag = " + Integer.toBinaryString(newFlag));
        }
    }
}
