/*
 * BeautyPhotoMaker variant for rear camera selfies that replaces only the private preview surface
 * setup, wrapping the app preview surface in a native private surface configured as NV21 with the
 * sensor orientation.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.NativeUtils;

class RearCamSelfiePhotoMaker extends BeautyPhotoMaker {
    private static final CLog.Tag REARCAM_SELFIE_PHOTO_TAG = new CLog.Tag(RearCamSelfiePhotoMaker.class.getSimpleName());

    public RearCamSelfiePhotoMaker(Handler handler, Context context) {
        super(handler, context);
    }

    @Override
    protected Surface createPrivatePreviewSurface(Surface previewSurface, CamCapability camCapability,
                                                  int flipMode) {
        CLog.v(REARCAM_SELFIE_PHOTO_TAG, "createPrivatePreviewSurface - %s, lensFacing %d, sensorOrientation %d",
                previewSurface, CameraCharacteristics.LENS_FACING_FRONT, camCapability.getSensorOrientation());
        // A null preview surface yields null rather than an error.
        Surface surface = null;
        if (previewSurface != null) {
            try {
                surface = NativeUtils.createPrivateSurface(previewSurface);
                // The new surface is set to NV21 first, then its scaling mode, then an orientation
                // built from 0 and the capability's sensor orientation.
                NativeUtils.setSurfaceFormat(surface, ImageFormat.NV21, true);
                NativeUtils.setScalingMode(surface, 1);
                NativeUtils.setSurfaceOrientation(surface, 0, camCapability
                        .getSensorOrientation());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                // An abandoned buffer queue is reported as IllegalArgumentException carrying the
                // native exception text.
                throw new IllegalArgumentException("set attribute for privatePreviewSurface fail - " + e);
            }
        }
        return surface;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return REARCAM_SELFIE_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_REAR_CAM_SELFIE;
    }
}
