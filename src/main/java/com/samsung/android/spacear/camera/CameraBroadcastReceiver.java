/*
 * Turns system and vendor broadcasts into local "camera.action.*" intents or direct calls on
 * SpaceArActivity, CameraSettings and ArLocationManager. It uses two receivers with different
 * lifetimes. The entire-lifetime receiver reacts to screen-ratio changes whatever the activity's
 * state. The foreground receiver ignores every event unless the activity reports it is running.
 * Each register method has an unregister counterpart that tolerates an unregistered receiver, so
 * the pairs can be called from lifecycle callbacks without tracking state.
 */
package com.samsung.android.spacear.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings.Secure;
import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.provider.CallStateManager;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.common.manager.ArLocationManager;
import com.samsung.android.spacear.common.util.Util;

class CameraBroadcastReceiver {
    private static final String TAG = "CameraBroadcastReceiver";
    /**
     * These action strings are compared with equals against the incoming action in the onReceive
     * methods below. A filter entry and its matching branch must use the same text.
     */
    private static final String ACTION_VIDEO_CAPABILITY = "android.intent.action.VIDEOCAPABILITY";
    private static final String ACTION_POWER_OFF_ANIMATION_START =
            "POWER_OFF_ANIMATION_START";
    private static final String ACTION_SCREEN_RATIO_VALUE =
            "com.samsung.intent.action.SET_SCREEN_RATIO_VALUE";
    private static final String ACTION_WIFI_DISPLAY_NOT_ALLOWED =
            "com.samsung.intent.action.WIFI_DISPLAY_NOT_ALLOWED";
    private static final String ACTION_SCREEN_MIRRORING_NOT_ALLOWED =
            "android.intent.action.NOT_ALLOWED_SCREEN_MIRRORING";
    private static final String ACTION_INCOMINGCALL_DURING_RECORDING =
            "com.samsung.telecom.IncomingCallAnsweredDuringRecord";
    private static final String ACTION_AUDIO_MODE_CHANGE =
            "android.samsung.media.action.AUDIO_MODE";
    private static final String EXTRA_VALUE_AUDIO_MODE_CHANGE =
            "android.samsung.media.extra.AUDIO_MODE";

    /**
     * The activity is both the Context used to register and unregister, and the target of the
     * callbacks made from onReceive.
     */
    protected SpaceArActivity mCameraContext = null;

    CameraBroadcastReceiver(SpaceArActivity context) {
        mCameraContext = context;
    }

