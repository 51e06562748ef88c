/*
 * Runs camera engine requests one at a time on a single worker thread, in the order they were
 * added, checking each one against the engine state and applying its state changes.
 * RequestThreadPool's beforeExecute and afterExecute wrap every request. Before a request runs,
 * the pool takes mRequestLock, discards the request if the current state does not support it, and
 * otherwise applies its initial states. After it runs, the pool can hold the worker until a
 * blocking request is notified, interrupted or timed out, then applies next states and releases
 * the lock. Callers use start, then addRequest and the query methods, then prepareToStop and stop.
 * Once the pool is shut down, new and leftover requests run on the UI thread through the same two
 * hooks.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.samsung.android.spacear.common.util.Util;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RequestQueue {
    private static final String TAG = "ArRequestQueue";
    private static final int SHUTDOWN_TIMEOUT_IN_SECOND = 60;

    public interface EmptyListener {
        void onEmpty();
    }

    /**
     * Passed to every request built here; it also supplies the state and capture state that are
     * checked and changed around each request.
     */
    private InternalEngine mEngine;
    private MakerHolder mMakerHolder;
    /**
     * Null before start and after stop; every method that uses it checks for null first, then logs
     * and returns early.
     */
    private RequestThreadPool mExecutor;

    /**
     * Called from afterExecute when nothing is left queued and the camera context is running.
     */
    private EmptyListener mEmptyListener;

    /**
     * Fair lock held from beforeExecute to afterExecute, so any other thread that takes it waits
     * until no request is mid-run; fairness grants it in arrival order.
     */
    private ReentrantLock mRequestLock = new ReentrantLock(true);
    /**
     * Starts with a count of zero, so the await in afterExecute returns at once; prepareToStop
     * swaps in a count-one latch to park the worker after its current request.
     */
    private CountDownLatch mStopLatch = new CountDownLatch(0);

    private class RequestThreadPool extends ThreadPoolExecutor {

        /**
         * Guards the signal fields below and is the lock that afterExecute waits on through
         * mBlockCondition.
         */
        private ReentrantLock mBlockingRequestLock = new ReentrantLock();
        private Condition mBlockCondition = mBlockingRequestLock.newCondition();
        private StringBuilder mLogBuilder = new StringBuilder();

        // Following fields must be modified with lock
        private boolean mIsSignaled = true;
        private boolean mIsInterrupted = false;
        /**
         * When false, interrupt calls only set mIsInterrupted and do not wake the waiting worker.
         */
        private boolean mIsInterruptible = true;
        /**
         * Id of the running blocking request, or -1 when there is none, so interrupt, notify and
         * isWaiting act only on a matching id.
         */
        private int mCurrentRequestId = -1;

        private RequestThreadPool() {
            // One core thread, one maximum thread and an unbounded FIFO queue, so requests run
            // strictly one after another.
            super(1, 1, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
            // Tasks rejected after shutdown are dropped silently; addRequest checks isShutdown
            // first and sends such requests to the UI thread instead.
            setRejectedExecutionHandler(new DiscardPolicy());
        }

        /**
         * For a blocking request that was not discarded, the worker waits here until it is
         * signaled. After that the pool applies next states, may fire the empty listener, releases
         * the lock taken in beforeExecute and waits on the stop latch.
         */
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);

            Request request = (Request) r;
            if (request.isBlockingRequest() && !request.isDiscarded()) {
                mBlockingRequestLock.lock();
                try {
                    // The loop makes a spurious wakeup wait again. With a timeout of 3000 ms and
                    // no notify, await returns false after 3 s, the flag is forced true and
                    // onTimeout runs, which ends the loop.
                    while (!mIsSignaled) {
                        Log.v(TAG, "Waiting for a signal : " + request.getRequestId().name());
                        if (!mBlockCondition.await(request.getBlockingRequestTimeOut(), TimeUnit.MILLISECONDS)) {
                            mIsSignaled = true;
                            Log.e(TAG, "Blocking request timeout! : " + request.getRequestId().name());
                            request.onTimeout();
                        } else {
                            Log.d(TAG, "Signaled : " + request.getRequestId().name());
                        }
                    }
                    // Set by interrupt or interruptCurrentRequest. For a non-interruptible request
                    // this line is reached only after a notify or a timeout, and onInterrupt still
                    // runs.
                    if (mIsInterrupted) {
                        Log.w(TAG, "Interrupted : " + request.getRequestId().name());
                        request.onInterrupt();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException : " + request.getRequestId().name());
                    request.onInterrupt();
                    // Restores the thread's interrupt flag, which await cleared when it threw.
                    Thread.currentThread().interrupt();
                } finally {
                    mBlockingRequestLock.unlock();
                }
            }

            // Next states are applied only after any blocking wait, so the engine state changes
            // once the request has finished waiting.
            if (request.getNextState() != null)
                mEngine.changeState(request.getNextState());

            if (request.getNextCaptureState() != null)
                mEngine.changeCaptureState(request.getNextCaptureState());

            // getQueue does not contain the request that just ran, so empty means nothing is left
            // to run after it.
            if (getQueue().isEmpty() && mEmptyListener != null && mEngine.getCameraContext().isRunning()) {
                mEmptyListener.onEmpty();
            }

            // Reset so that a later interrupt or notify call carrying a stale id does nothing.
            mIsInterruptible = true;
            mCurrentRequestId = -1;

            Log.v(TAG, "afterExecute : " + request.getRequestId() + "(" + request.getRequestId().getId() + ")");
            dumpQueue(-1);
            // Releases the lock taken in beforeExecute; this must happen before the latch wait so
            // prepareToStop can take the lock while the worker is parked.
            mRequestLock.unlock();
            try {
                // With the initial zero-count latch this returns at once. During prepareToStop it
                // parks the worker for up to 5 s so no queued request starts before shutdownNow
                // takes them all out.
                mStopLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.w(TAG, "afterExecute : interrupted while waiting stop latch.");
            }
        }

        /**
         * Takes mRequestLock, which stays held until afterExecute. It then either discards the
         * request because the state or capture state does not support it, or applies the request's
         * initial states and arms the blocking fields.
         */
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            mRequestLock.lock();

            Request request = (Request) r;
            Log.v(TAG, "beforeExecute : " + request.getRequestId() + "(" + request.getRequestId().getId() + ")");

            if (!request.isSupportedState(mEngine.getCurrentState())) {
                Log.w(TAG, "Invalid request for current state(" + mEngine.getCurrentState().name() + ")");
                request.discard();
            } else if (!request.isSupportedCaptureState(mEngine.getCurrentCaptureState())) {
                Log.w(TAG, "Invalid request for current capture state(" + mEngine.getCurrentCaptureState().name() + ")");
                request.discard();
            } else {
                if (request.getInitialState() != null)
                    mEngine.changeState(request.getInitialState());

                if (request.getInitialCaptureState() != null)
                    mEngine.changeCaptureState(request.getInitialCaptureState());

                if (request.isBlockingRequest()) {
                    mBlockingRequestLock.lock();
                    try {
                        // Arms the wait: afterExecute blocks until notify, interrupt or a timeout
                        // sets this flag back to true.
                        mIsSignaled = false;
                        mIsInterrupted = false;
                        mIsInterruptible = request.isInterruptibleRequest();
                        mCurrentRequestId = request.getRequestId().getId();
                    } finally {
                        mBlockingRequestLock.unlock();
                    }
                } else {
                    // Non-blocking requests leave no id to match, so interrupt and notify ignore
                    // them.
                    mIsSignaled = true;
                    mIsInterruptible = true;
                    mCurrentRequestId = -1;
                }
            }

            dumpQueue(request.getRequestId().getId());
            super.beforeExecute(t, r);
        }

        @Override
        protected void terminated() {
            super.terminated();
        }

        /**
         * Acts only on the running blocking request with this id. An interruptible request is
         * woken at once. Otherwise only the interrupted mark is set, and onInterrupt runs once the
         * wait ends through notify or a timeout.
         */
        void interrupt(RequestId requestId) {
            mBlockingRequestLock.lock();
            try {
                if (requestId.getId() == mCurrentRequestId) {
                    if (mIsInterruptible) {
                        mIsSignaled = true;
                        mBlockCondition.signalAll();
                    }
                    mIsInterrupted = true;
                }
            } finally {
                mBlockingRequestLock.unlock();
            }
        }

        /**
         * Works like interrupt but without an id check, so it targets whichever blocking request
         * is running; prepareToStop calls it before taking the request lock.
         */
        void interruptCurrentRequest() {
            Log.v(TAG, "interruptCurrentRequest");
            mBlockingRequestLock.lock();
            try {
                Log.d(TAG, "interruptCurrentRequest : current request = " + mCurrentRequestId +
                        ", interruptible = " + mIsInterruptible);
                if (mIsInterruptible) {
                    mIsSignaled = true;
                    mBlockCondition.signalAll();
                }
                mIsInterrupted = true;
            } finally {
                mBlockingRequestLock.unlock();
            }
        }

        /**
         * True only while the blocking request with this id is running and still waiting for its
         * signal; a request that is only queued gives false.
         */
        boolean isWaiting(RequestId requestId) {
            mBlockingRequestLock.lock();
            try {
                if (requestId.getId() == mCurrentRequestId && mIsSignaled == false) {
                    return true;
                }
                return false;
            } finally {
                mBlockingRequestLock.unlock();
            }
        }

        /**
         * Ends the wait of the running blocking request with this id; an id that does not match,
         * including any id once the field is reset to -1, is ignored.
         */
        void notify(RequestId requestId) {
            mBlockingRequestLock.lock();
            try {
                if (requestId.getId() == mCurrentRequestId) {
                    mIsSignaled = true;
                    mBlockCondition.signalAll();
                }
            } finally {
                mBlockingRequestLock.unlock();
            }
        }

        /**
         * Synchronized because the worker and callers of removeRequest share one builder. With
         * running id 5 and queued ids 3 and 7 it logs "[5] [3 7 ]"; passing -1 leaves the running
         * slot blank.
         */
        private synchronized void dumpQueue(int currentRequestId) {
            if (!Util.DEBUG) {
                return;
            }
            mLogBuilder.setLength(0);
            if (currentRequestId == -1) {
                mLogBuilder.append("[  ] [");
            } else {
                mLogBuilder.append("[").append(currentRequestId).append("] [");
            }

            for (Runnable r : getQueue()) {
                Request item = (Request) r;
                mLogBuilder.append(item.getRequestId().getId());
                mLogBuilder.append(' ');
            }
            mLogBuilder.append(']');
            Log.d(TAG, mLogBuilder.toString());
        }
    }

    public RequestQueue(InternalEngine engine, MakerHolder holder) {
        mEngine = engine;
        mMakerHolder = holder;
    }

    /**
     * parameter must be non-null because it is logged with toString. After shutdown the request is
     * built and run on the UI thread instead of being dropped by the discard policy.
     */
    public void addRequest(RequestId requestId, Object parameter) {
        Log.d(TAG, "addRequest : " + requestId.name() + ", " + parameter.toString());
        if (mExecutor == null) {
            Log.w(TAG, "addRequest : Queue is not running. Return.");
            return;
        }

        if (mExecutor.isShutdown()) {
            executeOnUiThread(requestId, parameter);
        } else {
            mExecutor.execute(RequestBuilder.buildRequest(mEngine, mMakerHolder, requestId, parameter));
        }
    }

    /**
     * Same routing as the overload above, for requests built without a parameter.
     */
    public void addRequest(RequestId requestId) {
        Log.d(TAG, "addRequest : " + requestId.name());
        if (mExecutor == null) {
            Log.w(TAG, "addRequest : Queue is not running. Return.");
            return;
        }

        if (mExecutor.isShutdown()) {
            executeOnUiThread(requestId);
        } else {
            mExecutor.execute(RequestBuilder.buildRequest(mEngine, mMakerHolder, requestId));
        }
    }

    public void interruptRequest(RequestId requestId) {
        Log.d(TAG, "interruptRequest : " + requestId.name());
        if (mExecutor == null) {
            Log.w(TAG, "interruptRequest : Queue is not running.");
            return;
        }

        mExecutor.interrupt(requestId);
    }

    /**
     * Looks only at queued requests, so it returns true while a last request is still running.
     */
    public boolean isEmpty() {
        if (mExecutor == null) {
            Log.w(TAG, "isEmpty : Queue is not running.");
            return true;
        }

        return mExecutor.getQueue().isEmpty();
    }

    /**
     * Matches by numeric id against queued requests only; the running request is not seen.
     */
    public boolean isRequested(RequestId requestId) {
        if (mExecutor == null) {
            Log.w(TAG, "isRequested : Queue is not running.");
            return false;
        }

        BlockingQueue<Runnable> queue = mExecutor.getQueue();
        for (Runnable item : queue) {
            if (((Request) item).getRequestId().getId() == requestId.getId())
                return true;
        }
        return false;
    }

    public boolean isWaiting(RequestId requestId) {
        if (mExecutor == null) {
            Log.w(TAG, "isWaiting : Queue is not running.");
            return false;
        }

        return mExecutor.isWaiting(requestId);
    }

    public void notifyRequest(RequestId requestId) {
        Log.d(TAG, "notifyRequest : " + requestId.name());
        if (mExecutor == null) {
            Log.w(TAG, "notifyRequest : Queue is not running.");
            return;
        }

        mExecutor.notify(requestId);
    }

    /**
     * Stops the worker and reruns its leftover requests on the UI thread. The order of steps
     * matters: the latch goes in first so the worker parks after its current request, the
     * interrupt frees a blocking wait, and taking the fair lock then waits for that request to
     * finish.
     */
    public void prepareToStop() {
        if (mExecutor == null) {
            Log.w(TAG, "prepareToStop : Queue is not running. Return.");
            return;
        }

        Log.d(TAG, "prepareToStop : RequestLock - isLocked = " + mRequestLock.isLocked());

        // Holds the worker in afterExecute until the remaining queue has been taken out.
        mStopLatch = new CountDownLatch(1);

        // Wakes an interruptible blocking request so that taking the lock below does not wait for
        // its timeout.
        mExecutor.interruptCurrentRequest();
        mRequestLock.lock();
        List<Runnable> remainingQueue = null;
        try {
            Log.d(TAG, "prepareToStop : shutdownNow");
            // Takes every queued request out of the pool and interrupts the worker; the worker,
            // parked on the latch, cannot start another request in between.
            remainingQueue = mExecutor.shutdownNow();
            Log.v(TAG, "prepareToStop : Queue size = " + remainingQueue.size());
            if (Util.DEBUG) {
                for (Runnable r : remainingQueue) {
                    Log.d(TAG, "Queue : [" + ((Request) r).getRequestId().getId() + "]");
                }
            }
        } finally {
            mRequestLock.unlock();
            // Releases the worker if it is still parked, and leaves the count at zero so the
            // afterExecute calls made later on the UI thread do not wait.
            mStopLatch.countDown();
        }

        Log.v(TAG, "prepareToStop : awaitTermination");
        try {
            // Waits up to 60 s for the worker thread to end.
            Log.v(TAG, "prepareToStop : awaitTermination = " + mExecutor.awaitTermination(SHUTDOWN_TIMEOUT_IN_SECOND,
                    TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            Log.e(TAG, "prepareToStop : awaitTermination interrupted.");
        }

        if (remainingQueue.isEmpty()) {
            return;
        }

        // Each leftover request is posted to the UI thread and run there between beforeExecute and
        // afterExecute, so its state checks and state changes still apply. Because runOnUiThread
        // is called from the UI thread, it runs the request at once.
        for (Runnable r : remainingQueue) {
            mEngine.getCameraContext().getActivity().runOnUiThread(() -> {
                if (mExecutor == null) {
                    Log.w(TAG, "prepareToStop : " + ((Request) r).getRequestId() + " - Queue is not running. Return.");
                    return;
                }
                mExecutor.beforeExecute(mEngine.getCameraContext().getActivity().getMainLooper().getThread(), r);
                mEngine.getCameraContext().getActivity().runOnUiThread(r);
                mExecutor.afterExecute(r, null);
            });
        }
    }

    /**
     * Removes the first queued request with a matching id. It cannot remove the running request,
     * and ThreadPoolExecutor.remove returns false if the worker has already taken the request.
     */
    public boolean removeRequest(RequestId requestId) {
        Log.d(TAG, "removeRequest : " + requestId.name());
        if (mExecutor == null) {
            Log.w(TAG, "removeRequest : Queue is not running.");
            return false;
        }

        BlockingQueue<Runnable> queue = mExecutor.getQueue();
        Runnable item;
        for (Runnable r : queue) {
            item = r;
            if (((Request) item).getRequestId().getId() == requestId.getId()) {
                if (mExecutor.remove(item)) {
                    mExecutor.dumpQueue(-1);
                    return true;
                }
            }
        }
        Log.w(TAG, "Failed to remove : " + requestId.name());
        return false;
    }

    public void setEmptyListener(EmptyListener listener) {
        mEmptyListener = listener;
    }

    /**
     * Creates a fresh pool when there is none or the old one is shutting down or has terminated; a
     * live pool is kept, so repeated calls reuse it.
     */
    public void start() {
        if (mExecutor == null || mExecutor.isShutdown() || mExecutor.isTerminated() || mExecutor.isTerminating()) {
            mExecutor = new RequestThreadPool();
        }
    }

    /**
     * Clears the pool only after it has terminated, so prepareToStop must come first; otherwise
     * the method logs and keeps the pool.
     */
    public void stop() {
        if (mExecutor == null) {
            Log.w(TAG, "stop - Queue is not running. Return.");
            return;
        }

        if (!mExecutor.isTerminated()) {
            Log.w(TAG, "stop - queue is not terminated. cannot stop.");
            return;
        }

        mExecutor = null;
    }

    /**
     * Used once the pool is shut down. It builds the request on the UI thread and runs it
     * synchronously between the pool's hooks, so state checks and changes still apply; the null
     * check skips the request if stop cleared the pool before the posted task ran.
     */
    private void executeOnUiThread(RequestId requestId, Object parameter) {
        mEngine.getCameraContext().getActivity().runOnUiThread(() -> {
            if (mExecutor == null) {
                Log.w(TAG, "executeOnUiThread : " + requestId + " - Queue is not running. Return.");
                return;
            }

            Request request = RequestBuilder.buildRequest(mEngine, mMakerHolder, requestId, parameter);
            mExecutor.beforeExecute(mEngine.getCameraContext().getActivity().getMainLooper().getThread(), request);
            mEngine.getCameraContext().getActivity().runOnUiThread(request);
            mExecutor.afterExecute(request, null);
        });
    }

    /**
     * Same as the overload above, for requests without a parameter.
     */
    private void executeOnUiThread(RequestId requestId) {
        mEngine.getCameraContext().getActivity().runOnUiThread(() -> {
            if (mExecutor == null) {
                Log.w(TAG, "executeOnUiThread : " + requestId + " - Queue is not running. Return.");
                return;
            }

            Request request = RequestBuilder.buildRequest(mEngine, mMakerHolder, requestId);
            mExecutor.beforeExecute(mEngine.getCameraContext().getActivity().getMainLooper().getThread(), request);
            mEngine.getCameraContext().getActivity().runOnUiThread(request);
            mExecutor.afterExecute(request, null);
        });
    }
}
