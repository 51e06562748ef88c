/*
 * Takes a preview snapshot while previewing, from either IDLE or RECORDING capture state. It
 * routes the snapshot through the AR processor when one is required and through the current maker
 * otherwise. The request is blocking and not interruptible, and it leaves capture state unchanged.
 * An invalid-operation failure shuts the engine down and discards the request.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class TakePreviewSnapShotRequest extends Request {
    TakePreviewSnapShotRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    void execute() {
        try {
            // The maker path is used only when the AR processor reports that it is not required.
            if (mEngine.getARProcessor().isArProcessorRequired()) {
                mEngine.getARProcessor().takePreviewSnapshot();
            } else {
                mMakerHolder.getCurrentMaker().takePreviewSnapShot();
            }
        } catch (InvalidOperationException e) {
            Log.e("ArRequest", "InvalidOperationException : " + e.getMessage());
            this.setNextState(Engine.State.SHUTDOWN);
            discard();
        }
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.IDLE
                || currentCaptureState == Engine.CaptureState.RECORDING;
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
