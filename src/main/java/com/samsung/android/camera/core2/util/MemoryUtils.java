/*
 * Classifies the device by total RAM into a level computed once and cached. ImageReader buffer
 * counts are derived from that level. It also answers low-memory questions through
 * ActivityManager.MemoryInfo.
 */
package com.samsung.android.camera.core2.util;

import android.app.ActivityManager;

import com.samsung.android.camera.core2.CamCapability;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * RAM tier of the device and the buffer counts that follow from it.
 * Levels: 0 (up to 2 GB), 1 (3 GB), 2 (4 GB), 3 (6 GB), 4 (more).
 */
public class MemoryUtils {
    private static final CLog.Tag TAG = new CLog.Tag(MemoryUtils.class.getSimpleName());
    private static final long GB = 1024L * 1024L * 1024L;
    private static int sDeviceMemoryLevel = -1;

    public static synchronized int getDeviceMemoryLevel() {
        // -1 means not computed yet. The synchronized method makes the first caller read the file
        // once.
        if (sDeviceMemoryLevel < 0) {
            long total = readTotalMemory();
            // The bounds are inclusive, so exactly 2 GB is level 0 and 3.5 GB is level 2.
            if (total <= 2 * GB) {
                sDeviceMemoryLevel = 0;
            } else if (total <= 3 * GB) {
                sDeviceMemoryLevel = 1;
            } else if (total <= 4 * GB) {
                sDeviceMemoryLevel = 2;
            } else if (total <= 6 * GB) {
                sDeviceMemoryLevel = 3;
            } else {
                sDeviceMemoryLevel = 4;
            }
            CLog.i(TAG, "getDeviceMemoryLevel - total %d, level %d", total, sDeviceMemoryLevel);
        }
        return sDeviceMemoryLevel;
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(ActivityManager activityManager) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // A null manager leaves MemoryInfo at its defaults, with lowMemory false and availMem 0.
        // isNeedDeinitSolution then gives false and isAvailableMemoryEnough gives false.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        return memoryInfo;
    }

    /**
     * @return true when the system is low on memory, so heavy solutions should be deinitialized
     */
    public static boolean isNeedDeinitSolution(ActivityManager activityManager) {
        return getMemoryInfo(activityManager).lowMemory;
    }

    /**
     * @return true when available memory is above twice the low-memory threshold
     */
    public static boolean isAvailableMemoryEnough(ActivityManager activityManager) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(activityManager);
        // Example with a threshold of 200 MB: 450 MB available gives true, while 350 MB gives
        // false.
        return !memoryInfo.lowMemory && memoryInfo.availMem > 2 * memoryInfo.threshold;
    }

    public static int getYuvImageReaderMaxBufferCount() {
        return getDeviceMemoryLevel() >= 3 ? 5 : 3;
    }

    public static int getRawImageReaderMaxBufferCount(CamCapability capability) {
        return getDeviceMemoryLevel() >= 3 ? 3 : 2;
    }

    private static long readTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // The line states kilobytes, so every non-digit is stripped and the number is
                    // multiplied by 1024 to get bytes.
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024L;
                }
            }
        } catch (IOException | NumberFormatException e) {
            CLog.w(TAG, "readTotalMemory - " + e);
        }
        // Used when the file cannot be read. It is the VM heap limit, which is far below physical
        // RAM, so the device falls into a low level.
        return Runtime.getRuntime().maxMemory();
    }
}
