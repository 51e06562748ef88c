/*
 * Tells the UI-side listener that video recording is prepared, then blocks the executing thread
 * until the UI thread has run that callback. It is accepted only while the engine is PREVIEWING
 * with no capture in progress, and it moves the engine to SHUTDOWN if the callback does not finish
 * within three seconds.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class NotifyStartVideoRecordingPreparedRequest extends Request {
    NotifyStartVideoRecordingPreparedRequest(MakerHolder makerHolder,
                                             InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.IDLE;
    }

    @Override
    void execute() {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // The latch is counted down only after the listener returns, so if
        // onVideoRecordingPrepared throws, the wait below runs out.
        mEngine.postToUiThread(() -> {
            mEngine.getGenericEventListener().onVideoRecordingPrepared();
            countDownLatch.countDown();
        });
        try {
            boolean isTerminatedSuccessfully =
                    countDownLatch.await(3L, TimeUnit.SECONDS);
            if (!isTerminatedSuccessfully) {
                Log.e("ArRequest", "This request was not handled in UI thread within " +
                        "UI_THREAD_WAIT_TIME_OUT");
                setNextState(Engine.State.SHUTDOWN);
                discard();
            }
        } catch (InterruptedException e) {
            // Unlike the timeout path, an interrupt discards the request without setting a next
            // state.
            Log.e("ArRequest", "InterruptedException is occurred");
            discard();
        }
    }
}
