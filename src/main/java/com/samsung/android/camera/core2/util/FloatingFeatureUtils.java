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

    public static boolean getFeatureBoolean(String key) {
        return SemFloatingFeature.getInstance().getBoolean(key);
    }

    /** An absent or unreadable feature is 0. */
    public static int getFeatureInt(String key) {
        try {
            return Integer.parseInt(getFeatureString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
