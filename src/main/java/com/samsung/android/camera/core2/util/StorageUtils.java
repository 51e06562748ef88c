package com.samsung.android.camera.core2.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * This utility class provides functionality related to storage
 */
public class StorageUtils {
    /**
     * Low storage threshold of 200 MB
     */
    private static final long LOW_STORAGE_THRESHOLD = 1024 * 1024 * 200;

    public static long getAvailableInternalStorage() {
        // Available space minus the 200 MB low storage threshold
        final StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().toString());
        // Measures the volume holding the external storage directory. The result is negative when
        // less than 200 MB is free.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() - LOW_STORAGE_THRESHOLD;
    }
}
