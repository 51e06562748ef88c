/*
 * Asks the AR processor for a still snapshot during a recording; the request is accepted only
 * while previewing with capture state RECORDING. Content orientation is refreshed in the
 * constructor. The request is blocking and not interruptible, and a successful call leaves both
 * the engine state and the capture state unchanged.
 */
package com.samsung.android.spacear.camera.engine.request;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class TakeVideoSnapshotRequest extends Request {
    TakeVideoSnapshotRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
        mEngine.updateOrientationForContent();
    }

    @Override
    void execute() {
        mEngine.getARProcessor().takeVideoSnapshot();
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.RECORDING;
    }

    @Override
    void onInterrupt() {
        this.setNextState(Engine.State.SHUTDOWN);
    }

    @Override
    boolean isBlockingRequest() {
        return true;
    }

    @Override
    boolean isInterruptibleRequest() {
        return false;
    }
}
