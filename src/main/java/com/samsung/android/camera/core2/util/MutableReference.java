/*
 * Holds one replaceable value with no synchronization; clear() is the same as set(null).
 */
package com.samsung.android.camera.core2.util;

/**
 * Plain holder of one value.
 */
public class MutableReference<T> {
    private T mValue;

    public MutableReference(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }

    public void clear() {
        mValue = null;
    }
}
