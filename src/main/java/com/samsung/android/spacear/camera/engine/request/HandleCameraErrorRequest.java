/*
 * Reacts to a camera error in any engine or capture state by setting SHUTDOWN with an IDLE capture
 * state and, only while the camera context is running, posting finishOnError with the stored code
 * to the UI thread.
 */
package com.samsung.android.spacear.camera.engine.request;

import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class HandleCameraErrorRequest extends Request {

    private int mErrorCode;

    HandleCameraErrorRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId, int errorCode) {
        super(makerHolder, engine, requestId);
        mErrorCode = errorCode;
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return true;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return true;
    }

    @Override
    void execute() {
        setNextState(Engine.State.SHUTDOWN);
        setNextCaptureState(Engine.CaptureState.IDLE);

        CameraContext cameraContext = mEngine.getCameraContext();
        // When the context is not running, nothing is posted and only the state changes apply.
        if (cameraContext.isRunning()) {
            mEngine.postToUiThread(() -> mEngine.getCameraContext().finishOnError(mErrorCode));
        }
    }
}
