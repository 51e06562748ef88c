/*
 * Starts connecting the maker. execute does no camera work; it only records CONNECTING as the next
 * state, which RequestQueue applies to the engine after the request runs. The request is accepted
 * only in IDLE capture state and in OPENED, CONNECTED or PREVIEWING.
 */
package com.samsung.android.spacear.camera.engine.request;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class StartConnectingMakerRequest extends Request {

    StartConnectingMakerRequest(MakerHolder holder, InternalEngine engine, RequestId requestId) {
        super(holder, engine, requestId);
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState captureState) {
        return (captureState == Engine.CaptureState.IDLE);
    }

    @Override
    boolean isSupportedState(Engine.State state) {
        return (state == Engine.State.OPENED ||
                state == Engine.State.CONNECTED ||
                state == Engine.State.PREVIEWING);
    }

    @Override
    void execute() {
        setNextState(Engine.State.CONNECTING);
    }
}
