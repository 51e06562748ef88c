package com.samsung.android.spacear.camera.util;

import android.content.Context;
import android.view.View;

/**
 * Haptic feedback for camera controls.
 */
public class HapticUtil {

    /**
     * Plays the platform's haptic pattern of the given index on the view; the view honours the
     * user's haptic setting.
     */
    public static void performHaptic(Context context, View view, int hapticIndex) {
        if (view != null) {
            view.performHapticFeedback(hapticIndex);
        }
    }
}
