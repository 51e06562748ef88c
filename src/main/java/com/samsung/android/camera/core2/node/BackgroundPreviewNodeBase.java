/*
 * Copies each incoming preview frame into a held buffer of type T (ImageBuffer, byte[] or
 * DirectBuffer) and hands that copy to subclass processing on a single worker thread, returning
 * the caller's frame without waiting. needProcessBackgroundPreview admits a frame only when no
 * earlier task is pending and the TimeChecker reports its interval elapsed. A fresh latch for each
 * submitted task lets onDeinitialized wait briefly before freeing the held buffer. release shuts
 * the worker down, after which deinitialization can no longer defer that release to the worker.
 */
package com.samsung.android.camera.core2.node;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.TimeChecker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Adapter Class for BackgroundPreview Node
 */

// NOTE : PreviewBuffer will be held, so be careful linking nodes (especially with NativeNode)
public abstract class BackgroundPreviewNodeBase<T> extends Node {

    /**
     * Default interval time between preview processing
     */
    protected static final long DEFAULT_INTERVAL_TIME_MILLIS = 0;
    /**
     * When copying a frame takes this many milliseconds or more, processBackgroundPreview returns
     * the frame without submitting a task for it.
     */
    protected static final int VALID_BUFFER_COPY_TIMEOUT_MILLIS = 500;
    /**
     * Processing that reaches this duration is only logged as a warning; the task still finishes
     * and counts down its latch.
     */
    protected static final int PROCESSING_TIMEOUT_MILLIS = 500;

    /**
     * Default Processing Latch Wait Timeout.
     */
    protected static final int DEFAULT_PROCESSING_LATCH_WAIT_TIMEOUT_MILLIS = 100;

    /**
     * ThreadPool instance for background processing.
     */
    protected ExecutorServiceEx mThreadPool;

    /**
     * Future instance for background processing. used to prevent task overflow.
     */
    protected Future<?> mFuture;

    protected final Size mPreviewSize;
    private TimeChecker mTimeChecker;
    /**
     * Starts at count 0 so onDeinitialized does not block when no task was ever submitted; each
     * submit replaces it with a count-1 latch that ProcessTask counts down in its finally block.
     */
    private CountDownLatch mProcessingLatch;
    private final int mProcessLatchWaitTimeoutMillis;
    private final Class<T> mImageClass;
    /**
     * Copy of the latest admitted frame, kept across frames and passed back to the allocator for
     * each new copy; it is released only in onDeinitialized.
     */
    private T mPreviewBuffer;

    protected BackgroundPreviewNodeBase(int id, CLog.Tag tag, boolean needNativeNode, Size previewSize, long interval,
                                        Class<T> imageClass) {
        super(id, tag, needNativeNode);
        mProcessingLatch = new CountDownLatch(0);
        // With one worker thread, tasks run in submission order and no two tasks touch the held
        // buffer at the same time.
        mThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
        mTimeChecker = new TimeChecker(interval, TimeUnit.MILLISECONDS);
        mPreviewSize = previewSize;

        mProcessLatchWaitTimeoutMillis = DEFAULT_PROCESSING_LATCH_WAIT_TIMEOUT_MILLIS;
        mImageClass = imageClass;
    }

    protected BackgroundPreviewNodeBase(int id, CLog.Tag tag, boolean needNativeNode, Size previewSize, long interval,
                                        Class<T> imageClass, int waitTimeout) {
        super(id, tag, needNativeNode);
        mProcessingLatch = new CountDownLatch(0);
        mThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
        mTimeChecker = new TimeChecker(interval, TimeUnit.MILLISECONDS);
        mPreviewSize = previewSize;

        mProcessLatchWaitTimeoutMillis = waitTimeout;
        mImageClass = imageClass;
    }

    /**
     * Returns true only when no previous task is still running and the processing interval has elapsed.
     */
    @Override
    public boolean needProcessBackgroundPreview() {
        boolean ret = false;
        // mFuture is null before the first submit and after onDeinitialized clears it; isElapsed
        // is reached only when the earlier checks pass.
        if (super.needProcessBackgroundPreview() && (mFuture == null || mFuture.isDone()) && mTimeChecker.isElapsed()) {
            ret = true;
        }
        return ret;
    }

