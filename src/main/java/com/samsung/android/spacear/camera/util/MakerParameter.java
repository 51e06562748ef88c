/*
 * Maps the CameraSettings focus-mode constants one to one onto camera2 CONTROL_AF_MODE values. The
 * single switch in getAfMode is the whole conversion.
 */
package com.samsung.android.spacear.camera.util;

import android.hardware.camera2.CameraMetadata;

import com.samsung.android.spacear.camera.interfaces.CameraSettings;

/**
 * Converts camera setting values into maker (camera2) parameter values.
 */
public class MakerParameter {

    /**
     * Returns the CONTROL_AF_MODE for a CameraSettings focus mode.
     */
    public static int getAfMode(int focusMode) {
        // Only these four modes map. Any other value throws instead of falling back to a default,
        // so a new focus mode needs its own case here.
        switch (focusMode) {
            case CameraSettings.FOCUS_MODE_OFF:
                return CameraMetadata.CONTROL_AF_MODE_OFF;
            case CameraSettings.FOCUS_MODE_AUTO:
                return CameraMetadata.CONTROL_AF_MODE_AUTO;
            case CameraSettings.FOCUS_MODE_CONTINUOUS_VIDEO:
                return CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            case CameraSettings.FOCUS_MODE_CONTINUOUS_PICTURE:
                return CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            default:
                throw new IllegalArgumentException("Not supported focus mode : " + focusMode);
        }
    }
}
