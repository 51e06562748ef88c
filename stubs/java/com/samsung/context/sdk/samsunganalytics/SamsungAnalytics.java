/* Stand-in: the Samsung Analytics SDK. The SDK keeps logs in a local queue for its upload service; the
   upload service is Samsung's server and is not rebuilt. Here the queue is a file of JSON lines,
   files/samsung_analytics/<tracking id>.log in the app's data directory, and nothing uploads it. */
package com.samsung.context.sdk.samsunganalytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SamsungAnalytics {
    private static final String TAG = "SamsungAnalytics";
    private static SamsungAnalytics sInstance;

    private final Application mApplication;
    private final Configuration mConfiguration;

    private SamsungAnalytics(Application application, Configuration configuration) {
        mApplication = application;
        mConfiguration = configuration;
    }

    public static synchronized void setConfiguration(Application application, Configuration configuration) {
        if (application == null || configuration == null || configuration.trackingId == null) {
            throw new IllegalArgumentException("application, configuration and tracking id are required");
        }
        sInstance = new SamsungAnalytics(application, configuration);
    }

    /** Throws until setConfiguration has run, as the app must configure the SDK first. */
    public static synchronized SamsungAnalytics getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("SamsungAnalytics is not configured");
        }
        return sInstance;
    }

    /** Logs a screen view, named after the activity, each time an activity comes to the front. */
    public SamsungAnalytics enableAutoActivityTracking() {
        mApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                sendLog(new LogBuilders.ScreenViewBuilder().setScreenView(activity.getClass().getSimpleName()).build());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return this;
    }

    /** Queues one log; returns 0 when it is queued, -1 when it is empty or can't be written. */
    public int sendLog(Map<String, String> log) {
        if (log == null || log.isEmpty()) {
            return -1;
        }
        JSONObject entry = new JSONObject(log);
        try {
            entry.put("tid", mConfiguration.trackingId);
            entry.put("version", mConfiguration.version);
            entry.put("time", System.currentTimeMillis());
        } catch (org.json.JSONException e) {
            return -1;
        }
        return append(entry);
    }

    /** Queues the status of the app's settings: each setting key with its values. */
    public void registerSettingPref(Map<String, Set<String>> settings) {
        if (settings == null) {
            return;
        }
        Map<String, String> log = new HashMap<>();
        log.put("type", "settings");
        for (Map.Entry<String, Set<String>> setting : settings.entrySet()) {
            log.put(setting.getKey(), new JSONArray(setting.getValue()).toString());
        }
        sendLog(log);
    }

    private synchronized int append(JSONObject entry) {
        File dir = new File(mApplication.getFilesDir(), "samsung_analytics");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return -1;
        }
        try (Writer out = new FileWriter(new File(dir, mConfiguration.trackingId + ".log"), true)) {
            out.write(entry.toString());
            out.write('\n');
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "sendLog: " + e);
            return -1;
        }
    }
}
