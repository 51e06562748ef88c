/*
 * Mirrors database log calls: each public method sends its text to the matching PLog level and
 * also appends a line to a per-user text file through a java.util.logging Logger. The static
 * initializer builds that Logger once, when the class is first loaded, so every later call shares
 * one file handler. Query overloads record the type, the Uri and the message. Format overloads
 * record the tag and the formatted text, and Throwable overloads record the message with the stack
 * frames. If setup fails, mDBLogger stays null, each file write throws inside its try block, and
 * only a PLog warning is left.
 */
package com.samsung.android.camera.core2.processor.util;

import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.os.UserHandle;

import com.samsung.android.camera.core2.util.CLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class DBLog {
    /**
     * Byte limit handed to the FileHandler; with a file count of one, no numbered backup files are
     * kept.
     */
    private static final int LOG_FILE_SIZE_LIMIT = 10485760; // 10MB

    private static final CLog.Tag TAG = new CLog.Tag("DBLog");
    private static final String SECURE_DBLOG_DIRECTORY_PATH = "/data/sec/log";
    /**
     * Assigned only by createLogFile; stays null if that setup throws.
     */
    private static Logger mDBLogger;
    /**
     * Reused by the formatter for every record instead of allocating a new Date per line.
     */
    private static final Date mDate = new Date();

    public enum QueryType {
        INSERT,
        UPDATE,
        DELETE
    }

    static {
        // Runs once per class loader, before any logging method can be called.
        createLogFile();
    }

    public static void e(CLog.Tag tag, QueryType type, Uri uri, String message) {
        // Logcat and PLog get the type, Uri and message joined by spaces, while the file line
        // built by log() leaves out a null message.
        PLog.e(tag, type.toString() + " " + uri + " " + message);
        log(type, uri, message);
    }
    public static void e(CLog.Tag tag, String message, Throwable tr) {
        PLog.e(tag, message, tr);
        try {
            // Only the stack frames are written here, not the Throwable's own message or class
            // name.
            mDBLogger.log(Level.SEVERE, message + ": " + Arrays.toString(tr.getStackTrace()));
        } catch (Exception e) {
            PLog.w(TAG, "e log is failed : " + e);
        }
    }
    public static void e(CLog.Tag tag, String format, Object... args) {
        PLog.e(tag, format, args);
        log(tag, format, args);
    }


    public static void i(CLog.Tag tag, QueryType type, Uri uri, String message) {
        PLog.i(tag, type.toString() + " " + uri + " " + message);
        log(type, uri, message);
    }
    public static void i(CLog.Tag tag, String message, Throwable tr) {
        PLog.i(tag, message, tr);
        try {
            mDBLogger.log(Level.SEVERE, message + ": " + Arrays.toString(tr.getStackTrace()));
        } catch (Exception e) {
            PLog.w(TAG, "e log is failed : " + e);
        }
    }
    public static void i(CLog.Tag tag, String format, Object... args) {
        PLog.i(tag, format, args);
        log(tag, format, args);
    }

    public static void v(CLog.Tag tag, QueryType type, Uri uri, String message) {
        PLog.v(tag, type.toString() + " " + uri + " " + message);
        log(type, uri, message);
    }
    public static void v(CLog.Tag tag, String message, Throwable tr) {
        PLog.v(tag, message, tr);
        try {
            mDBLogger.log(Level.SEVERE, message + ": " + Arrays.toString(tr.getStackTrace()));
        } catch (Exception e) {
            PLog.w(TAG, "e log is failed : " + e);
        }
    }
    public static void v(CLog.Tag tag, String format, Object... args) {
        PLog.v(tag, format, args);
        log(tag, format, args);
    }

    public static void d(CLog.Tag tag, QueryType type, Uri uri, String message) {
        PLog.d(tag, type.toString() + " " + uri + " " + message);
        log(type, uri, message);
    }
    public static void d(CLog.Tag tag, String message, Throwable tr) {
        PLog.d(tag, message, tr);
        try {
            mDBLogger.log(Level.SEVERE, message + ": " + Arrays.toString(tr.getStackTrace()));
        } catch (Exception e) {
            PLog.w(TAG, "e log is failed : " + e);
        }
    }
    public static void d(CLog.Tag tag, String format, Object... args) {
        PLog.d(tag, format, args);
        log(tag, format, args);
    }

    /**
     * A null message is left out rather than printed: UPDATE with a Uri and a null message gives
     * "UPDATE <uri>". A null Uri is appended as "null".
     */
    private static void log(QueryType type, Uri uri, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append(type).append(" ");
        sb.append(uri);
        if (message != null) {
            sb.append(" ");
            sb.append(message);
        }
        String msg = sb.toString();
        try {
            // A null logger makes this throw NullPointerException, which the catch turns into a
            // warning.
            mDBLogger.log(Level.INFO, msg);
        } catch (Exception e) {
            PLog.w(TAG, "log is failed : " + e);
        }
    }

    /**
     * Locale.UK fixes the number and date formatting in the file, whatever the device locale is.
     */
    private static void log(CLog.Tag tag, String format, Object... args) {
        String msg = String.format(Locale.UK, format, args);
        try {
            mDBLogger.log(Level.INFO, tag.toString() + " " + msg);
        } catch (Exception e) {
            PLog.w(TAG, "log is failed : " + e);
        }
    }

    private static void createLogFile() {
        try {
            PLog.i(TAG, "DBLog - createLogFile start");

            // The user id prefixes the file name, so each user gets a separate file in the shared
            // directory.
            int currentUserId = UserHandle.semGetMyUserId();

            final File dbLogFile = new File(SECURE_DBLOG_DIRECTORY_PATH, currentUserId + "_com.samsung.android.camera.core2.database.txt");
            final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS ", Locale.UK);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Append mode keeps earlier lines when the process restarts, instead of truncating the
            // file.
            FileHandler fh = new FileHandler(dbLogFile.getAbsolutePath(), LOG_FILE_SIZE_LIMIT, 1, true);

            fh.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord logRecord) {
                    // Each line is a UTC timestamp ending in a space, then Binder.getCallingUid(),
                    // the thread id, the message and a newline.
                    mDate.setTime(System.currentTimeMillis());
                    return dateFormat.format(mDate) + Binder.getCallingUid() + " " + Process.myTid() + " " + logRecord.getMessage() + "\n";
                }
            });

            Set<PosixFilePermission> filePermissions = PosixFilePermissions.fromString("rw-rw----");
            // The FileHandler constructor has already created the file, so it exists when its mode
            // is set to owner and group read/write only.
            Files.setPosixFilePermissions(Paths.get(dbLogFile.getAbsolutePath()), filePermissions);

            mDBLogger = Logger.getLogger("DBLog");
            mDBLogger.addHandler(fh);
            // Without this, records would also reach the root logger's handlers, such as the
            // console.
            mDBLogger.setUseParentHandlers(false);
            PLog.i(TAG, "DBLog - createLogFile end");
        } catch (Exception e) {
            // Setup errors are swallowed here; the exception text is not logged.
            PLog.d(TAG, "DBLog createLogFile is failed");
        }

    }
}
