/*
 * Backs out of a prepared picture. While the capture state is PREPARING and the engine is
 * previewing, it cancels both the AE precapture and AF triggers on the current maker in a single
 * call. In ARCore mode no trigger is sent, and in every case the capture state returns to IDLE.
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

class CancelPrepareTakePictureRequest extends Request {

    private static final String TAG = "ArRequest";

    CancelPrepareTakePictureRequest(@NonNull MakerHolder makerHolder,
                                    @NonNull InternalEngine engine, @NonNull RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    void execute() {
        MakerInterface currentMaker = mMakerHolder.getCurrentMaker();
        try {
            // The triggers are only sent to the maker outside ARCore mode.
            if (!mEngine.getARProcessor().isProcessorModeArCore()) {
                // The AE precapture cancel is the first argument and the AF cancel the second.
                currentMaker.setAfAndAePreCaptureTrigger
                        (CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL,
                                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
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
        } finally {
            // Placed in finally, so the capture state leaves PREPARING after a failure or in
            // ARCore mode too. On the failure paths the next state is also set to SHUTDOWN.
            setNextCaptureState(Engine.CaptureState.IDLE);
        }
    }

    @Override
    boolean isSupportedCaptureState(@NonNull Engine.CaptureState currentCaptureState) {
        // Only PREPARING is accepted, which is the state the finally block always moves out of.
        return currentCaptureState == Engine.CaptureState.PREPARING;
    }

    @Override
    boolean isSupportedState(@NonNull Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING;
    }
}
