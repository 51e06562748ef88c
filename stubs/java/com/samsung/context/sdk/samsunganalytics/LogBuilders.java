/* Stand-in: the Samsung Analytics SDK's log builders: an event or a screen view, built into the map
   that SamsungAnalytics.sendLog takes. */
package com.samsung.context.sdk.samsunganalytics;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LogBuilders {
    public static class EventBuilder {
        private final Map<String, String> mLog = new HashMap<>();

        public EventBuilder setScreenView(String screenId) {
            mLog.put("screen", screenId);
            return this;
        }

        public EventBuilder setEventName(String eventId) {
            mLog.put("event", eventId);
            return this;
        }

        public EventBuilder setEventValue(long value) {
            mLog.put("value", String.valueOf(value));
            return this;
        }

        public EventBuilder setDimension(Map<String, String> dimension) {
            mLog.put("dimension", new JSONObject(dimension).toString());
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> log = new HashMap<>(mLog);
            log.put("type", "event");
            return log;
        }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> mLog = new HashMap<>();

        public ScreenViewBuilder setScreenView(String screenId) {
            mLog.put("screen", screenId);
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> log = new HashMap<>(mLog);
            log.put("type", "screen");
            return log;
        }
    }
}
