/*
 * Takes still captures for a sports photo mode. The constructor fixes the preview-callback,
 * first-composite picture and thumbnail formats. takePicture needs a CONNECTED session and builds
 * one capture request for the first composite picture, adding dynamic-shot hints only when the
 * device reports support. It also records the physical camera id used in mCapturePhysicalId.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

class SportsPhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag SPORTS_PHOTO_TAG = new CLog.Tag(SportsPhotoMaker.class.getSimpleName());

    public SportsPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(SPORTS_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Uses the running physical id when set, otherwise the logical camera id. Either string
        // must parse as an integer, or NumberFormatException escapes before any request is built.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();

        CamCapability camCapability = mCamDevice.getCamCapability();
        // Dynamic-shot keys are added only when this capability is reported, and the device-info
        // key additionally needs its own capability.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            // Whether the preview target joins the capture is decided from the dynamic-shot extra
            // info.
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
        // A thumbnail is requested only when a thumbnail size has been configured.
        builder.setThumbnail(mThumbnailCbImageSize != null);
        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SPORTS_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_SPORTS;
    }
}
