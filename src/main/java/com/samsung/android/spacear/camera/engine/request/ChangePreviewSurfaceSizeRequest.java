/*
 * Resizes the camera preview surface to match a preview ratio, doing the real change on the UI
 * thread while the request thread waits for it. execute first derives a layout crop rect and a
 * fixed surface size from the ratio, and discards the request early when the camera context
 * reports that no change is needed. Otherwise it posts the change to the UI thread and blocks on a
 * one-count latch for at most three seconds. A timeout or interruption sends the engine toward
 * SHUTDOWN. The request is accepted only in CONNECTING with an IDLE capture state.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.graphics.Rect;
import android.util.Log;
import android.util.Size;

import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.sec.android.app.TraceWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class ChangePreviewSurfaceSizeRequest extends Request {

    private int mPreviewRatio;
    private CameraContext mCameraContext;

    ChangePreviewSurfaceSizeRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId,
            int previewRatio) {
        super(makerHolder, engine, requestId);

        mPreviewRatio = previewRatio;
        // Read once at construction so that execute and the posted UI task both use the same
        // context object.
        mCameraContext = mEngine.getCameraContext();
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return (currentState == Engine.State.CONNECTING);
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return (currentCaptureState == Engine.CaptureState.IDLE);
    }

    @Override
    void execute() {
        TraceWrapper.traceBegin("ChangePreviewSurfaceSizeRequest");
        Log.i("SpaceARPerformance", "Surface - ChangePreviewSurfaceSize : Start[" + System.currentTimeMillis() + "]");

        // This rect and size are used only to decide whether a change is needed; the UI task
        // computes them again.
        Rect cropRect = mCameraContext.calculatePreviewLayoutRect(mPreviewRatio);
        Size resultSize = mCameraContext.calculateFixedSurfaceSize(cropRect);

        if (!mCameraContext.isChangePreviewSurfaceSizeRequired(cropRect, resultSize)) {
            Log.v("ArRequest", "Changing surface size is not required. Return.");
            discard();

            Log.i("SpaceARPerformance",
                    "Surface - ChangePreviewSurfaceSize : End[" + System.currentTimeMillis() + "]");
            TraceWrapper.traceEnd();
            return;
        }

        // The count is one because the UI task counts down exactly once, whether or not the
        // activity is running.
        CountDownLatch latch = new CountDownLatch(1);
        mEngine.postToUiThread(() -> {
            TraceWrapper.traceBegin("ChangePreviewSurfaceSize");
            if (mCameraContext.isRunning()) {
                // Recomputed inside the task so the change uses values read when it actually runs
                // on the UI thread, not those from the earlier check.
                Rect r = mCameraContext.calculatePreviewLayoutRect(mPreviewRatio);
                Size s = mCameraContext.calculateFixedSurfaceSize(r);

                mCameraContext.changePreviewSurfaceSize(r, s);
            } else {
                Log.d("ArRequest",
                        "ChangePreviewSurfaceSize : ignore to set preview surface. SpaceArActivity is not running");
            }

            // release latch to execute a next request
            latch.countDown();
            TraceWrapper.traceEnd();
        });

        try {
            // await returns true as soon as countDown runs, or false after three seconds.
            boolean result = latch.await(3L, TimeUnit.SECONDS);
            if (!result) {
                Log.e("ArRequest", "This request was not handled in UI thread within UI_THREAD_WAIT_TIME_OUT");
                // The posted task is not cancelled, so it may still run after this request has
                // moved the engine to SHUTDOWN.
                setNextState(Engine.State.SHUTDOWN);
                discard();
            }
        } catch (InterruptedException e) {
            Log.e("ArRequest", "InterruptedException is occurred");
            setNextState(Engine.State.SHUTDOWN);
            discard();
        }

        Log.i("SpaceARPerformance",
                "Surface - ChangePreviewSurfaceSize : End[" + System.currentTimeMillis() + "]");
        TraceWrapper.traceEnd();
    }
}
