/*
 * A shared base for ArCore makers. It only accepts ArCore-capable devices whose configuration has
 * a main preview surface or size. It builds the preview and picture request builders from the
 * record template and configures just one main preview surface, with no picture, thumbnail or
 * depth callbacks. The ArCore preview repeating key is always enabled. Applying settings, AF/AE
 * triggers, restarting the preview and the sub preview callback each log a warning and throw
 * UnsupportedOperationException.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

/**
 * Base class of the ArCore photo makers.
 *
 * Only the main preview is configured; settings, triggers and the sub preview callback are unsupported.
 */
public abstract class ArCorePhotoMakerBase extends PhotoMakerBase {
    /**
     * getMakerTag is called during construction, before subclass instance fields are initialized,
     * so overrides must return a value that does not depend on them, as the static tag in
     * ArCoreBasicPhotoMaker does.
     */
    private final CLog.Tag ARCORE_PHOTO_TAG = getMakerTag();

    protected ArCorePhotoMakerBase(Handler handler, Context context) {
        super(handler, context);
    }

    @Override
    public int applySettings() {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support applySettings");
        throw new UnsupportedOperationException("ArCorePhotoMakerBase variants cannot support applySettings");
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_NONE;
    }

    @Override
    protected String getOperationMode() {
        return "arcore";
    }

    @Override
    protected void checkValidConnection(CamDevice camDevice,
                                        DeviceConfiguration deviceConfiguration) {
        // The null check must come first because the next line calls isSupportArCore on the
        // device.
        ConditionChecker.checkNotNull(camDevice, "camDevice");
        if (!camDevice.isSupportArCore()) {
            throw new IllegalArgumentException("camDevice must support ArCore" +
                    " in this maker which extends ArCorePhotoMakerBase");
        }
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        // After the parameters check, at least one of the main preview surface and its size must
        // exist: a configuration with only a size passes, while one with neither throws
        // IllegalArgumentException.
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        // if neither MainPreviewSurface nor MainPreviewSurfaceSize exists, then throw exception
        if (deviceConfiguration.getMainPreviewSurface() == null
                && deviceConfiguration.getMainPreviewSurfaceSize() == null) {
            // at least PreviewCb should exist
            throw new IllegalArgumentException("cannot configure previewCb");
        }
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // With no device the method logs an error and returns without building anything, instead
        // of throwing.
        if (mCamDevice == null) {
            CLog.e(ARCORE_PHOTO_TAG , "createMakerRequestBuilder fail - mCamDevice is null");
            return;
        }
        //For preview request and picture request
        createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap,
                CameraDevice.TEMPLATE_RECORD, null);
        // Picture requests use the same record template as preview, so both maps start from
        // identical defaults.
        createRequestBuilder(mCamDevice, mPictureRequestBuilderMap,
                CameraDevice.TEMPLATE_RECORD, null);
    }

    /**
     * Returning null from this and the following collector factories leaves the picture, thumbnail
     * and depth outputs unconfigured.
     */
    @Override
    protected SessionConfig.PicCbConfigCollector createFirstPicCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createSecondPicCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createThirdPicCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.ImageCbConfig createThumbnailCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.DepthCbConfigCollector createDepthCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.SurfaceConfigCollector createSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        // Only the main preview surface option is filled in; every other surface slot and option
        // is null.
        return new SessionConfig.SurfaceConfigCollector(
                new SessionConfig.PreviewSurfaceConfig(
                        null, mMainPreviewSurfaceOption, null, null),
                null,
                null,
                null);
    }

    @Override
    protected void setRepeatingKey(CamCapability camCapability) {
        // The main preview callback key is enabled only when a callback forwarder has been
        // assigned to mMainPreviewCallback.
        mRepeatingModeManager.enableRepeatingKey(
                MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                (mMainPreviewCallback != null));
        // The ArCore preview key is switched on regardless of the capability.
        mRepeatingModeManager.enableRepeatingKey(
                MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_AR_CORE,
                true);
    }

    /**
     * Preview repeating is not restarted through this maker, so the call always fails after
     * logging.
     */
    @Override
    public int restartPreviewRepeating() {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support restartPreviewRepeating");
        throw new UnsupportedOperationException("ArCorePhotoMakerBase variants cannot support restartPreviewRepeating");
    }

    @Override
    public void setAfTrigger(int afTrigger) {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support setAfTrigger");
        throw new UnsupportedOperationException("ArCorePhotoMakerBase variants cannot support setAfTrigger");
    }

    @Override
    public void setAfAndAePreCaptureTrigger(int afTrigger, int aePreCaptureTrigger) {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support setAfAndAePreCaptureTrigger");
        throw new UnsupportedOperationException("ArCorePhotoMakerBase variants cannot support setAfAndAePreCaptureTrigger");
    }

    @Override
    public void setAePreCaptureTrigger(int aePreCaptureTrigger) {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support setAePreCaptureTrigger");
        throw new UnsupportedOperationException("ArCorePhotoMakerBase variants cannot support setAePreCaptureTrigger");
    }

    /**
     * Only the main preview callback is supported; sub preview callbacks are rejected before any
     * state is touched.
     */
    @Override
    public int setSubPreviewCallback(MakerInterface.PreviewCallback callback, Handler handler) {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support setSubPreviewCallback");
        throw new UnsupportedOperationException("ArCorePhotoMakerBase variants cannot support setSubPreviewCallback");
    }
}
