package com.samsung.android.camera.core2.node;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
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
 * Adapter Class for CustomPreview Node. This class must be used to implement a node to take a specified size buffer
 * from preview size buffer, and process the sampled buffer in its own thread.
 */

// NOTE : PreviewBuffer will be held, so be careful linking nodes (especially with NativeNode)
public abstract class CustomPreviewNodeBase extends Node {

    /**
     * Default interval time between preview processing
     */
    protected static final long DEFAULT_INTERVAL_TIME_MILLIS = 0;

    /**
     * Default Processing Latch Wait Timeout.
     */
    protected static final int DEFAULT_PROCESSING_LATCH_WAIT_TIMEOUT_MILLIS = 100;

    /** ThreadPool instance for background processing. */
    protected ExecutorServiceEx mThreadPool;

    /** Future instance for background processing. used to prevent task overflow. */
    protected Future<?> mFuture;

    protected final Size mPreviewSize;
    private TimeChecker mTimeChecker;
    private CountDownLatch mProcessingLatch;
    private final int mProcessLatchWaitTimeoutMillis;

    private ImageBuffer mPreviewBuffer;

    /**
     * Constructor for subclasses.
     * @param id        Each node must have different id.
     * @param tag       Use the Node Name as a tag. Recommend using the Node name same as ClassName.
     * @param previewSize Size of preview image size. CustomPreviewNodeBase will reserve buffer with this size.
     * @param interval  Specify interval time between preview processing to reduce load.
     *                  You can assign the value {@code DEFAULT_INTERVAL_TIME_MILLIS} here.
     */
    protected CustomPreviewNodeBase(int id, CLog.Tag tag, boolean needNativeNode, Size previewSize, long interval) {
        super(id, tag, needNativeNode);
        // The latch starts at zero so that onDeinitialized returns at once when no task has ever
        // been submitted.
        mProcessingLatch = new CountDownLatch(0);
        // A single worker thread runs tasks one at a time, in the order they were submitted.
        mThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
        mTimeChecker = new TimeChecker(interval, TimeUnit.MILLISECONDS);
        mPreviewSize = previewSize;

        mProcessLatchWaitTimeoutMillis = DEFAULT_PROCESSING_LATCH_WAIT_TIMEOUT_MILLIS;
    }

    protected CustomPreviewNodeBase(int id, CLog.Tag tag, boolean needNativeNode, Size previewSize,
                                    long interval, int waitTimeout) {
        super(id, tag, needNativeNode);
        mProcessingLatch = new CountDownLatch(0);
        mThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
        mTimeChecker = new TimeChecker(interval, TimeUnit.MILLISECONDS);
        mPreviewSize = previewSize;

        mProcessLatchWaitTimeoutMillis = waitTimeout;
    }

    /**
     * Returns true only when no previous task is still running and the processing interval has elapsed.
     */
    @Override
    public boolean needProcessCustom() {
        boolean ret = false;
        // A frame is skipped while the previous task is still running, so tasks never queue behind
        // the worker. The interval check is applied last.
        if (super.needProcessCustom() && (mFuture == null || mFuture.isDone()) && mTimeChecker.isElapsed()) {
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

    /**
     * Copies the preview into the held buffer and hands it to the worker thread.
     */
    @Override
    protected ImageBuffer processCustom(ImageBuffer previewBuffer, ExtraBundle bundle) {
        try {
            ImageInfo imageInfo = previewBuffer.getImageInfo();
            // The buffer held from the previous frame is passed in so it can be reused at
            // mPreviewSize.
            mPreviewBuffer = ImageUtils.allocateImageBuffer(mPreviewBuffer, imageInfo, mPreviewSize);
            previewBuffer.get(mPreviewBuffer);
            mPreviewBuffer.rewind();
            // A new latch is set before submitting so that onDeinitialized waits for this task and
            // not an earlier one.
            mProcessingLatch = new CountDownLatch(1);
            // The task holds a reference to mPreviewBuffer, which the next frame is copied into,
            // so only one task should be outstanding at a time.
            mFuture = mThreadPool.submit(new ProcessCustomTask(mPreviewBuffer, bundle));
        } catch (Exception e) {
            CLog.e(getNodeTag(), "processCustom fail - " + e);
            // On any exception the caller gets null instead of the frame.
            previewBuffer = null;
        }
        return previewBuffer;
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Waits at most mProcessLatchWaitTimeoutMillis (100 ms by default). If the wait does not
        // succeed, the buffer below is released on the worker thread after the running task, or
        // left unreleased when release() has already shut the worker down.
        boolean result = waitProcessingLatch();
        mFuture = null;
        if (mPreviewBuffer != null) {
            if (result) {
                mPreviewBuffer.release();
            } else if (!mThreadPool.isShutdown()) {
                mThreadPool.submit(mPreviewBuffer::release);
            }
            mPreviewBuffer = null;
        }
    }

    private boolean waitProcessingLatch() {
        boolean result = false;
        CLog.d(getNodeTag(), "onDeinitialized : wait processing latch - start");
        try {
            result = mProcessingLatch.await(mProcessLatchWaitTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            CLog.w(getNodeTag(), "Interrupted while waiting processing latch.");
        }
        CLog.d(getNodeTag(), "onDeinitialized : wait processing latch - end, result = " + result);
        return result;
    }

    @Override
    public void release() {
        // Stops the worker thread before the base release runs.
        mThreadPool.shutdownSafely(getNodeTag(), 3);
        super.release();
    }

    /**
     * Runs on the worker thread with the copied preview buffer, so processCustom returns
     * before this method finishes.
     */
    protected abstract void processCustomPreviewInternal(ImageBuffer previewBuffer, ExtraBundle extraBundle);

    private class ProcessCustomTask implements Runnable {
        private final ImageBuffer previewBuffer;
        private final ExtraBundle bundle;

        ProcessCustomTask(ImageBuffer previewBuffer, ExtraBundle bundle) {
            this.previewBuffer = previewBuffer;
            this.bundle = bundle;
        }

        @Override
        public void run() {
            mTimeChecker.checkTime();

            try {
                processCustomPreviewInternal(previewBuffer, bundle);
            } catch (Exception e) {
                CLog.e(getNodeTag(), "ProcessTask  fail - " + e);
            } finally {
                // The countdown is in finally so that a throwing subclass still releases a waiting
                // onDeinitialized.
                mProcessingLatch.countDown();
            }
        }

    }

}
