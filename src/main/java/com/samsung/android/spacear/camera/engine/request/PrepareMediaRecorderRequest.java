/*
 * Creates and prepares a new MediaRecorder, accepted while CONNECTING or PREVIEWING with no
 * capture active. The recording listener's onPrepareMediaRecorder must return true before prepare
 * runs. A false return, or a prepare that fails, reports a recording failure, sets SHUTDOWN and
 * discards the request.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.media.MediaRecorder;
import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

import java.io.IOException;

class PrepareMediaRecorderRequest extends Request {
    PrepareMediaRecorderRequest(MakerHolder makerHolder,
                                InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.CONNECTING ||
                currentState == Engine.State.PREVIEWING;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.IDLE;
    }

    @Override
    void execute() {
        mEngine.getRecordingManager().createMediaRecorder();
        // Read after createMediaRecorder, so it returns whatever recorder that call set up.
        MediaRecorder mediaRecorder = mEngine.getMediaRecorder();

        if (!mEngine.getRecordingEventListener().onPrepareMediaRecorder()) {
            mEngine.getRecordingEventListener().onRecordingFailed(Engine.ERROR_RECORDING_FAIL);

            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;
        }

        try {
            // Runs only after the listener returned true; an IllegalStateException or IOException
            // here is handled below.
            mediaRecorder.prepare();

            // The recorder surface goes into the connection info only when the AR processor is not
            // activated; otherwise this request adds no recorder surface.
            if (!mEngine.getARProcessor().isArProcessorActivated()) {
                mMakerHolder.getConnectionInfo().setRecorderSurface(mediaRecorder.getSurface());
            }
        } catch (IllegalStateException | IOException e) {
            Log.e("ArRequest", "Could not prepare media recorder : " + e.getMessage());
            mEngine.getRecordingEventListener().onRecordingFailed(Engine.ERROR_RECORDING_FAIL);

            setNextState(Engine.State.SHUTDOWN);
            discard();
        }
    }
}