    void registerEntireLifetimeReceiver() {
        Log.v(TAG, "registerEntireLifetimeReceiver");

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SCREEN_RATIO_VALUE);
        // Volume state changes are accepted by this filter, but the entire-lifetime onReceive only
        // acts on the screen-ratio action, so they are just logged.
        filter.addAction("android.os.storage.action.VOLUME_STATE_CHANGED");
        // RECEIVER_EXPORTED lets broadcasts sent by the system and other packages reach this
        // receiver.
        mCameraContext.registerReceiver(mEntireLifetimeReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    void registerForegroundLifetimeReceiver() {
        Log.v(TAG, "registerForegroundLifetimeReceiver");

        IntentFilter filter = new IntentFilter();
        // getting camera release event immediately
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(ACTION_POWER_OFF_ANIMATION_START);

        // to monitor battery state
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // add microphone plugged state broadcast receiver
        filter.addAction("android.intent.action.HEADSET_PLUG");

        filter.addAction(ACTION_VIDEO_CAPABILITY);
        // Do not allow the wifi display
        filter.addAction(ACTION_WIFI_DISPLAY_NOT_ALLOWED);

        // Do not allow to use cover view screen mirroring
        filter.addAction(ACTION_SCREEN_MIRRORING_NOT_ALLOWED);
        // The location-mode action is only subscribed when Util reports support, so otherwise the
        // location branch in onReceive never runs.
        if (Util.isSemLocationManagerSupported(mCameraContext.getApplicationContext())) {
            filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        }
        filter.addAction(ACTION_INCOMINGCALL_DURING_RECORDING);
        filter.addAction(ACTION_AUDIO_MODE_CHANGE);
        mCameraContext.registerReceiver(mForegroundLifetimeReceiver, filter, Context.RECEIVER_EXPORTED);

        // Media-scanner broadcasts carry a file: data URI. An action-only filter does not match
        // intents that carry data, so they need their own filter with the "file" scheme. The same
        // receiver object is registered twice.
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter2.addDataScheme("file");
        mCameraContext.registerReceiver(mForegroundLifetimeReceiver, filter2, Context.RECEIVER_EXPORTED);
        Log.d(TAG, "registerReceivers done");
    }

    /**
     * Calling this without a prior register, or calling it twice, throws IllegalArgumentException
     * from unregisterReceiver. That exception is caught and only logged.
     */
    void unregisterEntireLifetimeReceivers() {
        Log.v(TAG, "unregisterEntireLifetimeReceivers");
        try {
            mCameraContext.unregisterReceiver(mEntireLifetimeReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "mEntireLifetimeReceiver isn't registered : " + e.getMessage());
        }
    }

    void unregisterForegroundLifetimeReceivers() {
        Log.v(TAG, "unregisterForegroundLifetimeReceivers");
        try {
            // unregisterReceiver removes every filter registered for this receiver, so this one
            // call undoes both registrations made in registerForegroundLifetimeReceiver.
            mCameraContext.unregisterReceiver(mForegroundLifetimeReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "mForegroundLifetimeReceiver isn't registered : "
                    + e.getMessage());
        }
    }

    private BroadcastReceiver mForegroundLifetimeReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    Log.v(TAG, "onReceive [" + action + "]");

                    // Events that arrive while the activity is not running are dropped, shutdown
                    // included, and are not replayed later.
                    if (!mCameraContext.isRunning()) {
                        Log.v(TAG, "onReceive - returned. camera is inactive");
                        return;
                    }

                    // The vendor power-off animation action and the platform shutdown action both
                    // map to the same local SHUTDOWN intent.
                    if (ACTION_POWER_OFF_ANIMATION_START.equals(action)
                            || Intent.ACTION_SHUTDOWN.equals(action)) {
                        ArLocalBroadcastManager.send(context, new Intent("camera.action.SHUTDOWN"));
                    } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED
                            .equals(action)) {
                        mCameraContext.updateLatestMedia();
                    } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                        // microphone_plugged is true only when both "state" and "microphone" are
                        // 1. A missing extra defaults to 0. For example, state 1 with microphone
                        // 0, as for headphones without a mic, sends false.
                        final String EXTRA_HAS_MIC = "microphone";
                        int hasMicrophone = intent.getIntExtra(EXTRA_HAS_MIC, 0);
                        int headsetPluggedValue = 0;

