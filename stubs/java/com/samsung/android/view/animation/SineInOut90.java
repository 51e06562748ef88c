/* Stand-in: the Samsung framework's sine ease-in-out interpolator (strength 90). Here it is the plain
   sine ease-in-out curve, (1 - cos(pi t)) / 2, whatever the strength. */
package com.samsung.android.view.animation;

import android.view.animation.Interpolator;

public class SineInOut90 implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) (1 - Math.cos(Math.PI * input)) / 2;
    }
}
