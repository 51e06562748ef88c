/*
 * Resumes a paused video recording. It restarts the repeating preview unless the AR processor is
 * in ARCore mode, resumes the MediaRecorder, and reports the resume to the request and recording
 * listeners. The request is accepted only in PREVIEWING with RECORDING or BACKGROUND_RECORDING
 * capture state.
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

class ResumeVideoRecordingRequest extends Request {
    private static final String TAG = "ArRequest";

    ResumeVideoRecordingRequest(MakerHolder holder, InternalEngine engine, RequestId requestId) {
        super(holder, engine, requestId);
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState captureState) {
        return (captureState == Engine.CaptureState.RECORDING ||
                captureState == Engine.CaptureState.BACKGROUND_RECORDING);
    }

    @Override
    boolean isSupportedState(Engine.State state) {
        return (state == Engine.State.PREVIEWING);
    }

    @Override
    void execute() {
        MakerInterface currentMaker = mMakerHolder.getCurrentMaker();
        CameraContext cameraContext = mEngine.getCameraContext();
        MediaRecorder mediaRecorder = mEngine.getMediaRecorder();

        int sequenceId;
        try {
            // In ARCore mode no preview request is started here, so listeners receive sequence id
            // 0.
            sequenceId = mEngine.getARProcessor().isProcessorModeArCore() ?
                    0 : currentMaker.startPreviewRepeating();

            mediaRecorder.resume();
        } catch (CamAccessException e) {
            Log.e(TAG, "CamAccessException : " + e.getMessage());
            mEngine.handleCamAccessException(e.getReason());
            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Could not resume media recorder : " + e.getMessage());
            mEngine.getRecordingEventListener().onRecordingFailed(Engine.ERROR_RECORDING_FAIL);
            discard();
            return;
        } catch (InvalidOperationException e) {
            Log.e(TAG, "InvalidOperationException : " + e.getMessage());
            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;
        }

        // Reached only when both the preview and recorder calls have succeeded.
        Util.disableAlertSound(cameraContext.getContext(), true);

        mEngine.getRequestEventListener().onResumeVideoRecordingRequested(sequenceId);
        mEngine.getRecordingEventListener().onRecordingResumed();
    }
}
