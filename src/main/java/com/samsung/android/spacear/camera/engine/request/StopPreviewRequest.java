/*
 * Stops the maker's repeating preview and destroys the AR processor if it is active, returning the
 * engine from PREVIEWING to CONNECTED. The request also accepts an engine already in SHUTDOWN; in
 * that case its initial state stays SHUTDOWN rather than PREVIEW_STOPPING. Any caught failure
 * during the stop moves the engine to SHUTDOWN.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class StopPreviewRequest extends Request {
    StopPreviewRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    void execute() {
        MakerInterface maker = mMakerHolder.getCurrentMaker();

        // With no maker, the request returns before any state change and before the AR processor
        // teardown in the finally block below.
        if (maker == null) {
            Log.e("ArRequest", "StopPreviewRequest : Maker is not connected.");
            return;
        }

        try {
            maker.stopRepeating();
        } catch (CamAccessException e) {
            Log.e("ArRequest", "CamAccessException : " + e.getMessage());
            mEngine.handleCamAccessException(e.getReason());
            this.setNextState(Engine.State.SHUTDOWN);
            return;
        } catch (InvalidOperationException e) {
            Log.e("ArRequest", "InvalidOperationException : " + e.getMessage());
            this.setNextState(Engine.State.SHUTDOWN);
            return;
        } catch (IllegalStateException e) {
            Log.e("ArRequest", "IllegalStateException : " + e.getMessage());
            this.setNextState(Engine.State.SHUTDOWN);
            return;
        } finally {
            if (mEngine.getARProcessor().isArProcessorActivated()) {
                mEngine.getARProcessor().destroyArProcessor();
            }
        }

        setNextState(Engine.State.CONNECTED);
    }

    @Override
    Engine.State getInitialState() {
        // Keeps an engine that is already shut down in SHUTDOWN instead of moving it back to
        // PREVIEW_STOPPING.
        if (mEngine.getCurrentState() == Engine.State.SHUTDOWN) {
            return Engine.State.SHUTDOWN;
        } else {
            return Engine.State.PREVIEW_STOPPING;
        }
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING
                || currentState == Engine.State.SHUTDOWN;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return currentCaptureState == Engine.CaptureState.IDLE;
    }
}
