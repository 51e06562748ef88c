/*
 * Adds waiting to BufferDeque by sharing its mLock. Adds and close signal a condition on that
 * lock. removeFirstBuffer waits on the condition until mReadyDeque has an entry or mClosed is set,
 * then calls the base removal.
 */
package com.samsung.android.camera.core2.util;

import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * BufferDeque whose removeFirstBuffer waits until a buffer is ready or the deque is closed.
 */
public class BlockingBufferDeque extends BufferDeque {
    /**
     * Built from the base's lock, so awaiting it releases the same lock that removeFirstBuffer
     * holds while checking mReadyDeque and mClosed.
     */
    private final Condition mReadyCondition = mLock.newCondition();

    public BlockingBufferDeque(int capacity, int size) {
        super(capacity, size);
    }

    @Override
    public void addFirstBuffer(Object buffer, android.hardware.camera2.TotalCaptureResult result) {
        super.addFirstBuffer(buffer, result);
        // The signal comes after the base add returns, so a woken waiter finds the new buffer when
        // it rechecks.
        signalReady();
    }

    @Override
    public void addLastBuffer(Object buffer, android.hardware.camera2.TotalCaptureResult result) {
        super.addLastBuffer(buffer, result);
        signalReady();
    }

    @Override
    public void close() {
        super.close();
        // Wakes waiters after the close so they stop waiting and fall through to the base removal
        // on a closed deque.
        signalReady();
    }

    /**
     * waits for the first ready buffer
     *
     * @throws NoSuchElementException interrupted while waiting
     * @throws IllegalStateException  This deque has been closed
     */
    @Override
    public BufferSlot removeFirstBuffer() {
        mLock.lock();
        try {
            while (!mClosed && mReadyDeque.isEmpty()) {
                // The 100 ms timeout makes each waiter recheck the state even if a signal is
                // missed; the loop condition, not the wake-up, decides when waiting ends.
                mReadyCondition.await(100, TimeUnit.MILLISECONDS);
            }
            return super.removeFirstBuffer();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NoSuchElementException("removeFirstBuffer is interrupted");
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Takes mLock because signalAll requires the caller to hold the condition's lock.
     */
    private void signalReady() {
        mLock.lock();
        try {
            mReadyCondition.signalAll();
        } finally {
            mLock.unlock();
        }
    }
}
