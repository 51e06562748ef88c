/*
 * Wraps an ExecutorService so that submit and isShutdown pass straight through, while
 * shutdownSafely first lets running and queued tasks finish for a bounded time and then interrupts
 * whatever remains.
 */
package com.samsung.android.camera.core2.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * ExecutorService wrapper whose shutdown waits a bounded time and then interrupts what is left.
 */
public class ExecutorServiceEx {
    private final ExecutorService mExecutorService;

    public ExecutorServiceEx(ExecutorService executorService) {
        ConditionChecker.checkNotNull(executorService, "executorService");
        mExecutorService = executorService;
    }

    public Future<?> submit(Runnable task) {
        return mExecutorService.submit(task);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return mExecutorService.submit(task);
    }

    public boolean isShutdown() {
        return mExecutorService.isShutdown();
    }

    /**
     * Stops taking tasks, waits up to timeoutSeconds for running ones, then cancels the rest.
     */
    public void shutdownSafely(CLog.Tag tag, long timeoutSeconds) {
        mExecutorService.shutdown();
        try {
            // A timeout of 0 does not wait; any task still running is then cancelled at once.
            if (!mExecutorService.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                CLog.w(tag, "shutdownSafely - timeout(%d s), force shutdown", timeoutSeconds);
                mExecutorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            CLog.w(tag, "shutdownSafely - interrupted");
            mExecutorService.shutdownNow();
            // Restores the interrupt flag that the catch cleared, so code further up the caller's
            // stack still sees it.
            Thread.currentThread().interrupt();
        }
    }
}
