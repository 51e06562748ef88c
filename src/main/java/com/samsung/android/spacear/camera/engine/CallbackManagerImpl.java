/*
 * Connects engine callbacks to the maker holder. enableDefaultCallbacks() registers the AF info
 * callback owned by AeAfManagerImpl and uses the engine's request event manager as the preview
 * state callback. A flag records whether the preview callback is registered, and resetFlags()
 * clears that flag without unregistering anything.
 */
package com.samsung.android.spacear.camera.engine;

import android.util.Log;

import com.samsung.android.spacear.camera.engine.request.MakerHolder;
import com.samsung.android.spacear.camera.interfaces.CallbackManager;

class CallbackManagerImpl implements CallbackManager {
    private static final String TAG = "CallbackManager";

    private CommonEngine mEngine;
    private MakerHolder mMakerHolder;
    private AeAfManagerImpl mAeAfManager;

    private boolean mPreviewCallbackEnabled = false;

    CallbackManagerImpl(CommonEngine engine, AeAfManagerImpl aeAfManager) {
        mEngine = engine;
        mMakerHolder = engine.getMakerHolder();
        mAeAfManager = aeAfManager;
    }

    void resetFlags() {
        Log.v(TAG, "resetFlags");

        mPreviewCallbackEnabled = false;
    }

    void enableDefaultCallbacks() {
        enableAeAfStateCallback(true);
        mMakerHolder.setPreviewStateCallback(mEngine.getRequestEventManager());
    }

    private void enableAeAfStateCallback(boolean enable) {
        // Passing null when disabling removes the AF info callback from the holder.
        mMakerHolder.setAfInfoCallback(enable ?
                mAeAfManager.getAfInfoCallback() : null);
    }

    private void enablePreviewCallback(boolean enable) {
        Log.d(TAG, "enablePreviewCallback : " + enable);
        // Registers the engine's preview callback manager only when enabling from the disabled
        // state. Every other call, including enable=true while already enabled, passes null and
        // clears the flag.
        if (enable && !mPreviewCallbackEnabled) {
            Log.d(TAG, "Preview callback enabled");
            mMakerHolder.setPreviewCallback(mEngine.getPreviewCallbackManager());
            mPreviewCallbackEnabled = true;
        } else {
            Log.d(TAG, "Preview callback disabled");
            mMakerHolder.setPreviewCallback(null);
            mPreviewCallbackEnabled = false;
        }
    }
}
