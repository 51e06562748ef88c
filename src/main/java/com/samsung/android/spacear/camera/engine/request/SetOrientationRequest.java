/*
 * Writes a device orientation to the current maker as the DEVICE_ORIENTATION private setting. It
 * runs in CONNECTED or PREVIEWING, in any capture state. If the maker does not offer the key, the
 * request is discarded and the state is left unchanged; an InvalidOperationException moves the
 * engine to SHUTDOWN.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class SetOrientationRequest extends Request {
    private static final String TAG = "ArRequest";

    private MakerPrivateKey mPrivateKey = MakerPrivateKey.DEVICE_ORIENTATION;
    /**
     * The orientation, boxed as an Integer and passed to setPrivateSetting as it is.
     */
    private Object mValue;

    SetOrientationRequest(MakerHolder holder, InternalEngine engine, int orientation) {
        super(holder, engine, RequestId.SET_ORIENTATION);
        mValue = orientation;
    }

    @Override
    boolean isSupportedCaptureState(Engine.CaptureState captureState) {
        return true;
    }

    @Override
    boolean isSupportedState(Engine.State state) {
        return (state == Engine.State.CONNECTED || state == Engine.State.PREVIEWING);
    }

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
     * The setting is sent only when the key is among the maker's available private keys.
     */
    private boolean isValidKey(MakerInterface maker) {
        return maker.getAvailableMakerPrivateKeys().contains(mPrivateKey);
    }
}
