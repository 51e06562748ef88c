/*
 * Starts the camera's repeating preview on the current maker when the engine is CONNECTED and
 * capture is IDLE, moving the engine to PREVIEWING and passing the repeating request id to the
 * request event listener. The request reports PREVIEW_STARTING as its initial state. A camera
 * access failure, an invalid-operation failure, an interrupt or a timeout sends the engine to
 * SHUTDOWN instead, and the two failures also discard the request.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.sec.android.app.TraceWrapper;

class StartPreviewRequest extends Request {
    StartPreviewRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    void execute() {
        MakerInterface maker = mMakerHolder.getCurrentMaker();
        int requestId;

        try {
            TraceWrapper.asyncTraceBegin("StartPreviewRequest", 0);
            Log.i("SpaceARPerformance", "Device - StartPreviewRequest : Start[" + System.currentTimeMillis() + "]");

            requestId = maker.startPreviewRepeating();

        } catch (CamAccessException e) {
            Log.e("ArRequest", "CamAccessException : " + e.getMessage());
            // Only the camera access path passes the exception's reason code to the engine before
            // shutting down; the invalid-operation path just logs.
            mEngine.handleCamAccessException(e.getReason());
            setNextState(Engine.State.SHUTDOWN);
            // Discarding and then returning keeps a failed start from reaching the listener
            // callback and the PREVIEWING transition below.
            discard();
            return;

        } catch (InvalidOperationException e) {
            Log.e("ArRequest", "InvalidOperationException : " + e.getMessage());
            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;

        }

        // The listener is told only after startPreviewRepeating returned an id without throwing.
        mEngine.getRequestEventListener().onStartPreviewRequested(requestId);
        setNextState(Engine.State.PREVIEWING);
    }

    @Override
    Engine.State getInitialState() {
        return Engine.State.PREVIEW_STARTING;
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.CONNECTED;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.IDLE;
    }

    @Override
    void onInterrupt() {
        setNextState(Engine.State.SHUTDOWN);
    }

    @Override
    void onTimeout() {
        setNextState(Engine.State.SHUTDOWN);
    }

    @Override
    boolean isBlockingRequest() {
        return true;
    }
}
