/*
 * Holds the CamDeviceImpl it was built with and routes every call through it while the device's
 * repeating state is this burst-picture-record state. Stopping the burst checks for a session and
 * session mode 0, then has the device restart its preview repeat. stopRepeating first moves the
 * device to its stopped state and then halts the session's repeating request.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.CLog;

class CamDeviceRepeatingStateBurstPicRecord extends CamDeviceRepeatingState {
    private final CLog.Tag TAG = new CLog.Tag("RepeatingBurstPicRecord");
    private final CamDeviceImpl mCamDeviceImpl;

    CamDeviceRepeatingStateBurstPicRecord(CamDeviceImpl camDeviceImpl) {
        mCamDeviceImpl = camDeviceImpl;
    }

    @Override
    public int stopBurstPicRecordRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopBurstPicRecordRepeating");
        CameraCaptureSession cs = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(cs, CamDeviceException.Type.NO_CAPTURE_SESSION);
        // check sessionMode
        if (mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }

        return mCamDeviceImpl.restartPreviewRepeatingInternal();
    }

    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopRepeating");
        CameraCaptureSession cs = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(cs, CamDeviceException.Type.NO_CAPTURE_SESSION);

        // The stopped state is set before the platform call, so it stays set even when
        // stopRepeating throws below.
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingStateStopped());
        try {
            // CameraAccessException and SecurityException come out as CamAccessException, and
            // IllegalStateException as an INVALID_OPERATION CamDeviceException.
            cs.stopRepeating();
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        }
    }

    @Override
    public final int getId() {
        return 4;
    }

    @Override
    public String toString() {
        return "REPEATING_BURST_PIC_RECORD";
    }
}
