/*
 * Applies one maker private setting whose key and value are read from a MakerPrivateSetting when
 * the request is built. It is accepted in CONNECTED or PREVIEWING with IDLE, RECORDING or
 * BACKGROUND_RECORDING capture state. An unavailable key discards the request and leaves state
 * unchanged, while an InvalidOperationException also sets SHUTDOWN.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class SetPrivateSettingRequest extends Request {
    private static final String TAG = "ArRequest";

    private MakerPrivateKey mPrivateKey;
    private Object mValue;

    /**
     * setting must be non-null; its key and value are read once, here.
     */
    SetPrivateSettingRequest(MakerHolder holder, InternalEngine engine, RequestId requestId, MakerPrivateSetting setting) {
        super(holder, engine, requestId);
        	mPrivateKey = setting.getKey();
        	mValue = setting.getValue();
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState captureState) {
        return (captureState == Engine.CaptureState.IDLE ||
                captureState == Engine.CaptureState.RECORDING ||
                captureState == Engine.CaptureState.BACKGROUND_RECORDING);
    }

    @Override
    boolean isSupportedState(Engine.State state) {
        return (state == Engine.State.CONNECTED || state == Engine.State.PREVIEWING);
    }

    /**
     * Follows the same flow as SetOrientationRequest, but with a key chosen by the caller.
     */
    @Override
    void execute() {
        MakerInterface maker = mMakerHolder.getCurrentMaker();

        try {
            if (isValidKey(maker)) {
                Log.d(TAG, "execute key = " + mPrivateKey + " value = " + mValue);
                maker.setPrivateSetting(mPrivateKey, mValue);
            } else {
                Log.w(TAG, mPrivateKey + " is not valid in current maker");
                discard();
            }
        } catch (InvalidOperationException e) {
            Log.e(TAG, "InvalidOperationException : " + e.getMessage());
            setNextState(Engine.State.SHUTDOWN);
            discard();
        }
    }

    /**
     * The key must appear in the current maker's available keys; otherwise execute discards the
     * request.
     */
    private boolean isValidKey(MakerInterface maker) {
        return maker.getAvailableMakerPrivateKeys().contains(mPrivateKey);
    }
}
