/*
 * Fills in the maker connection settings while the engine is CONNECTING. It picks a JPEG picture
 * size that matches the preview aspect ratio, sets the AR processor mode from the camera facing,
 * creates the AR processor, and records the sensor stream type and the preview surface. The filled
 * MakerConnectionInfo is stored on the maker holder as the last step.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.container.SurfaceData;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.samsung.android.spacear.common.util.Util;

import java.util.List;

class PrepareMakerRequest extends Request {
    PrepareMakerRequest(MakerHolder makerHolder,
                        InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.CONNECTING;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.IDLE;
    }

    @Override
    void execute() {
        MakerConnectionInfo connectionInfo = new MakerConnectionInfo();

        CameraSettings settings = mEngine.getCameraContext().getCameraSettings();
        // The first size within tolerance wins, so the order of this list decides the picture
        // size.
        List<Size> pictureSizes = mEngine.getAvailableJpegPictureSizes(settings.getCameraId());

        Size foundPictureSize = null;
        double previewAspectRatio = getAspectRatio(settings.getPreviewRatio());
        for (Size size : pictureSizes) {
            double pictureAspectRatio = Util.getAspectRatio(size.getWidth(), size.getHeight());
            double aspectTolerance = 0.09;

            // Example: previewRatio 1 gives 16/9, about 1.778; a size whose ratio is 4/3 (about
            // 1.333) differs by 0.444 and is skipped, while one whose ratio is 1.778 differs by 0
            // and is chosen.
            if (Math.abs(previewAspectRatio - pictureAspectRatio) < aspectTolerance) {
                foundPictureSize = size;
                break;
            }
        }

        if (foundPictureSize == null) {
            // Also thrown when the size list is empty; the exception is unchecked and leaves
            // execute before any connection info is stored.
            throw new RuntimeException("There is no matched picture size");
        }

        Log.v("ArRequest", "picture size : " + foundPictureSize);
        connectionInfo.setPictureSize(foundPictureSize);

        if (settings.getCameraFacing() == CameraSettings.CAMERA_FACING_BACK) {
            // The back-facing camera uses mode 2, and any other facing uses mode 1.
            connectionInfo.setArProcessorMode(2);
        } else {
            connectionInfo.setArProcessorMode(1);
        }

        connectionInfo.setRenderType(1);

        mEngine.getARProcessor().createArProcessor(connectionInfo.getArProcessorMode(),
                connectionInfo.getRenderType(),
                mEngine.getCameraContext().getDisplayRotation(),
                mMakerHolder.getCallbackHandler());

        // Without sensor crop support, the stream type stays at whatever MakerConnectionInfo holds
        // by default.
        if (mEngine.getCapability().isSensorCropSupported()) {
            connectionInfo.setSensorStreamType(Engine.ConnectionInfo.SensorStreamType.FULL);
        }

        connectionInfo.setPreviewSurfaceData(new SurfaceData(mEngine.getCurrentPreviewSurface()));
        mMakerHolder.setConnectionInfo(connectionInfo);
    }

    /**
     * Maps preview ratio codes 0 to 3 to 4/3, 16/9, 1, or the screen's own ratio from its pixel
     * width and height; any other code throws IllegalArgumentException. Screen size is read on
     * every call, even for codes that do not use it.
     */
    private double getAspectRatio(int previewRatio) {
        double previewAspectRatio;
        int screenWidth = Util.getScreenWidthPixels(mEngine.getCameraContext().getContext());
        int screenHeight = Util.getScreenHeightPixels(mEngine.getCameraContext().getContext());

        switch (previewRatio) {
            case 0:
                previewAspectRatio = 4.0 / 3.0;
                break;
            case 1:
                previewAspectRatio = 16.0 / 9.0;
                break;
            case 2:
                previewAspectRatio = 1.0;
                break;
            case 3:
                previewAspectRatio = Util.getAspectRatio(screenWidth, screenHeight);
                break;
            default:
                throw new IllegalArgumentException(
                        "Not supported preview ratio : " + previewRatio);
        }

        return previewAspectRatio;
    }
}
