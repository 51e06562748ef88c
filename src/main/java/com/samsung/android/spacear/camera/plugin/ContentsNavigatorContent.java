/*
 * Builds a shared, static list of content-navigator entries from the sticker packages in
 * PlugInStickerStorage. updateContentsList empties both static lists, copies every package into
 * mStickerPackageList, and turns each sticker of a "TypeD2" package into an AR-emoji entry and
 * each sticker of a "TypeD" package into a character entry. Each entry is an immutable
 * ContentsNavigatorItem holding the sticker id, the navigator type, the package name and the
 * thumbnail bitmap. Readers use ITEMS directly, so it reflects the most recent refresh.
 */
package com.samsung.android.spacear.camera.plugin;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ContentsNavigatorContent {
    public static final int CONTENT_NAVIGATOR_TYPE_CREATE = 0;
    public static final int CONTENT_NAVIGATOR_TYPE_AR_EMOJI = 1;
    public static final int CONTENT_NAVIGATOR_TYPE_CHARACTER = 2;
    public static final int START_EMOJI_POSITION = 1;
    /**
     * Public and mutable, so callers see the list change in place on every refresh rather than
     * receiving a new list.
     */
    public static ArrayList<ContentsNavigatorItem> ITEMS = new ArrayList<>();

    /**
     * Packages copied from the sticker storage on the last refresh; cleared together with ITEMS so
     * repeated refreshes don't accumulate packages.
     */
    private static List<PlugInStickerStorage.StickerPackage> mStickerPackageList = new ArrayList<>();

    static {
        for (PlugInStickerStorage.StickerPackage stickerPackage : mStickerPackageList) {
            if (stickerPackage.type.equals("TypeD2")) {
                for (PlugInStickerStorage.StickerItem stickerItem : new ArrayList<>(stickerPackage.getStickerList().values())) {
                    ITEMS.add(new ContentsNavigatorItem(stickerItem.id, CONTENT_NAVIGATOR_TYPE_AR_EMOJI, stickerItem.packageName, stickerItem.thumbnailBitmap));
                }
            } else if (stickerPackage.type.equals("TypeD")) {
                for (PlugInStickerStorage.StickerItem stickerItem : new ArrayList<>(stickerPackage.getStickerList().values())) {
                    ITEMS.add(new ContentsNavigatorItem(stickerItem.id, CONTENT_NAVIGATOR_TYPE_CHARACTER, stickerItem.packageName, stickerItem.thumbnailBitmap));
                }
            }
        }
    }

    /**
     * Immutable once built; the type is one of the CONTENT_NAVIGATOR_TYPE_ constants chosen from
     * the package type.
     */
    public static class ContentsNavigatorItem {
        private final int contentsNavigatorId;
        private final int contentsNavigatorType;
        private final String packageName;
        private final Bitmap contentsNavigatorThumbNail;

        ContentsNavigatorItem(int contentsNavigatorId,  int contentsNavigatorResType, String packageName, Bitmap contentsNavigatorThumbNail) {
            this.contentsNavigatorId = contentsNavigatorId;
            this.contentsNavigatorType = contentsNavigatorResType;
            this.packageName = packageName;
            this.contentsNavigatorThumbNail = contentsNavigatorThumbNail;
        }

         public int getContentsNavigatorId() {
             return contentsNavigatorId;
         }

         public String getContentsNavigatorPackageName() {
            return packageName;
         }

         public int getContentsNavigatorResType() {
             return contentsNavigatorType;
         }

         public Bitmap getContentsNavigatorThumbnail() {
            return contentsNavigatorThumbNail;
         }
    }

    /**
     * Rebuilds ITEMS from scratch, in package order and then in the order each package's sticker
     * map yields its values.
     */
    public static void updateContentsList() {
        // Clearing first keeps entries from being duplicated, since both lists are only ever
        // appended to.
        ContentsNavigatorContent.clearItems();
        mStickerPackageList.addAll(PlugInStickerStorage.getAllStickers().values());
        for (PlugInStickerStorage.StickerPackage stickerPackage : mStickerPackageList) {
            // A package whose type matches neither string adds no entries at all.
            if (stickerPackage.type.equals("TypeD2")) {
                for (PlugInStickerStorage.StickerItem stickerItem : new ArrayList<>(stickerPackage.getStickerList().values())) {
                    ITEMS.add(new ContentsNavigatorItem(stickerItem.id, CONTENT_NAVIGATOR_TYPE_AR_EMOJI, stickerItem.packageName,stickerItem.thumbnailBitmap));
                }
            } else if (stickerPackage.type.equals("TypeD")) {
                for (PlugInStickerStorage.StickerItem stickerItem : new ArrayList<>(stickerPackage.getStickerList().values())) {
                    ITEMS.add(new ContentsNavigatorItem(stickerItem.id, CONTENT_NAVIGATOR_TYPE_CHARACTER, stickerItem.packageName, stickerItem.thumbnailBitmap));
                }
            }
        }
    }

    /**
     * Empties both lists so the next refresh starts from nothing.
     */
    private synchronized static void clearItems() {
        mStickerPackageList.clear();
        ITEMS.clear();
    }
}
