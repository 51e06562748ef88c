/*
 * Base for engine operations that run as Runnable. Each subclass states which engine and capture
 * states it accepts, may declare initial states, implements execute, and may record the state to
 * move to through the next-state setters. run skips execute once discard has been called. The
 * defaults are non-blocking, interruptible, a 5000 timeout, no initial states and empty interrupt
 * and timeout hooks.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

abstract class Request implements Runnable {
    protected static final String TAG = "ArRequest";
    static final int BLOCKING_REQUEST_TIME_OUT = 5000;
    static final int UI_THREAD_WAIT_TIME_OUT = 3;

    private RequestId mRequestId;
    private boolean mDiscarded = false;
    private Engine.State mNextState = null;
    private Engine.CaptureState mNextCaptureState = null;
    protected MakerHolder mMakerHolder;
    protected InternalEngine mEngine;

    protected Request(MakerHolder makerHolder, InternalEngine engine, RequestId requestId) {
        mMakerHolder = makerHolder;
        mEngine = engine;
        mRequestId = requestId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        // Equality depends only on the RequestId, so two requests of the same kind are equal even
        // when built with different data.
        return (obj instanceof Request) && mRequestId == ((Request) obj).getRequestId();
    }

    @Override
    public int hashCode() {
        // This stays consistent with equals because equal enum constants share one id number.
        return mRequestId.getId();
    }

    @Override
    public void run() {
        // The flag is checked only before execute starts, so discarding during execute does not
        // stop it and only affects later runs.
        if (mDiscarded)
            return;

        Log.d(TAG, getClass().getSimpleName() + " - Start");
        execute();
        Log.d(TAG, getClass().getSimpleName() + " - End");
    }

    abstract void execute();

    final void discard() {
        mDiscarded = true;
    }

    final Engine.CaptureState getNextCaptureState() {
        return mNextCaptureState;
    }

    final void setNextCaptureState(Engine.CaptureState nextCaptureState) {
        mNextCaptureState = nextCaptureState;
    }

    final Engine.State getNextState() {
        return mNextState;
    }

    final void setNextState(Engine.State nextState) {
        mNextState = nextState;
    }

    final RequestId getRequestId() {
        return mRequestId;
    }

    boolean isDiscarded() {
        return mDiscarded;
    }

    abstract boolean isSupportedCaptureState(Engine.CaptureState captureState);

    abstract boolean isSupportedState(Engine.State state);

    void onInterrupt() {
        // do nothing
    }

    void onTimeout() {
        // do nothing
    }

    boolean isBlockingRequest() {
        return false;
    }

    int getBlockingRequestTimeOut() {
        return BLOCKING_REQUEST_TIME_OUT;
    }

    boolean isInterruptibleRequest() {
        return true;
    }

    Engine.State getInitialState() {
        return null;
    }

    Engine.CaptureState getInitialCaptureState() {
        return null;
    }
}
