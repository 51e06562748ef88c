/*
 * Cancels an autofocus trigger on the current maker while the engine is previewing, and records on
 * the engine that a cancel was requested. In ARCore mode the request does nothing. Camera failures
 * send the engine toward SHUTDOWN and discard the request.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.hardware.camera2.CameraMetadata;
import android.util.Log;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class CancelAutoFocusRequest extends Request {

    private static final String TAG = "ArRequest";

    CancelAutoFocusRequest(@NonNull MakerHolder makerHolder, @NonNull InternalEngine engine,
                           @NonNull RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    void execute() {
        MakerInterface currentMaker = mMakerHolder.getCurrentMaker();
        try {
            // The AF trigger is only sent to the maker outside ARCore mode.
            if (!mEngine.getARProcessor().isProcessorModeArCore()) {
                currentMaker.setAfTrigger(CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                // Runs only after setAfTrigger has returned, so a trigger that throws leaves the
                // engine's AF trigger state unchanged.
                mEngine.changeAfTriggerState(InternalEngine.AeAfTriggerState.CANCEL_REQUESTED);
            }
        }
        catch (CamAccessException e) {
            Log.e(TAG, "CamAccessException : " + e.getMessage());
            // Unlike the invalid-operation branch, this branch hands the access failure's reason
            // to the engine before the shutdown state is set.
            mEngine.handleCamAccessException(e.getReason());
            setNextState(Engine.State.SHUTDOWN);
            discard();
        }
        catch (InvalidOperationException e) {
            Log.e(TAG, "InvalidOperationException : " + e.getMessage());
            setNextState(Engine.State.SHUTDOWN);
            discard();
        }
    }

    @Override
    boolean isSupportedCaptureState(@NonNull Engine.CaptureState currentCaptureState) {
        // CAPTURING is accepted, so a focus cancel can arrive mid-capture. PREPARING is not
        // accepted here; CancelPrepareTakePictureRequest accepts only that state.
        return currentCaptureState == Engine.CaptureState.IDLE
                || currentCaptureState == Engine.CaptureState.CAPTURING
                || currentCaptureState == Engine.CaptureState.RECORDING
                || currentCaptureState == Engine.CaptureState.BACKGROUND_RECORDING;
    }

    @Override
    boolean isSupportedState(@NonNull Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING;
    }
}
