/*
 * Tracks every buffer it has allocated and the subset that is free, both under the object's
 * monitor. getBuffer and returnBuffer lend and take back buffers by exact capacity. releaseBuffers
 * frees only buffers that are currently free, so buffers still on loan are never released.
 */
package com.samsung.android.camera.core2.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Pool of DirectBuffers. getBuffer reuses a free buffer of the same size or allocates one while
 * fewer than maxCount exist and memory allows; otherwise it reports EVENT_MEMORY_PROBLEM (2) and
 * returns null, and the caller keeps the data elsewhere. The first coreCount buffers are kept by
 * releaseBuffers(true).
 */
public class DirectBufferPool {
    private static final CLog.Tag TAG = new CLog.Tag(DirectBufferPool.class.getSimpleName());
    private static final int EVENT_MEMORY_PROBLEM = 2;
    private static final int DEFAULT_CORE_COUNT = 2;
    private static final int DEFAULT_MAX_COUNT = 8;
    private final ActivityManager mActivityManager;
    private final int mCoreCount;
    private final int mMaxCount;
    /**
     * Buffers allocated and not yet released, in allocation order. The count is capped by
     * mMaxCount, and the index decides which buffers count as core.
     */
    private final List<DirectBuffer> mAllBuffers = new ArrayList<>();
    /**
     * Buffers that have been returned and can be handed out again. Every entry is also in
     * mAllBuffers.
     */
    private final List<DirectBuffer> mFreeBuffers = new ArrayList<>();

    public DirectBufferPool(Context context) {
        this(context, DEFAULT_CORE_COUNT, DEFAULT_MAX_COUNT);
    }

    public DirectBufferPool(Context context, int coreCount, int maxCount) {
        ConditionChecker.checkNonnegative(coreCount, "coreCount");
        ConditionChecker.checkPositive(maxCount, "maxCount");
        mActivityManager = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mCoreCount = coreCount;
        mMaxCount = maxCount;
    }

    public synchronized DirectBuffer getBuffer(int size, Consumer<Integer> event) {
        for (DirectBuffer buffer : mFreeBuffers) {
            // Reuse needs an exact capacity match. A free 4 MB buffer is not used for a 2 MB
            // request. clear() resets position and limit left over from the last user.
            if (buffer.capacity() == size) {
                mFreeBuffers.remove(buffer);
                buffer.clear();
                return buffer;
            }
        }
        if (mAllBuffers.size() >= mMaxCount
                || (mActivityManager != null && !MemoryUtils.isAvailableMemoryEnough(mActivityManager))) {
            CLog.w(TAG, "getBuffer - no buffer for size %d (count %d)", size, mAllBuffers.size());
            if (event != null) {
                event.accept(EVENT_MEMORY_PROBLEM);
            }
            return null;
        }
        DirectBuffer buffer = DirectBuffer.allocate(size);
        mAllBuffers.add(buffer);
        return buffer;
    }

    public synchronized void returnBuffer(DirectBuffer buffer) {
        // A buffer this pool did not allocate, or one already free, is ignored, so a double return
        // cannot hand the same buffer out twice.
        if (buffer != null && mAllBuffers.contains(buffer) && !mFreeBuffers.contains(buffer)) {
            mFreeBuffers.add(buffer);
        }
    }

    /**
     * Releases the free buffers; with exceptCoreBuffer the first coreCount buffers stay.
     */
    public synchronized void releaseBuffers(boolean exceptCoreBuffer) {
        // Iterates over a copy because the loop removes entries from mFreeBuffers.
        for (DirectBuffer buffer : new ArrayList<>(mFreeBuffers)) {
            // The core test uses the buffer's index in mAllBuffers at the moment it is checked.
            if (exceptCoreBuffer && mAllBuffers.indexOf(buffer) < mCoreCount) {
                continue;
            }
            mFreeBuffers.remove(buffer);
            mAllBuffers.remove(buffer);
            buffer.release();
        }
    }
}