    public long getInterval() {
        return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    public void setInterval(long intervalMs) {
        mTimeChecker.setElapseTime(intervalMs, TimeUnit.MILLISECONDS);
    }

    protected boolean needProcessTask() {
        return true;
    }

    @Override
    public final synchronized ImageBuffer processBackgroundPreview(ImageBuffer previewBuffer, ExtraBundle bundle) {

        // Subclasses can override needProcessTask to pass frames through unchanged, with no copy
        // and no task.
        if (!needProcessTask()) {
            return previewBuffer;
        }

        try {
            long startTime = System.currentTimeMillis();
            ImageInfo imageInfo = previewBuffer.getImageInfo();
            // Each branch hands the existing held buffer, the frame's ImageInfo and mPreviewSize
            // to the matching ImageUtils allocator, then copies the frame into the result;
            // ImageBuffer and DirectBuffer copies are rewound so the worker reads them from the
            // start.
            if (mImageClass.equals(ImageBuffer.class)) {
                mPreviewBuffer = (T) ImageUtils.allocateImageBuffer((ImageBuffer) mPreviewBuffer,
                        imageInfo, mPreviewSize);
                previewBuffer.get((ImageBuffer) mPreviewBuffer);
                ((ImageBuffer) mPreviewBuffer).rewind();
            } else if (mImageClass.equals(byte[].class)) {
                mPreviewBuffer = (T) ImageUtils.allocateByteBuffer((byte[]) mPreviewBuffer, imageInfo, mPreviewSize);
                previewBuffer.get((byte[]) mPreviewBuffer);
            } else if (mImageClass.equals(DirectBuffer.class)) {
                mPreviewBuffer = (T) ImageUtils.allocateDirectBuffer((DirectBuffer) mPreviewBuffer,
                        imageInfo, mPreviewSize);
                previewBuffer.get((DirectBuffer) mPreviewBuffer);
                ((DirectBuffer) mPreviewBuffer).rewind();
            } else {
                CLog.e(getNodeTag(), "processBackgroundPreview fail - unsupported image type");
                return previewBuffer;
            }
            // The caller's frame is rewound so downstream nodes read it from the beginning.
            previewBuffer.rewind();
            long stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            // Example: a 520 ms copy returns the frame with no task; mFuture is unchanged and
            // ProcessTask never ran, so the next frame can be admitted again.
            if (elapsedTime >= VALID_BUFFER_COPY_TIMEOUT_MILLIS) {
                CLog.w(getNodeTag(), "processBackgroundPreview - valid buffer copy timeout "
                        + VALID_BUFFER_COPY_TIMEOUT_MILLIS + "ms : " + elapsedTime + "ms");
                return previewBuffer;
            }
            // The latch is replaced before submit, and both methods are synchronized, so
            // onDeinitialized always waits on the latch of the latest task.
            mProcessingLatch = new CountDownLatch(1);
            mFuture = mThreadPool.submit(new ProcessTask(mPreviewBuffer, previewBuffer.getImageInfo(), bundle));
        } catch (Exception e) {
            CLog.e(getNodeTag(), "processBackgroundPreview fail - " + e);
            // A failed copy or submit makes the method return null instead of the frame.
            previewBuffer = null;
        }
        return previewBuffer;
    }

    @Override
    protected synchronized void onDeinitialized() {
        boolean result = false;
        CLog.d(getNodeTag(), "onDeinitialized : wait processing latch - start");
        try {
            // Waits at most mProcessLatchWaitTimeoutMillis (100 ms by default). If the wait does not
            // succeed, the buffer below is released on the worker thread after the running task,
            // or left unreleased when release() has already shut the worker down.
            result = mProcessingLatch.await(mProcessLatchWaitTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            CLog.w(getNodeTag(), "Interrupted while waiting processing latch.");
        }
        CLog.d(getNodeTag(), "onDeinitialized : wait processing latch - end, result = " + result);
        mFuture = null;
        if (mPreviewBuffer != null) {
            // Captured in a final local because mPreviewBuffer is set to null below, before any
            // queued release runs.
            final T buffer = mPreviewBuffer;
            if (result) {
                releasePreviewBuffer(buffer);
            } else if (!mThreadPool.isShutdown()) {
                mThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        releasePreviewBuffer(buffer);
                    }
                });
            }
            mPreviewBuffer = null;
        }
    }

    private void releasePreviewBuffer(T buffer) {
        // byte[] buffers have no branch here and need no explicit release.
        if (mImageClass.equals(ImageBuffer.class)) {
            ((ImageBuffer) buffer).release();
        } else if (mImageClass.equals(DirectBuffer.class)) {
            ((DirectBuffer) buffer).release();
        }
    }

    @Override
    public void release() {
        // After this shutdown, onDeinitialized's isShutdown check skips queuing a deferred
        // release.
        mThreadPool.shutdownSafely(getNodeTag(), 3);
        super.release();
    }

    /**
     * Runs on the worker thread with the copied preview data, so processBackgroundPreview returns
     * before this method finishes.
     */
    protected abstract void processBackgroundPreviewInternal(T previewData, ImageInfo imageInfo, ExtraBundle bundle);

    private class ProcessTask implements Runnable {
        /**
         * Holds the same object that mPreviewBuffer held at submit time, so it must not be copied
         * over while this task runs; callers that check needProcessBackgroundPreview first keep
         * new frames out until the task is done.
         */
        private final T previewBuffer;
        private final ImageInfo imageInfo;
        private final ExtraBundle bundle;

        ProcessTask(T previewBuffer, ImageInfo imageInfo, ExtraBundle bundle) {
            this.previewBuffer = previewBuffer;
            this.bundle = bundle;
            this.imageInfo = imageInfo;
        }

        @Override
        public void run() {
            // Runs on the worker before processing, so the TimeChecker state that
            // needProcessBackgroundPreview reads is updated when the task starts.
            mTimeChecker.checkTime();

            try {
                long startTime = System.currentTimeMillis();

                processBackgroundPreviewInternal(previewBuffer, imageInfo, bundle);

                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                if (elapsedTime >= PROCESSING_TIMEOUT_MILLIS) {
                    CLog.w(getNodeTag(), "ProcessTask : processing timeout "
                            + PROCESSING_TIMEOUT_MILLIS + "ms : " + elapsedTime + "ms");
                }
            } catch (Exception e) {
                CLog.e(getNodeTag(), "ProcessTask  fail - " + e);
            } finally {
                // Counting down in finally frees onDeinitialized's wait even when processing
                // throws.
                mProcessingLatch.countDown();
            }
        }

    }

}
