package com.samsung.android.camera.core2.exception;

import android.hardware.camera2.CameraAccessException;

/**
 * Checked wrapper of a camera access error. The reason uses the codes of
 * {@link CameraAccessException} (1 disabled, 2 disconnected, 3 error, 4 in use, 5 max in use).
 */
public class CamAccessException extends Exception {
    private final int mReason;

    public CamAccessException(Exception e) {
        super(e.getMessage(), e);
        if (e instanceof CameraAccessException) {
            mReason = ((CameraAccessException) e).getReason();
        } else if (e instanceof SecurityException) {
            mReason = CameraAccessException.CAMERA_DISABLED;
        } else {
            mReason = CameraAccessException.CAMERA_ERROR;
        }
    }

    public CamAccessException(int reason, Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        mReason = reason;
    }

    public int getReason() {
        return mReason;
    }
}
