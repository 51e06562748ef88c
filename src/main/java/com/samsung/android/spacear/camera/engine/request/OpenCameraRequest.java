/*
 * Opens a camera by id and picks a path from the configured facing. The back-facing camera goes
 * through a shared ARCore session, which is created lazily and cached on the engine, while any
 * other facing opens a plain device with the engine's ordinary device state callback. The request
 * is blocking and not interruptible, starts in OPENING, and ends in OPENED on success. Any caught
 * failure, a timeout or an interrupt sets SHUTDOWN.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;
import android.util.Size;

import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableException;
import com.samsung.android.camera.core2.exception.ArCoreOperationException;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.sec.android.app.TraceWrapper;

import java.util.EnumSet;

class OpenCameraRequest extends Request {
    /**
     * Used on both open paths and in the performance log.
     */
    private int mCameraId;

    OpenCameraRequest(MakerHolder makerHolder, InternalEngine engine,
                      RequestId requestId, int cameraId) {
        super(makerHolder, engine, requestId);

        mCameraId = cameraId;
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.IDLE
                || currentState == Engine.State.AR_CORE;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.IDLE;
    }

    @Override
    Engine.State getInitialState() {
        return Engine.State.OPENING;
    }

    @Override
    boolean isBlockingRequest() {
        return true;
    }

    @Override
    boolean isInterruptibleRequest() {
        return false;
    }

    @Override
    void execute() {
        TraceWrapper.asyncTraceBegin("OpenCameraRequest", 0);
        Log.i("SpaceARPerformance", "Device - OpenCameraRequest(ID:" +
                mCameraId + ") : Start[" + System.currentTimeMillis() + "]");
        final CameraContext cameraContext = mEngine.getCameraContext();
        CameraHolder cameraHolder = CameraHolder.instance(cameraContext.getContext());

        try {
            // Facing 1 opens the camera through a shared ARCore session
            if (cameraContext.getCameraSettings().getCameraFacing() == CameraSettings.CAMERA_FACING_BACK) {
                // Reuses the engine's cached session when present, so repeated opens of the back
                // camera do not build another shared session.
                Session session = mEngine.getArCoreSession();
                if (session == null) {
                    Log.d("ArRequest", "sharedSession is null");
                    session = new Session(cameraContext.getContext(),
                            EnumSet.of(Session.Feature.SHARED_CAMERA));
                    // AF mode is set only when supported, and it is set before the session is
                    // stored on the engine.
                    if (mEngine.getCapability().isAfSupported()) {
                        Config config = session.getConfig();
                        config.setFocusMode(Config.FocusMode.AUTO);
                        session.configure(config);
                    }
                    mEngine.setArCoreSession(session);
                }
                // Uses the first supported config for a default filter; an empty list makes get(0)
                // throw.
                CameraConfig sharedCameraConfig = session.getSupportedCameraConfigs(new
                        CameraConfigFilter(session)).get(0);
                Log.d("ArRequest", "CameraConfig - image size " + sharedCameraConfig.getImageSize()
                        + " texture size : " + sharedCameraConfig.getTextureSize());
                Size arCorePreviewCbSize = sharedCameraConfig.getImageSize();
                // The image size is stored as the ARCore preview callback size before the camera
                // is opened.
                mEngine.setArCorePreviewCbSize(arCorePreviewCbSize);
                cameraHolder.openArCoreCamera(mCameraId, session,
                        mEngine.getArCoreCameraDeviceStateCallback(), mMakerHolder
                                .getCallbackHandler());
            } else {
                // Any facing other than back skips ARCore entirely: no session is created and no
                // preview callback size is set, and the device opens with the regular state
                // callback on the maker holder's handler.
                cameraHolder.openCamera(mCameraId, mEngine.getCameraDeviceStateCallback(),
                        mMakerHolder.getCallbackHandler());
            }
        } catch (CamAccessException e) {
            Log.e("ArRequest", "CamAccessException : " + e.getMessage());
            // The engine handles the access-failure reason first, then the request sets SHUTDOWN
            // and is discarded.
            mEngine.handleCamAccessException(e.getReason());
            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;
        } catch (ArCoreOperationException e) {
            Log.e("ArRequest", "ArCoreOperationException : " + e.getMessage());
            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;
        } catch (UnavailableException e) {
            Log.e("ArRequest", "createForSharedCamera is failed : " + e.getMessage());
            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;
        }
        // OPENED is set once the open call returns without throwing, on either path.
        setNextState(Engine.State.OPENED);
    }

    @Override
    void onTimeout() {
        // Timeout and interrupt only set SHUTDOWN; unlike the failures in execute, they do not
        // call discard here.
        setNextState(Engine.State.SHUTDOWN);
    }

    @Override
    void onInterrupt() {
        setNextState(Engine.State.SHUTDOWN);
    }
}
