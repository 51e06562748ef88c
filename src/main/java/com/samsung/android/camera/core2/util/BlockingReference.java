package com.samsung.android.camera.core2.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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

    /**
     * waits until a value is set; an interrupt is kept for the caller and the wait goes on
     */
    public synchronized T get() {
        boolean interrupted = false;
        while (mValue == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return mValue;
    }

    /**
     * @throws TimeoutException no value was set within the timeout, or the wait was interrupted
     */
    public synchronized T get(long timeout, TimeUnit unit) throws TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (mValue == null) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new TimeoutException("no value within " + timeout + " " + unit);
            }
            try {
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TimeoutException("interrupted");
            }
        }
        return mValue;
    }
}
