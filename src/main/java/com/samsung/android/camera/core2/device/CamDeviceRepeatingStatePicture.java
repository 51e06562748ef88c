/*
 * Picture-mode repeating state that delegates to the CamDeviceImpl passed in at construction.
 * Ending a burst-picture repeat needs an open session in mode 0 and hands off to the device's
 * preview restart, whose result it returns. stopRepeating marks the device stopped, then stops the
 * session's repeating request and maps platform failures to the library's own exceptions.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.CLog;

class CamDeviceRepeatingStatePicture extends CamDeviceRepeatingState {
    private final CLog.Tag TAG = new CLog.Tag("RepeatingPicture");
    private final CamDeviceImpl mCamDeviceImpl;

    CamDeviceRepeatingStatePicture(CamDeviceImpl impl) {
        mCamDeviceImpl = impl;
    }

    @Override
    public int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopBurstPictureRepeating");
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

        // Switching to the stopped state comes first, so a failing cs.stopRepeating still leaves
        // the device in the stopped state.
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingStateStopped());
        try {
            // CameraAccessException and SecurityException surface as CamAccessException, and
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
        // Id 3 sets this state apart from the others here: 0 stopped, 2 record, 4 burst picture
        // record.
        return 3;
    }

    @Override
    public String toString() {
        return "REPEATING_PICTURE";
    }
}
