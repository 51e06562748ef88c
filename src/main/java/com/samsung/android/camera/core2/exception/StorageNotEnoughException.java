package com.samsung.android.camera.core2.exception;

/**
 * Unchecked error: there is not enough storage left for the result.
 */
public class StorageNotEnoughException extends RuntimeException {
    public StorageNotEnoughException(String message) {
        super(message);
    }
}
