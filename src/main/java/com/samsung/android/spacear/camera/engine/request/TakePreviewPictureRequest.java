/*
 * Hands a preview-picture capture to the AR processor while the engine is previewing and capture
 * is PREPARING. The request reports CAPTURING as its initial capture state and sets IDLE once
 * takePreviewPicture returns. Content orientation is refreshed when the request is constructed.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.sec.android.app.TraceWrapper;

class TakePreviewPictureRequest extends Request {
    TakePreviewPictureRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
        mEngine.updateOrientationForContent();
    }

    @Override
    void execute() {
        TraceWrapper.asyncTraceBegin("TakePreviewPictureRequest", 0);
        Log.i("SpaceARPerformance", "Capture - TakePreviewPictureRequest : Start[" + System.currentTimeMillis() + "]");

        mEngine.getARProcessor().takePreviewPicture();
        // There is no exception handling here, so IDLE is set only if takePreviewPicture returns
        // normally.
        setNextCaptureState(Engine.CaptureState.IDLE);
    }

    @Override
    Engine.CaptureState getInitialCaptureState() {
        return Engine.CaptureState.CAPTURING;
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.PREPARING;
    }

    @Override
    boolean isBlockingRequest() {
        return true;
    }
}
