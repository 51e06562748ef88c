/*
 * Tracks telephony call state so the camera can react when a call rings, starts or ends. Four
 * static checks (off-hook on an active subscription, audio mode in communication, video call, VoIP
 * not idle) are OR-ed together by isCalling. registerCallStateListeners attaches one
 * PhoneStateListener to each of the first two active subscriptions, or a single default one
 * otherwise. Each listener's onCallStateChanged updates the call status in the shared
 * CameraSettings and sends local broadcast intents for ringing, off-hook and idle. When a call
 * goes idle while the audio mode still reports communication, the idle handling is put off by a 2
 * second runnable on the main handler.
 */
package com.samsung.android.spacear.camera.provider;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.voip.SemVoipInterfaceManager;

import java.util.List;

public class CallStateManager {
    private static final String TAG = "CallStateManager";
    /**
     * Milliseconds to wait before checking the audio mode again after an idle event, used by the
     * postDelayed call in onCallStateChanged.
     */
    private static final int DELAY_TIME_TO_FINISH_OTHER_VT_CALL = 2000;
    private CameraSettings mCameraSettings;
    private CameraContext mCameraContext;
    /**
     * Listeners from the latest registerCallStateListeners call. It is null until the first
     * registration and is replaced on each registration. unregisterCallStateListeners reads it.
     */
    private CallStateListener[] mCallCallStateListeners;

    public CallStateManager(CameraContext cameraContext) {
        mCameraContext = cameraContext;
        mCameraSettings = cameraContext.getCameraSettings();
    }

    /**
     * Uses |= rather than ||, so all four checks run and log even after one of them already
     * reports a call.
     */
    public static boolean isCalling(Context context) {
        boolean isCalling = false;
        isCalling |= isOffHook(context);
        isCalling |= isOtherVTCallOngoing(context);
        isCalling |= isVoIPCallOngoing();
        isCalling |= isVTCallOngoing(context);
        return isCalling;
    }

    /**
     * Reports true if any active subscription is off-hook. A null subscription list yields false.
     */
    public static boolean isOffHook(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isOffHook = false;

        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

        if (subscriptionInfoList != null) {
            for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                int subscriptionId = subscriptionInfo.getSubscriptionId();
                int state = telephonyManager.semGetCallState(subscriptionId);
                isOffHook |= (state == TelephonyManager.CALL_STATE_OFFHOOK);
            }
        }

