/*
 * Runs a scene-analysis cycle driven by repeating capture results. run() enters WAITING, and
 * WAITING moves to ANALYZING once AF is settled or inactive and AE has converged. ANALYZING
 * returns to MONITORING when a started Task's future is done, and MONITORING goes back to WAITING
 * on an AF scan, an AE search, a large brightness change or interval expiry. Each
 * onRepeatingCaptureResult call stores the readings on the current State constant and then runs
 * that state's handler. Tasks run one at a time on a single-thread executor, and mStateLock is
 * taken before mFutureLock wherever both are held.
 */
package com.samsung.android.camera.core2.util;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SceneStateManager {
    /**
     * Bit flags for mCheckFlag; with both set, MONITORING applies only the AF rules because that
     * branch returns before the AE rule.
     */
    public static int AF_CHECK = 0x01;

    public static int AE_CHECK = 0x01 << 1;

    /**
     * Brightness difference above which MONITORING treats the scene as changed; 100 analyzed
     * versus 180 now differs by 80 and triggers.
     */
    private static final int BRIGHTNESS_VALUE_THRESHOLD = 75;

    private final Object mStateLock = new Object();

    private final TimeChecker mBreakTimeChecker;

    private final TimeChecker mIntervalTimeChecker;

    /**
     * A single worker, so at most one Task runs at a time.
     */
    private final ExecutorServiceEx mThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());

    private final CLog.Tag TAG;

    private final Object mFutureLock = new Object();

    private Future<?> mFuture;

    private State mCurrentState = State.IDLE;

    private TaskCallback mTaskCallback;

    private StateChangedCallback mStateChangedCallback;

    private int mCheckFlag;

    /**
     * Brightness captured on entering ANALYZING and compared against later readings in MONITORING;
     * it is MIN_VALUE before the first analysis and after release.
     */
    private int mAnalyzedBrightnessValue = Integer.MIN_VALUE;

    /**
     * Requires that a task has started since the flag was last cleared, so ANALYZING does not end
     * merely because mFuture is non-null and done.
     */
    private boolean mIsTaskStarted;

    public interface StateChangedCallback {
        void onStateChanged(State state);
    }

    /**
     * Enum constants are single shared objects, so the fields below live on each constant and are
     * shared by every SceneStateManager; after a transition, the new constant holds whatever it
     * was last given until the next result.
     */
    public enum State {
        IDLE,
        MONITORING,
        WAITING,
        ANALYZING;

        private Integer afMode;

        private Integer afState;

        private Integer aeState;

        private Integer brightnessValue;

        public boolean isInactiveAfStatus() {
            return Objects.equals(afMode, CaptureRequest.CONTROL_AF_MODE_OFF) ||
                    Objects.equals(afState, SemCameraMetadata.CONTROL_AF_STATE_FIXED_FOCUS_INACTIVE);
        }

        /**
         * Unboxes brightnessValue; it is non-null here because onRepeatingCaptureResult stores a
         * value, defaulting to 0, before dispatching.
         */
        public boolean isBrightnessValueChanged(int analyzedBrightnessValue) {
            return Math.abs(brightnessValue - analyzedBrightnessValue) > BRIGHTNESS_VALUE_THRESHOLD;
        }

        public boolean isAfScanStarted() {
            return Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) ||
                    Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
        }

        public boolean isAeSearchingStarted() {
            return Objects.equals(aeState, CaptureResult.CONTROL_AE_STATE_SEARCHING);
        }

        public boolean isAfScanCompleted() {
            return Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) ||
                    Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
        }

        public boolean isAeConverged() {
            return Objects.equals(aeState, CaptureResult.CONTROL_AE_STATE_CONVERGED) ||
                    Objects.equals(aeState, CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED);
        }

        /**
         * True only when AF is in either locked state and AE is locked; while this holds,
         * MONITORING's interval rule does not fire.
         */
        public boolean isAeAfLocked() {
            return (Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) ||
                    Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) &&
                    Objects.equals(aeState, CaptureResult.CONTROL_AE_STATE_LOCKED);
        }

        public void setAfMode(Integer afMode) {
            this.afMode = afMode;
        }

        public void setAfState(Integer afState) {
            this.afState = afState;
        }

        public void setAeState(Integer aeState) {
            this.aeState = aeState;
        }

        public Integer getBrightnessValue() {
            return brightnessValue;
        }

        public void setBrightnessValue(Integer brightnessValue) {
            this.brightnessValue = brightnessValue;
        }
    }

    public State getCurrentState() {
        synchronized (mStateLock) {
            return mCurrentState;
        }
    }

    public long getInterval() {
        return mIntervalTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    public void setInterval(long interval) {
        mIntervalTimeChecker.setElapseTime(interval, TimeUnit.MILLISECONDS);
    }

    public void setBreakTime(long breakTime) {
        mBreakTimeChecker.setElapseTime(breakTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Readings are stored before the switch so each handler sees this frame's values; handlers run
     * under mStateLock, and stateChange re-enters it, which Java monitors allow.
     */
    public void onRepeatingCaptureResult(CaptureResult result, boolean passiveStabilized) {
        synchronized (mStateLock) {
            mCurrentState.setAfMode(result.get(CaptureResult.CONTROL_AF_MODE));
            mCurrentState.setAfState(result.get(CaptureResult.CONTROL_AF_STATE));
            mCurrentState.setAeState(result.get(CaptureResult.CONTROL_AE_STATE));
            mCurrentState.setBrightnessValue(Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0));

            switch (mCurrentState) {
                case IDLE: break;
                case MONITORING: processMonitoringState(); break;
                case WAITING: processWaitingState(passiveStabilized); break;
                case ANALYZING: processAnalyzingState(); break;
                default: CLog.e(TAG, "unknown State!!");
            }
        }
    }

    /**
     * The task callback runs on the executor thread, setting mIsTaskStarted and calling checkTime
     * on both timers when a task begins.
     */
    public SceneStateManager(CLog.Tag tag, long breakTime, long intervalTime,
            StateChangedCallback callback, int checkFlag) {
        mBreakTimeChecker = new TimeChecker(breakTime, TimeUnit.MILLISECONDS);
        mIntervalTimeChecker = new TimeChecker(intervalTime, TimeUnit.MILLISECONDS);
        TAG = new CLog.Tag(tag.toString() + "/" + SceneStateManager.class.getSimpleName());
        mStateChangedCallback = callback;
        mCheckFlag = checkFlag;
        mTaskCallback = new TaskCallback() {
            @Override
            public void onTaskStarted() {
                CLog.i(TAG, "TaskCallback onTaskStarted");
                mIsTaskStarted = true;
                mIntervalTimeChecker.checkTime();
                mBreakTimeChecker.checkTime();
            }

            @Override
            public void onTaskFinished() {
                CLog.i(TAG, "TaskCallback onTaskFinished");
            }
        };
    }

    private void processMonitoringState() {
        synchronized (mFutureLock) {
            // Interval rule: a nonzero interval that has elapsed, no task pending or running, and
            // AE/AF not both locked together force a new WAITING cycle even when the scene has not
            // changed.
            if (mIntervalTimeChecker.getElapseTime(TimeUnit.MILLISECONDS) != 0 &&
                    mIntervalTimeChecker.isElapsed() &&
                    (mFuture == null || mFuture.isDone()) &&
                    !mCurrentState.isAeAfLocked()) {
                CLog.i(TAG, "MONITORING - max time");
                stateChange(State.WAITING);
                return;
            }
        }

        // With AF checking on, inactive AF (mode off or fixed focus) falls back to the brightness
        // comparison, otherwise an AF scan triggers; the return skips the AE rule in both cases.
        if (AF_CHECK == (mCheckFlag & AF_CHECK)) {
            if (mCurrentState.isInactiveAfStatus()) {
                if (mCurrentState.isBrightnessValueChanged(mAnalyzedBrightnessValue)) {
                    CLog.i(TAG, "MONITORING - change brightness Value");
                    stateChange(State.WAITING);
                }
            } else if (mCurrentState.isAfScanStarted()) {
                CLog.i(TAG, "MONITORING - af scan");
                stateChange(State.WAITING);
            }
            return;
        }

        // Reached only when the AF bit is clear, for example with mCheckFlag 2.
        if ((AE_CHECK == (mCheckFlag & AE_CHECK)) && mCurrentState.isAeSearchingStarted()) {
            CLog.i(TAG, "MONITORING - ae searching");
            stateChange(State.WAITING);
        }
    }

    private void processWaitingState(boolean passiveStabilized) {
        // A nonzero break time holds WAITING until it has elapsed; zero disables this hold.
        if (mBreakTimeChecker.getElapseTime(TimeUnit.MILLISECONDS) != 0 &&
                !mBreakTimeChecker.isElapsed()) {
            return;
        }

        if (!passiveStabilized) {
            return;
        }

        // Inactive or completed AF plus converged or flash-required AE ends waiting, and the
        // brightness at that moment becomes MONITORING's reference.
        if ((mCurrentState.isInactiveAfStatus() || mCurrentState.isAfScanCompleted()) &&
                mCurrentState.isAeConverged()) {
            CLog.i(TAG, "WAITING - converged and focused");
            mAnalyzedBrightnessValue = mCurrentState.getBrightnessValue();
            stateChange(State.ANALYZING);
        }
    }

    private void processAnalyzingState() {
        synchronized (mFutureLock) {
            if (mIsTaskStarted && mFuture != null && mFuture.isDone()) {
                CLog.i(TAG, "ANALYZING - done");
                stateChange(State.MONITORING);
                mIsTaskStarted = false;
            }
        }
    }

    /**
     * Sets WAITING directly, so unlike stateChange it does not notify StateChangedCallback.
     */
    public void run() {
        synchronized (mStateLock) {
            mCurrentState = State.WAITING;
        }
    }

    /**
     * Shuts down the executor, then returns to IDLE without the callback; clearing mCheckFlag
     * turns off both the AF and AE rules, and no method here sets it again.
     */
    public void release() {
        mThreadPool.shutdownSafely(TAG, 3);
        synchronized (mStateLock) {
            mCurrentState = State.IDLE;
        }
        mCheckFlag = 0;
        mAnalyzedBrightnessValue = Integer.MIN_VALUE;
    }

    public void submitTask(Task task) {
        synchronized (mFutureLock) {
            // Only one outstanding task is allowed: a call made while the previous future is still
            // pending or running is ignored without notice.
            if (mFuture == null || mFuture.isDone()) {
                task.setTaskCallback(mTaskCallback);
                mFuture = mThreadPool.submit(task);
            }
        }
    }

    /**
     * process is empty here, so subclasses supply the work on previewBuffer; run wraps it with the
     * start and finish callbacks.
     */
    public static class Task implements Runnable {
        protected long timestamp;

        protected final ByteBuffer previewBuffer;

        protected TaskCallback mCallback;

        public Task(@NonNull ByteBuffer previewBuffer, long timestamp) {
            this.previewBuffer = previewBuffer;
            this.timestamp = timestamp;
        }

        public void process() {
        }

        @Override
        public void run() {
            if (mCallback != null) {
                mCallback.onTaskStarted();
            }

            process();

            if (mCallback != null) {
                mCallback.onTaskFinished();
            }
        }

        protected void setTaskCallback(TaskCallback callback) {
            mCallback = callback;
        }
    }

    public interface TaskCallback {
        void onTaskStarted();

        void onTaskFinished();
    }

    /**
     * Ignores a transition to the current state, so the callback fires only on real changes; it
     * runs while mStateLock is held.
     */
    private void stateChange(State state) {
        synchronized (mStateLock) {
            if (mCurrentState == state) {
                return;
            }

            CLog.i(TAG, "stateChange(" + mCurrentState + " -> " + state + ")");

            mCurrentState = state;
            if (mStateChangedCallback != null) {
                mStateChangedCallback.onStateChanged(mCurrentState);
            }
        }
    }
}
