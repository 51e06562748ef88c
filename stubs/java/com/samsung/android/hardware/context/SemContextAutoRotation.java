/* Stand-in: the Samsung framework's auto rotation context: the screen angle the sensor hub reports. */
package com.samsung.android.hardware.context;

public class SemContextAutoRotation {
    private final int mAngle;

    public SemContextAutoRotation(int angle) {
        mAngle = angle;
    }

    public int getAngle() {
        return mAngle;
    }
}
