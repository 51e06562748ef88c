/*
 * Stops video recording by stopping the engine's MediaRecorder. When the recording manager reports
 * RECORD_STOPPING and the AR processor is not in ARCore mode, it first restarts the maker's
 * repeating preview. It runs while the engine is previewing or shut down, and from RECORDING,
 * BACKGROUND_RECORDING or STARTING capture states. Failures move the engine to SHUTDOWN and
 * discard the request. The finally block then chooses the UI and listener notifications and sets
 * capture state back to IDLE.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.media.MediaRecorder;
import android.util.Log;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.samsung.android.spacear.camera.interfaces.RecordingManager;

class StopVideoRecordingRequest extends Request {
    StopVideoRecordingRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    void execute() {
        MakerInterface maker = mMakerHolder.getCurrentMaker();
        MediaRecorder mediaRecorder = mEngine.getMediaRecorder();

        mEngine.getCameraContext().requestSystemKeyEvents(true);
        try {
            if (mEngine.getRecordingManager().getRecordingState() == RecordingManager.RecordingState.RECORD_STOPPING
                    && !mEngine.getARProcessor().isProcessorModeArCore()) {
                maker.startPreviewRepeating();
            }
            mediaRecorder.stop();
        } catch (CamAccessException e) {
            Log.e("ArRequest", "CamAccessException : " + e.getMessage());
            mEngine.handleCamAccessException(e.getReason());
            this.setNextState(Engine.State.SHUTDOWN);
            discard();
        } catch (InvalidOperationException e) {
            Log.e("ArRequest", "InvalidOperationException : " + e.getMessage());
            this.setNextState(Engine.State.SHUTDOWN);
            discard();
        } catch (RuntimeException e) {
            Log.e("ArRequest", "Could not stop media recorder. " + e.getMessage());
            mEngine.getRecordingEventListener().onRecordingFailed(Engine.ERROR_RECORDING_FAIL);
            this.setNextState(Engine.State.SHUTDOWN);
            discard();
        } finally {
            mEngine.getCameraContext().requestSystemKeyEvents(false);
            // The finished event is posted to the UI thread even after a failure, but only when
            // the stop is not part of a restart.
            if (!mEngine.isRecordingRestarting()) {
                mEngine.postToUiThread(() -> {
                    mEngine.getGenericEventListener().onVideoRecordingFinished();
                });
            }

            // isDiscarded is true after any caught failure, so the stopped or stop-and-restarting
            // callbacks fire only when the stop succeeded.
            if (!isDiscarded()) {
                if (!mEngine.isRecordingRestarting()) {
                    mEngine.getRecordingEventListener().onRecordingStopped();
                } else {
                    mEngine.getRecordingEventListener().onRecordingStopAndRestarting();
                }
            }

            // Capture state returns to IDLE on every path, failures included.
            this.setNextCaptureState(Engine.CaptureState.IDLE);
        }
    }

    @Override
    Engine.CaptureState getInitialCaptureState() {
        return Engine.CaptureState.STOPPING;
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING
                || currentState == Engine.State.SHUTDOWN;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.RECORDING
                || currentCaptureState == Engine.CaptureState.BACKGROUND_RECORDING
                || currentCaptureState == Engine.CaptureState.STARTING;
    }
}
