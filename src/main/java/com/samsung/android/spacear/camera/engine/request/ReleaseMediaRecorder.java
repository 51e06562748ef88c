/*
 * Releases the engine's media recorder through its recording manager. It is accepted while the
 * engine is CONNECTING or PREVIEWING with capture IDLE, and sets no initial or next state.
 */
package com.samsung.android.spacear.camera.engine.request;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class ReleaseMediaRecorder extends Request {
    ReleaseMediaRecorder(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState captureState) {
        return captureState == Engine.CaptureState.IDLE;
    }

    @Override
    boolean isSupportedState(Engine.State state) {
        return state == Engine.State.CONNECTING || state == Engine.State.PREVIEWING;
    }

    @Override
    void execute() {
        mEngine.getRecordingManager().releaseMediaRecorder();
    }
}
