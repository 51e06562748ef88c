/*
 * A photo maker for ArCore sessions that adds a main preview callback on top of the ArCore base.
 * The caller's callback is wrapped in preview forwarders and delivered as YUV_420_888 frames. The
 * frame size comes from the main preview surface size in the device configuration, and no extra
 * surfaces are prepared here. The callback can only be set while the session state may still move
 * to CONNECTING, and setting it turns the main-preview-callback repeating key on or off.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;
import java.util.Optional;

class ArCoreBasicPhotoMaker extends ArCorePhotoMakerBase {
    private static final CLog.Tag ARCORE_BASIC_PHOTO_TAG =
            new CLog.Tag(ArCoreBasicPhotoMaker.class.getSimpleName());

    public ArCoreBasicPhotoMaker(Handler handler, Context context) {
        super(handler, context);
    }

    /**
     * {@inheritDoc}
     * The main preview callback is delivered in {@link ImageFormat#YUV_420_888}.
     */
    @Override
    public synchronized int setMainPreviewCallback(MakerInterface.PreviewCallback callback,
                                                   Handler handler) {
        CLog.i(TAG, "setMainPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(callback)));
        MakerUtils.CamDeviceSessionState camDeviceSessionState = getCamDeviceSessionState();
        // Any state that cannot move to CONNECTING rejects the call with IllegalStateException, so
        // nothing below runs and the previous callback stays in place.
        if (!camDeviceSessionState.checkTransitState(MakerUtils.CamDeviceSessionState.CONNECTING)) {
            throw new IllegalStateException(String.format(
                    Locale.UK, "%s state is not allowed setMainPreviewCallback", camDeviceSessionState.name()));
        }

        // A null callback disables delivery: the format becomes 0 and the repeating key is
        // switched off, while a forwarder is still built around the null callback.
        boolean enableMainPreviewCallback = callback != null;
        // When no handler is given, callbacks are posted on the maker's event handler.
        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(
                        callback, Optional.ofNullable(handler).orElse(getEventHandler())));
        mMainPreviewCbImageFormat = enableMainPreviewCallback ? ImageFormat.YUV_420_888 : 0;
        mRepeatingModeManager.enableRepeatingKey(
                MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                enableMainPreviewCallback);

        // Returns -1 whatever the callback or state.
        return -1;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return ARCORE_BASIC_PHOTO_TAG;
    }

    /**
     * Delegates unchanged, so the preview callback config is whatever PhotoMakerBase builds from
     * the capability.
     */
    @Override
    protected SessionConfig.PreviewCbConfigCollector createPreviewCbConfig(CamCapability camCapability) {
        return super.createPreviewCbConfig(camCapability);
    }

    /**
     * Left empty because the base createSurfaceConfig already supplies the single main preview
     * surface.
     */
    @Override
    protected void prepareSurfaceConfig(DeviceConfiguration deviceConfig) {
        //nothing
    }

    @Override
    protected void preparePreviewCbConfig(DeviceConfiguration deviceConfig) {
        // This size can be null when the configuration carries only a main preview surface,
        // because checkValidConnection accepts either one.
        mMainPreviewCbSize = deviceConfig.getMainPreviewSurfaceSize();
    }
}
