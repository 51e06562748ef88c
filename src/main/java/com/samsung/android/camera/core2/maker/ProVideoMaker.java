/*
 * Pro-mode video maker over VideoMakerBase that takes still snapshots as JPEG during video and
 * adds the extra surface updating rate to the repeating keys it can apply. takePicture requests a
 * single compressed picture, tagged with the capture physical id when dynamic shot info is
 * supported, and with a preview target unless the device opts out of preview during video snap.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;

import java.util.HashMap;
import java.util.Optional;

class ProVideoMaker extends VideoMakerBase {
    private static final CLog.Tag PRO_VIDEO_TAG = new CLog.Tag(ProVideoMaker.class.getSimpleName());

    public ProVideoMaker(Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        // JPEG is used for the first compressed picture callback, which is the one takePicture
        // requests.
        int thumbnailFormat = ImageFormat.JPEG;
        mFirstCompPicCbImageFormat = thumbnailFormat;
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(PRO_VIDEO_TAG, "takePicture dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        CamCapability camCapability = mCamDevice.getCamCapability();
        // Falls back to the logical camera id when no physical camera is running.
        mCapturePhysicalId = Integer.parseInt(
                Optional.ofNullable(mRunningPhysicalId) .orElse(camCapability.getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        // Only the capture physical id is sent here; no dynamic shot hint, extra info or device
        // info is added.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        try {
            // The preview target is added unless the capability reports no-preview video snap.
            if (!mCamDevice.getCamCapability().getSamsungFeatureNoPreviewVideoSnap()) {
                builder.setPreview(true);
            }
            builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            // Device failures surface as InvalidOperationException with the cause kept.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>>
    getApplyRepeatingKeyExecutionMap() {
        // Built once by extending the superclass map; the value is cast to FrameRate, so a value
        // of another type throws ClassCastException.
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.EXTRA_SURFACE_UPDATING_RATE,
                    (value -> setExtraSurfaceUpdateRate((PublicMetadata.FrameRate) value)));
        }
        return mApplyRepeatingKeyExecutionMap;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PRO_VIDEO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_PRO_VIDEO;
    }
}
