/* Stand-in for ARCore's CameraNotAvailableException (com.google.ar.core is not served): thrown by the ARCore stand-in. */
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
    public CameraNotAvailableException() {
    }

    public CameraNotAvailableException(String message) {
        super(message);
    }
}
