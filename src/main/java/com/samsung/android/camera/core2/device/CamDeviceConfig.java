/*
 * Holds the context, state callback, capability, last camera id and handler as one immutable value
 * for building a device. Its getters are package-private, so only code in this package reads it.
 */
package com.samsung.android.camera.core2.device;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;

/**
 * What a plain (not ARCore-shared) CamDeviceImpl is built from.
 */
class CamDeviceConfig {
    private final Context mContext;
    private final CamDevice.StateCallback mStateCallback;
    private final CamCapability mCamCapability;
    private final String mLastCameraId;
    /**
     * Stored as given; this class posts nothing to the handler.
     */
    private final Handler mHandler;

    CamDeviceConfig(Context context, CamDevice.StateCallback stateCallback, CamCapability camCapability,
                    String lastCameraId, Handler handler) {
        mContext = context;
        mStateCallback = stateCallback;
        mCamCapability = camCapability;
        mLastCameraId = lastCameraId;
        mHandler = handler;
    }

    Context getContext() {
        return mContext;
    }

    CamDevice.StateCallback getStateCallback() {
        return mStateCallback;
    }

    CamCapability getCamCapability() {
        return mCamCapability;
    }

    String getLastCameraId() {
        return mLastCameraId;
    }

    Handler getHandler() {
        return mHandler;
    }
}
