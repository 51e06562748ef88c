/*
 * Copies camera frames on a fixed pool of worker threads and delivers the copies, plus notify
 * events, to one ForwardCallback in the order they were submitted. forward() takes a slot from a
 * BufferDeque, queues an empty ForwardData placeholder and submits a BufferCopyRunnable that fills
 * it. ForwardThread drains the queue from the head, and only when the head is filled, so a slow
 * copy holds back later ones. notify() queues data that is already complete behind pending copies.
 * After release() the instance cannot be reused, and forward and notify then only log.
 */
package com.samsung.android.camera.core2.callbackutil;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.BlockingBufferDeque;
import com.samsung.android.camera.core2.util.BufferDeque;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BufferForwarder {
    private static final CLog.Tag TAG = new CLog.Tag(BufferForwarder.class.getSimpleName());
    public static final int FORWARD_MODE_SKIP = 0;
    public static final int FORWARD_MODE_FULL = 1;

    /**
     * A fair lock serialises forward, notify, release and isReleased, so release cannot run in the
     * middle of a submit.
     */
    private final ReentrantLock mLock = new ReentrantLock(true);

    private final int mBufferSize;
    private final int mMaxConcurrentThread;
    private final int mForwardMode;
    private final BufferDeque mBufferDeque;
    private final ExecutorServiceEx mThreadPool;
    private final List<Future<?>> mForwarderFutures = new ArrayList<>();
    private final ForwardThread mForwardThread;
    /**
     * Shared by the caller, the worker threads and ForwardThread; entries are added in call order
     * under mLock, and that position is what fixes the delivery order.
     */
    private final ConcurrentLinkedQueue<ForwardData> mForwardDataQueue = new ConcurrentLinkedQueue<>();
    private ForwardCallback mForwardCallback;

    /**
     * Guarded by mLock; once true it never resets.
     */
    private boolean mReleased;

    public BufferForwarder(int bufferSize, int maxConcurrentThread, int forwardMode) {
        CLog.v(TAG, "BufferForwarder - bufferSize(%d), maxConcurrentThread(%d), forwardMode(%d)",
                bufferSize, maxConcurrentThread, forwardMode);

        ConditionChecker.checkPositive(bufferSize, "bufferSize");
        ConditionChecker.checkPositive(maxConcurrentThread, "maxConcurrentThread");
        ConditionChecker.checkArrayElementsContainsValue(forwardMode, new Integer[]{FORWARD_MODE_SKIP, FORWARD_MODE_FULL}, "forwardMode");

        mBufferSize = bufferSize;
        mMaxConcurrentThread = maxConcurrentThread;
        mForwardMode = forwardMode;
        // FULL mode uses a BlockingBufferDeque and keeps no futures, while SKIP mode counts
        // running copies and drops frames instead. Both deques get maxConcurrentThread + 1 slots
        // of bufferSize.
        if (mForwardMode == FORWARD_MODE_FULL) {
            mBufferDeque = new BlockingBufferDeque(maxConcurrentThread + 1, bufferSize);
        } else {
            mBufferDeque = new BufferDeque(maxConcurrentThread + 1, bufferSize);
        }
        mThreadPool = new ExecutorServiceEx(Executors.newFixedThreadPool(maxConcurrentThread));
        mForwardThread = new ForwardThread();
        mForwardThread.start();
    }


    /**
     * A larger buffer is acceptable but thread count and mode must match; for example a forwarder
     * built with (1000, 2, FULL) accepts (800, 2, FULL) but rejects (1200, 2, FULL) or (800, 3,
     * FULL).
     */
    public boolean isCompatibleWith(int bufferSize, int maxConcurrentThread, int forwardMode) {
        return (mBufferSize >= bufferSize) && (mMaxConcurrentThread == maxConcurrentThread) && (mForwardMode == forwardMode);
    }

    public void forward(Image buffer, TotalCaptureResult captureResult, CamDevice camDevice) {
        forwardInternal(new BufferSlotGetter(buffer, captureResult), camDevice);
    }

    public void forward(ImageBuffer buffer, CamDevice camDevice) {
        forwardInternal(new BufferSlotGetter(buffer), camDevice);
    }

    private void forwardInternal(BufferSlotGetter bufferSlotGetter, CamDevice camDevice) {
        mLock.lock();
        try {
            if (mReleased) {
                CLog.e(TAG, "forward fail - already released");
                return;
            }

            // In SKIP mode a new frame is dropped when maxConcurrentThread copies are still
            // unfinished, so the pool queue never builds up.
            if ((mForwardMode == FORWARD_MODE_SKIP) && !checkForwarderCount()) {
                CLog.w(TAG, "forward(mode %d) skip - over the max concurrent threads %d", mForwardMode, mMaxConcurrentThread);
                return;
            }

            BufferDeque.BufferSlot bufferSlot;
            try {
                // The frame is put into a deque slot before the copy task exists; if that fails
                // nothing has been queued yet, so a plain return is enough.
                bufferSlot = bufferSlotGetter.getBufferSlot();
            } catch (Exception e) {
                CLog.e(TAG, "forward(mode %d) fail - %s", mForwardMode, e);
                return;
            }

            ForwardData forwardData = new ForwardData();
            // The placeholder is queued before the task is submitted, so ordering follows call
            // order even if copies finish out of order.
            mForwardDataQueue.add(forwardData);

            try {
                Future<?> future = mThreadPool.submit(new BufferCopyRunnable(forwardData, bufferSlot, camDevice));
                // Only SKIP mode tracks futures, because only checkForwarderCount reads them.
                if (mForwardMode == FORWARD_MODE_SKIP) {
                    mForwarderFutures.add(future);
                }
            } catch (Exception e) {
                // If submit fails, both the placeholder and the slot are undone; otherwise the
                // unfilled head entry would stall ForwardThread forever and the slot would never
                // return to the deque.
                CLog.e(TAG, "forward(mode %d) fail - %s", mForwardMode, e);
                mForwardDataQueue.remove(forwardData);
                try {
                    mBufferDeque.releaseBuffer(bufferSlot);
                } catch (Exception ee) {
                    CLog.e(TAG, "forward(mode %d) fail - %s", mForwardMode, ee);
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public int getForwardMode() {
        return mForwardMode;
    }

    public int getMaxConcurrentThread() {
        return mMaxConcurrentThread;
    }

    public boolean isReleased() {
        mLock.lock();
        try {
            return mReleased;
        } finally {
            mLock.unlock();
        }
    }

    public void notify(Object notifyObject) {
        mLock.lock();
        try {
            if (mReleased) {
                CLog.e(TAG, "notify fail - already released");
                return;
            }

            // Notify data is complete at creation, but it is queued behind any unfinished copies,
            // so for example a burst-complete event reaches the callback only after every frame
            // submitted before it.
            mForwardDataQueue.add(new ForwardData(notifyObject));
            mForwardThread.signal(false);
        } finally {
            mLock.unlock();
        }
    }

    public void release() {
        mLock.lock();
        try {
            if (!mReleased) {
                CLog.v(TAG, "release");
                // The order matters: closing the deque and shutting the pool down first stops new
                // copies before ForwardThread is told to exit and joined for up to 3000 ms.
                // Entries still queued after that are cleared without being delivered.
                mBufferDeque.close();
                mThreadPool.shutdownSafely(TAG, 3L);
                mForwardThread.exitAndJoin(3000);
                mForwardDataQueue.clear();
                mReleased = true;
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Unlocked plain field; ForwardThread reads it once per entry, and entries met while it is
     * null are removed without delivery.
     */
    public void setForwardCallback(ForwardCallback callback) {
        mForwardCallback = callback;
    }

    public static class ForwardData {
        public static final int USAGE_FORWARD = 0;
        public static final int USAGE_NOTIFY = 1;

        public final int usage;

        public ByteBuffer forwardBuffer;
        public Size size;
        public int format;
        public long timestamp;
        public CaptureResult captureResult;
        public CamDevice camDevice;

        public Object notifyObject;
        /**
         * Written by a worker thread and read by ForwardThread; the synchronized accessors make
         * every field set in setFullData visible once this reads true.
         */
        private boolean isFullData;

        public ForwardData() {
            usage = USAGE_FORWARD;
        }

        public ForwardData(Object notifyObject) {
            usage = USAGE_NOTIFY;
            this.notifyObject = notifyObject;
            this.isFullData = true;
        }

        public synchronized boolean isFullData() {
            return isFullData;
        }

        /**
         * The flag is set last within the synchronized block, so a reader that sees true also sees
         * the buffer and its metadata.
         */
        public synchronized void setFullData(ByteBuffer buffer, Size size, int format, long timestamp, CaptureResult captureResult, CamDevice camDevice) {
            this.forwardBuffer = buffer;
            this.size = size;
            this.format = format;
            this.timestamp = timestamp;
            this.captureResult = captureResult;
            this.camDevice = camDevice;
            this.isFullData = true;
        }
    }

    public interface ForwardCallback {
        void onBufferForward(ForwardData forwardData);

        void onNotify(ForwardData forwardData);
    }

    private class ForwardThread extends Thread {
        private volatile boolean mExit;
        /**
         * Shadows the outer mLock; it only pairs the exit flag and wake-ups with mCond.
         */
        private final ReentrantLock mLock = new ReentrantLock();
        private final Condition mCond = mLock.newCondition();

        public void exitAndJoin(int maxWaitTimeMs) {
            signal(true);
            try {
                join(maxWaitTimeMs);
            } catch (InterruptedException e) {
                CLog.e(TAG, "ForwardThread is interrupted during waiting for exit - " + e);
            }
        }

        @Override
        public void run() {
            mLock.lock();
            try {
                while (!mExit) {
                    ForwardData head = mForwardDataQueue.peek();
                    // The check and the await happen while this lock is held and signal() must
                    // take the same lock, so a copy finishing between check and await cannot lose
                    // its wake-up. An early wake-up only leads to an inner loop that finds nothing
                    // ready.
                    if (head == null || !head.isFullData()) {
                        mCond.await();
                    }
                    // Deliver queued data in order, stopping at the first entry whose copy is not finished yet
                    ForwardData forwardData;
                    while ((forwardData = mForwardDataQueue.peek()) != null && forwardData.isFullData()) {
                        // Callbacks run on this thread while the inner lock is held, so a slow
                        // callback delays every worker's signal() call and all later deliveries.
                        ForwardCallback callback = mForwardCallback;
                        if (callback != null) {
                            switch (forwardData.usage) {
                                case ForwardData.USAGE_FORWARD:
                                    callback.onBufferForward(forwardData);
                                    break;

                                case ForwardData.USAGE_NOTIFY:
                                    callback.onNotify(forwardData);
                                    break;
                            }
                        }

                        // Removed only after the callback returns, so peek keeps returning the
                        // same head until it has been handled.
                        mForwardDataQueue.remove(forwardData);
                    }
                }
            } catch (InterruptedException e) {
                CLog.e(TAG, "ForwardThread is interrupted during waiting for next forwardData - " + e);
            } finally {
                mLock.unlock();
            }

            CLog.i(TAG, "Exit ForwardThread");
        }

        /**
         * Used both to wake the loop after new data arrives and, with true, to make it exit after
         * the current drain.
         */
        public void signal(boolean exit) {
            mLock.lock();
            try {
                mExit = exit;
                mCond.signal();
            } finally {
                mLock.unlock();
            }
        }
    }

    private class BufferCopyRunnable implements Runnable {
        private final ForwardData mForwardData;
        private final BufferDeque.BufferSlot mBufferSlot;
        private final CamDevice mCamDevice;

        private BufferCopyRunnable(ForwardData forwardData, BufferDeque.BufferSlot bufferSlot, CamDevice camDevice) {
            mForwardData = forwardData;
            mBufferSlot = bufferSlot;
            mCamDevice = camDevice;
        }

        @Override
        public void run() {
            try {
                ImageBuffer imageBuffer = mBufferSlot.getBuffer();
                ImageInfo imageInfo = imageBuffer.getImageInfo();
                ByteBuffer copyBuffer;
                // For packed data the bytes written so far, up to position(), are copied into a
                // fresh direct buffer; the rewinds make the get start from zero and leave the copy
                // ready to read.
                if (imageInfo.getStrideInfo().isPackedFormat()) {
                    copyBuffer = ByteBuffer.allocateDirect(imageBuffer.position());
                    imageBuffer.rewind();
                    imageBuffer.get(copyBuffer);
                    copyBuffer.rewind();
                } else if (imageBuffer.getImageInfo().getFormat() == ImageFormat.YUV_420_888) {
                    copyBuffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(imageInfo.getSize()));
                    imageBuffer.rewind();
                    ImageUtils.convertNV21ToPackedNV21(imageBuffer, ImageBuffer.wrap(copyBuffer, false, null));
                } else {
                    CLog.e(TAG, "Does not support padded YUV format. except NV21");
                    mForwardDataQueue.remove(mForwardData);
                    mForwardThread.signal(false);
                    return;
                }
                // Fills the placeholder before signalling, so the woken thread finds the head
                // complete.
                mForwardData.setFullData(copyBuffer, imageInfo.getSize(), imageInfo.getFormat(), imageInfo.getTimestamp(), imageInfo.getCaptureResult(), mCamDevice);
                mForwardThread.signal(false);
            } catch (RuntimeException e) {
                CLog.e(TAG, "BufferCopyRunnable run - " + e);
                mForwardDataQueue.remove(mForwardData);
                mForwardThread.signal(false);
            } finally {
                // The slot goes back to the deque whether the copy worked or not, freeing it for
                // the next forward().
                try {
                    mBufferDeque.releaseBuffer(mBufferSlot);
                } catch (RuntimeException e) {
                    CLog.e(TAG, "BufferCopyRunnable run - " + e);
                }
            }
        }
    }

    /**
     * Prunes finished futures and then compares the rest with the limit; for example with a limit
     * of 2, one done and two running leaves 2 after pruning, so the result is false and the frame
     * is skipped.
     */
    private boolean checkForwarderCount() {
        Iterator<Future<?>> iterator = mForwarderFutures.iterator();
        while (iterator.hasNext()) {
            Future<?> future = iterator.next();
            if (future.isDone()) {
                iterator.remove();
            }
        }

        return (mForwarderFutures.size() < mMaxConcurrentThread);
    }

    public class BufferSlotGetter {
        private final Image image;
        private final ImageBuffer imageBuffer;
        private final TotalCaptureResult totalCaptureResult;

        public BufferSlotGetter(ImageBuffer buffer) {
            imageBuffer = buffer;
            image = null;
            totalCaptureResult = null;
        }

        public BufferSlotGetter(Image buffer, TotalCaptureResult captureResult) {
            imageBuffer = null;
            image = buffer;
            totalCaptureResult = captureResult;
        }

        /**
         * Adds the frame at the tail and takes the head slot for the copy task; forward() calls it
         * while mLock is held, which keeps the add and remove from interleaving with another
         * caller.
         */
        public BufferDeque.BufferSlot getBufferSlot() {
            if (imageBuffer != null) {
                mBufferDeque.addLastBuffer(imageBuffer, null);
            } else {
                mBufferDeque.addLastBuffer(image, totalCaptureResult);
            }
            return mBufferDeque.removeFirstBuffer();
        }
    }

    /**
     * Releases the threads and deque as a last resort if release() was never called.
     */
    @Override
    protected void finalize() throws Throwable {
        release();
    }
}
