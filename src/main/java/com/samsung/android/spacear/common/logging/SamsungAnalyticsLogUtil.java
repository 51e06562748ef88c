package com.samsung.android.spacear.common.logging;

import android.app.Application;
import android.util.Log;

import com.samsung.context.sdk.samsunganalytics.Configuration;
import com.samsung.context.sdk.samsunganalytics.LogBuilders;
import com.samsung.context.sdk.samsunganalytics.SamsungAnalytics;
import com.sec.android.diagmonagent.log.provider.DiagMonSDK;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Samsung Analytics SDK Utility.
 *
 */
public class SamsungAnalyticsLogUtil {

    private static final String LOGGING_UI_VERSION = "1";
    private static final String TRACKING_ID = "YOUR_TRACKING_ID";
    /**
     * The last screen id set is attached to every later event. It stays null, and events are
     * dropped, until setSAScreenId succeeds after init.
     */
    private static String mScreenId;
    private static final String TAG = "SALogUtil";
    /**
     * Every send and screen-id call returns early until init has run, so logs from before init are
     * dropped, not queued.
     */
    private static boolean isSALogsInit = false;

    /**
     * Init Samsung Analytics SDK
     */
    public static void init(Application app) {
        Configuration config = new Configuration()
                .setTrackingId(TRACKING_ID)
                .setVersion(LOGGING_UI_VERSION)
                .enableAutoDeviceId();

        // The configuration is applied before getInstance is used, and the flag is raised only
        // after it.
        SamsungAnalytics.setConfiguration(app, config);
        isSALogsInit = true;
        SamsungAnalytics.getInstance().enableAutoActivityTracking();

        // Crash reporting reuses the analytics tracking id.
        DiagMonSDK.setDefaultConfiguration(app.getApplicationContext(), TRACKING_ID);
        DiagMonSDK.enableUncaughtExceptionLogging(app.getApplicationContext());

        Log.d(TAG, "init: setSAConfiguration");
    }

    /**
     * Send SA log for an event and details of the event
     *
     * @param event       event id
     * @param eventDetail details of the event
     */
    public static void sendSALog(final String event, final String eventDetail) {
        // This debug line prints even when the send is skipped below.
        Log.d(TAG, "sendSALog screenID = " + mScreenId + ", event = " + event + ", detail = " + eventDetail);

        if (!isSALogsInit) return;

        if (mScreenId == null || event == null || eventDetail == null) {
            Log.d(TAG, "sendSALog: screenID or event id is null ");
            return;
        }

        Map<String, String> dimension = new HashMap<>();
        // The detail string is sent under the dimension key det.
        dimension.put("det", eventDetail);
        SamsungAnalytics.getInstance().sendLog(
                (new LogBuilders.EventBuilder())
                        .setScreenView(mScreenId)
                        .setEventName(event)
                        .setDimension(dimension)
                        .build());
    }

    /**
     * Send SA log for an event and value
     * This usually used for the event value is long - overall time
     *
     * @param event      event id
     * @param eventValue event value
     */
    public static void sendSALog(final String event, final long eventValue) {

        Log.d(TAG, "sendSALog screenID = " + mScreenId + ", event = " + event + ", value = " + eventValue);

        if (!isSALogsInit) return;

        if (mScreenId == null || event == null) {
            Log.d(TAG, "sendSALog: screenID or event id is null ");
            return;
        }

        SamsungAnalytics.getInstance().sendLog(
                (new LogBuilders.EventBuilder())
                        .setScreenView(mScreenId)
                        .setEventName(event)
                        .setEventValue(eventValue)
                        .build());
    }

    /**
     * Send SA log for an event
     *
     * @param event      event id
     */
    public static void sendSALog(final String event) {
        Log.d(TAG, "sendSALog screenID = " + mScreenId + ", event = " + event);

        if (!isSALogsInit) return;

        if (mScreenId == null || event == null) {
            Log.d(TAG, "sendSALog: screenID or event id is null ");
            return;
        }

        SamsungAnalytics.getInstance().sendLog(
                (new LogBuilders.EventBuilder())
                        .setScreenView(mScreenId)
                        .setEventName(event)
                        .build());
    }

    /**
     * Send SA log for status - Key and value
     * This is usually for settings page items - and its status
     * Send this to register setting Pref under Analytics
     * Call it from respective screen
     * Pass the map of items and its status
     *
     * @param key   map of item keys and their status values
     */
    public static void sendStatusSALog(final Map<String, Set<String>> key) {
        if (!isSALogsInit) return;
        // The map is passed through as given. Only the init check guards this call.
        SamsungAnalytics.getInstance().registerSettingPref(key);
    }

    /**
     * Set Screen id
     * Call this from respective screen
     *
     * @param screenID screen ID
     */
    public static void setSAScreenId(final String screenID) {

        Log.d(TAG, "setSAScreenId screenID = " + screenID);

        if (!isSALogsInit) return;

        // A null id keeps the previous screen id and sends no screen view.
        if (screenID == null) {
            Log.d(TAG, "setSAScreenId : screenID is null ");
            return;
        } else {
            mScreenId = screenID;
            SamsungAnalytics.getInstance().sendLog(
                    (new LogBuilders.ScreenViewBuilder())
                            .setScreenView(mScreenId)
                            .build());
        }
    }

}
