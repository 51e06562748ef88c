package com.samsung.android.camera.core2.container;

import java.util.Locale;

/**
 * A detected event in a slow-motion recording, from its start to its end time.
 */
public class SlowMotionEvent {
    private final long mStartTime;
    private final long mEndTime;

    public SlowMotionEvent(long startTime, long endTime) {
        mStartTime = startTime;
        mEndTime = endTime;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "SlowMotionEvent(%d - %d)", mStartTime, mEndTime);
    }
}
