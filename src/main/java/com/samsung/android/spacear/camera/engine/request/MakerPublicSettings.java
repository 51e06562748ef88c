/*
 * Presents a maker's public settings through Engine.MakerSettings, passing get and set straight to
 * the wrapped maker. equals reads the current value and compares it with Objects.equals, so a null
 * setting equals a null candidate. set logs every write, but leaves out the value for secure keys.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.hardware.camera2.CaptureRequest;
import android.util.Log;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.spacear.camera.interfaces.Engine;

import java.util.Objects;

/**
 * The MakerPublicSettings class implements "Public settings" on top of a MakerInterface.
 */
public class MakerPublicSettings implements Engine.MakerSettings {
    private static final String STATIC_TAG = "MakerPublicSettings";
    private MakerInterface mMaker;

    public MakerPublicSettings(MakerInterface maker) {
        mMaker = maker;
    }

    @Override
    public <T> boolean equals(CaptureRequest.Key<T> key, T value) {
        T currentValue = get(key);
        return Objects.equals(currentValue, value);
    }

    @Override
    public <T> T get(CaptureRequest.Key<T> key) {
        //No Log
        return mMaker.getPublicSetting(key);
    }

    @Override
    public <T> void set(CaptureRequest.Key<T> key, T value) {
        // Values of keys in SECURE_MAKER_PUBLIC_REQUEST_KEY never reach the log, only the key
        // name.
        if (MakerPublicKey.SECURE_MAKER_PUBLIC_REQUEST_KEY.contains(key)) {
            Log.d(STATIC_TAG, "set : key = " + key.toString());
        } else {
            // Non-secure keys log their value unless it is null, in which case only the key is
            // logged.
            Log.d(STATIC_TAG, value != null
                    ? "set : key = " + key.toString() + ", value = " + value.toString()
                    : "set : key = " + key.toString());
        }
        mMaker.setPublicSetting(key, value);
    }
}
