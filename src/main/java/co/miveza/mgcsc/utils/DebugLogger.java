package co.miveza.mgcsc.utils;

import android.util.Log;

/**
 * Level-gated logger; the level is an android.util.Log priority (3 logs debug and up, 5 keeps
 * quiet). v2.util.Logger2 and the static v2.log.Logger are this same logger under their names.
 */
public class DebugLogger {
    private static final String TAG = "Miveza";
    private int level;

    public DebugLogger(int level) {
        this.level = level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void debug(String msg, Object... args) {
        print(Log.DEBUG, msg, args);
    }

    public void log(String msg, Object... args) {
        print(Log.DEBUG, msg, args);
    }

    public void info(String msg, Object... args) {
        print(Log.INFO, msg, args);
    }

    private void print(int priority, String msg, Object... args) {
        if (priority >= level) {
            Log.println(priority, TAG, args.length == 0 ? msg : String.format(msg, args));
        }
    }
}
