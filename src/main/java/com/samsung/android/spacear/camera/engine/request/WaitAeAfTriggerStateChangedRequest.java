/*
 * Calls the engine's waitAeAfTriggerStateChanged while previewing from IDLE or PREPARING capture
 * state, then checks that the camera context is still running.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class WaitAeAfTriggerStateChangedRequest extends Request {
    WaitAeAfTriggerStateChangedRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    void execute() {
        mEngine.waitAeAfTriggerStateChanged();

        // The camera may have stopped during the wait. If so, capture returns to IDLE and the
        // engine goes to SHUTDOWN; otherwise both states are left as they were.
        if (!mEngine.getCameraContext().isRunning()) {
            Log.e("ArRequest", "WaitAeAfTriggerStateChangedRequest - camera is not running");
            setNextCaptureState(Engine.CaptureState.IDLE);
            this.setNextState(Engine.State.SHUTDOWN);
        }
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.IDLE
                || currentCaptureState == Engine.CaptureState.PREPARING;
    }
}
