/*
 * A lazily created singleton that, between start and stop, listens for the SIOP_LEVEL_CHANGED
 * broadcast and turns its boolean extras into one local camera broadcast. While the camera is
 * running, the flags are checked in priority order: camera start disable, then AR disable, then AR
 * warning, and only the first true flag sends an intent. clear drops the stored camera context and
 * the instance, after which stop no longer unregisters anything, so stop is expected before clear.
 */
package com.samsung.android.spacear.camera.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;

public class CameraTemperatureManager {
    private static final String TAG = "CameraTemperatureMgr";

    /**
     * Not synchronized. Once it exists, later getInstance calls return it and ignore their
     * argument.
     */
    private static CameraTemperatureManager instance = null;
    private CameraContext cameraContext = null;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive [" + action + "]");

            // Broadcasts that arrive while the camera is not running are dropped, not queued.
            if (!cameraContext.isRunning()) {
                Log.w(TAG, "onReceive - ignore case, camera is not running");
                return;
            }

            if ("com.samsung.intent.action.SIOP_LEVEL_CHANGED".equals(action)) {
                handleSIOPLevelChanged(intent);
            }
        }
    };

    private CameraTemperatureManager(CameraContext cameraContext) {
        this.cameraContext = cameraContext;
    }

    public static void clear() {
        instance.clearContext();
        instance = null;
    }

    public static CameraTemperatureManager getInstance(CameraContext cameraContext) {
        if (instance == null) {
            instance = new CameraTemperatureManager(cameraContext);
        }
        return instance;
    }

    public void start() {
        registerReceiver();
    }

    public void stop() {
        unregisterReceiver();
    }

    private void clearContext() {
        cameraContext = null;
    }

    private void handleArCameraLimit() {
        ArLocalBroadcastManager.send(cameraContext.getContext(), new Intent("camera.action.CAMERA_AR_DISABLED"));
    }

    private void handleArCameraWarning() {
        ArLocalBroadcastManager.send(cameraContext.getContext(), new Intent("camera.action.CAMERA_AR_WARNING"));
    }

    private void handleCameraLimit() {
        ArLocalBroadcastManager.send(cameraContext.getContext(), new Intent("camera.action.CAMERA_DISABLED"));
    }

    private void handleSIOPLevelChanged(Intent intent) {
        // Missing extras are read from an empty bundle, so every flag is false and nothing is
        // sent.
        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;

        boolean cameraLimit = bundle.getBoolean("camera_start_disable", false);
        boolean arCameraLimit = bundle.getBoolean("camera_ar_disable", false);
        boolean arCameraWarning = bundle.getBoolean("camera_ar_warning", false);

        Log.v(TAG, "handleSIOPLevelChanged : " + "camera_ar_disable=" + arCameraLimit + "," +
                "camera_ar_warning=" + arCameraWarning);

        // For example, start disable false, AR disable true and AR warning true sends only
        // CAMERA_AR_DISABLED.
        if (cameraLimit) {
            handleCameraLimit();
        } else if (arCameraLimit) {
            handleArCameraLimit();
        } else if (arCameraWarning) {
            handleArCameraWarning();
        }
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.samsung.intent.action.SIOP_LEVEL_CHANGED");

        // RECEIVER_EXPORTED lets broadcasts from outside this app be delivered to the receiver.
        cameraContext.getContext().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    private void unregisterReceiver() {
        try {
            // After clearContext the context is null, so unregistering is skipped.
            if (cameraContext != null) {
                cameraContext.getContext().unregisterReceiver(broadcastReceiver);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unregisterReceiver : " + e.getMessage());
        }
    }
}
