/*
 * Closes the camera device for one camera id through the shared CameraHolder, destroys the AR
 * processor if it is active, and returns both the engine state and the capture state to IDLE. The
 * request blocks, accepts any capture state, and runs from OPENED, CONNECTING, CONNECTED,
 * PREVIEWING or SHUTDOWN.
 */
package com.samsung.android.spacear.camera.engine.request;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

/**
 * Request to close a camera including to close camera device.
 */
class CloseCameraRequest extends Request {

    private int mCameraId;

    CloseCameraRequest(MakerHolder makerHolder, InternalEngine engine, RequestId reqId, int cameraId) {
        super(makerHolder, engine, reqId);

        mCameraId = cameraId;
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return (currentState == Engine.State.OPENED
                || currentState == Engine.State.CONNECTING
                || currentState == Engine.State.CONNECTED
                || currentState == Engine.State.PREVIEWING
                || currentState == Engine.State.SHUTDOWN);
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return true;
    }

    @Override
    boolean isBlockingRequest() {
        return true;
    }

    @Override
    void execute() {
        // CameraHolder is looked up from the app context on each run, and closeCamera gets the id
        // fixed at construction.
        CameraHolder cameraHolder = CameraHolder.instance(mEngine.getCameraContext().getContext());
        cameraHolder.closeCamera(mCameraId);

        if (mEngine.getARProcessor().isArProcessorActivated()) {
            mEngine.getARProcessor().destroyArProcessor();
        }

        setNextCaptureState(Engine.CaptureState.IDLE);
        setNextState(Engine.State.IDLE);
    }

    @Override
    Engine.State getInitialState() {
        // From SHUTDOWN the initial state stays SHUTDOWN; from every other state it is CLOSING.
        if (mEngine.getCurrentState() == Engine.State.SHUTDOWN) {
            return Engine.State.SHUTDOWN;
        } else {
            return Engine.State.CLOSING;
        }
    }
}
