package com.samsung.android.camera.core2.util;

import com.samsung.android.feature.SemFloatingFeature;

/**
 * Reads Samsung floating features; an absent feature is the empty string.
 */
public class FloatingFeatureUtils {
    public static String getFeatureString(String key) {
        String value = SemFloatingFeature.getInstance().getString(key);
        return value == null ? "" : value;
    }
}
