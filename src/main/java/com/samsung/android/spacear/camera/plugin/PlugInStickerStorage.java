/*
 * Keeps one process-wide, insertion-ordered registry of sticker packages keyed by package name,
 * where each package owns its own ordered map of sticker items keyed by sticker name. The registry
 * is filled all at once by refreshAllStickers or one sticker at a time through addSticker. It is
 * reordered by rearrangeStickers and pruned by removeStickerPackage or clear. Lookups walk
 * packages in registry order, then stickers in insertion order, and return the first match. Each
 * method that reads or changes the registry or a package's sticker list locks the static map
 * itself, so all of them share one monitor; the two new-sticker flags are plain static fields
 * outside that lock.
 */
package com.samsung.android.spacear.camera.plugin;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class PlugInStickerStorage {
    public static final int STICKER_ID_CHARACTER_DOWNLOAD = 1000;
    public static final int STICKER_ID_CHARACTER_PRELOAD = 100;
    public static final int STICKER_ID_GIF = 900;
    public static final int STICKER_ID_MY_EMOJI = 800;
    public static final String STICKER_SCENE_TYPE_AVATAR = "avatar";
    public static final String STICKER_SCENE_TYPE_MODE_FACE = "supported_face";
    public static final String STICKER_SCENE_TYPE_MODE_MASK = "supported_mask";
    public static final String STICKER_SCENE_TYPE_MODE_MIRROR = "supported_bodytracking";
    public static final String STICKER_SCENE_TYPE_MODE_PLAY = "supported_motionfigure";
    public static final String STICKER_SCENE_TYPE_MODE_SCENE = "supported_basic";
    public static final String STICKER_SCENE_TYPE_SOUND = "sound";
    private static final String TAG = "PlugInStickerStorage";
    /**
     * Maps package name to package. Its insertion order is the order lookups scan and the order
     * rearrangeStickers rewrites. It is also the monitor for the whole class, including every
     * package's sticker list.
     */
    private static final LinkedHashMap<String, StickerPackage> mStickerPackageMap = new LinkedHashMap<>();
    public static boolean mIsNewStickerUploadedInServer = false;
    public static boolean mIsNewStickerDownloadedInCamera = false;

    public static class StickerPackage {
        /**
         * Maps sticker name to item; putting an existing name replaces the item but keeps its
         * original position. It is guarded by the class-wide registry lock, not by this package.
         */
        private LinkedHashMap<String, StickerItem> stickerList = new LinkedHashMap<>();
        public final String type;
        public final String packageName;
        public final boolean isPreloaded;
        /**
         * The representative images are the given arrays, stored without copying, and like their
         * resource ids they stay mutable after construction.
         */
        public byte[] representativeNormalResource;
        public byte[] representativePressedResource;
        public int representativeNormalResourceId;
        public int representativePressedResourceId;
        public final String contentName;
        public final String cpName;
        public final String mainDescription;
        public final int order;
        public final int version;

        public StickerPackage(String type, String packageName, boolean isPreloaded,
                              byte[] nRepresentativeResource, byte[] pRepresentativeResource,
                              int nRepresentativeResourceId, int pRepresentativeResourceId,
                              String contentName, String cpName, String mainDescription,
                              int order, int version) {
            this.type = type;
            this.packageName = packageName;
            this.isPreloaded = isPreloaded;
            this.representativeNormalResource = nRepresentativeResource;
            this.representativePressedResource = pRepresentativeResource;
            this.representativeNormalResourceId = nRepresentativeResourceId;
            this.representativePressedResourceId = pRepresentativeResourceId;
            this.contentName = contentName;
            this.cpName = cpName;
            this.mainDescription = mainDescription;
            this.order = order;
            this.version = version;
        }

        /**
         * Takes the registry lock even for a package not yet registered, so filling a package and
         * reading the registry exclude each other.
         */
        public void addSticker(String stickerName, StickerItem item) {
            synchronized(mStickerPackageMap) {
                stickerList.put(stickerName, item);
            }
        }

        /**
         * Returns the live map, not a copy; the lock only covers reading the field, so the
         * caller's iteration happens outside it.
         */
        public LinkedHashMap<String, StickerItem> getStickerList() {
            synchronized(mStickerPackageMap) {
                return stickerList;
            }
        }
    }

    public static class StickerItem {
        public final String type;
        public final String packageName;
        public final String stickerName;
        /**
         * The only non-final field here, so a thumbnail can be replaced after the item is
         * registered.
         */
        public Bitmap thumbnailBitmap;
        public final int id;
        public final String sceneType;
        public final String description;
        public final boolean isPreload;
        public final int order;

        public StickerItem(String type, String packageName, String stickerName, Bitmap thumbnailBitmap,
                           int id, String sceneType, String description, boolean isPreload, int order) {
            this.type = type;
            this.packageName = packageName;
            this.stickerName = stickerName;
            this.thumbnailBitmap = thumbnailBitmap;
            this.id = id;
            this.sceneType = sceneType;
            this.description = description;
            this.isPreload = isPreload;
            this.order = order;
        }

        public boolean isArEmojiModeSupported(int mode) {
            return false;
        }

        public boolean isMotionSoundSupported() {
            // Substring match: null gives false, and any sceneType that contains "sound" anywhere
            // counts, not only one equal to it.
            return sceneType != null && sceneType.contains(PlugInStickerStorage.STICKER_SCENE_TYPE_SOUND);
        }
    }

    /**
     * Empties each package's sticker list before dropping the packages, so StickerPackage objects
     * a caller still holds also lose their stickers.
     */
    public static void clear() {
        synchronized(mStickerPackageMap) {
            Collection<StickerPackage> values = mStickerPackageMap.values();
            for (StickerPackage stickerPackage : values) {
                stickerPackage.stickerList.clear();
            }
            mStickerPackageMap.clear();
        }
    }

    /**
     * Hands back the registry map itself, so callers that iterate or change the result must
     * synchronize on it themselves to exclude the other methods here.
     */
    public static LinkedHashMap<String, StickerPackage> getAllStickers() {
        LinkedHashMap<String, StickerPackage> linkedHashMap;
        synchronized(mStickerPackageMap) {
            linkedHashMap = mStickerPackageMap;
        }
        return linkedHashMap;
    }

    public static String getSceneType(int mode) {
        return "";
    }

    /**
     * Returns the first hit or null. An earlier TypeD2 item with the same package name wins even
     * when stickerName names a different sticker.
     */
    public static StickerItem getStickerItem(String packageName, String stickerName) {
        synchronized(mStickerPackageMap) {
            for (StickerPackage stickerPackage : mStickerPackageMap.values()) {
                for (StickerItem item : stickerPackage.stickerList.values()) {
                    if (item.type.equals("TypeD2")) {
                        // TypeD2 items are matched by package name only
                        if (item.packageName.equals(packageName)) {
                            return item;
                        }
                    } else if (item.packageName.equals(packageName) && item.stickerName.equals(stickerName)) {
                        return item;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Unlike the name lookup, this never returns null. A miss logs every registered id at error
     * level and throws a RuntimeException naming the id. A NullPointerException during the scan is
     * rethrown with a fixed message.
     */
    public static StickerItem getStickerItem(int id) {
        try {
            synchronized(mStickerPackageMap) {
                for (StickerPackage stickerPackage : mStickerPackageMap.values()) {
                    for (StickerItem stickerItem : stickerPackage.stickerList.values()) {
                        if (stickerItem.id == id) {
                            return stickerItem;
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            throw new NullPointerException("PlugInStickerStorage getStickerItem NPE");
        }
        // This logging pass takes the lock again, so its ids can differ from the scan that missed
        // if another thread changed the registry in between.
        synchronized(mStickerPackageMap) {
            for (StickerPackage stickerPackage : mStickerPackageMap.values()) {
                for (StickerItem stickerItem : stickerPackage.stickerList.values()) {
                    Log.e(TAG, "stickerItemList id : " + stickerItem.id);
                }
            }
        }
        throw new RuntimeException("Not found sticker item of " + id);
    }

    public static void setNewStickerUploadInfo(boolean isNew) {
        mIsNewStickerUploadedInServer = isNew;
    }

    public static void setNewStickerDownloadInfo(boolean isDownload) {
        mIsNewStickerDownloadedInCamera = isDownload;
    }

    public static boolean isNewStickerUploaded() {
        return mIsNewStickerUploadedInServer;
    }

    public static boolean isNewStickerDownloaded() {
        return mIsNewStickerDownloadedInCamera;
    }

    /**
     * Throws a RuntimeException rather than returning false when packageName is not registered.
     */
    public static boolean isPreloadSticker(String packageName) {
        boolean isPreloaded;
        synchronized(mStickerPackageMap) {
            StickerPackage stickerPackage = mStickerPackageMap.get(packageName);
            if (stickerPackage != null) {
                isPreloaded = stickerPackage.isPreloaded;
            } else {
                throw new RuntimeException("Not found preload information from " + packageName);
            }
        }
        return isPreloaded;
    }

    /**
     * Both bounds are exclusive: 801 through 999 give true, while 800 and 1000 give false.
     * STICKER_ID_GIF (900) lies inside this range and also gives true.
     */
    public static boolean isMyEmoji(int id) {
        return id > STICKER_ID_MY_EMOJI && id < STICKER_ID_CHARACTER_DOWNLOAD;
    }

    /**
     * clear() re-enters the same monitor, which Java allows. Because clear() empties every stored
     * package's sticker list first, a package in packageMap that was already registered ends up
     * with no stickers. packageMap's entries are copied in; the map itself is not kept.
     */
    public static void refreshAllStickers(LinkedHashMap<String, StickerPackage> packageMap) {
        synchronized(mStickerPackageMap) {
            clear();
            mStickerPackageMap.putAll(packageMap);
        }
    }

    /**
     * Unknown names are ignored. The removed package keeps its sticker list, unlike with clear().
     */
    public static void removeStickerPackage(String packageName) {
        synchronized(mStickerPackageMap) {
            mStickerPackageMap.remove(packageName);
        }
    }

    /**
     * Only the names in packageNames survive, in list order. A name with no registered package is
     * skipped. A duplicate name keeps its first position.
     */
    static void rearrangeStickers(List<String> packageNames) {
        synchronized(mStickerPackageMap) {
            LinkedHashMap<String, StickerPackage> tempLinkedMap = new LinkedHashMap<>();
            for (String key : packageNames) {
                StickerPackage stickerPackage = mStickerPackageMap.get(key);
                if (stickerPackage != null) {
                    tempLinkedMap.put(key, stickerPackage);
                }
            }
            // The map is rebuilt rather than reordered in place, because putting an existing key
            // keeps its old position. Packages not named in the list drop out, and their sticker
            // lists are left untouched.
            mStickerPackageMap.clear();
            mStickerPackageMap.putAll(tempLinkedMap);
        }
    }
}
