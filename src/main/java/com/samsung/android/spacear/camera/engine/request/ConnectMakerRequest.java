/*
 * Connects the current maker to the camera device for the configured camera id, building a
 * DeviceConfiguration from the MakerConnectionInfo stored in MakerHolder beforehand. The preview
 * target depends on the AR processor mode, and the picture size and parameters are copied in. The
 * info is then cleared, so each stored info serves one connect. The connect runs only while the
 * camera context is running and the preview surface exists. In that case a connectCamDevice that
 * returns without throwing sets CONNECTED. If either condition fails, or the call throws, the
 * engine goes to SHUTDOWN and the request is discarded, as it also does on timeout or
 * interruption.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.sec.android.app.TraceWrapper;

class ConnectMakerRequest extends Request {

    ConnectMakerRequest(MakerHolder makerHolder, InternalEngine engine, RequestId reqId) {
        super(makerHolder, engine, reqId);
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return (currentState == Engine.State.CONNECTING);
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return (currentCaptureState == Engine.CaptureState.IDLE);
    }

    @Override
    void onTimeout() {
        setNextState(Engine.State.SHUTDOWN);
    }

    @Override
    void onInterrupt() {
        setNextState(Engine.State.SHUTDOWN);
    }

    @Override
    boolean isBlockingRequest() {
        return true;
    }

    @Override
    void execute() {
        TraceWrapper.asyncTraceBegin("ConnectMakerRequest", 0);
        Log.i("SpaceARPerformance", "Maker - ConnectMakerRequest : Start[" + System.currentTimeMillis() + "]");

        CameraContext cameraContext = mEngine.getCameraContext();
        CameraSettings cameraSettings = cameraContext.getCameraSettings();
        // This is the maker stored by setCurrentMaker, which the initialize requests in this
        // package call.
        MakerInterface maker = mMakerHolder.getCurrentMaker();
        CamDevice camDevice = CameraHolder.instance(cameraContext.getContext())
                .getCameraDevice(cameraSettings.getCameraId());
        MakerConnectionInfo connectionInfo = mMakerHolder.getConnectionInfo();
        // Precondition: setConnectionInfo must have stored a non-null info before this request
        // runs, otherwise execute throws.
        if (connectionInfo == null) throw new RuntimeException("connectionInfo is null!");
        DeviceConfiguration configuration = new DeviceConfiguration();
        // Mode 2 uses the ARCore preview callback size instead of the preview surface
        if (connectionInfo.getArProcessorMode() == 2) {
            Log.d("ArRequest", "getArCorePreviewCbSize : " + mEngine.getArCorePreviewCbSize().toString());
            configuration.setMainPreviewSurfaceSize(mEngine.getArCorePreviewCbSize());
        } else {
            // Every mode other than 2 uses the preview surface data carried by the connection
            // info.
            configuration.setMainPreviewSurfaceData(connectionInfo.getPreviewSurfaceData());
        }
        // Only the picture size is given to the picture callback size config; its second argument
        // is null.
        configuration.setFirstPicCbImgSizeConfig(new PicCbImgSizeConfig(connectionInfo.getPictureSize(), null));
        configuration.setParameters(connectionInfo.getParameters());
        // Cleared before the connect attempt, whatever its outcome, so a later ConnectMakerRequest
        // without a fresh setConnectionInfo throws at the null check.
        mMakerHolder.setConnectionInfo(null);

        if (cameraContext.isRunning() && mEngine.isPreviewSurfaceCreated()) {
            try {
                // Connection results arrive later through MakerHolder's state callback on its
                // callback handler thread, not through this call.
                maker.connectCamDevice(camDevice, configuration, mMakerHolder.getMakerStateCallback(),
                        mMakerHolder.getCallbackHandler());
            } catch (CamAccessException e) {
                Log.e("ArRequest", "CamAccessException : " + e.getMessage());
                // The exception's reason goes to the engine before the state is set to SHUTDOWN.
                mEngine.handleCamAccessException(e.getReason());
                setNextState(Engine.State.SHUTDOWN);
                discard();
                return;
            } catch (InvalidOperationException | IllegalArgumentException e) {
                Log.e("ArRequest", "InvalidOperationException / IllegalArgumentException : " + e.getMessage());
                setNextState(Engine.State.SHUTDOWN);
                discard();
                return;
            }

            setNextState(Engine.State.CONNECTED);
        } else {
            // Both conditions are logged so the one that failed can be seen.
            Log.e("ArRequest", "ConnectMakerRequest : isRunning = " + cameraContext.isRunning()
                    + ", isPreviewSurfaceCreated = " + mEngine.isPreviewSurfaceCreated());
            setNextState(Engine.State.SHUTDOWN);
            discard();
        }
    }
}
