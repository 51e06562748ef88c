/*
 * Passes the camera id chosen for a switch to the UI-side listener and waits up to three seconds
 * for that callback to run on the UI thread. It is accepted in the engine's IDLE state, with
 * either no capture or a background recording in progress. A timeout and an interrupt both set
 * SHUTDOWN and discard the request.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class NotifySwitchCameraPreparedRequest extends Request {
    /**
     * Passed unchanged to onSwitchCameraPrepared; no range check is made here.
     */
    private int mCameraId;

    NotifySwitchCameraPreparedRequest(MakerHolder makerHolder,
                                      InternalEngine engine, RequestId requestId, int cameraId) {
        super(makerHolder, engine, requestId);
        mCameraId = cameraId;
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.IDLE;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.IDLE ||
                currentCaptureState == Engine.CaptureState.BACKGROUND_RECORDING;
    }

    @Override
    void execute() {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        mEngine.postToUiThread(() -> {
            mEngine.getGenericEventListener().onSwitchCameraPrepared(mCameraId);
            countDownLatch.countDown();
        });
        try {
            // await returns false if three seconds pass with the count still at 1, for example
            // when the UI thread is busy or the listener threw before countDown.
            boolean isTerminatedSuccessfully =
                    countDownLatch.await(3L, TimeUnit.SECONDS);
            if (!isTerminatedSuccessfully) {
                Log.e("ArRequest", "This request was not handled in UI thread within " +
                        "UI_THREAD_WAIT_TIME_OUT");
                setNextState(Engine.State.SHUTDOWN);
                discard();
            }
        } catch (InterruptedException e) {
            Log.e("ArRequest", "InterruptedException is occurred");
            setNextState(Engine.State.SHUTDOWN);
            discard();
        }
    }
}
