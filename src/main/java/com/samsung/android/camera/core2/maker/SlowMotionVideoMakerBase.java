/*
 * Drives a camera device in high-speed capture mode for slow-motion video. connectCamDevice
 * validates its inputs and prepares the surface, recorder and preview-callback configuration, then
 * opens a high-speed capture session. After that, startPreviewRepeating and startRecordRepeating
 * issue repeating requests whose per-surface counts come from the upper bound of the AE target FPS
 * range. That bound must be a multiple of 60 and at least 120, or both start methods throw. Record
 * counts are rebuilt into mSlowMotionRecordRepeatingCntMap just before each recording starts, and
 * the connect and start methods are synchronized on the maker.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;
import android.util.Range;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.sec.android.app.TraceWrapper;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

abstract class SlowMotionVideoMakerBase extends VideoMakerBase {
    /**
     * Resolved through the overridable getMakerTag() while the instance is being built, so log
     * lines carry the concrete subclass's tag.
     */
    private final CLog.Tag SLOW_MOTION_VIDEO_BASE_TAG = getMakerTag();
    /**
     * Per-surface request counts for recording, keyed by repeating mode.
     * calculateSlowMotionRecordRepeatingCnt rebuilds it and startRecordRepeating reads it, and a
     * disabled mode maps to 0.
     */
    protected final Map<MakerRepeatingModeManager.RepeatingMode, Integer> mSlowMotionRecordRepeatingCntMap = new EnumMap<>(MakerRepeatingModeManager.RepeatingMode.class);

    public SlowMotionVideoMakerBase(Handler handler, Context context) {
        super(handler, context);
    }

    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
            MakerInterface.StateCallback callback, Handler handler) throws CamAccessException {
        CLog.i(SLOW_MOTION_VIDEO_BASE_TAG, "[CAMFWKPI] connectCamDevice E  - %s, %s, %s",
                camDevice, deviceConfiguration, Integer.toHexString(System.identityHashCode(callback)));

        // All validation and the state-transition check run before any field is assigned, so
        // rejected input leaves the maker's current device and callback untouched.
        checkValidConnection(camDevice, deviceConfiguration);
        ConditionChecker.checkNotNull(callback, "callback");
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // Passing the device already held counts as a reconnect, which selects the RECONNECTING
        // transition and the release of the old maker resources below.
        boolean isReconnect = camDevice.equals(mCamDevice);
        getCamDeviceSessionState().checkTransitState(
                isReconnect ? MakerUtils.CamDeviceSessionState.RECONNECTING : MakerUtils.CamDeviceSessionState.CONNECTING);

        // Callbacks are delivered on the caller's handler, or on the maker's event handler when
        // the handler is null.
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(callback, Optional.ofNullable(handler).orElse(getEventHandler()));
        mCamDevice = camDevice;

        // These configs must be ready before the request builder is created and before the session
        // below is built from them.
        prepareSurfaceConfig(deviceConfiguration);
        prepareRecorderSurfaceConfig(deviceConfiguration);
        preparePreviewCbConfig(deviceConfiguration);
        mDeviceUsageType = deviceConfiguration.getDeviceUsageType();
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();
        createMakerRequestBuilder();
        setSessionKeys(camDevice.getCamCapability().getAvailableSamsungSessionKeyNames(), deviceConfiguration.getParameters().getSessionKeys());

        // On reconnect, processes are disabled and the previous maker resources are released
        // before the initialize thread is started again.
        if (isReconnect) {
            enableProcesses(false);
            TraceWrapper.traceBegin(SLOW_MOTION_VIDEO_BASE_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        startInitializeMakerThread();

        try {
            CLog.i(TAG, "[CAMFWKPI] createHighSpeedCaptureSession E");
            camDevice.createHighSpeedCaptureSession(
                    new SessionConfig.Builder(createSurfaceConfig(deviceConfiguration),
                            createBuilderConfig(),
                            buildCameraParameter(deviceConfiguration.getParameters()),
                            getCamDeviceSessionStateCallback())
                            .setPreviewCbConfigs(createPreviewCbConfig()).build());
            CLog.i(TAG, "[CAMFWKPI] createHighSpeedCaptureSession X");
        } catch (CamDeviceException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createHighSpeedCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }

        // Reached only after the session request returns. The state set here is the transition
        // state, not CONNECTED, which both start methods require.
        setRepeatingKey(camDevice.getCamCapability());
        setCamDeviceSessionState(isReconnect ? MakerUtils.CamDeviceSessionState.RECONNECTING : MakerUtils.CamDeviceSessionState.CONNECTING);
        CLog.i(TAG, "[CAMFWKPI] connectCamDevice X");
    }

    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(SLOW_MOTION_VIDEO_BASE_TAG, "[CAMFWKPI] startPreviewRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        preparePreviewBufferCallbackForwarder();

        // With no public AE target FPS range, 30..30 is assumed, and the check below then rejects
        // it.
        Range<Integer> aeTargetFpsRange = Optional.ofNullable(getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE)).orElse(new Range<>(30, 30));
        int maxAeTargetFps = aeTargetFpsRange.getUpper();
        // For example, an upper bound of 240 gives 240 / 60 = 4 requests for each enabled preview
        // stream, and 120 gives 2.
        int repeatingCnt = maxAeTargetFps / 60;
        // Rejects anything under 120 or not divisible by 60, such as 90 or 150. The count above is
        // only used once this passes.
        if (120 > maxAeTargetFps || 0 != maxAeTargetFps % 60) {
            throw new InvalidOperationException(String.format(Locale.UK, "startPreviewRepeating fail - wrong maxAeTargetFps(%d)", maxAeTargetFps));
        }

        try {
            // A mode that is not enabled gets a count of 0.
            return mCamDevice.startHighSpeedPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK) ? repeatingCnt : 0)
                    .setMainPreviewRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE) ? repeatingCnt : 0)
                    .setPreviewExtraRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.PREVIEW_EXTRA_SURFACE) ? repeatingCnt : 0)
                    .build(), getCamDevicePreviewStateCallback());
        } catch (CamDeviceException e) {
            CLog.e(SLOW_MOTION_VIDEO_BASE_TAG, "startPreviewRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startPreviewRepeating fail", e);
        }
    }

    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        CLog.v(SLOW_MOTION_VIDEO_BASE_TAG, "startRecordRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Recording waits for the record surface pre-allocation before any request counts are set
        // up.
        waitRecordSurfacePreAlloc();
        preparePreviewBufferCallbackForwarder();

        Range<Integer> aeTargetFpsRange = Optional.ofNullable(getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE)).orElse(new Range<>(30, 30));
        int maxAeTargetFps = aeTargetFpsRange.getUpper();
        if (120 > maxAeTargetFps || 0 != maxAeTargetFps % 60) {
            throw new InvalidOperationException(String.format(Locale.UK, "startRecordRepeating fail - wrong maxAeTargetFps(%d)", maxAeTargetFps));
        }

        // Preparation runs before the counts are computed, and both happen after the FPS check so
        // an invalid range changes nothing.
        prepareStartRecordRepeating();
        calculateSlowMotionRecordRepeatingCnt(maxAeTargetFps);

        try {
            // The map was rebuilt just above with all four keys, so none of these lookups yields
            // null.
            return mCamDevice.startHighSpeedRecordRepeating(CamDeviceRequestCnt.create()
                    .setFirstRecordRequestCnt(mSlowMotionRecordRepeatingCntMap.get(MakerRepeatingModeManager.RepeatingMode.FIRST_RECORD_SURFACE))
                    .setMainPreviewCbRequestCnt(mSlowMotionRecordRepeatingCntMap.get(MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK))
                    .setMainPreviewRequestCnt(mSlowMotionRecordRepeatingCntMap.get(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                    .setPreviewExtraRequestCnt(mSlowMotionRecordRepeatingCntMap.get(MakerRepeatingModeManager.RepeatingMode.PREVIEW_EXTRA_SURFACE))
                    .build(), getCamDeviceRecordStateCallback());
        } catch (CamDeviceException e) {
            CLog.e(SLOW_MOTION_VIDEO_BASE_TAG, "startRecordRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startRecordRepeating fail", e);
        }
    }

    /**
     * Subclasses may override this. Returning null passes no preview-callback configs to the
     * session builder.
     */
    protected SessionConfig.PreviewCbConfigCollector createPreviewCbConfig() {
        return null;
    }

    /**
     * Splits one burst between recorder and preview in the ratio maxAeTargetFps : 60, reduced by
     * their greatest common divisor. For 240, gcd(240, 60) = 60, so the recorder gets 4 requests
     * and each preview stream gets 1.
     */
    protected void calculateSlowMotionRecordRepeatingCnt(int maxAeTargetFps) {
        // A set collapses equal values. From startRecordRepeating, maxAeTargetFps is a multiple of
        // 60 and at least 120, so both entries remain and the gcd is 60.
        Set<Integer> aeFpsSet = new HashSet<>(Arrays.asList(maxAeTargetFps, 60));
        int gcd = CalculationUtils.gcd(aeFpsSet);
        int recorderRepeatingCnt = maxAeTargetFps / gcd;
        int previewRepeatingCnt = 60 / gcd;

        // Cleared, then all four keys are written, so no count from an earlier recording survives.
        mSlowMotionRecordRepeatingCntMap.clear();
        mSlowMotionRecordRepeatingCntMap.put(MakerRepeatingModeManager.RepeatingMode.FIRST_RECORD_SURFACE, mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.FIRST_RECORD_SURFACE) ? recorderRepeatingCnt : 0);
        mSlowMotionRecordRepeatingCntMap.put(MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK, mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK) ? previewRepeatingCnt : 0);
        mSlowMotionRecordRepeatingCntMap.put(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE, mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE) ? previewRepeatingCnt : 0);
        mSlowMotionRecordRepeatingCntMap.put(MakerRepeatingModeManager.RepeatingMode.PREVIEW_EXTRA_SURFACE, mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.PREVIEW_EXTRA_SURFACE) ? previewRepeatingCnt : 0);
    }
}
