package com.samsung.android.camera.core2.util;

import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fixed pool of mCapacity ImageBuffer slots, each in at most one place. The places are free
 * (mNoneDeque), filled and waiting (mReadyDeque), handed to a caller (mLockedList), or briefly in
 * none while being filled by an add call. All three collections are touched only under mLock.
 */
public class BufferDeque {
    private static final CLog.Tag TAG = new CLog.Tag(BufferDeque.class.getSimpleName());
    protected static final boolean DEBUG = false;
    /**
     * Fair lock, so waiting threads acquire it in arrival order.
     */
    protected final ReentrantLock mLock = new ReentrantLock(true);
    protected final Deque<BufferSlot> mNoneDeque = new ArrayDeque<>();
    protected final Deque<BufferSlot> mReadyDeque = new ArrayDeque<>();
    /**
     * BufferSlot does not override equals, so remove() here matches by identity.
     */
    protected final List<BufferSlot> mLockedList = new ArrayList<>();
    /**
     * total number of entries in this bufferDeque.
     */
    protected final int mCapacity;
    protected final int mSize;
    /**
     * Once set it is never reset; afterwards every public operation except close() and the getters
     * throws IllegalStateException.
     */
    protected boolean mClosed;

    /**
     * Constructor
     *
     * @param capacity number of buffer
     * @param size     buffer size
     */
    public BufferDeque(int capacity, int size) {
        ConditionChecker.checkPositive(capacity, "capacity");
        ConditionChecker.checkPositive(size, "size");

        mCapacity = capacity;
        mSize = size;

        for (int i = 0; i < capacity; ++i) {
            // Slot ids run from 0 to capacity - 1, and every buffer has the same size.
            mNoneDeque.addLast(new BufferSlot(i, ImageBuffer.allocate(size, null)));
        }
    }

    /**
     * add a source buffer to the front of the deque
     *
     * @param buffer source buffer (byte[], ByteBuffer, ImageBuffer, Image or DirectBuffer)
     * @param result capture result used when the source is an Image
     * @throws NoSuchElementException       there is no free buffer
     * @throws IllegalArgumentException     Invalid buffer type
     * @throws BufferOverflowException      If there is insufficient space to copy
     * @throws IllegalStateException        This deque has already been closed
     */
    public void addFirstBuffer(Object buffer, TotalCaptureResult result) {
        ConditionChecker.checkNotNull(buffer, "buffer");
        // The slot is taken under the lock but filled outside it, so a slow copy does not block
        // other threads. When no slot is free this drops the front ready entry.
        BufferSlot slot = findBufferSlot();
        putBufferIntoImageBuffer(buffer, slot, result);
        mLock.lock();
        try {
            // close() may have run during the copy; the filled slot is then dropped rather than
            // queued.
            if (mClosed) {
                throw new IllegalStateException("addFirstBuffer is fail - bufferDeque is closed");
            }
            mReadyDeque.addFirst(slot);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * add a source buffer to the end of the deque
     *
     * @param buffer source buffer (byte[], ByteBuffer, ImageBuffer, Image or DirectBuffer)
     * @param result capture result used when the source is an Image
     * @throws NoSuchElementException       there is no free buffer
     * @throws IllegalArgumentException     Invalid buffer type
     * @throws BufferOverflowException      If there is insufficient space to copy
     * @throws IllegalStateException        This deque has already been closed
     */
    public void addLastBuffer(Object buffer, TotalCaptureResult result) {
        ConditionChecker.checkNotNull(buffer, "buffer");
        BufferSlot slot = findBufferSlot();
        putBufferIntoImageBuffer(buffer, slot, result);
        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("addLastBuffer is fail - bufferDeque is closed");
            }
            mReadyDeque.addLast(slot);
        } finally {
            mLock.unlock();
        }
    }

    private void putBufferIntoImageBuffer(Object buffer, BufferSlot dstBufferSlot, TotalCaptureResult result) {
        try {
            final ImageBuffer imageBuffer = dstBufferSlot.getBuffer();
            // Rewind so the copy starts at offset 0; the limit is left as it is.
            imageBuffer.rewind();

            if (buffer instanceof byte[]) {
                imageBuffer.put((byte[]) buffer);
            } else if (buffer instanceof ByteBuffer) {
                imageBuffer.put((ByteBuffer) buffer);
            } else if (buffer instanceof ImageBuffer) {
                imageBuffer.putAndUpdateImageInfo((ImageBuffer) buffer);
            } else if (buffer instanceof Image) {
                imageBuffer.putAndUpdateImageInfo((Image) buffer, result);
            } else if (buffer instanceof DirectBuffer) {
                imageBuffer.put((DirectBuffer) buffer);
            } else {
                throw new IllegalArgumentException("Not supported buffer type");
            }
        } catch (Exception e) {
            // give the slot back so it is not lost
            mLock.lock();
            try {
                // After close() the collections were emptied on purpose, so the slot is not put
                // back.
                if (!mClosed) {
                    mNoneDeque.addLast(dstBufferSlot);
                }
            } finally {
                mLock.unlock();
            }
            // The original exception goes to the caller unchanged once the slot is returned.
            throw e;
        }
    }