        return isOffHook;
    }

    public static boolean isOtherVTCallOngoing(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getMode();
        // Communication audio mode alone counts as another video call here. No telephony state is
        // consulted.
        if (mode == AudioManager.MODE_IN_COMMUNICATION) {
            Log.v(TAG, "isOtherVTCallOngoing = " + mode);
            return true;
        }
        return false;
    }

    public static boolean isVTCallOngoing(Context context) {
        boolean isInVideoCall = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager yields false.
        if (tm != null) {
            isInVideoCall = tm.semIsVideoCall();
            Log.v(TAG, "isVTCallOngoing = " + isInVideoCall);
        }
        return isInVideoCall;
    }

    public static boolean isVoIPCallOngoing() {
        // Builds a new VoIP manager on every call. Any state other than idle counts as a call in
        // progress.
        boolean isInVoIPCall = !(new SemVoipInterfaceManager().isVoipIdle());
        Log.v(TAG, "isVoIPCallOngoing = " + isInVoIPCall);
        return isInVoIPCall;
    }

    public void registerCallStateListeners() {
        // When the camera is not running, nothing is registered and the stored listener array is
        // left as it was.
        if (!mCameraContext.isRunning()) {
            return;
        }

        SubscriptionManager subscriptionManager = (SubscriptionManager) mCameraContext.getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

        // With two or more active subscriptions, only the first two get listeners; for example,
        // three subscriptions give listeners for indexes 0 and 1. A null list or a single
        // subscription falls through to one listener on the default subscription.
        if (subscriptionInfoList != null && subscriptionInfoList.size() > 1) {
            mCallCallStateListeners = new CallStateListener[]{
                    new CallStateListener(subscriptionInfoList.get(0).getSubscriptionId()),
                    new CallStateListener(subscriptionInfoList.get(1).getSubscriptionId())
            };
            for (CallStateListener listener : mCallCallStateListeners) {
                registerCallStateListener(mCameraContext.getContext(), listener);
            }
        } else {
            mCallCallStateListeners = new CallStateListener[]{new CallStateListener()};
            registerCallStateListener(mCameraContext.getContext(), mCallCallStateListeners[0]);
        }
    }

    public void unregisterCallStateListeners() {
        // Does nothing before the first registration. The array is not cleared afterwards, so a
        // second call sends LISTEN_NONE again for the same listeners.
        if (mCallCallStateListeners != null && mCallCallStateListeners.length > 0) {
            for (CallStateListener listener : mCallCallStateListeners) {
                unregisterCallStateListener(mCameraContext.getContext(), listener);
            }
        }
    }

    /**
     * Returns false whenever the settings object is null, whatever the system value is. Otherwise
     * a missing "call_popup_type_list" setting defaults to 1, so popup is treated as supported,
     * and only an explicit 0 turns it off.
     */
    private boolean isPopupCallSupported() {
        if (mCameraSettings == null) {
            return false;
        }

        return Settings.System.getInt(mCameraContext.getContext().getContentResolver(), "call_popup_type_list", 1) != 0;
    }

    private void registerCallStateListener(Context context, CallStateListener callStateListener) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && callStateListener != null) {
            // LISTEN_CALL_STATE routes this listener's subscription events to onCallStateChanged.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterCallStateListener(Context context, CallStateListener callStateListener) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && callStateListener != null) {
            // LISTEN_NONE stops every callback for this listener.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Inner class, so callbacks can reach the outer settings and context. One instance exists per
     * watched subscription.
     */
    private class CallStateListener extends PhoneStateListener {

        private CallStateListener(int subId) {
            super(subId);
        }

        private CallStateListener() {
            super();
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.v(TAG, "onCallStateChanged : " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // isPopupCallSupported is evaluated twice, once for this log and once for the
                    // condition below.
                    Log.d(TAG, "onCallStateChanged isPopupCallSupported : " + isPopupCallSupported());
                    // Ringing only sends a broadcast, and only when popup is supported and no
                    // video call is running. The stored call status is not changed.
                    if (isPopupCallSupported() && !isVTCallOngoing(mCameraContext.getContext())) {
                        ArLocalBroadcastManager.send(mCameraContext.getContext(),
                                new Intent("camera.action.CALL_STATE_RINGING"));
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // return if a call is already marked as ongoing (call status 1)
                    if (mCameraSettings.getCallStatus() == CameraSettings.CALL_STATUS_ON) {
                        return;
                    }
                    // Setting the status before broadcasting means an off-hook event from the
                    // second subscription's listener returns early above, so the broadcast goes
                    // out once per call.
                    mCameraSettings.setCallStatus(CameraSettings.CALL_STATUS_ON);
                    ArLocalBroadcastManager.send(mCameraContext.getContext(),
                            new Intent("camera.action.CALL_STATE_OFFHOOK"));
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                // Idle and any unrecognised state take the same path.
                default:
                    if (isOtherVTCallOngoing(mCameraContext.getContext())) {
                        // Removing before posting keeps at most one recheck pending. Each new idle
                        // event restarts the 2000 ms wait.
                        mCameraContext.getMainHandler().removeCallbacks(mFinishOtherVtCallRunnable);
                        mCameraContext.getMainHandler().postDelayed(mFinishOtherVtCallRunnable,
                                DELAY_TIME_TO_FINISH_OTHER_VT_CALL);
                    } else if (!isCalling(mCameraContext.getContext())) {
                        if (mCameraSettings != null) {
                            // Stores TelephonyManager.CALL_STATE_IDLE as the call status value.
                            mCameraSettings.setCallStatus(TelephonyManager.CALL_STATE_IDLE);
                        }
                        ArLocalBroadcastManager.send(mCameraContext.getContext(),
                                new Intent("camera.action.CALL_STATE_IDLE"));
                    }
                    break;
            }
        }
    }

    /**
     * Runs 2 s after an idle event that saw communication audio mode. If that mode has ended, it
     * resets the status and broadcasts idle. If the mode is still active, it does nothing and
     * schedules no further recheck.
     */
    private final Runnable mFinishOtherVtCallRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isOtherVTCallOngoing(mCameraContext.getContext())) {
                mCameraContext.getCameraSettings().setCallStatus(TelephonyManager.CALL_STATE_IDLE);
                ArLocalBroadcastManager.send(mCameraContext.getContext(),
                        new Intent("camera.action.CALL_STATE_IDLE"));
            }
        }
    };
}
