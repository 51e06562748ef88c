package com.samsung.android.spacear.camera.util.interpolator;

import android.view.animation.Interpolator;

/**
 * Sine ease-out: fast at the start, slowing to a stop.
 */
public class SineEaseOut implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) Math.sin(input * Math.PI / 2);
    }
}