    /**
     * clear the deque. All ready buffers will be moved to 'none' deque
     *
     * @throws IllegalStateException This deque has already been closed
     */
    public void clear() {
        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("clear is fail - bufferDeque is closed");
            }
            for (; ; ) {
                final BufferSlot bufferSlot = mReadyDeque.pollFirst();
                if (bufferSlot == null) {
                    break;
                }
                mNoneDeque.addLast(bufferSlot);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * close this bufferDeque
     */
    public void close() {
        mLock.lock();
        try {
            if (!mClosed) {
                // Slots held by callers stay usable, but releaseBuffer() on them now throws.
                mNoneDeque.clear();
                mReadyDeque.clear();
                mLockedList.clear();
                mClosed = true;
            }
        } finally {
            mLock.unlock();
        }
    }

    public int getBufferSize() {
        return mSize;
    }

    /**
     * get the number of buffer slots in this bufferDeque
     *
     * @return the number of buffer slots
     */
    public int getCapacity() {
        return mCapacity;
    }

    /**
     * release an internal buffer which was taken by remove{First/Last}Buffer
     *
     * @param bufferSlot an internal buffer slot
     * @throws IllegalArgumentException     the buffer doesn't exist in locked list
     * @throws IllegalStateException This deque has already been closed
     */
    public void releaseBuffer(BufferSlot bufferSlot) {
        ConditionChecker.checkNotNull(bufferSlot, "bufferSlot");

        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("releaseBuffer is fail - bufferDeque is closed");
            }
            // Only slots handed out by a remove call and not yet released are accepted. A second
            // release of the same slot throws.
            if (!mLockedList.remove(bufferSlot)) {
                throw new IllegalArgumentException("releaseBuffer is fail - buffer is not taken from this");
            }
            mNoneDeque.addLast(bufferSlot);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * get the first buffer from ready list
     *
     * @return the first buffer of ready list
     * @throws NoSuchElementException This deque is empty
     * @throws IllegalStateException  This deque has already been closed
     */
    public BufferSlot removeFirstBuffer() {
        BufferSlot bufferSlot;

        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("removeFirstBuffer is fail - bufferDeque is closed");
            }
            // Throws NoSuchElementException when nothing is ready; finally still releases the
            // lock.
            bufferSlot = mReadyDeque.removeFirst();
            mLockedList.add(bufferSlot);
        } finally {
            mLock.unlock();
        }

        return bufferSlot;
    }

    /**
     * get the first buffer from ready list, and move all other ready entries to the none list
     *
     * @return the first buffer of ready list
     * @throws NoSuchElementException This deque is empty
     * @throws IllegalStateException  This deque has already been closed
     */
    public BufferSlot removeFirstBufferAndClear() {
        BufferSlot bufferSlot;

        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("removeFirstBufferAndClear is fail - bufferDeque is closed");
            }
            bufferSlot = mReadyDeque.removeFirst();
            mLockedList.add(bufferSlot);

            // clear() re-enters the already held lock. The returned slot is already in
            // mLockedList, so only the other ready entries go back to free.
            clear();
        } finally {
            mLock.unlock();
        }

        return bufferSlot;
    }

    /**
     * get the last buffer from ready list
     *
     * @return the last buffer of ready list
     * @throws NoSuchElementException This deque is empty
     * @throws IllegalStateException  This deque has already been closed
     */
    public BufferSlot removeLastBuffer() {
        BufferSlot bufferSlot;

        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("removeLastBuffer is fail - bufferDeque is closed");
            }
            bufferSlot = mReadyDeque.removeLast();
            mLockedList.add(bufferSlot);
        } finally {
            mLock.unlock();
        }

        return bufferSlot;
    }

    /**
     * get the last buffer from ready list, and move all other ready entries to the none list
     *
     * @return the last buffer of ready list
     * @throws NoSuchElementException This deque is empty
     * @throws IllegalStateException  This deque has already been closed
     */
    public BufferSlot removeLastBufferAndClear() {
        BufferSlot bufferSlot;

        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("removeLastBufferAndClear is fail - bufferDeque is closed");
            }
            bufferSlot = mReadyDeque.removeLast();
            mLockedList.add(bufferSlot);

            clear();
        } finally {
            mLock.unlock();
        }

        return bufferSlot;
    }

    /**
     * find a buffer slot from none list, or take the oldest one from ready list
     *
     * @return a buffer slot to be filled
     * @throws NoSuchElementException There is no usable buffer slot
     * @throws IllegalStateException  This deque has already been closed
     */
    protected BufferSlot findBufferSlot() {
        BufferSlot bufferSlot;

        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("findBufferSlot is fail - bufferDeque is closed");
            }
            try {
                bufferSlot = mNoneDeque.removeFirst();
            } catch (NoSuchElementException e) {
                // With no free slot, the front ready entry is reused and its data is lost; with
                // addLastBuffer that is the oldest one. Throws NoSuchElementException when every
                // slot is held by callers.
                bufferSlot = mReadyDeque.removeFirst();
            }
        } finally {
            mLock.unlock();
        }

        return bufferSlot;
    }

    private void dump(String prefix) {
        mLock.lock();
        try {
            CLog.i(TAG, "%s - N %d, R %d, L %d", prefix, mNoneDeque.size(), mReadyDeque.size(), mLockedList.size());
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Pairs a fixed id with its buffer. The private constructor means only BufferDeque creates
     * slots.
     */
    public static class BufferSlot {
        private final long mId;
        private final ImageBuffer mBuffer;

        private BufferSlot(long id, ImageBuffer buffer) {
            mId = id;
            mBuffer = buffer;
        }

        public long getId() {
            return mId;
        }

        public ImageBuffer getBuffer() {
            return mBuffer;
        }
    }
}
