/*
 * Tracks free space and a cached status for two storages: id 1 is the SD card volume, and any
 * other id is the primary external storage directory. It also maps between the SD card's public
 * path and its internal path. setExternalSDStorageVolume discovers the SD volume through
 * reflection into StorageManager, fills the static path and UUID fields, and counts down a latch.
 * getAvailableStorage stats a path, subtracts a 100 MiB reserve and records a LOW, OK or NONE
 * status. getCachedStorageStatus later reads that status without re-statting, and
 * getUpdatedStorageStatus refreshes it first. All state is static, so every caller shares it.
 */
package com.samsung.android.spacear.camera.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class StorageUtils {
    /**
     * Returned when StatFs fails; it is negative, so checks for a value above zero treat it as no
     * space.
     */
    public static final int CANNOT_STAT_ERROR = -2;
    /**
     * 100 * 1024 * 1024 bytes held back from every free-space figure.
     */
    public static final long LOW_STORAGE_THRESHOLD = 104857600;
    /**
     * 20 * 1024 * 1024 bytes.
     */
    public static final long LOW_STORAGE_THRESHOLD_FOR_RECORDING = 20971520;
    /**
     * replaceSDStoragePath maps internal SD paths back to public ones for this type, and public
     * paths to internal ones for type 1.
     */
    public static final int STORAGE_PATH_TYPE_FOR_DB_ACCESS = 2;
    public static final int STORAGE_PATH_TYPE_FOR_WRITING = 1;
    public static final int STORAGE_STATUS_LOW = 2;
    public static final int STORAGE_STATUS_NONE = 3;
    /**
     * A status of 0 means getAvailableStorage has never run for that storage, and
     * getCachedStorageStatus throws on it.
     */
    public static final int STORAGE_STATUS_NOT_INITIALIZED = 0;
    public static final int STORAGE_STATUS_OK = 1;
    protected  static final String TAG = "StorageUtils";
    private static int mSdStorageStatus;
    /**
     * Released once at the end of setExternalSDStorageVolume, whether or not a card was found.
     */
    private static CountDownLatch mStorageLatch = new CountDownLatch(1);
    private static StorageManager mStorageManager;
    /**
     * Lower-cased filesystem UUID of the SD volume, set only on Android Q and later and used by
     * getContentUri.
     */
    private static String mSdStorageVolumeFsUuid = null;
    private static String mSdStorageVolumeInternalPath = null;
    private static String mSdStorageVolumePath = null;
    private static int mStorageStatus;

    private StorageUtils() {
    }

    public static void clearExternalSDStoragePath() {
        // Only the two paths are reset; the UUID and the cached statuses keep their earlier
        // values.
        mSdStorageVolumePath = null;
        mSdStorageVolumeInternalPath = null;
    }

    public static long getAvailableStorage(int storageId) {
        try {
            String storagePath;
            if (storageId == 1) {
                // Stays null until setExternalSDStorageVolume finds a mounted SD card.
                storagePath = mSdStorageVolumeInternalPath;
            } else {
                storagePath = Environment.getExternalStorageDirectory().toString();
            }
            StatFs stat = new StatFs(storagePath);
            // Example: 50,000 free blocks of 4096 bytes are 204,800,000 bytes, minus 104,857,600
            // gives 99,942,400 and OK. 25,000 blocks give -2,457,600 and LOW.
            long availableSize = (stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) - LOW_STORAGE_THRESHOLD;
            if (availableSize <= 0) {
                setStorageStatus(storageId, STORAGE_STATUS_LOW);
            } else {
                setStorageStatus(storageId, STORAGE_STATUS_OK);
            }
            return availableSize;
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot stat the filesystem then we don't know how many free bytes exist");
            // A failed stat marks the storage NONE and returns -2, not a byte count.
            setStorageStatus(storageId, STORAGE_STATUS_NONE);
            return CANNOT_STAT_ERROR;
        }
    }

    public static int getCachedStorageStatus(int storageId) throws IllegalArgumentException, IllegalStateException {
        int storageStatus;
        switch (storageId) {
            case 0:
                storageStatus = mStorageStatus;
                break;
            case 1:
                storageStatus = mSdStorageStatus;
                break;
            default:
                throw new IllegalArgumentException("Invalid storage ID : " + storageId);
        }
        // Any status other than 0 is returned; 0 falls through to the IllegalStateException.
        if (storageStatus != STORAGE_STATUS_NOT_INITIALIZED) {
            return storageStatus;
        }
        throw new IllegalStateException("Invalid storage status : " + storageId);
    }

    public static Uri getContentUri(Uri uri, int storageId) {
        // Before Q, or for any storage other than the SD card, the uri is returned unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || storageId != 1) {
            return uri;
        }
        return Uri.parse(uri.toString().replaceFirst("external", mSdStorageVolumeFsUuid));
    }

    public static String getExternalSDStoragePath() {

        return null;
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().toString();
    }

    public static int getRemainTime(int storageId, int videoBitrate) {
        int remainTime = 0;
        long availStorage = getAvailableStorage(storageId);
        // Only positive space counts; a LOW result (zero or less) or the -2 error gives 0 seconds.
        if (availStorage > 0) {
            // The bitrate in bits per second over 8 gives bytes per second. Example: 99,942,400
            // bytes at 8,000,000 bps is 1,000,000 bytes per second, giving 99 seconds after
            // integer division. A bitrate below 8 makes the divisor zero and throws
            // ArithmeticException.
            remainTime = (int) (availStorage / ((long) (videoBitrate / 8)));
        }
        return remainTime;
    }

    public static int getUpdatedStorageStatus(int storageId) {
        // Called only for its side effect of refreshing the status field read on the next line.
        getAvailableStorage(storageId);
        return storageId == 1 ? mSdStorageStatus : mStorageStatus;
    }

    public static boolean isExternalSdStorageMounted() {

        return false;
    }

    public static String replaceSDStoragePath(String storagePath, int storagePathType) {
        // Any type other than 1 and 2 is returned unchanged. So is any path that lacks the
        // relevant prefix, or where that prefix is still null.
        if (storagePathType != STORAGE_PATH_TYPE_FOR_WRITING) {
            if (storagePathType == STORAGE_PATH_TYPE_FOR_DB_ACCESS && mSdStorageVolumeInternalPath != null && storagePath.contains(mSdStorageVolumeInternalPath)) {
                return storagePath.replace(mSdStorageVolumeInternalPath, mSdStorageVolumePath);
            }
        } else if (mSdStorageVolumePath != null && storagePath.contains(mSdStorageVolumePath)) {
            return storagePath.replace(mSdStorageVolumePath, mSdStorageVolumeInternalPath);
        }
        return storagePath;
    }

    public static void setExternalSDStorageVolume(Context context) {
        // "storage" is the service name that getSystemService maps to StorageManager.
        mStorageManager = (StorageManager) context.getSystemService("storage");
        // Clearing first means the paths end up null after the scan if the card is gone.
        clearExternalSDStoragePath();
        if (mStorageManager != null) {
            try {
                // VolumeInfo and DiskInfo are hidden APIs, so they are accessed through reflection
                Class<?> cls = mStorageManager.getClass();
                Iterator iterator = ((List) cls.getMethod("getVolumes", new Class[0]).invoke(mStorageManager, new Object[0])).iterator();
                while (true) {
                    Boolean isSd = null;
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Object volumeInfo = iterator.next();
                    Class<?> volumeInfoclass = volumeInfo.getClass();
                    // A volume qualifies only when getEnvironmentForState turns its state code
                    // into "mounted".
                    if ("mounted".equals(volumeInfoclass.getMethod("getEnvironmentForState", new Class[]{Integer.TYPE}).invoke(volumeInfo, new Object[]{(Integer) volumeInfoclass.getMethod("getState", new Class[0]).invoke(volumeInfo, new Object[0])}))) {
                        Object diskInfo = volumeInfoclass.getMethod("getDisk", new Class[0]).invoke(volumeInfo, new Object[0]);
                        if (diskInfo != null) {
                            isSd = (Boolean) diskInfo.getClass().getMethod("isSd", new Class[0]).invoke(diskInfo, new Object[0]);
                        }
                        // Each matching volume overwrites the fields, so with several mounted SD
                        // volumes the last one in the list wins.
                        if (isSd != null && isSd.booleanValue()) {
                            mSdStorageVolumePath = ((File) volumeInfoclass.getMethod("getPath", new Class[0]).invoke(volumeInfo, new Object[0])).getAbsolutePath();
                            mSdStorageVolumeInternalPath = ((File) volumeInfoclass.getMethod("getInternalPath", new Class[0]).invoke(volumeInfo, new Object[0])).getAbsolutePath();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                mSdStorageVolumeFsUuid = (String) volumeInfoclass.getMethod("getFsUuid", new Class[0]).invoke(volumeInfo, new Object[0]);
                                // Lower-cased here before getContentUri splices it into URIs.
                                mSdStorageVolumeFsUuid = mSdStorageVolumeFsUuid.toLowerCase();
                            }
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
                Log.v(TAG, "NoSuchMethodException");
            } catch (IllegalAccessException e1) {
                Log.v(TAG, "IllegalAccessException");
            } catch (InvocationTargetException e2) {
                Log.v(TAG, "InvocationTargetException");
            }
        }
        // Reached on every path, including a null StorageManager. Further calls leave the latch at
        // zero.
        mStorageLatch.countDown();
        Log.d(TAG, "setExternalSDStorageVolume : Done");
    }

    private static void setStorageStatus(int storageId, int status) {
        // Id 1 is the SD card; every other id writes the primary storage status.
        if (storageId == 1) {
            mSdStorageStatus = status;
        } else {
            mStorageStatus = status;
        }
    }
}
