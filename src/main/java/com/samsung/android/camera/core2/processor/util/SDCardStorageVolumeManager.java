/*
 * Records which removable, mounted storage volume is present, so file paths can be tagged as on or
 * off the SD card. The path and lowercase UUID live in static fields shared by all instances and
 * guarded by one lock. An instance, which needs a Context for StorageManager, fills them through
 * refreshSDCardStorageVolumeInfo; the static readers and SDCardStorageAwareFile only consult them.
 * Until a refresh runs, every file is classified as not on the SD card.
 */
package com.samsung.android.camera.core2.processor.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.samsung.android.camera.core2.util.CLog;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;

public class SDCardStorageVolumeManager {

    private static final CLog.Tag TAG = new CLog.Tag(SDCardStorageVolumeManager.class.getSimpleName());
    /**
     * Guards both static fields, so readers never see a path from one refresh paired with a UUID
     * from another.
     */
    private static final Object mSdCardStorageVolumeLock = new Object();
    private static String mSdCardStorageVolumePath;
    private static String mSdCardStorageVolumeFsUuid;

    private final StorageManager mStorageManager;

    public SDCardStorageVolumeManager(Context context) {
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * Returns null before the first refresh, when no removable volume is mounted, or when that
     * volume reports no UUID.
     */
    public static String getSdCardStorageVolumeFsUuid() {
        synchronized (mSdCardStorageVolumeLock) {
            return mSdCardStorageVolumeFsUuid;
        }
    }

    public static boolean isSdCardStorageVolumeInfoLoaded() {
        synchronized (mSdCardStorageVolumeLock) {
            // Returns false when a volume was found but its UUID was null.
            return mSdCardStorageVolumePath != null && mSdCardStorageVolumeFsUuid != null;
        }
    }

    private static boolean isSDCardStoragePath(Path path) {
        synchronized (mSdCardStorageVolumeLock) {
            // Path.startsWith compares whole name elements, so a volume path "/a/b" matches
            // "/a/b/c" but not "/a/bc".
            return mSdCardStorageVolumePath != null && path.startsWith(mSdCardStorageVolumePath);
        }
    }

    public void refreshSDCardStorageVolumeInfo() {
        synchronized (mSdCardStorageVolumeLock) {
            // Cleared first so that an unmounted card leaves both fields null rather than stale.
            mSdCardStorageVolumePath = null;
            mSdCardStorageVolumeFsUuid = null;
            for (StorageVolume storageVolume : mStorageManager.getStorageVolumes()) {
                // If several volumes qualify, the fields keep the values of the last one in the
                // list.
                if (Environment.MEDIA_MOUNTED.equals(storageVolume.getState()) && storageVolume.isRemovable()) {
                    mSdCardStorageVolumePath = storageVolume.semGetPath();
                    String uuid = storageVolume.getUuid();
                    if (uuid != null) {
                        // Lowercased with a fixed locale so the stored UUID does not depend on
                        // device language rules.
                        mSdCardStorageVolumeFsUuid = uuid.toLowerCase(Locale.UK);
                    }
                }
            }
            if (mSdCardStorageVolumePath != null ||
                    mSdCardStorageVolumeFsUuid != null) {
                PLog.i(TAG, "refreshSDCardStorageVolumeInfo - SdCardStorageVolumePath %s, SdCardStorageVolumeFsUuid %s",
                        mSdCardStorageVolumePath, mSdCardStorageVolumeFsUuid);
            }
        }
    }

    /**
     * Classifies a File once, at construction; a later refresh does not update
     * isSDCardStorageFile.
     */
    public static class SDCardStorageAwareFile {
        public final File file;
        public final Path path;
        public final boolean isSDCardStorageFile;

        public SDCardStorageAwareFile(File file) {
            this.file = file;
            this.path = file.toPath();
            this.isSDCardStorageFile = isSDCardStoragePath(file.toPath());
        }
    }
}
