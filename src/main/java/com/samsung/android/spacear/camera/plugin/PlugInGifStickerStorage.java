/*
 * Holds the current set of GIF sticker packages in one static list, and every access to it locks
 * that list. The loader replaces the contents through refreshAllStickers after each load. Readers
 * either copy the set into GifContentItem views through getGifStickerItems or look up one package
 * by id, which throws when the id is absent.
 */
package com.samsung.android.spacear.camera.plugin;

import android.util.Log;

import com.samsung.android.spacear.common.Constants;

import java.util.ArrayList;
import java.util.List;

public class PlugInGifStickerStorage {
    private static final String TAG = "ArPlugInGifStickerStorage";
    /**
     * Also serves as the lock for every access in this class.
     */
    private static final ArrayList<GifStickerPackage> mGifStickerPackageList = new ArrayList<>();

    public static class GifStickerPackage {
        public final int mGifStickerId;
        public final String mGifName;
        public final String mGifUrl;
        public final String mGifPath;
        public final String mGifParentDir;
        public final String mGifTitle;
        public final Constants.GifType gifType;

        public GifStickerPackage(int gifStickerId, String gifName, String gifTitle, String gifUrl, String gifPath, String gifParentDir, Constants.GifType gifType) {
            this.mGifStickerId = gifStickerId;
            this.mGifName = gifName;
            this.mGifTitle = gifTitle;
            this.mGifUrl = gifUrl;
            this.mGifPath = gifPath;
            this.mGifParentDir = gifParentDir;
            this.gifType = gifType;
        }
    }

    /**
     * Read-only subset of a package (id, URL, path, type) for display; its constructor is
     * package-private.
     */
    public static class GifContentItem {
        private final int  mGifStickerId;
        private final String mGifUrl;
        private final String mGifPath;
        private final Constants.GifType mGifType;

        GifContentItem(int gifStickerId, String gifUrl, String gifPath, Constants.GifType gifType) {
            this.mGifStickerId = gifStickerId;
            this.mGifUrl = gifUrl;
            this.mGifPath = gifPath;
            this.mGifType = gifType;
        }
        public String getGifPath() {
            return this.mGifPath;
        }

        public int getGifStickerId() {
            return this.mGifStickerId;
        }

        public Constants.GifType getGifType() {
            return mGifType;
        }

        public String getGifUrl() {
            return this.mGifUrl;
        }
    }

    public static void clear() {
        synchronized (mGifStickerPackageList) {
            mGifStickerPackageList.clear();
        }
    }

    /**
     * Returns the live list, not a copy; the lock is released on return, so the caller's later
     * reads are not covered by it.
     */
    public static ArrayList<GifStickerPackage> getAllStickers() {
        synchronized (mGifStickerPackageList) {
            return mGifStickerPackageList;
        }
    }

    /**
     * Copies the list under the lock and builds items from the copy, so a concurrent refresh can't
     * change the list during the loop.
     */
    public static List<GifContentItem> getGifStickerItems() {
        List<GifContentItem> items = new ArrayList<>();
        List<GifStickerPackage> gifList;
        synchronized (mGifStickerPackageList) {
            // getAllStickers takes the same lock again, which Java's reentrant monitors allow.
            gifList = new ArrayList<>(getAllStickers());
        }
        Log.d(TAG, "gif sticker count: " + gifList.size());
        int size = gifList.size();
        for (int i = 0; i < size; i++) {
            GifStickerPackage item = gifList.get(i);
            items.add(new GifContentItem(item.mGifStickerId, item.mGifUrl, item.mGifPath, item.gifType));
        }
        return items;
    }

    /**
     * Linear search that returns the first package with the id; when none matches, for example
     * after clear(), it throws a RuntimeException.
     */
    public static GifStickerPackage getGifStickerPackage(int gifStickerId) {
        synchronized (mGifStickerPackageList) {
            for (GifStickerPackage gifPackage : mGifStickerPackageList) {
                if (gifPackage.mGifStickerId == gifStickerId) {
                    return gifPackage;
                }
            }
        }
        throw new RuntimeException("gif sticker id not found : " + gifStickerId);
    }

    /**
     * Clear and addAll run under one lock, so readers that lock see either the old set or the new
     * one, never a mix.
     */
    public static void refreshAllStickers(ArrayList<GifStickerPackage> gifPackages) {
        synchronized (mGifStickerPackageList) {
            mGifStickerPackageList.clear();
            mGifStickerPackageList.addAll(gifPackages);
        }
    }
}
