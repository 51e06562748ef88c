/*
 * Provides a video maker for multi-view sessions. It starts preview and record repeating requests
 * whose per-output repeat counts come from the target frame rate. It adds a private key that
 * disables preview surface updating, and this flag feeds the preview surface repeat count on the
 * next start. Its request builders are tagged with a shooting mode index chosen by the device
 * usage type. Public entry points are synchronized on the maker.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.util.Range;

import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;

import java.util.HashMap;
import java.util.Optional;
import java.util.function.Consumer;

class MultiViewVideoMaker extends VideoMakerBase {

    private static final CLog.Tag MULTI_VIEW_VIDEO_TAG = new CLog.Tag(MultiViewVideoMaker.class.getSimpleName());
    /**
     * Changed only through the private key and reset in releaseMaker. Its negation is passed when
     * the preview surface repeat count is requested.
     */
    private boolean mPreviewSurfaceUpdatingDisabled = false;

    public MultiViewVideoMaker(Handler handler, Context context) {
        super(handler, context);
        // Main preview callback images are requested in YUV_420_888 for this maker.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
    }

    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(MULTI_VIEW_VIDEO_TAG, "[CAMFWKPI] startPreviewRepeating");
        // Throws IllegalStateException unless the session is CONNECTED, before any request is
        // built.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        preparePreviewBufferCallbackForwarder();

        // When no target fps range is set, 30–30 is used. Only the upper bound drives the counts,
        // so a range of 24–60 calculates with 60.
        Range<Integer> fpsRange = Optional.ofNullable(getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE)).orElse(new Range<>(30, 30));
        mRepeatingModeManager.calculateRepeatingCount(fpsRange.getUpper());

        try {
            // The counts are read after calculateRepeatingCount, so all of them reflect the same
            // fps value. The returned int comes from the device call.
            return mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create()
                            .setMainPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK))
                            .setSubPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK))
                            .setMainPreviewRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE, !mPreviewSurfaceUpdatingDisabled))
                            .setPreviewExtraRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.PREVIEW_EXTRA_SURFACE))
                            .build(),
                    getCamDevicePreviewStateCallback());
        } catch (CamDeviceException e) {
            // Device failures are rethrown as InvalidOperationException with the cause attached.
            CLog.e(MULTI_VIEW_VIDEO_TAG, "startPreviewRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startPreviewRepeating fail", e);
        }
    }

    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        CLog.v(MULTI_VIEW_VIDEO_TAG, "startRecordRepeating");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // Waits for record surface preallocation before the forwarder is prepared and the request
        // is sent.
        waitRecordSurfacePreAlloc();

        preparePreviewBufferCallbackForwarder();

        Range<Integer> fpsRange = Optional.ofNullable(getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE)).orElse(new Range<>(30, 30));
        mRepeatingModeManager.calculateRepeatingCount(fpsRange.getUpper());

        try {
            // Same counts as the preview path, plus the first and second record surface counts.
            return mCamDevice.startRecordRepeating(CamDeviceRequestCnt.create()
                            .setFirstRecordRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.FIRST_RECORD_SURFACE))
                            .setSecondRecordRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.SECOND_RECORD_SURFACE))
                            .setMainPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK))
                            .setSubPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK))
                            .setMainPreviewRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE, !mPreviewSurfaceUpdatingDisabled))
                            .setPreviewExtraRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.PREVIEW_EXTRA_SURFACE))
                            .build(),
                    getCamDeviceRecordStateCallback());
        } catch (CamDeviceException e) {
            CLog.e(MULTI_VIEW_VIDEO_TAG, "startRecordRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startRecordRepeating fail", e);
        }
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        // Built once and cached: the base entries plus the disable-updating key. Later calls
        // return the same map.
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();
            // The value must be a Boolean, because it is cast and unboxed before use.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DISABLE_PREVIEW_SURFACE_UPDATING, (o) -> setPreviewSurfaceUpdatingDisabled((Boolean) o));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    private void setPreviewSurfaceUpdatingDisabled(boolean disabled) {
        try {
            // The second argument tells applyPrivateKey whether the value actually changes. The
            // field is updated only after the call succeeds, so a CamAccessException leaves the
            // old value in place and is rethrown unchecked.
            applyPrivateKey(MakerPrivateKey.DISABLE_PREVIEW_SURFACE_UPDATING, mPreviewSurfaceUpdatingDisabled != disabled);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        mPreviewSurfaceUpdatingDisabled = disabled;
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // Without a device, no builder is created and the method only logs.
        if (mCamDevice == null) {
            CLog.e(MULTI_VIEW_VIDEO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
            return;
        }

        // The picture builders use TEMPLATE_VIDEO_SNAPSHOT, for stills taken while recording.
        createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, CameraDevice.TEMPLATE_PREVIEW, null);
        createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, CameraDevice.TEMPLATE_VIDEO_SNAPSHOT, null);
        createRequestBuilder(mCamDevice, mRecordRequestBuilderMap, CameraDevice.TEMPLATE_RECORD, null);

        // All three builder maps get the same shooting mode index, so preview, snapshot and record
        // requests agree.
        SemCaptureRequest.set(mPreviewRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.CONTROL_SHOOTING_MODE, Integer.valueOf(getMakerIndex()));
        SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.CONTROL_SHOOTING_MODE, Integer.valueOf(getMakerIndex()));
        SemCaptureRequest.set(mRecordRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.CONTROL_SHOOTING_MODE, Integer.valueOf(getMakerIndex()));
    }

    @Override
    protected int getMakerIndex() {
        // The multi usage type selects the MULTI index. Every other usage type selects SINGLE.
        return DeviceConfiguration.DEVICE_USAGE_TYPE_MULTI == mDeviceUsageType
                ? MAKER_INDEX_MULTIVIEW_VIDEO_MULTI : MAKER_INDEX_MULTIVIEW_VIDEO_SINGLE;
    }

    @Override
    protected void releaseMaker() {
        // The base release runs first, then the flag is reset, so the next session starts with
        // preview surface updating enabled.
        super.releaseMaker();
        CLog.i(MULTI_VIEW_VIDEO_TAG, "releaseMaker");

        mPreviewSurfaceUpdatingDisabled = false;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return MULTI_VIEW_VIDEO_TAG;
    }
}
