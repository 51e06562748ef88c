/*
 * Reads and writes single values in the app's default shared preferences, with one load, save and
 * remove overload per stored type. Values written here are the same ones that preference screens
 * bound to that file read. Each call fetches the preferences again, and each write commits through
 * its own editor with apply.
 */
package com.samsung.android.spacear.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Set;

/**
 * Reads and writes the app's settings in the default shared preferences, which the setting screens use too.
 */
public class SharedPreferencesHelper {
    /**
     * The private constructor leaves only the static helpers.
     */
    private SharedPreferencesHelper() {
    }

    /**
     * The default preferences file depends on the package, not on the Context, so any Context of
     * the app reaches the same file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The overload is chosen by the static type of defaultValue: a literal 0 calls getInt, while
     * 0L calls getLong. Reading a key that was stored as another type makes the platform throw
     * ClassCastException.
     */
    public static boolean loadPreferences(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static int loadPreferences(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static long loadPreferences(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static float loadPreferences(Context context, String key, float defaultValue) {
        return getPreferences(context).getFloat(key, defaultValue);
    }

    public static String loadPreferences(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * The platform forbids changing the returned set, so callers must copy it before editing.
     */
    public static Set<String> loadPreferences(Context context, String key, Set<String> defaultValue) {
        return getPreferences(context).getStringSet(key, defaultValue);
    }

    /**
     * apply updates memory at once, so an immediately following load sees the new value; the disk
     * write happens later and reports no result.
     */
    public static void savePreferences(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void savePreferences(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void savePreferences(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static void savePreferences(Context context, String key, float value) {
        getPreferences(context).edit().putFloat(key, value).apply();
    }

    public static void savePreferences(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void savePreferences(Context context, String key, Set<String> value) {
        getPreferences(context).edit().putStringSet(key, value).apply();
    }

    /**
     * Once the key is removed, later loads return the caller's default value.
     */
    public static void removePreferences(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
