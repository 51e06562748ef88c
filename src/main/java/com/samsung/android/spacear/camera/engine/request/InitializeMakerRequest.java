/*
 * Builds an AR photo maker with MakerFactory, using the holder's callback handler and the app
 * context, and makes it the holder's current maker for later connect requests. It is accepted in
 * CONNECTING or SHUTDOWN with an IDLE capture state, it cannot be interrupted, and an interrupt
 * leads to SHUTDOWN.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.maker.MakerFactory;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class InitializeMakerRequest extends Request {

    InitializeMakerRequest(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        super(makerHolder, engine, requestId);
    }

    @Override
    boolean isSupportedState(Engine.State currentState) {
        return (currentState == Engine.State.CONNECTING || currentState == Engine.State.SHUTDOWN);
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState currentCaptureState) {
        return (currentCaptureState == Engine.CaptureState.IDLE);
    }

    @Override
    void onInterrupt() {
        setNextState(Engine.State.SHUTDOWN);
    }

    @Override
    boolean isInterruptibleRequest() {
        return false;
    }

    @Override
    void execute() {
        Context context = mEngine.getCameraContext().getContext();
        // The handler is null unless startCallbackHandler has already been called on the holder.
        Handler callbackHandler = mMakerHolder.getCallbackHandler();
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_AR_PHOTO, callbackHandler, context);
        // A null maker from the factory makes this call throw IllegalArgumentException.
        mMakerHolder.setCurrentMaker(maker);
    }
}
