package com.samsung.android.camera.core2.util;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class handle timeout action with submitted timeout task and delay time.
 */
public class TimeoutExecutor {

    private static final CLog.Tag TAG = new CLog.Tag(TimeoutExecutor.class.getSimpleName());

    /**
     * One worker thread per instance, so timeout tasks never run concurrently with each other.
     */
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    private final Runnable mTimeoutTask;
    private final long mExpireTime;
    private final TimeUnit mExpireTimeUnit;
    private ScheduledFuture mTimeoutFuture;

    /**
     * Constructor
     *
     * @param timeoutTask timeout task
     * @param expireTime  expire time
     * @param timeUnit    time unit
     */
    public TimeoutExecutor(Runnable timeoutTask, long expireTime, TimeUnit timeUnit) {
        ConditionChecker.checkNotNull(timeoutTask, "timeoutTask");
        ConditionChecker.checkNonnegative(expireTime, "expireTime");
        ConditionChecker.checkNotNull(timeUnit, "timeUnit");

        mTimeoutTask = timeoutTask;
        mExpireTime = expireTime;
        mExpireTimeUnit = timeUnit;
    }

    /**
     * Checks time for submitting given time task
     */
    public synchronized void checkTimeout() {
        try {
            // Each call cancels any pending task before scheduling a new one, and only the
            // latest future is kept for cancelTimeout.
            if (mTimeoutFuture != null) {
                mTimeoutFuture.cancel(false);
            }
            mTimeoutFuture = mExecutorService.schedule(mTimeoutTask, mExpireTime, mExpireTimeUnit);
        } catch (RejectedExecutionException e) {
            // in case of ScheduledExecutorService is being tried to execute after shutdown
            CLog.e(TAG, "submitting timeout task is rejected : " + e);
        }
    }

    /**
     * Cancels a future which has checked time
     */
    public synchronized void cancelTimeout() {
        if (mTimeoutFuture != null) {
            // Passing false lets a task that is already running finish. Cancelling a future that
            // has already completed has no effect.
            mTimeoutFuture.cancel(false);
        }
    }

    /**
     * Shutdown executor service
     */
    public void shutdown() {
        if (!mExecutorService.isTerminated()) {
            try {
                mExecutorService.shutdown();
                // Blocks the caller for up to 3 s while a running timeout task finishes.
                if (!mExecutorService.awaitTermination(3000L, TimeUnit.MILLISECONDS)) {
                    CLog.e(TAG, "executor service can't be terminated in 3000 millis, try to shutdown forcefully");
                    mExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                CLog.e(TAG, "getting interrupt during wait for shutdown executor service, try to shutdown forcefully");
                mExecutorService.shutdownNow();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs only when the instance is garbage collected, and may block that thread for up to 3
        // s.
        shutdown();
    }
}