                        Intent headsetPluggedIntent = new Intent("camera.action.HEADSET_PLUG");
                        headsetPluggedValue = intent.getIntExtra("state", 0);
                        if ((headsetPluggedValue == 1) && (hasMicrophone == 1)) {
                            Log.v(TAG, "Headset with microphone is plugged");
                            headsetPluggedIntent.putExtra("microphone_plugged", true);
                        } else {
                            headsetPluggedIntent.putExtra("microphone_plugged", false);
                        }
                        ArLocalBroadcastManager.send(context, headsetPluggedIntent);
                    } else if (ACTION_VIDEO_CAPABILITY.equals(action)) {
                        Intent videoCapabilityIntent = new Intent("camera.action.VIDEO_CAPABILITY");
                        ArLocalBroadcastManager.send(context, videoCapabilityIntent);
                    } else if (ACTION_WIFI_DISPLAY_NOT_ALLOWED.equals(action)) {
                        Intent wifiDisplayNotAllowedIntent =
                                new Intent("camera.action.WIFI_DISPLAY_NOT_ALLOWED");
                        ArLocalBroadcastManager.send(context, wifiDisplayNotAllowedIntent);
                    } else if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                        // A missing setting reads as LOCATION_MODE_OFF, which stops location
                        // updates. A mode that is neither OFF, BATTERY_SAVING nor HIGH_ACCURACY
                        // (for example sensors-only) neither starts nor stops updates.
                        int networkState = Secure.getInt(mCameraContext.getContentResolver(), Secure.LOCATION_MODE,
                                Secure.LOCATION_MODE_OFF);
                        if (networkState != Secure.LOCATION_MODE_OFF) {
                            // Updates are requested only when the camera settings exist and the
                            // location tag is on, so enabling device location alone does not start
                            // tracking.
                            if ((networkState == Secure.LOCATION_MODE_BATTERY_SAVING
                                    || networkState == Secure.LOCATION_MODE_HIGH_ACCURACY)
                                    && mCameraContext.getCameraSettings() != null
                                    && mCameraContext.getCameraSettings().getLocationTag() == CameraSettings.LOCATION_TAG_ON) {
                                ArLocationManager.getInstance(mCameraContext).setLocationRequest();
                            }

                        } else {

                            ArLocationManager.getInstance(mCameraContext).stopReceivingLocationUpdates();
                        }
                    } else if (ACTION_INCOMINGCALL_DURING_RECORDING.equals(action)) {
                        // The call status is set to ON before the local OFFHOOK intent is sent,
                        // and the intent is sent even when the settings are null.
                        if (mCameraContext.getCameraSettings() != null) {
                            mCameraContext.getCameraSettings().setCallStatus(CameraSettings.CALL_STATUS_ON);
                        }
                        Intent callStateIntent = new Intent("camera.action.CALL_STATE_OFFHOOK");
                        ArLocalBroadcastManager.send(context, callStateIntent);
                    } else if (ACTION_AUDIO_MODE_CHANGE.equals(action)) {

                        // A missing extra yields -2. Any value other than 3, including that
                        // default, can clear the call status.
                        int audioMode = intent.getIntExtra(EXTRA_VALUE_AUDIO_MODE_CHANGE, -2);

                        Log.v(TAG, "onReceive - ACTION_AUDIO_MODE_CHANGE: "
                                + audioMode);


                        if (audioMode != 3
                                && mCameraContext.getCameraSettings() != null) {
                            // Status is cleared and IDLE broadcast only when CallStateManager says
                            // no call is active. An audio-mode change during an ongoing call
                            // therefore leaves the status ON.
                            if (!CallStateManager.isCalling(mCameraContext)) {
                                mCameraContext.getCameraSettings().setCallStatus(CameraSettings.CALL_STATUS_OFF);
                                Intent callStateIntent = new Intent("camera.action.CALL_STATE_IDLE");
                                ArLocalBroadcastManager.send(context, callStateIntent);
                            }
                        }

                    } else if (ConnectivityManager.CONNECTIVITY_ACTION
                            .equals(action)) {
                        // The connectivity change is forwarded without extras, so listeners have
                        // to query the network state themselves.
                        ArLocalBroadcastManager.send(context, new Intent("camera.action.NETWORK_STATE_CHANGED"));
                    }
                }
            };

    /**
     * This receiver has no isRunning check, so a screen-ratio change recreates the activity even
     * while it is not in the foreground.
     */
    private BroadcastReceiver mEntireLifetimeReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    Log.v(TAG, "onReceive [" + action + "]");

                    if (ACTION_SCREEN_RATIO_VALUE.equals(action)) {
                        // The ratio value is only logged. The activity is recreated whatever value
                        // arrives.
                        int screenRatio = intent.getIntExtra("screenratiovalue", 0);
                        Log.d(TAG, "SpaceArActivity should be recreate because screen ratio is changed to "
                                + screenRatio);
                        mCameraContext.recreate();
                    }
                }
            };
}
