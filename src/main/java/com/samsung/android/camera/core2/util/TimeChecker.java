package com.samsung.android.camera.core2.util;

import java.util.concurrent.TimeUnit;

/**
 * Provides method to check elapse time from some point
 */
public class TimeChecker {
    private ElapseTimeChecker mElapseTimeChecker;

    /**
     * Timing starts at construction because setElapseTime also restarts the clock.
     */
    public TimeChecker(long elapseTime, TimeUnit timeUnit) {
        mElapseTimeChecker = new ElapseTimeChecker(elapseTime, timeUnit);
    }

    /**
     * Check time
     */
    public void checkTime() {
        // Restarts the measured interval from now.
        mElapseTimeChecker.checkTime();
    }

    /**
     * Gets elapse time with time unit
     *
     * @param timeUnit time unit
     * @return time of given time unit
     */
    public long getElapseTime(TimeUnit timeUnit) {
        // Returns the configured threshold, not the time passed since checkTime. The conversion
        // truncates, so 1500 ms read in SECONDS gives 1.
        return mElapseTimeChecker.getElapseTime(timeUnit);
    }

    /**
     * Sets elapse time
     *
     * @param elapseTime elapse time value
     * @param timeUnit   time unit
     */
    public void setElapseTime(long elapseTime, TimeUnit timeUnit) {
        mElapseTimeChecker.setElapseTime(elapseTime, timeUnit);
    }

    /**
     * Check time and return elapse result
     *
     * @return if elapsed time is longer than elapse time, return true else return false
     */
    public boolean isElapsed() {
        return mElapseTimeChecker.isElapsed();
    }

    private static class ElapseTimeChecker {
        private long mLastCheckTime;
        private long mElapseTime;
        private TimeUnit mTimeUnit;

        ElapseTimeChecker(long elapseTime, TimeUnit timeUnit) {
            setElapseTime(elapseTime, timeUnit);
        }

        public void checkTime() {
            mLastCheckTime = System.nanoTime();
        }

        public long getElapseTime(TimeUnit timeUnit) {
            ConditionChecker.checkNotNull(timeUnit, "timeUnit");

            return timeUnit.convert(mElapseTime, mTimeUnit);
        }

        public void setElapseTime(long elapseTime, TimeUnit timeUnit) {
            ConditionChecker.checkNonnegative(elapseTime, "elapseTime");
            ConditionChecker.checkNotNull(timeUnit, "timeUnit");

            mElapseTime = elapseTime;
            mTimeUnit = timeUnit;
            // Changing the threshold also restarts the interval.
            checkTime();
        }

        public boolean isElapsed() {
            // Elapsed time is truncated to the threshold unit before a strict comparison. With a 1
            // s threshold, 1.9 s counts as 1 and gives false, so true first appears at 2 s.
            return mTimeUnit.convert(System.nanoTime() - mLastCheckTime, TimeUnit.NANOSECONDS) > mElapseTime;
        }
    }
}
