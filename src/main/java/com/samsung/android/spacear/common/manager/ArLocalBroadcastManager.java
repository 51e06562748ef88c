/*
 * Supplies intent action and extra names, plus static wrappers that register, unregister and send
 * intents through AndroidX LocalBroadcastManager within the app process. Each wrapper looks up the
 * LocalBroadcastManager singleton for the given context, so callers keep no instance. A receiver
 * added with register stays registered until unregister is called with the same receiver object.
 * Most actions use the camera.action prefix; the Bixby ones use a separate prefix instead.
 */
package com.samsung.android.spacear.common.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * App specific local broadcast manager
 */
public class ArLocalBroadcastManager {

    /**
     * Log tag used by finalize and send.
     */
    private static final String TAG = "CameraLocalBCManager";

    /*
     * Intent Action
     * In base Action
     */
    public static final String ACTION_SHUTDOWN = "camera.action.SHUTDOWN";
    public static final String ACTION_ERROR_CAMERA_BUSY = "camera.action.ERROR_CAMERA_BUSY";
    public static final String ACTION_CONFIGURATION_CHANGED = "camera.action.CONFIGURATION_CHANGED";
    public static final String ACTION_CAMERA_DISABLED = "camera.action.CAMERA_DISABLED";
    public static final String ACTION_VIDEO_CAPABILITY = "camera.action.VIDEO_CAPABILITY";
    public static final String ACTION_MEDIA_MOUNTED = "camera.action.MEDIA_MOUNTED";
    public static final String ACTION_MEDIA_UNMOUNTED = "camera.action.MEDIA_UNMOUNTED";
    public static final String ACTION_HEADSET_PLUG = "camera.action.HEADSET_PLUG";
    public static final String ACTION_NETWORK_STATE_CHANGED = "camera.action.NETWORK_STATE_CHANGED";
    public static final String ACTION_PICTURE_SAVED = "camera.action.ACTION_PICTURE_SAVED";
    public static final String ACTION_AUDIOFOCUS_GAIN = "camera.action.AUDIOFOCUS_GAIN";
    public static final String ACTION_AUDIOFOCUS_LOSS = "camera.action.AUDIOFOCUS_LOSS";
    public static final String ACTION_WIFI_DISPLAY_NOT_ALLOWED = "camera.action.WIFI_DISPLAY_NOT_ALLOWED";
    public static final String ACTION_PREVIEW_TIMEOUT = "camera.action.PREVIEW_TIMEOUT";

    // Intent Extra Name
    public static final String EXTRA_HEADSET_PLUGGED_VALUE = "microphone_plugged";

    /*
     * Intent Action
     * Update check
     */
    public static final String ACTION_UPDATE_CHECK_COMPLETED = "camera.action.UPDATE_CHECK_COMPLETED";

    // Intent Extra Name
    public static final String EXTRA_UPDATE_CHECK_RESULT = "update_check_result";

    /*
     * Intent Action
     * AR Camera
     */
    public static final String ACTION_AR_CAMERA_WARNING = "camera.action.CAMERA_AR_WARNING";
    public static final String ACTION_AR_CAMERA_DISABLED = "camera.action.CAMERA_AR_DISABLED";

    public static final String ACTION_CALL_STATE_IDLE = "camera.action.CALL_STATE_IDLE";
    public static final String ACTION_CALL_STATE_RINGING = "camera.action.CALL_STATE_RINGING";
    public static final String ACTION_CALL_STATE_OFFHOOK = "camera.action.CALL_STATE_OFFHOOK";
    public static final String ACTION_NEW_STICKER_UPLOADED = "camera.action.NEW_STICKER_UPLOADED";

    /**
     * This value and the two GIF sticker values repeat "ACTION_" inside the string, as
     * ACTION_PICTURE_SAVED does. Filters match the full string, so senders and receivers should
     * use the constant rather than rebuild the name.
     */
    public static final String ACTION_REFRESH_STICKERS = "camera.action.ACTION_REFRESH_STICKERS";

    public static final String ACTION_STICKER_INSTALLED = "camera.action.STICKER_INSTALLED";
    public static final String ACTION_REFRESH_GIF_STICKERS = "camera.action.ACTION_REFRESH_GIF_STICKERS";
    public static final String ACTION_REFRESH_GIF_STICKERS_FAILURE = "camera.action.ACTION_REFRESH_GIF_STICKERS_FAILURE";


    /*
     * Intent Action
     * Bixby Interaction
     */
    public static final String ACTION_BIXBY_VIEW_STATE = "com.samsung.android.bixby.intent.action.CLIENT_VIEW_STATE_UPDATED";

    /**
     * The int read under this extra is compared with the attached and detached codes below.
     */
    public static final String EXTRA_BIXBY_VIEW_STATE = "com.samsung.android.bixby.intent.extra.VIEW_STATE";
    // Extra name which specified in Bixby Interaction, the value of this extra name will be one of below
    public static final int BIXBY_VIEW_ATTACHED = 1;  // View state is attached
    public static final int BIXBY_VIEW_DETACHED = 0;  // View state is detached

    /*
     * Intent Action
     * Scene list
     */
    public static final String ACTION_REFRESH_SCENE_LIST = "camera.action.ACTION_REFRESH_SCENE_LIST";

    /**
     * Only logs when an instance is finalized. The class holds no instance state, and every other
     * method is static.
     */
    @Override
    protected void finalize() {
        Log.v(TAG, "finalize");
    }

    /**
     * The receiver gets only intents sent through LocalBroadcastManager in this process that match
     * the filter; a system broadcast with the same action string does not reach it here.
     */
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Removes the receiver from every filter it was registered with.
     */
    public static void unregister(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * The boolean from sendBroadcast, which tells whether any receiver matched, is not returned to
     * the caller. Matching receivers are run later, not inside this call.
     */
    public static void send(Context context, Intent intent) {
        // Returns early on a null intent, so getAction is never called on null and nothing is
        // sent.
        if (null == intent) {
            Log.v(TAG, "intent is null");
            return;
        }

        Log.v(TAG, "sendLocalBroadcast : " + intent.getAction());

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
