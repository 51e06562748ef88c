/*
 * A base capture callback that keeps the device, its capability and its log tag, plus a forward
 * callback of a type the subclass chooses. After disableForwardCallback, getForwardCallback
 * returns null. Finalization unregisters the instance from the device.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.util.CLog;

class CamDeviceCaptureCallback<ForwardCallback_T> extends CameraCaptureSession.CaptureCallback {
    protected final CLog.Tag TAG;
    protected final CamDeviceImpl mCamDeviceImpl;
    protected final CamCapability mCamCapability;
    private ForwardCallback_T mCallback;

    CamDeviceCaptureCallback(CamDeviceImpl camDeviceImpl, ForwardCallback_T callback) {
        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = mCamDeviceImpl.getCamCapability();
        TAG = mCamDeviceImpl.getTAG();

        mCallback = callback;
    }

    void disableForwardCallback() {
        mCallback = null;
    }

    ForwardCallback_T getForwardCallback() {
        return mCallback;
    }

    @Override
    protected void finalize() {
        mCamDeviceImpl.unregisterCamDeviceCaptureCallback(this);
    }
}
