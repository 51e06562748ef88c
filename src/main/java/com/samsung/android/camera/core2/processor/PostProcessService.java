/*
 * A bound service that takes commands through a Messenger to enter or leave the foreground and to
 * update or cancel a progress notification. onBind creates the notification helper and returns the
 * Messenger's binder. Every message is ignored while that helper is null, so messages act only
 * after a successful bind. A volatile flag tracks foreground state, so a repeated start or stop
 * message does nothing.
 */
package com.samsung.android.camera.core2.processor;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;

public class PostProcessService extends Service {
    private static final CLog.Tag TAG = new CLog.Tag(PostProcessService.class.getSimpleName());

    /**
     * The Handler is built without an explicit Looper, so messages run on the looper of the thread
     * that creates the service instance.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Codes read from msg.what by IncomingHandler; MSG_SET_PROGRESS carries its two values in arg1
     * and arg2.
     */
    static final int MSG_START_FOREGROUND = 1;
    static final int MSG_STOP_FOREGROUND = 2;
    static final int MSG_CANCEL_NOTIFICATION = 3;
    static final int MSG_SET_PROGRESS = 4;

    private volatile boolean mIsServiceForeground;

    private PostProcessNotification mPostProcessNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        CLog.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        CLog.e(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        CLog.e(TAG, "stopService");
        return super.stopService(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it while started; its work is
        // done through binding.
        return START_NOT_STICKY;
    }

    /**
     * A failed notification setup is only logged and the binder is still returned, so clients can
     * bind while all their messages are dropped.
     */
    @Override
    public IBinder onBind(Intent intent) {
        try {
            mPostProcessNotification =
                    new PostProcessNotification(getApplicationContext());
        } catch (Exception e) {
            PLog.e(TAG, "can't create PostProcessNotification : " + e);
        }
        return mMessenger.getBinder();
    }

    /**
     * startForeground needs a non-null notification. The flag is set only after it succeeds, so
     * the next start message can retry a failed attempt.
     */
    private void startForegroundService() {
        if (mIsServiceForeground) {
            return;
        }

        Notification notification = mPostProcessNotification.buildNotification();
        if (notification != null) {
            try {
                CLog.i(TAG, "startForeground");
                startForeground(PostProcessNotification.NOTIFICATION_ID, notification);
                mIsServiceForeground = true;
            } catch (Exception e) {
                CLog.e(TAG, "startForegroundService is failed : " + e);
            }
        } else {
            CLog.e(TAG, "startForegroundService is failed : notification is null");
        }
    }

    private void stopForegroundService() {
        if (mIsServiceForeground) {
            try {
                // Passing true also removes the foreground notification.
                stopForeground(true);
                CLog.i(TAG, "stopForeground");
                mIsServiceForeground = false;
            } catch (Exception e) {
                CLog.e(TAG, "stopForeground is failed : " + e);
            }
        }
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (mPostProcessNotification == null) {
                CLog.e(TAG, "handleMessage is ignored : PostProcessNotification is null");
                return;
            }
            switch (msg.what) {
                case MSG_START_FOREGROUND:
                    startForegroundService();
                    break;
                case MSG_STOP_FOREGROUND:
                    stopForegroundService();
                    break;
                case MSG_CANCEL_NOTIFICATION:
                    mPostProcessNotification.cancelNotification();
                    break;
                case MSG_SET_PROGRESS:
                    mPostProcessNotification.setProgressAndNotify(msg.arg1, msg.arg2);
                    break;
            }
        }
    }
}
