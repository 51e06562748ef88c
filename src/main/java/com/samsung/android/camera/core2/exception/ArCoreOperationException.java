package com.samsung.android.camera.core2.exception;

/**
 * Unchecked error of an ARCore shared-camera operation.
 */
public class ArCoreOperationException extends RuntimeException {
    public ArCoreOperationException(String message) {
        super(message);
    }

    public ArCoreOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
