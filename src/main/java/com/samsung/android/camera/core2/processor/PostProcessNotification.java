/*
 * Owns one ongoing, low-importance notification on its own channel that shows post-processing
 * progress with a chronometer. The constructor creates the channel and a builder whose state every
 * later call reuses and reposts under NOTIFICATION_ID. setProgressAndNotify drives the bar, while
 * cancelNotification, deleteNotificationChannel and refreshProcess manage the notification and
 * channel. Public methods share the instance lock, and nested calls such as refreshProcess into
 * buildNotificationAndNotify re-enter it.
 */
package com.samsung.android.camera.core2.processor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.samsung.android.camera.core2.R;
import com.samsung.android.camera.core2.util.CLog;

/**
 * This class controls the notification showing the progress of post processing.
 * Public methods are synchronized.
 */
public class PostProcessNotification {
    public static final int NOTIFICATION_ID = 100;
    private static final String ChannelID = "post_process_notichannel";
    public static final long NOTIFY_EXEC_LIMIT_TIME_MILLIS = 500L;

    private static final CLog.Tag TAG = new CLog.Tag(PostProcessNotification.class.getSimpleName());

    /**
     * True when no progress run is active; setProgressAndNotify uses it to restart the shown time
     * and clear the bar at the start of a new run.
     */
    private boolean mIsProgressDone;
    private final Context mContext;
    private NotificationManager mNotificationManager;
    private Notification.Builder mBuilder;

    /**
     * The channel is created here, before any notify, because posting to a channel id that doesn't
     * exist shows nothing on current Android.
     */
    PostProcessNotification(Context context) {
        mIsProgressDone = true;
        mContext = context;
        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(ChannelID,
                mContext.getString(R.string.general_notichannel_name), NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setShowBadge(false);
        mNotificationManager.createNotificationChannel(notificationChannel);

        mBuilder = new Notification.Builder(mContext, ChannelID);
        mBuilder.setContentTitle(mContext.getString(R.string.post_process_notification_title));
        mBuilder.setSmallIcon(R.drawable.stat_notify_camera);
        mBuilder.setColor(mContext.getColor(R.color.post_process_notification_accent_color));
        mBuilder.setOngoing(true);
        mBuilder.setShowWhen(true);
        mBuilder.setUsesChronometer(true);
        mBuilder.setAutoCancel(true);
    }

    /**
     * Trace with length 5: from the done state, (0,5) resets the time, posts an empty bar, marks a
     * run active, then posts 0/5; (3,5) posts 3/5; (5,5) marks the run done and posts 5/5, so the
     * next call starts a new run. From the done state, a call with progress >= length posts only
     * the reset bar and then the full bar.
     */
    public synchronized void setProgressAndNotify(int progress, int length) {
        try {
            if (mIsProgressDone) {
                mBuilder.setWhen(System.currentTimeMillis());
                mBuilder.setProgress(0, 0, false);
                buildNotificationAndNotify();
                if (progress < length) {
                    mIsProgressDone = false;
                }
            } else if (progress >= length) {
                mIsProgressDone = true;
            }
            mBuilder.setProgress(length, progress, false);
            buildNotificationAndNotify();
        } catch (Exception e) {
            CLog.e(TAG, "setProgressAndNotify is failed : " + e);
        }
    }

    public synchronized Notification buildNotification() {
        Notification result = null;
        try {
            result = mBuilder.build();
        } catch (Exception e) {
            CLog.e(TAG, "buildNotification is failed : " + e);
        }
        return result;
    }

    /**
     * build runs outside the try, so a builder exception reaches the caller. Notify failures are
     * logged, and a notify taking 500 ms or more is logged with its duration.
     */
    public synchronized void buildNotificationAndNotify() {
        Notification n = mBuilder.build();
        if (n != null) {
            try {
                long timeMillis = System.currentTimeMillis();
                mNotificationManager.notify(NOTIFICATION_ID, n);
                long diffTime = System.currentTimeMillis() - timeMillis;
                if (diffTime >= NOTIFY_EXEC_LIMIT_TIME_MILLIS) {
                    CLog.i(TAG, "Post process progress notification time over 500ms : "
                            + diffTime + "ms");
                }
            } catch (Exception e) {
                CLog.e(TAG, "buildNotificationAndNotify is failed : " + e);
            }
        } else {
            CLog.e(TAG, "buildNotificationAndNotify is failed : notification is null");
        }
    }

    public synchronized void cancelNotification() {
        CLog.i(TAG, "cancelNotification");
        try {
            mNotificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            CLog.e(TAG, "cancelNotification fail : " + e);
        }
    }

    public synchronized void deleteNotificationChannel() {
        CLog.i(TAG, "deleteNotificationChannel");
        try {
            mNotificationManager.deleteNotificationChannel(ChannelID);
        } catch (Exception e) {
            CLog.e(TAG, "deleteNotificationChannel is failed : " + e);
        }
    }

    /**
     * Deletes and recreates the channel with the same id and name, then reposts the current
     * builder state on it.
     */
    public synchronized void refreshProcess() {
        CLog.i(TAG, "refreshProcess");
        deleteNotificationChannel();
        try {
            NotificationChannel notificationChannel = new NotificationChannel(ChannelID,
                    mContext.getString(R.string.general_notichannel_name), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notificationChannel);
        } catch (Exception e) {
            CLog.e(TAG, "refreshProcess is failed : " + e);
        }
        buildNotificationAndNotify();
    }
}
