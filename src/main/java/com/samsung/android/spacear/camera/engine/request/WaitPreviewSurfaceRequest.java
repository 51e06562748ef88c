/*
 * Checks whether the preview surface exists while the engine is CONNECTING with capture IDLE.
 * execute stores the result of isPreviewSurfaceCreated in a field, and isBlockingRequest reads
 * that field, so the request reports itself as blocking while no surface exists. If the camera
 * context is not running, the request shuts down and is discarded at once. An interrupt also leads
 * to SHUTDOWN. A timeout of 10 * 1000 = 10000 ms leads to SHUTDOWN as well and posts
 * ERROR_CREATE_SURFACE_FAIL to the UI thread.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class WaitPreviewSurfaceRequest extends Request {
    /**
     * Written only by execute; it starts false, so the request counts as blocking until a check
     * finds the surface.
     */
    private boolean mIsSurfaceCreated = false;
    private boolean mIsPreviewImagePreparing = false;

    WaitPreviewSurfaceRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    void execute() {
        if (!mEngine.getCameraContext().isRunning()) {
            Log.e("ArRequest", "WaitPreviewSurfaceRequest : SpaceArActivity is not running, return.");
            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;
        }

        mIsSurfaceCreated = mEngine.isPreviewSurfaceCreated();

        Log.v("ArRequest", "WaitPreviewSurfaceRequest : mIsSurfaceCreated = " + mIsSurfaceCreated
                + ", mIsPreviewImagePreparing = " + mIsPreviewImagePreparing);
    }

    @Override
    boolean isBlockingRequest() {
        // Example: surface created and the preparing flag false gives false, so the request is no
        // longer blocking; no surface yet gives true.
        return !mIsSurfaceCreated || mIsPreviewImagePreparing;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.IDLE;
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.CONNECTING;
    }

    @Override
    void onInterrupt() {
        setNextState(Engine.State.SHUTDOWN);
    }

    @Override
    void onTimeout() {
        setNextState(Engine.State.SHUTDOWN);
        mEngine.postToUiThread(() -> {
            mEngine.handleCameraError(Engine.ERROR_CREATE_SURFACE_FAIL);
        });
    }

    @Override
    int getBlockingRequestTimeOut() {
        return 10 * 1000; // 10 sec
    }
}
