/*
 * Tracks autofocus mode, state and trigger from the camera's AF info callbacks and decides when a
 * picture may be taken. mAfInfoCallback, handed out by getAfInfoCallback(), records each change
 * and moves mAfTriggerState back to IDLE when the device reports the matching start or cancel
 * trigger. startAeAfTriggerForTakingPicture() queues a prepare request and then a wait request.
 * waitAeAfTriggerStateChanged() blocks on a latch that the callback counts down once the AF state
 * allows capture. After capture, resetAeAfTriggerForTakingPicture() restores the focus mode or
 * queues an AF cancel. The AF fields are written by the callback and read by the waiting caller.
 */
package com.samsung.android.spacear.camera.engine;

import android.hardware.camera2.CaptureResult;
import android.util.Log;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.spacear.camera.engine.request.RequestId;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.samsung.android.spacear.camera.util.MakerParameter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class AeAfManagerImpl {
    private static final String TAG = "AeAfManagerImpl";

    private CommonEngine mEngine;
    private CameraSettings mCameraSettings;

    /**
     * Starts at zero and is replaced for each wait; the callback counts down only while getCount()
     * > 0, so a finished latch is never driven further.
     */
    private CountDownLatch mLatch = new CountDownLatch(0);

    /**
     * These defaults stand until the first callback reports real values.
     */
    private int mAfMode = CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    private int mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private int mAfTrigger = CaptureResult.CONTROL_AF_TRIGGER_IDLE;
    private boolean mIsSingleAfRequested = false;
    private boolean mIsCancelAfRequired = false;

    private InternalEngine.AeAfTriggerState mAfTriggerState = InternalEngine.AeAfTriggerState.IDLE;

    AeAfManagerImpl(CommonEngine engine) {
        mEngine = engine;
        mCameraSettings = engine.getCameraContext().getCameraSettings();
    }

    /**
     * Returns early when nothing changes, so repeated calls neither log nor reset flags. Entering
     * CANCEL_REQUESTED clears the pending-cancel flag because a cancel is already being sent.
     */
    void changeAfTriggerState(InternalEngine.AeAfTriggerState newState) {
        if (mAfTriggerState == newState) {
            return;
        }

        Log.d(TAG, "changeAfTriggerState : " + mAfTriggerState.name() + " -> " + newState.name());
        mAfTriggerState = newState;

        if (newState == InternalEngine.AeAfTriggerState.CANCEL_REQUESTED) {
            mIsCancelAfRequired = false;
        }
    }

    MakerInterface.AfInfoCallback getAfInfoCallback() {
        return mAfInfoCallback;
    }

    /**
     * A trigger is needed when AF is on and either a single AF was asked for or AF is idle or
     * passive. Example: with state FOCUSED_LOCKED, no trigger is needed.
     */
    boolean isAutoFocusTriggerRequired() {
        if (mAfMode == CaptureResult.CONTROL_AF_MODE_OFF) {
            return false;
        }

        if (mIsSingleAfRequested) {
            return true;
        }

        return mAfState == CaptureResult.CONTROL_AF_STATE_INACTIVE ||
                mAfState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN ||
                mAfState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
                mAfState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED;
    }

    boolean isCancelAfRequiredAfterTakingPicture() {
        return mIsCancelAfRequired;
    }

    /**
     * After capture, a single-AF request is undone by restoring the configured focus mode.
     * Otherwise a cancel is queued only if the wait step marked it as required.
     */
    void resetAeAfTriggerForTakingPicture() {
        Log.v(TAG, "resetAeAfTriggerForTakingPicture");

        if (mIsSingleAfRequested) {
            setAfMode(mCameraSettings.getFocusMode());
            mIsSingleAfRequested = false;
        } else {
            if (isCancelAfRequiredAfterTakingPicture()) {
                cancelAutoFocusForTakingPicture();
            }
        }
    }

    void startAeAfTriggerForTakingPicture() {
        Log.v(TAG, "startAeAfTriggerForTakingPicture");
        mCameraSettings.getFocusMode();

        // The order matters: the prepare request goes in before the wait request, so the wait
        // follows it in the queue.
        mEngine.getRequestQueue().addRequest(RequestId.PREPARE_TAKE_PICTURE);
        mEngine.getRequestQueue().addRequest(RequestId.WAIT_AE_AF_TRIGGER_STATE_CHANGED);
    }

    void stop() {
        changeAfTriggerState(InternalEngine.AeAfTriggerState.IDLE);
        mIsSingleAfRequested = false;
        mIsCancelAfRequired = false;
    }

    /**
     * Waits only when a trigger is in REQUESTED state; in every other state it returns at once.
     * The latch count is at most 1. A focus-mode setting of 3 marks an AF cancel as due after
     * capture.
     */
    void waitAeAfTriggerStateChanged() {
        Log.d(TAG, "waitAeAfTriggerStateChanged : afState=" + getAfStateString(mAfState));

        int latchCount = 0;

        if (mAfTriggerState == InternalEngine.AeAfTriggerState.REQUESTED) {
            int focusMode = mCameraSettings.getFocusMode();
            if (focusMode == 3) {
                mIsCancelAfRequired = true;
            }

            // When AF is already usable and no single AF is pending, the empty branch leaves
            // latchCount at 0 and the picture is taken without blocking.
            if (isPossibleAfStateForCapture() && !mIsSingleAfRequested) {
                // Capture immediately, do not need to wait.
            } else {
                changeAfTriggerState(InternalEngine.AeAfTriggerState.WAIT_REQUESTED);
                ++latchCount;
            }
        }

        if (latchCount != 0) {
            try {
                // WAIT_REQUESTED is set before the latch exists, and the callback counts down only
                // in that state.
                mLatch = new CountDownLatch(latchCount);

                final long WAIT_AF_TRIGGER_TIMEOUT = 5;
                // A timeout is logged, not thrown, so capture goes on after at most 5 seconds even
                // if focus never settles.
                if (!mLatch.await(WAIT_AF_TRIGGER_TIMEOUT, TimeUnit.SECONDS)) {
                    Log.w(TAG, "waitAeAfTriggerStateChanged : wait timeout!");
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException is occurred");
            } finally {
                // Runs on success, timeout and interrupt alike, so the state never stays at
                // WAIT_REQUESTED after the wait.
                changeAfTriggerState(InternalEngine.AeAfTriggerState.IDLE);
                Log.d(TAG, "waitAeAfTriggerStateChanged X");
            }
        }
    }

    private void cancelAutoFocusForTakingPicture() {
        mEngine.getRequestQueue().addRequest(RequestId.CANCEL_AUTO_FOCUS);
        mIsCancelAfRequired = false;
    }

    /**
     * AF off always allows capture, and a single AF request allows it only in AUTO mode.
     * Otherwise, locked or passive states count as ready even when unfocused. Example:
     * NOT_FOCUSED_LOCKED still returns true.
     */
    private boolean isPossibleAfStateForCapture() {
        if (mAfMode == CaptureResult.CONTROL_AF_MODE_OFF) {
            return true;
        }

        if (mIsSingleAfRequested) {
            if (mAfMode != CaptureResult.CONTROL_AF_MODE_AUTO) {
                return false;
            }
        }

        return mAfState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
                mAfState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                mAfState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                mAfState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED;
    }

    /**
     * Formats a mode for logs. Example: CONTROL_AF_MODE_AUTO (1) gives "AUTO(1)", and an unknown
     * value gives just "(n)". The Integer is unboxed by the switch, so callers must pass non-null
     * values, which the callback ensures.
     */
    private static String getAfModeString(Integer afMode) {
        switch (afMode) {
            case CaptureResult.CONTROL_AF_MODE_OFF:
                return "OFF(" + afMode + ")";
            case CaptureResult.CONTROL_AF_MODE_AUTO:
                return "AUTO(" + afMode + ")";
            case CaptureResult.CONTROL_AF_MODE_MACRO:
                return "MACRO(" + afMode + ")";
            case CaptureResult.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                return "CONTINUOUS_VIDEO(" + afMode + ")";
            case CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                return "CONTINUOUS_PICTURE(" + afMode + ")";
            case CaptureResult.CONTROL_AF_MODE_EDOF:
                return "EDOF(" + afMode + ")";
            case 101:
                return "CONTROL_AF_MODE_OBJECT_TRACKING_PICTURE(" + afMode + ")";
            case 102:
                return "CONTROL_AF_MODE_OBJECT_TRACKING_VIDEO(" + afMode + ")";
            case 103:
                return "CONTROL_AF_MODE_CONTROL_AF_MODE_FIXED_FACE(" + afMode + ")";
            default:
                return "(" + afMode + ")";
        }
    }

    /**
     * Formats an AF state for logs in the same way. Example: CONTROL_AF_STATE_INACTIVE (0) gives
     * "INACTIVE(0)".
     */
    private static String getAfStateString(Integer afState) {
        switch (afState) {
            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                return "INACTIVE(" + afState + ")";
            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                return "ACTIVE_SCAN(" + afState + ")";
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                return "FOCUSED_LOCKED(" + afState + ")";
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                return "NOT_FOCUSED_LOCKED(" + afState + ")";
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                return "PASSIVE_FOCUSED(" + afState + ")";
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                return "PASSIVE_SCAN(" + afState + ")";
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                return "PASSIVE_UNFOCUSED(" + afState + ")";
            default:
                return "(" + afState + ")";
        }
    }

    private void setAfMode(int value) {
        Log.d(TAG, "setAfMode : value=" + value);

        // The lambda maps the setting to an AF mode. It writes the mode and returns true only when
        // the builder holds a different value, so it returns false when nothing changed.
        mEngine.applySettings(builder -> {
            int afMode = MakerParameter.getAfMode(value);
            if (!builder.equals(MakerPublicKey.REQUEST_CONTROL_AF_MODE, afMode)) {
                builder.set(MakerPublicKey.REQUEST_CONTROL_AF_MODE, afMode);
                return true;
            }
            return false;
        });
    }

    /**
     * Fires per AF report from the camera. Reports with any null field are dropped, which also
     * keeps the string helpers from unboxing null. State is updated only when mode, state or
     * trigger differs from the stored value.
     */
    private MakerInterface.AfInfoCallback mAfInfoCallback = (cameraId, afInfo, camDevice) -> {
        if (afInfo.getAfMode() == null ||
                afInfo.getAfState() == null ||
                afInfo.getAfTrigger() == null) {
            return;
        }

        // Print log only when the value is changed
        if (mAfMode != afInfo.getAfMode() ||
            mAfState != afInfo.getAfState() ||
            mAfTrigger != afInfo.getAfTrigger()) {
            Log.d(TAG, "onAfInfoChanged : afMode=" + getAfModeString(afInfo.getAfMode()) +
                    " afState=" + getAfStateString(afInfo.getAfState()));

            mAfMode = afInfo.getAfMode();
            mAfState = afInfo.getAfState();
            if (mAfTrigger != afInfo.getAfTrigger()) {
                // A trigger change that matches the pending request confirms it: START while
                // REQUESTED, or CANCEL while CANCEL_REQUESTED, returns to IDLE. Other changes only
                // update mAfTrigger.
                if (mAfTriggerState == InternalEngine.AeAfTriggerState.REQUESTED &&
                        afInfo.getAfTrigger() == CaptureResult.CONTROL_AF_TRIGGER_START) {
                    changeAfTriggerState(InternalEngine.AeAfTriggerState.IDLE);
                } else if (mAfTriggerState == InternalEngine.AeAfTriggerState.CANCEL_REQUESTED &&
                        afInfo.getAfTrigger() == CaptureResult.CONTROL_AF_TRIGGER_CANCEL) {
                    changeAfTriggerState(InternalEngine.AeAfTriggerState.IDLE);
                }

                mAfTrigger = afInfo.getAfTrigger();
            }

            // Checked with the values just stored, so the waiter is released on the first report
            // whose state allows capture.
            if (mAfTriggerState == InternalEngine.AeAfTriggerState.WAIT_REQUESTED &&
                    isPossibleAfStateForCapture()) {
                changeAfTriggerState(InternalEngine.AeAfTriggerState.IDLE);
                if (mLatch.getCount() > 0) {
                    mLatch.countDown();
                    Log.d(TAG, "onAfInfoChanged : countdown latch");
                }
            }
        }
    };
}
