/*
 * Adds a second state lock and condition, used by nativeCall2 and tryNativeCall2, to the node
 * lifecycle. Every lifecycle method here takes mStateLock and then mStateLock2, and releases them
 * in reverse order, so all threads use the same lock order. Initialization runs either inline or
 * on a one-shot Timer thread after a delay. In both cases initializeInternal runs with no lock
 * held, and the finishing step signals both conditions so waiters on either lock wake.
 * Deinitialization waits up to five seconds for a running initialization, then moves through
 * DEINITIALIZING to DEINITIALIZED.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.sec.android.app.TraceWrapper;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Node2 extends Node {
    /**
     * In every method here this lock is acquired after mStateLock and released before it.
     */
    protected final ReentrantLock mStateLock2 = new ReentrantLock();
    /**
     * Signalled together with mInitializedCond once initialization finishes; nativeCall2 and
     * tryNativeCall2 pass it to the shared helper along with mStateLock2.
     */
    protected final Condition mInitializedCond2 = mStateLock2.newCondition();

    protected Node2(int id, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(id, nodeTag, hasNativeNode);
    }

    /**
     * Defaults hasNativeNode to true.
     */
    protected Node2(int id, CLog.Tag nodeTag) {
        super(id, nodeTag, true);
    }

    @Override
    public void deinitialize() {
        mStateLock.lock();
        mStateLock2.lock();
        try {
            CLog.i(getNodeTag(), "deinitialize");
            // Deinitializing a node that is already deinitialized does nothing.
            if (isDeInitialized()) {
                return;
            }
            // An initialization is in progress, possibly on the timer thread, and it must finish
            // before teardown can start.
            if (mState.compareState(State.INITIALIZING)) {
                // The finishing step of initialize must take mStateLock2 before it can signal, so
                // holding that lock during the wait would keep the signal from arriving until the
                // wait ran out.
                mStateLock2.unlock();
                try {
                    // Gives up after 5 seconds and reports failure, leaving the state as
                    // INITIALIZING.
                    if (!mInitializedCond.await(5, TimeUnit.SECONDS)) {
                        throw new InvalidOperationException(
                                String.format(Locale.UK, "%s: deinitialize fail - waiting time for node initializing is expired", getNodeTag()));
                    }
                } catch (InterruptedException e) {
                    throw new InvalidOperationException(String.format(Locale.UK, "%s: deinitialize fail - get interrupt during waiting for node initializing, %s", getNodeTag(), e));
                } finally {
                    // Relocked on every exit from the wait, so the outer finally's unlock stays
                    // matched.
                    mStateLock2.lock();
                }
            }
            // A rejected transition throws IllegalStateException, which the catch below rethrows
            // with the node tag added.
            mState.checkTransitState(State.DEINITIALIZING);
            mState = State.DEINITIALIZING;
        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format(Locale.UK, "%s: deinitialize fail - state transition error, %s", getNodeTag(), e));
        } finally {
            mStateLock2.unlock();
            mStateLock.unlock();
        }

        if (DEBUG) {
            if (mInitTimeoutExecutor != null) {
                mInitTimeoutExecutor.shutdown();
                mInitTimeoutExecutor = null;
            }
            if (mPictureProcessTimeoutExecutor != null) {
                mPictureProcessTimeoutExecutor.shutdown();
                mPictureProcessTimeoutExecutor = null;
            }
        }
        // onDeinitialized runs with no lock held, so callers that need the state locks are not
        // blocked while it works.
        TraceWrapper.traceBegin(getNodeTag().toString() + "-onDeinitialized");
        onDeinitialized();
        TraceWrapper.traceEnd();
        mStateLock.lock();
        mStateLock2.lock();
        try {
            // The native node is released and DEINITIALIZED is set within one lock hold, so other
            // threads see both changes together.
            releaseNativeNode();
            mState = State.DEINITIALIZED;
        } finally {
            mStateLock2.unlock();
            mStateLock.unlock();
        }
    }

    @Override
    public void initialize(boolean activate, boolean asyncInit, long delay) {
        mStateLock.lock();
        mStateLock2.lock();
        try {
            CLog.i(getNodeTag(), "initialize - activate %b, asyncInit %b(delay %dms)", activate, asyncInit, delay);
            if (isInitializing()) {
                CLog.w(getNodeTag(), "initialize - already node is initializing, ignore");
                return;
            }
            // An initialized node is not initialized again; only its activation is matched to the
            // request, so initialize(false, ...) on an active node just deactivates it.
            if (isInitialized()) {
                if (isActivated() != activate) {
                    // setActivate locks both locks again, which works because ReentrantLock lets
                    // the owning thread re-acquire them.
                    setActivate(activate);
                }
                return;
            }

            mState.checkTransitState(State.INITIALIZING);
            if (asyncInit) {
                // -1 means no initializing thread id is known yet; the timer thread stores its own
                // id when the task starts.
                mInitializingThreadId = -1;
                // Set before the timer starts, so the timer thread never runs ahead of it.
                mState = State.INITIALIZING;
                TraceWrapper.asyncTraceBegin(getNodeTag().toString() + "-initializingThread - delay(" + delay + "ms)", 0);
                // A new Timer per call runs the task once on its own thread after delay
                // milliseconds; the task cancels the timer at the end so that thread can finish.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mInitializingThreadId = Thread.currentThread().getId();

                        // Runs without any lock held, so deinitialize can wait on the condition in
                        // the meantime.
                        initializeInternal(activate);

                        mStateLock.lock();
                        mStateLock2.lock();
                        try {
                            // Activation and the wake-up of waiters happen under both locks, so a
                            // waiter on either condition sees the activation already set.
                            setActivate(activate);
                            mInitializedCond.signalAll();
                            mInitializedCond2.signalAll();
                        } finally {
                            mStateLock2.unlock();
                            mStateLock.unlock();
                        }
                        TraceWrapper.asyncTraceEnd(getNodeTag().toString() + "-initializingThread - delay(" + delay + "ms)", 0);
                        timer.cancel();
                    }
                }, delay);
                // Returns while the node is still INITIALIZING.
                return;
            }
            // On the synchronous path the state becomes INITIALIZING under the locks, and the
            // locks are dropped before the work itself runs.
            mInitializingThreadId = Thread.currentThread().getId();
            mState = State.INITIALIZING;
        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format(Locale.UK, "%s: initialize fail - state transition error, %s", getNodeTag(), e));
        } finally {
            mStateLock2.unlock();
            mStateLock.unlock();
        }

        initializeInternal(activate);

        mStateLock.lock();
        mStateLock2.lock();
        try {
            setActivate(activate);
            mInitializedCond.signalAll();
            mInitializedCond2.signalAll();
        } finally {
            mStateLock2.unlock();
            mStateLock.unlock();
        }
    }

    @Override
    public void setActivate(boolean activate) {
        mStateLock.lock();
        mStateLock2.lock();
        try {
            super.setActivate(activate);
        } finally {
            mStateLock2.unlock();
            mStateLock.unlock();
        }
    }

    /**
     * Runs a native command through the shared helper with mStateLock2 and mInitializedCond2; the
     * endurance arguments are passed on unchanged.
     */
    protected <RET> RET nativeCall2(NativeNode.Command<RET> com, Object... endurance) throws InvalidOperationException {
        return nativeCallInternal("nativeCall2", mStateLock2, mInitializedCond2, com, endurance);
    }

    /**
     * Same as nativeCall2, but goes through the try variant of the shared helper.
     */
    protected <RET> RET tryNativeCall2(NativeNode.Command<RET> com, Object... endurance) {
        return tryNativeCallInternal("tryNativeCall2", mStateLock2, mInitializedCond2, com, endurance);
    }
}
