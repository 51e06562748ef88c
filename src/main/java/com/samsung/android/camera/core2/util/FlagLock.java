package com.samsung.android.camera.core2.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Reentrant lock with an enable flag: lockIfFlagEnabled() takes the lock only while the flag is
 * set, so callers skip the guarded work when it is not.
 */
public class FlagLock {
    private final ReentrantLock mLock = new ReentrantLock();
    private volatile boolean mFlag;

    public void enableFlag(boolean enable) {
        mFlag = enable;
    }

    public void lock() {
        mLock.lock();
    }

    public void unlock() {
        mLock.unlock();
    }

    /**
     * @return true and holding the lock if the flag is enabled, otherwise false without the lock
     */
    public boolean lockIfFlagEnabled() {
        if (!mFlag) {
            return false;
        }
        mLock.lock();
        if (!mFlag) {
            mLock.unlock();
            return false;
        }
        return true;
    }
}
