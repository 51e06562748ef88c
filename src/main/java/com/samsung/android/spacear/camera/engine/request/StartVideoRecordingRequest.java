/*
 * Starts video recording during preview. Unless the AR processor is in ARCore mode, it first
 * restarts the maker's repeating preview; it then applies the content orientation to the engine's
 * MediaRecorder and starts the recorder. The orientation is refreshed in the constructor, so the
 * hint reflects the device when the request was created. Capture state goes to STARTING first,
 * then to RECORDING on success or IDLE on failure. Listeners hear "started" or "restarted"
 * depending on whether the engine is restarting a recording.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.media.MediaRecorder;
import android.util.Log;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class StartVideoRecordingRequest extends Request {
    StartVideoRecordingRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
        mEngine.updateOrientationForContent();
    }

    @Override
    void execute() {
        MakerInterface maker = mMakerHolder.getCurrentMaker();
        MediaRecorder mediaRecorder = mEngine.getMediaRecorder();
        // Stays 0 when the ARCore path skips startPreviewRepeating, so in that mode listeners
        // receive 0.
        int requestId = 0;

        // System key events are requested only around the camera and recorder calls. The finally
        // block releases them on every exit, including the early returns in the catch blocks.
        mEngine.getCameraContext().requestSystemKeyEvents(true);
        try {
            if (!mEngine.getARProcessor().isProcessorModeArCore()) {
                requestId = maker.startPreviewRepeating();
            }

            mediaRecorder.setOrientationHint(mEngine.getOrientationForContent());
            mediaRecorder.start();

        } catch (CamAccessException e) {
            Log.e("ArRequest", "CamAccessException : " + e.getMessage());
            mEngine.handleCamAccessException(e.getReason());
            this.setNextCaptureState(Engine.CaptureState.IDLE);
            this.setNextState(Engine.State.SHUTDOWN);
            discard();
            return;

        } catch (IllegalStateException e) {
            Log.e("ArRequest", "Could not start media recorder. " + e.getMessage());
            this.setNextCaptureState(Engine.CaptureState.IDLE);
            mEngine.getRecordingEventListener().onRecordingFailed(Engine.ERROR_RECORDING_START_FAIL);
            discard();
            return;

        } catch (InvalidOperationException e) {
            Log.e("ArRequest", "InvalidOperationException : " + e.getMessage());
            this.setNextCaptureState(Engine.CaptureState.IDLE);
            this.setNextState(Engine.State.SHUTDOWN);
            discard();
            return;

        } finally {
            mEngine.getCameraContext().requestSystemKeyEvents(false);
        }
        mEngine.getRequestEventListener().onStartVideoRecordingRequested(requestId);

        // The restart flag decides which listener callback fires; both paths end in RECORDING.
        if (mEngine.isRecordingRestarting()) {
            mEngine.getRecordingEventListener().onRecordingRestarted();
        } else {
            mEngine.getRecordingEventListener().onRecordingStarted();
        }

        this.setNextCaptureState(Engine.CaptureState.RECORDING);
    }

    @Override
    Engine.CaptureState getInitialCaptureState() {
        return Engine.CaptureState.STARTING;
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.IDLE;
    }
}
