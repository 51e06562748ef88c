/*
 * Stand-in for Samsung's SemFloatingFeature (device feature flags of the Samsung framework),
 * which no registry serves. Values come from the device's floating-feature file when it exists
 * (<SEC_FLOATING_FEATURE_...>value</...> entries), or from the file that the system property
 * sem.floating_feature.file names; anything absent reads as its default.
 */
package com.samsung.android.feature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SemFloatingFeature {
    private static final String FEATURE_FILE = "/system/etc/floating_feature.xml";
    private static SemFloatingFeature sInstance;
    private final Map<String, String> mFeatures = new HashMap<>();

    private SemFloatingFeature() {
        File file = new File(System.getProperty("sem.floating_feature.file", FEATURE_FILE));
        if (file.canRead()) {
            try {
                String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("<(SEC_FLOATING_FEATURE_\\w+)>([^<]*)</\\1>").matcher(xml);
                while (m.find()) {
                    mFeatures.put(m.group(1), m.group(2).trim());
                }
            } catch (Exception ignored) {
                // an unreadable file gives no features
            }
        }
    }

    public static synchronized SemFloatingFeature getInstance() {
        if (sInstance == null) {
            sInstance = new SemFloatingFeature();
        }
        return sInstance;
    }

    public String getString(String tag) {
        return getString(tag, "");
    }

    public String getString(String tag, String defaultValue) {
        String value = mFeatures.get(tag);
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(String tag) {
        return getBoolean(tag, false);
    }

    public boolean getBoolean(String tag, boolean defaultValue) {
        String value = mFeatures.get(tag);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
