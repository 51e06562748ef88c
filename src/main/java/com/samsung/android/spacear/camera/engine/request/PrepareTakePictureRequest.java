/*
 * Issues the autofocus trigger that precedes a still capture. It is accepted only while previewing
 * with capture IDLE, and declares PREPARING as the capture state to enter. Outside ARCore
 * processor mode, when the engine reports that an AF trigger is required, it sends trigger 1 to
 * the maker and marks the engine's trigger state REQUESTED. Either camera exception sets the next
 * engine state to SHUTDOWN and discards the request.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class PrepareTakePictureRequest extends Request {
    PrepareTakePictureRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState captureState) {
        return captureState == Engine.CaptureState.IDLE;
    }

    @Override
    Engine.CaptureState getInitialCaptureState() {
        return Engine.CaptureState.PREPARING;
    }

    @Override
    boolean isSupportedState(Engine.State state) {
        return state == Engine.State.PREVIEWING;
    }

    @Override
    void execute() {
        MakerInterface makerInterface = mMakerHolder.getCurrentMaker();

        Log.i("SpaceARPerformance", "Capture - PrepareTakePictureRequest : Point[" + System.currentTimeMillis() + "]");

        try {
            // In ARCore processor mode no trigger is sent and the trigger state is left unchanged.
            if (!mEngine.getARProcessor().isProcessorModeArCore()) {
                if (mEngine.isAutoFocusTriggerRequired()) {
                    makerInterface.setAfTrigger(1);
                    mEngine.changeAfTriggerState(InternalEngine.AeAfTriggerState.REQUESTED);
                }
            }
        } catch (CamAccessException e) {
            Log.e(TAG, "CamAccessException : " + e.getMessage());
            // Only the access failure passes its reason to the engine before shutdown is
            // requested.
            mEngine.handleCamAccessException(e.getReason());
            setNextState(Engine.State.SHUTDOWN);
            discard();
        } catch (InvalidOperationException e) {
            Log.e(TAG, "InvalidOperationException : " + e.getMessage());
            setNextState(Engine.State.SHUTDOWN);
            discard();
        }
    }
}
