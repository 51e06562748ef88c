/*
 * Pauses an ongoing video recording, foreground or background, while the engine is previewing.
 * After pausing the MediaRecorder, it restarts the maker's repeating preview unless the AR
 * processor runs in ARCore mode, then tells the recording listener that recording paused.
 * Camera-access and invalid-operation failures shut the engine down, while a recorder that cannot
 * pause only reports a recording failure.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.media.MediaRecorder;
import android.util.Log;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.samsung.android.spacear.common.util.Util;

class PauseVideoRecordingRequest extends Request {
    PauseVideoRecordingRequest(MakerHolder makerHolder,
                               InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.RECORDING ||
                currentCaptureState == Engine.CaptureState.BACKGROUND_RECORDING;
    }

    @Override
    void execute() {
        MakerInterface maker = mMakerHolder.getCurrentMaker();
        final CameraContext cameraContext = mEngine.getCameraContext();
        MediaRecorder mediaRecorder = mEngine.getMediaRecorder();

        try {
            // MediaRecorder.pause throws IllegalStateException when called before start or after
            // stop, which lands in the third catch block.
            mediaRecorder.pause();
            // In ARCore mode the maker is left untouched; only the non-ARCore maker gets its
            // repeating preview restarted.
            if (!mEngine.getARProcessor().isProcessorModeArCore()) {
                maker.startPreviewRepeating();
            }
        } catch (CamAccessException e) {
            Log.e("ArRequest", "CamAccessException : " + e.getMessage());
            mEngine.handleCamAccessException(e.getReason());
            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;
        } catch (InvalidOperationException e) {
            Log.e("ArRequest", "InvalidOperationException : " + e.getMessage());
            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;
        } catch (IllegalStateException e) {
            Log.e("ArRequest", "Could not pause media recorder. " + e.getMessage());
            // This path keeps the current engine state, reports ERROR_RECORDING_FAIL and discards
            // the request.
            mEngine.getRecordingEventListener().onRecordingFailed(Engine.ERROR_RECORDING_FAIL);
            discard();
            return;
        } finally {
            // Runs on every exit, including the early returns above, and passes false to
            // Util.disableAlertSound.
            Util.disableAlertSound(cameraContext.getContext(), false);
        }

        // Reached only when pausing succeeded.
        mEngine.getRecordingEventListener().onRecordingPaused();
    }
}
