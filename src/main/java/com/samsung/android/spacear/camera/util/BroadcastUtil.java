package com.samsung.android.spacear.camera.util;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.samsung.android.spacear.common.util.Util;

/**
 * Utility for broadcast.
 */
public class BroadcastUtil {

    /**
     * Sends broadcast with camera status information.
     *
     * @param context application context.
     * @param status  broadcast status.
     * @param value   broadcast value.
     */
    public static void notifyCameraInfo(Context context, String status, boolean value) {
        // Package name and PID let the receiver tell which process reports the status.
        Intent intent = new Intent();
        intent.setAction("com.samsung.intent.action.SSRM_REQUEST");
        intent.putExtra("SSRM_STATUS_NAME", status);
        intent.putExtra("SSRM_STATUS_VALUE", value);
        intent.putExtra("PackageName", context.getPackageName());
        intent.putExtra("PID", android.os.Process.myPid());
        context.sendBroadcast(intent);
    }

    /**
     * Sends broadcast with recording status information.
     *
     * @param context application context.
     * @param status  broadcast status.
     * @param value   broadcast value.
     * @param facing  Facing information.
     */
    public static void notifyRecordingInfo(Context context, String status, boolean value, int facing) {
        Intent intent = new Intent();
        intent.setAction("com.samsung.intent.action.SSRM_REQUEST");
        intent.putExtra("SSRM_STATUS_NAME", status);
        intent.putExtra("SSRM_STATUS_VALUE", value);
        intent.putExtra("SSRM_STATUS_FACING", facing);
        // Effect and sticker flags are always sent as true.
        intent.putExtra("SSRM_STATUS_EFFECT", true);
        intent.putExtra("SSRM_STATUS_STICKER", true);
        intent.putExtra("PackageName", context.getPackageName());
        intent.putExtra("PID", android.os.Process.myPid());
        context.sendBroadcast(intent);
    }

    /**
     * Sends broadcast for AppInApp.
     *
     * @param context application context.
     */
    public static void sendAppInAppBroadcast(Context context) {
        String key = "intent.stop.app-in-app";
        Intent intent = new Intent(key);
        intent.putExtra("stopFrom", "Camera");
        // When isKNOXMode() is true, the intent goes to all users so that receivers in other
        // profiles get it too.
        if (Util.isKNOXMode()) {
            context.sendBroadcastAsUser(intent, UserHandle.SEM_ALL);
        } else {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Sends broadcast when camera failed.
     *
     * @param context application context.
     * @param reason  Broadcast status value.
     */
    public static void sendCameraFailedBroadcast(Context context, int reason) {
        Intent failedIntent = new Intent();
        failedIntent.setAction("com.salab.act.intent.ACTION_CAMERA_FAILED");
        failedIntent.putExtra("camerafailed", reason);
        context.sendBroadcast(failedIntent);
    }

    /**
     * Sends broadcast when camera started or stopped.
     *
     * @param context application context.
     * @param isOpen  Boolean value of camera open status.
     */
    public static void sendCameraStartBroadcast(Context context, boolean isOpen) {
        Intent intent = new Intent();
        // No extras; the action alone tells start from stop.
        if (isOpen) {
            intent.setAction("com.sec.android.app.camera.ACTION_CAMERA_START");
        } else {
            intent.setAction("com.sec.android.app.camera.ACTION_CAMERA_STOP");
        }
        context.sendBroadcast(intent);
    }

    /**
     * Stops voice recorder.
     *
     * @param context application context.
     */
    public static void stopVoiceRecorder(Context context) {
        Intent voiceRecorderIntent = new Intent("com.sec.android.app.voicerecorder.rec_save");
        context.sendBroadcast(voiceRecorderIntent);
        // Two actions are sent; this one reaches only receivers that hold the given permission.
        voiceRecorderIntent = new Intent("com.sec.android.app.voicenote.rec_save");
        context.sendBroadcast(voiceRecorderIntent, "com.sec.android.app.voicenote.Controller");
    }
}
