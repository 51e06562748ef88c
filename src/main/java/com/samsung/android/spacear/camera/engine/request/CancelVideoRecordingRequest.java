/*
 * Cancels a video recording. Outside ARCore mode it restarts the repeating preview on the current
 * maker, then reports the end of recording to two listeners. The request starts in capture state
 * STOPPING and ends in IDLE through its finally block. Failures of the preview restart, including
 * IllegalStateException, move the engine toward SHUTDOWN and discard the request, but they do not
 * skip the notifications.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class CancelVideoRecordingRequest extends Request {

    private static final String TAG = "ArRequest";

    CancelVideoRecordingRequest(@NonNull MakerHolder makerHolder, @NonNull InternalEngine engine,
                                @NonNull RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    void execute() {
        MakerInterface currentMaker = mMakerHolder.getCurrentMaker();

        try {
            // The preview is only restarted by the maker outside ARCore mode.
            if (!mEngine.getARProcessor().isProcessorModeArCore()) {
                currentMaker.startPreviewRepeating();
            }
        }
        catch (CamAccessException e) {
            Log.e(TAG, "CamAccessException : " + e.getMessage());
            mEngine.handleCamAccessException(e.getReason());
            setNextState(Engine.State.SHUTDOWN);
            discard();
        }
        catch (InvalidOperationException e) {
            Log.e(TAG, "InvalidOperationException : " + e.getMessage());
            setNextState(Engine.State.SHUTDOWN);
            discard();
        }
        catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException : " + e.getMessage());
            setNextState(Engine.State.SHUTDOWN);
            discard();
        }
        finally {
            // Posted to the UI thread, so it may run after onRecordingCancelled below, which is
            // called directly on the executing thread.
            mEngine.postToUiThread(() -> mEngine.getGenericEventListener().onVideoRecordingFinished());
            setNextCaptureState(Engine.CaptureState.IDLE);
        }
        // Also reached after every catch branch, since none of them returns.
        mEngine.getRecordingEventListener().onRecordingCancelled();
    }

    @Override
    @NonNull
    Engine.CaptureState getInitialCaptureState() {
        // This is the capture state while the request runs, and the finally block in execute
        // replaces it with IDLE.
        return Engine.CaptureState.STOPPING;
    }

    @Override
    boolean isSupportedCaptureState(@NonNull Engine.CaptureState currentCaptureState) {
        // IDLE and STARTING are accepted along with the two recording states.
        return currentCaptureState == Engine.CaptureState.RECORDING
                || currentCaptureState == Engine.CaptureState.BACKGROUND_RECORDING
                || currentCaptureState == Engine.CaptureState.IDLE
                || currentCaptureState == Engine.CaptureState.STARTING;
    }

    @Override
    boolean isSupportedState(@NonNull Engine.State currentState) {
        // SHUTDOWN is accepted, so a recording can still be cancelled, and its listeners notified,
        // while the engine is shutting down.
        return currentState == Engine.State.PREVIEWING
                || currentState == Engine.State.SHUTDOWN;
    }
}
