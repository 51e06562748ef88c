/*
 * Pairs a MakerPrivateKey with a value; the generic constructor ties the value's type to the key's
 * type parameter, while the fields keep both untyped.
 */
package com.samsung.android.spacear.camera.engine.request;

import com.samsung.android.camera.core2.MakerPrivateKey;

/**
 * A value container class to set private setting to MakerInterface.
 */
public class MakerPrivateSetting {
    private static final String STATIC_TAG = "MakerPrivateSetting";

    private MakerPrivateKey mKey;
    private Object mValue;

    public <T> MakerPrivateSetting(MakerPrivateKey<T> key, T value) {
        mKey = key;
        mValue = value;
    }

    public MakerPrivateKey getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" for a null value rather than throwing.
        return mKey.getName() + " : " + String.valueOf(mValue);
    }
}
