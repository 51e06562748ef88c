package com.samsung.android.camera.core2.util;

import java.util.concurrent.TimeUnit;

/**
 * Holder of one value whose get() waits until a value has been set.
 */
public class BlockingReference<T> {
    private T mValue;

    public synchronized void set(T value) {
        mValue = value;
        notifyAll();
    }

    public synchronized T getNow() {
        return mValue;
    }

    public synchronized T get() throws InterruptedException {
        while (mValue == null) {
            wait();
        }
        return mValue;
    }

    /**
     * @return the value, or null if none was set within the timeout
     */
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (mValue == null) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                return null;
            }
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
        }
        return mValue;
    }
}
