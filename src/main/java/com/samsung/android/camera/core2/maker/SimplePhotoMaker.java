/*
 * Plain photo maker: it checks that the session is connected, builds one composite-picture request
 * with optional dynamic-shot keys, and submits it to the camera device. Pictures come back as
 * JPEG, and the main preview callback is rejected outright.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

class SimplePhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag SIMPLE_PHOTO_TAG = new CLog.Tag(SimplePhotoMaker.class.getSimpleName());

    public SimplePhotoMaker(Handler stateCallbackHandler, Context context) {
        super(stateCallbackHandler, context);
        // Only the first composite picture format is set here; other formats keep their base-class
        // values.
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(SIMPLE_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        /* Check Capture Condition */
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamCapability usedCamCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(usedCamCapability.getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();

        // Dynamic-shot hint, extra info and physical id are only added when the capability reports
        // support, and device info only under a second capability flag.
        if (usedCamCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    dynamicShotInfo.getDsExtraInfo());
            if (usedCamCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dynamicShotInfo.getDsDeviceInfo());
            }
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(
                    dynamicShotInfo.getDsExtraInfo())
            );
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID,
                    mCapturePhysicalId);
        }

        // The picture type for the COMP format is chosen by getPicType, and the request asks for
        // that picture.
        builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP),
                PictureDataInfo.PicFormat.COMP, true);

        // Device failures are rethrown as InvalidOperationException, keeping the original cause.
        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public int setMainPreviewCallback(MakerInterface.PreviewCallback previewCallback, Handler previewCallbackHandler) throws CamAccessException {
        // don't support main camera callback
        throw new UnsupportedOperationException("SimplePhotoMaker does not support setMainPreviewCallback");
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SIMPLE_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        // Registers this maker under the auto maker index rather than a dedicated one.
        return MAKER_INDEX_AUTO;
    }
}
