/*
 * Keeps a rolling in-memory buffer of recent log lines and writes it to a timestamped file only
 * when an error is logged. Every level formats its line into CACHE and forwards the call to CLog,
 * and debug and verbose calls first check CLog.isCLoggable. Each e() call then flushes the whole
 * buffer, so up to 200 earlier lines of any level reach the file as context for the error.
 * cachePLog, flushPLogToFile and removeExceededPLogFiles are synchronized on the class, so the
 * shared deque and file path are touched by one thread at a time. removeExceededPLogFiles keeps
 * only the newest log files in the directory.
 */
package com.samsung.android.camera.core2.processor.util;

import android.os.Process;
import android.util.Log;

import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FileUtils;

import java.io.BufferedWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class PLog {

    private static final CLog.Tag TAG = new CLog.Tag("PLog");
    private static final Path SECURE_DIRECTORY_PATH = Paths.get("/data/sec/log");
    private static final int FILE_MAX_STORE_COUNT = 20;
    private static final int CACHE_MAX_SIZE = 200;
    /**
     * Holds at most CACHE_MAX_SIZE formatted lines, oldest first; it is emptied only after a write
     * succeeds.
     */
    private static final Deque<String> CACHE = new ArrayDeque<>(CACHE_MAX_SIZE);

    /**
     * Created lazily on the first flush and then reused for the rest of the process, so one file
     * collects every flush.
     */
    private static Path mFilePath;

    public static void e(CLog.Tag tag, String message) {
        cachePLog(tag, "E", message);
        // Caching before flushing ensures the error line itself is written together with the
        // context that came before it.
        flushPLogToFile();
        CLog.e(tag, message);
    }

    public static void e(CLog.Tag tag, String message, Throwable tr) {
        cachePLog(tag, "E", message);
        flushPLogToFile();
        CLog.e(tag, message, tr);
    }

    public static void e(CLog.Tag tag, String format, Object... args) {
        cachePLog(tag, "E", String.format(Locale.UK, format, args));
        flushPLogToFile();
        CLog.e(tag, format, args);
    }

    public static void w(CLog.Tag tag, String message) {
        cachePLog(tag, "W", message);
        CLog.w(tag, message);
    }

    public static void w(CLog.Tag tag, String message, Throwable tr) {
        cachePLog(tag, "W", message);
        CLog.w(tag, message, tr);
    }

    public static void w(CLog.Tag tag, String format, Object... args) {
        cachePLog(tag, "W", String.format(Locale.UK, format, args));
        CLog.w(tag, format, args);
    }

    public static void i(CLog.Tag tag, String message) {
        cachePLog(tag, "I", message);
        CLog.i(tag, message);
    }

    public static void i(CLog.Tag tag, String message, Throwable tr) {
        cachePLog(tag, "I", message);
        CLog.i(tag, message, tr);
    }

    public static void i(CLog.Tag tag, String format, Object... args) {
        cachePLog(tag, "I", String.format(Locale.UK, format, args));
        CLog.i(tag, format, args);
    }

    public static void d(CLog.Tag tag, String message) {
        // When debug logging is off, nothing is cached either, so these lines never reach the
        // file.
        if (CLog.isCLoggable(Log.DEBUG)) {
            cachePLog(tag, "D", message);
            CLog.d(tag, message);
        }
    }

    public static void d(CLog.Tag tag, String message, Throwable tr) {
        if (CLog.isCLoggable(Log.DEBUG)) {
            cachePLog(tag, "D", message);
            CLog.d(tag, message, tr);
        }
    }

    public static void d(CLog.Tag tag, String format, Object... args) {
        if (CLog.isCLoggable(Log.DEBUG)) {
            cachePLog(tag, "D", String.format(Locale.UK, format, args));
            CLog.d(tag, format, args);
        }
    }

    public static void v(CLog.Tag tag, String message) {
        if (CLog.isCLoggable(Log.VERBOSE)) {
            cachePLog(tag, "V", message);
            CLog.v(tag, message);
        }
    }

    public static void v(CLog.Tag tag, String message, Throwable tr) {
        if (CLog.isCLoggable(Log.VERBOSE)) {
            cachePLog(tag, "V", message);
            CLog.v(tag, message, tr);
        }
    }

    public static void v(CLog.Tag tag, String format, Object... args) {
        if (CLog.isCLoggable(Log.VERBOSE)) {
            cachePLog(tag, "V", String.format(Locale.UK, format, args));
            CLog.v(tag, format, args);
        }
    }

    private static synchronized void cachePLog(CLog.Tag tag, String level, String message) {
        // FIFO
        if (CACHE.size() >= CACHE_MAX_SIZE) {
            CACHE.poll();
        }
        // Uses the device's default time zone, unlike DBLog's UTC stamps. The line holds the time,
        // pid, tid, a one-letter level, the tag, then the message with a platform line separator.
        CACHE.add(String.format(Locale.UK, "%s %d %d %s %s: %s%n",
                new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.UK).format(Calendar.getInstance().getTime()),
                Process.myPid(),
                Process.myTid(),
                level,
                tag,
                message
        ));
    }

    /**
     * Writes the buffered lines in order and then empties the buffer.
     */
    private static synchronized void flushPLogToFile() {
        if (CACHE.isEmpty()) {
            return;
        }

        // If creating the file fails, mFilePath stays null and the cache is kept, so the next
        // error log tries to create the file again.
        if (mFilePath == null) {
            try {
                FileUtils.createDirectories(SECURE_DIRECTORY_PATH, "rwxrwx--x");
                // The second-resolution timestamp in the name sorts lexicographically in time
                // order, which removeExceededPLogFiles relies on.
                mFilePath = FileUtils.createFile(SECURE_DIRECTORY_PATH.resolve(String.format("camera_log-%s.txt",
                        new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.UK).format(Calendar.getInstance().getTime())
                )), "rw-rw----");
            } catch (Exception e) {
                CLog.e(TAG, "flushPLogToFile is failed : " + e);
                return;
            }
        }

        try (BufferedWriter writer = Files.newBufferedWriter(mFilePath,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND)) {
            for (String log : CACHE) {
                writer.append(log);
            }
            // The cache is cleared only after every line has been appended; if an exception is
            // thrown before this point, the lines stay and are written again on the next flush.
            CACHE.clear();
        } catch (Exception e) {
            CLog.w(TAG, "flushPLogToFile is failed : " + e);
        }
    }

    /**
     * Deletes all but the FILE_MAX_STORE_COUNT newest camera_log-* files. With 23 matching files,
     * the 21st to 23rd in reverse-sorted order, which are the three oldest, are removed.
     */
    public static synchronized void removeExceededPLogFiles() {
        if (!Files.exists(SECURE_DIRECTORY_PATH)) return;
        PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:camera_log-*");
        AtomicInteger count = new AtomicInteger();
        try (Stream<Path> walk = Files.walk(SECURE_DIRECTORY_PATH)) {
            // Files.walk yields the start directory first, and skip(1) drops it; the glob is
            // matched against the file name only.
            walk.skip(1)
                    .filter(path -> pathMatcher.matches(path.getFileName()))
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        // The counter runs in sorted order, so the first 20 paths, the newest, are
                        // kept.
                        if (count.incrementAndGet() > FILE_MAX_STORE_COUNT) FileUtils.deleteFiles(path);
                    });
        } catch (Exception e) {
            w(TAG, "removeExceededPLogFiles is failed : " + e);
        }
    }

}
