/*
 * Process-wide executor that runs image-to-mesh tasks one at a time on a single worker thread, in
 * the order they were submitted. It keeps the Future of the most recent submission so that task
 * can be cancelled. Use is createThreadPool(), then submitIfAlive() and optionally
 * cancelCurrentTask(), then shutdown() or awaitTerminationAfterShutdown(). Both shutdown paths
 * null the executor, so a later createThreadPool() builds a fresh one.
 */
package com.samsung.android.spacear.camera.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ImageToMeshTaskExecutor {

    private ExecutorService mImageToMeshTPoolExecutor = null;
    private Future<?> mCurrentTaskFuture = null;

    /**
     * The holder idiom creates the instance on the first getInstance() call, relying on the JVM's
     * class initialization for one-time construction.
     */
    private static class SingletonHolder {
        private static final ImageToMeshTaskExecutor INSTANCE = new ImageToMeshTaskExecutor();
    }

    public static ImageToMeshTaskExecutor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ImageToMeshTaskExecutor() {
    }

    public void createThreadPool() {
        // Does nothing if an executor already exists, so repeated calls keep the same worker
        // thread.
        if (mImageToMeshTPoolExecutor == null) {
            mImageToMeshTPoolExecutor = Executors.newSingleThreadExecutor();
        }
    }

    public boolean submitIfAlive(Runnable runnable) {
        // Returns false if the pool was never created or has been shut down and nulled, so callers
        // learn the task was dropped.
        if (mImageToMeshTPoolExecutor != null && !mImageToMeshTPoolExecutor.isTerminated()) {
            // Only the latest Future is kept, so a task queued earlier cannot be cancelled through
            // cancelCurrentTask().
            mCurrentTaskFuture = mImageToMeshTPoolExecutor.submit(runnable);
            return true;
        }
        return false;
    }

    public void cancelCurrentTask() {
        if (mCurrentTaskFuture != null) {
            if (!mCurrentTaskFuture.isDone()) {
                // cancel(true) interrupts the task if it is running and stops it from starting if
                // it is still queued.
                mCurrentTaskFuture.cancel(true);
            }
            // Cleared even when the task had already finished, so a second call does nothing.
            mCurrentTaskFuture = null;
        }
    }

    /**
     * no upcoming task will be added from now on. previously added tasks will be forcibly
     * interrupted.
     */
    public void shutdown() {
        if (mImageToMeshTPoolExecutor != null) {
            mImageToMeshTPoolExecutor.shutdownNow();
            mImageToMeshTPoolExecutor = null;
        }
    }

    /**
     * no upcoming task will be added from now on. previously added tasks should be completed
     * in time.
     */
    public void awaitTerminationAfterShutdown() {
        if (mImageToMeshTPoolExecutor == null) {
            return;
        }

        mImageToMeshTPoolExecutor.shutdown();

        final long GRACE_PERIOD_SECS = 5;
        try {
            // Waits up to five seconds for queued tasks to finish, then interrupts whatever is
            // still running.
            if (!mImageToMeshTPoolExecutor.awaitTermination(GRACE_PERIOD_SECS, TimeUnit.SECONDS)) {
                mImageToMeshTPoolExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            mImageToMeshTPoolExecutor.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so the caller's thread
            // can still see the interruption.
            Thread.currentThread().interrupt();
        }

        mImageToMeshTPoolExecutor = null;
    }
}
