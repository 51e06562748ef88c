/*
 * Sends every message to Android's log under one fixed tag and puts the caller's Tag in brackets
 * at the front of the text. Each level method builds its text through compose. compose formats
 * only when arguments are given and keeps the raw message if formatting throws, so a bad pattern
 * still logs.
 */
package com.samsung.android.camera.core2.util;

import android.util.Log;

import java.util.Locale;

/**
 * Tagged wrapper of {@link android.util.Log}. Messages with arguments are formatted with
 * String.format.
 */
public class CLog {
    private static final String LOG_TAG = "CameraCore2";
    public static final Tag PERFORMANCE_TAG = new Tag("Performance");

    /**
     * Asks Log about the shared LOG_TAG, not about a per-class Tag, so the answer is the same for
     * every caller.
     */
    public static boolean isCLoggable(int level) {
        return Log.isLoggable(LOG_TAG, level);
    }

    public static void v(Tag tag, String msg, Object... args) {
        Log.v(LOG_TAG, compose(tag, msg, args));
    }

    public static void d(Tag tag, String msg, Object... args) {
        Log.d(LOG_TAG, compose(tag, msg, args));
    }

    public static void i(Tag tag, String msg, Object... args) {
        Log.i(LOG_TAG, compose(tag, msg, args));
    }

    public static void w(Tag tag, String msg, Object... args) {
        Log.w(LOG_TAG, compose(tag, msg, args));
    }

    /**
     * Java chooses this overload over the varargs one when the third argument is a Throwable. The
     * exception is then logged with its stack trace and is not used as a format argument.
     */
    public static void w(Tag tag, String msg, Throwable tr) {
        Log.w(LOG_TAG, compose(tag, msg), tr);
    }

    public static void e(Tag tag, String msg, Object... args) {
        Log.e(LOG_TAG, compose(tag, msg, args));
    }

    public static void e(Tag tag, String msg, Throwable tr) {
        Log.e(LOG_TAG, compose(tag, msg), tr);
    }

    private static String compose(Tag tag, String msg, Object... args) {
        String text = msg;
        if (args != null && args.length > 0) {
            try {
                // Locale.UK keeps the decimal point fixed whatever the device locale, so %.1f of
                // 1.5 always gives "1.5".
                text = String.format(Locale.UK, msg, args);
            } catch (RuntimeException e) {
                text = msg;
            }
        }
        return "[" + tag + "] " + text;
    }

    /**
     * Log tag of one class or object.
     */
    public static class Tag {
        private final String mTag;

        public Tag(String tag) {
            mTag = tag;
        }

        @Override
        public String toString() {
            return mTag;
        }
    }
}
