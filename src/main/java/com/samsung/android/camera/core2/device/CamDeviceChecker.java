/*
 * Null checks that throw CamDeviceException of the given type, optionally with a message, and
 * otherwise return the reference so the check can be used inline in an assignment.
 */
package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.exception.CamDeviceException;

class CamDeviceChecker {
    public static <T> T checkNotNull(final T reference, CamDeviceException.Type exceptionType) throws CamDeviceException {
        if (reference == null) {
            throw new CamDeviceException(exceptionType);
        }
        return reference;
    }

    /**
     * The null test applies only when checkFlag is true; with false, a null is returned unchanged.
     */
    public static <T> T checkNotNull(boolean checkFlag, final T reference, CamDeviceException.Type exceptionType) throws CamDeviceException {
        if (checkFlag && reference == null) {
            throw new CamDeviceException(exceptionType);
        }
        return reference;
    }

    public static <T> T checkNotNull(final T reference, CamDeviceException.Type exceptionType, String excetionMsg) throws CamDeviceException {
        if (reference == null) {
            throw new CamDeviceException(exceptionType, excetionMsg);
        }
        return reference;
    }
}
