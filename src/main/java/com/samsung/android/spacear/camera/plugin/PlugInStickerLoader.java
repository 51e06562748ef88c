/*
 * Builds the sticker catalogue from a content provider under Constants.URI_AUTHORITY and hands it
 * to PlugInStickerStorage. loadStickers first checks a databases-info row: if the provider is not
 * initialized it starts the provider's refresh service and returns, otherwise it may flag a new
 * install and then calls addStickers. addStickers collects accepted packages into a map keyed by
 * package name, then addCharacterItems and addMyEmojiItems attach items to those packages by the
 * same key. The finished map replaces the storage's contents, a refresh broadcast goes out and a
 * static loaded flag is set. Loading runs either as this AsyncTask's background work or from
 * DBObserver callbacks on the camera's background handler; the synchronized loadStickers
 * serializes the two.
 */
package com.samsung.android.spacear.camera.plugin;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.util.ImageUtils;
import com.samsung.android.spacear.common.Constants;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class PlugInStickerLoader extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "PlugInStickerLoader";

    /**
     * Path appended to the provider authority; the resulting row holds string flags at the two
     * column positions below.
     */
    private static final String MATCH_PATH_QUERY_DATABASES_INFO = "path_query_databases_info";
    private static final int PROVIDER_DATABASES_INFO_CURSOR_INDEX_DATABASES_INITIALIZED = 1;
    private static final int PROVIDER_DATABASES_INFO_CURSOR_INDEX_NEW_STICKER_INSTALLED = 2;

    private static final String MATCH_PATH_QUERY_INSTALLED_STICKER_PACKAGE = "path_query_installed_sticker_package";
    /**
     * Column positions in the installed-package rows; they must match the provider's column order,
     * since the cursor is read by index, not by name.
     */
    private static final int STICKER_PACKAGE_CURSOR_INDEX_PACKAGE_NAME = 0;
    private static final int STICKER_PACKAGE_CURSOR_INDEX_IS_PRELOADED = 1;
    private static final int STICKER_PACKAGE_CURSOR_INDEX_REPRESENTATIVE_PRESSED_RESOURCE = 2;
    private static final int STICKER_PACKAGE_CURSOR_INDEX_REPRESENTATIVE_NORMAL_RESOURCE = 3;
    private static final int STICKER_PACKAGE_CURSOR_INDEX_REPRESENTATIVE_PRESSED_RESOURCE_ID = 4;
    private static final int STICKER_PACKAGE_CURSOR_INDEX_REPRESENTATIVE_NORMAL_RESOURCE_ID = 5;
    private static final int STICKER_PACKAGE_CURSOR_INDEX_CONTENT_NAME = 6;
    private static final int STICKER_PACKAGE_CURSOR_INDEX_CONTENT_TYPE = 7;
    private static final int STICKER_PACKAGE_CURSOR_INDEX_CP_NAME = 8;
    private static final int STICKER_PACKAGE_CURSOR_INDEX_MAIN_DESCRIPTION = 9;
    private static final int STICKER_PACKAGE_CURSOR_INDEX_ORDER = 10;
    private static final int STICKER_PACKAGE_CURSOR_INDEX_VERSION = 11;

    private static final String MATCH_PATH_QUERY_INSTALLED_CHARACTER = "path_query_installed_character";
    /**
     * Column positions in character rows; position 0 is not read here.
     */
    private static final int CHARACTER_CURSOR_INDEX_PACKAGE_NAME = 1;
    private static final int CHARACTER_CURSOR_INDEX_STICKER_NAME = 2;
    private static final int CHARACTER_CURSOR_INDEX_THUMBNAIL_RESOURCE = 3;
    private static final int CHARACTER_CURSOR_INDEX_THUMBNAIL_RESOURCE_ID = 4;
    private static final int CHARACTER_CURSOR_INDEX_SCENE_TYPE = 5;
    private static final int CHARACTER_CURSOR_INDEX_DESCRIPTION = 6;
    private static final int CHARACTER_CURSOR_INDEX_ORDER = 7;

    private static final String MATCH_PATH_QUERY_INSTALLED_MY_EMOJI = "path_query_installed_my_emoji";
    /**
     * Column positions in My Emoji rows, laid out the same way as the character rows.
     */
    private static final int MY_EMOJI_CURSOR_INDEX_PACKAGE_NAME = 1;
    private static final int MY_EMOJI_CURSOR_INDEX_STICKER_NAME = 2;
    private static final int MY_EMOJI_CURSOR_INDEX_THUMBNAIL_RESOURCE = 3;
    private static final int MY_EMOJI_CURSOR_INDEX_THUMBNAIL_RESOURCE_ID = 4;
    private static final int MY_EMOJI_CURSOR_INDEX_SCENE_TYPE = 5;
    private static final int MY_EMOJI_CURSOR_INDEX_DESCRIPTION = 6;
    private static final int MY_EMOJI_CURSOR_INDEX_ORDER = 7;

    /**
     * Packages whose name starts with this prefix are excluded from the package query when the
     * avatar floating feature is on.
     */
    private static final String PREFIX_EMOJI_STICKER_PACKAGE = "avatarsticker.e";
    private static final String PREFIX_MY_EMOJI_PACKAGE = "avatarsticker.d2";
    /**
     * Sort column for the package query, so the LinkedHashMap built in addStickers keeps this
     * provider order.
     */
    private static final String ORDER = "main_order";
    /**
     * The My Emoji query sorts descending on this column.
     */
    private static final String MY_EMOJI_COLUMN_ORDER = "sub_order";

    private static final String MATCH_PATH_UPDATE_ORDER_STICKER_PACKAGE = "path_update_order_sticker_package";
    private static final String MATCH_PATH_UPDATE_NEW_STICKER_INSTALLED = "path_update_new_sticker_installed";

    /**
     * First token of the provider's change URI, before the separator, selects the action handled
     * in DBObserver.onChange.
     */
    private static final String NOTIFY_INDEXER_REFRESH_ALL = "refreshAll";
    private static final String NOTIFY_INDEXER_INSTALL = "install";
    private static final String NOTIFY_INDEXER_UPDATE = "update";
    private static final String NOTIFY_INDEXER_UNINSTALL = "uninstall";
    private static final String NOTIFY_INDEXER_NEW_STICKER_UPLOADED = "new_sticker_uploaded";
    private static final String NOTIFY_INDEXER_SEPARATOR = "-";

    private static final String KEY_STICKER_PACKAGE_NAME = "key_sticker_package_name";

    private static final String KEY_STICKER_TYPE = "key_sticker_type";

    private static final String FLOATING_FEATURE_SUPPORT_AVATAR = "SEC_FLOATING_FEATURE_CAMERA_SUPPORT_AVATAR";
    /**
     * Static, so it is shared by every loader instance; here the observer only removes an
     * uninstalled package's entry.
     */
    private static LinkedHashMap<String, String> mDeletedPackageMap = new LinkedHashMap<>();
    private CameraContext mCameraContext;
    private ContentObserver mDBObserver;
    private static final int TYPE_CHARACTER = 1;
    /**
     * Static and set only after a full load reaches its end; an early return for an uninitialized
     * provider leaves it unchanged.
     */
    private static boolean mIsStickerLoaded;

    public PlugInStickerLoader(CameraContext cameraContext) {
        mCameraContext = cameraContext;
        // The observer is built with the background handler, so its callbacks and the reloads they
        // trigger run on that handler's thread; it receives nothing until registerObserver is
        // called.
        mDBObserver = new DBObserver(mCameraContext.getBackgroundHandler());
    }

    public static boolean isStickerLoaded() {
        return mIsStickerLoaded;
    }

    /**
     * Plain reload that reports to receivers that it was not triggered by a package install.
     */
    public synchronized void loadStickers() {
        loadStickers(false);
    }

    /**
     * Synchronized so a reload from DBObserver and one from doInBackground on the same loader
     * cannot interleave while building the map and replacing the storage.
     */
    public synchronized void loadStickers(boolean isNewInstalled) {
        Log.d(TAG, "loadStickers - START");
        LinkedHashMap<String, PlugInStickerStorage.StickerPackage> packages = new LinkedHashMap<>();

        // A null cursor or any runtime failure in this query is caught below and only logged, and
        // loading then continues as if the provider were initialized.
        try (Cursor cursor = mCameraContext.getContext().getContentResolver().query(
                Uri.withAppendedPath(Constants.URI_AUTHORITY, MATCH_PATH_QUERY_DATABASES_INFO),
                null, null, null, null)) {

            boolean isInitialized = false;

            // An empty result leaves isInitialized false, which takes the service-start path.
            if (cursor.moveToFirst()) {
                // The flag column is a string tested with contains, so "true" gives true and
                // "false" or any text without "true" gives false.
                isInitialized = cursor.getString(PROVIDER_DATABASES_INFO_CURSOR_INDEX_DATABASES_INITIALIZED)
                        .contains(String.valueOf(true));
            }

            if (!isInitialized) {
                Log.d(TAG, "loadStickers() - Return and Start AREmojiProvider service. " +
                        "Because AREmojiProvider DB is not initialized.");
                // Explicit intent to start the provider's refresh service; the return that follows
                // skips the storage refresh, the broadcast and the loaded flag.
                Intent intent = new Intent();
                intent.setClassName("com.samsung.android.aremoji", "com.samsung.android.aremoji.provider.AREmojiProvider");
                intent.setAction("com.samsung.android.aremoji.provider.action.REFRESH_STICKERS");
                mCameraContext.getContext().startService(intent);
                return;
            } else {
                // Read from the same first row, which the cursor is still positioned on.
                boolean isNewStickerInstalled = cursor.getString(PROVIDER_DATABASES_INFO_CURSOR_INDEX_NEW_STICKER_INSTALLED)
                        .contains(String.valueOf(true));
                Log.i(TAG, "New sticker is installed : " + isNewStickerInstalled);
                if (isNewStickerInstalled) {
                    // Only a true value is passed on; a false column leaves the storage's download
                    // flag as it was.
                    PlugInStickerStorage.setNewStickerDownloadInfo(isNewStickerInstalled);
                    ArLocalBroadcastManager.send(mCameraContext.getContext(),
                            new Intent("camera.action.STICKER_INSTALLED"));
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "AREmojiProvider databases info query exception : " + e.toString());
        }

        // Fills the map in place; its insertion order is the order used by the storage refresh
        // below.
        addStickers(packages);

        PlugInStickerStorage.refreshAllStickers(packages);

        Intent intent = new Intent("camera.action.ACTION_REFRESH_STICKERS");
        // Lets receivers tell an install-triggered reload, passed true from the observer, from
        // other reloads.
        intent.putExtra("key_refresh_new_package_installed", isNewInstalled);
        ArLocalBroadcastManager.send(mCameraContext.getContext(), intent);
        mIsStickerLoaded = true;

        Log.d(TAG, "loadStickers - END");
    }

    public synchronized void registerObserver() {
        // notifyForDescendants is true, so any URI under the authority reaches onChange, which
        // relies on the URI's last path segment.
        mCameraContext.getContext().getContentResolver().registerContentObserver(Constants.URI_AUTHORITY, true, mDBObserver);
    }

    /**
     * Not synchronized, so it can run while a reload is in progress.
     */
    public void unregisterObserver() {
        mCameraContext.getContext().getContentResolver().unregisterContentObserver(mDBObserver);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Runs on the AsyncTask worker thread; onPostExecute does nothing, so the results reach
        // the UI only through the storage and the broadcast.
        loadStickers();
        return null;
    }

    /**
     * Adds avatar character items to packages already accepted by addStickers, giving preloaded
     * and downloaded items separate id sequences, each counted from 1.
     */
    private void addCharacterItems(LinkedHashMap<String, PlugInStickerStorage.StickerPackage> packageMap) {
        int countType1 = 1;
        int countType2 = 1;

        try (Cursor cursor = mCameraContext.getContext().getContentResolver().query(
                Uri.withAppendedPath(Constants.URI_AUTHORITY, MATCH_PATH_QUERY_INSTALLED_CHARACTER),
                null, null, null, null)) {
            Log.i(TAG, "Character items counts : " + cursor.getCount());
            while (cursor.moveToNext()) {
                // Cancelling the task aborts the loop through this exception, which the
                // RuntimeException handler below only logs; items added before it stay in their
                // packages.
                if (isCancelled()) {
                    throw new IllegalStateException();
                }

                String packageName = cursor.getString(CHARACTER_CURSOR_INDEX_PACKAGE_NAME);
                String name = cursor.getString(CHARACTER_CURSOR_INDEX_STICKER_NAME);
                byte[] image = cursor.getBlob(CHARACTER_CURSOR_INDEX_THUMBNAIL_RESOURCE);
                int imageId = cursor.getInt(CHARACTER_CURSOR_INDEX_THUMBNAIL_RESOURCE_ID);
                String sceneType = cursor.getString(CHARACTER_CURSOR_INDEX_SCENE_TYPE);
                String description = cursor.getString(CHARACTER_CURSOR_INDEX_DESCRIPTION);
                int order = cursor.getInt(CHARACTER_CURSOR_INDEX_ORDER);

                // Rows whose scene type lacks "avatar" are skipped before any bitmap work and
                // consume no id.
                if (!sceneType.contains("avatar")) {
                    continue;
                }

                // Rows for packages rejected by addStickers, such as old versions, get no map
                // entry and are skipped here.
                PlugInStickerStorage.StickerPackage stickerPackage = packageMap.get(packageName);
                if (stickerPackage == null) {
                    continue;
                }

                PlugInStickerStorage.StickerItem item;
                if (stickerPackage.isPreloaded) {
                    // Preloaded thumbnails come from the owning package's resources by id, so the
                    // blob column is not read for them.
                    Bitmap bitmap = ImageUtils.getBitmap(
                            ImageUtils.getResources(mCameraContext.getContext(), packageName),
                            imageId);
                    item = new PlugInStickerStorage.StickerItem(
                            "TypeD",
                            packageName,
                            name,
                            bitmap,
                            PlugInStickerStorage.STICKER_ID_CHARACTER_PRELOAD + countType2++,
                            sceneType,
                            description,
                            true,
                            order
                    );
                } else {
                    // Downloaded packages carry their thumbnail as encoded bytes in the row,
                    // decoded here.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    item = new PlugInStickerStorage.StickerItem(
                            "TypeD",
                            packageName,
                            name,
                            bitmap,
                            PlugInStickerStorage.STICKER_ID_CHARACTER_DOWNLOAD + countType1++,
                            sceneType,
                            description,
                            false,
                            order
                    );
                }

                // Items are keyed by sticker name within the package.
                stickerPackage.addSticker(name, item);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "loading character is cancelled : " + e.toString());
        }
    }

    /**
     * Adds My Emoji items, read in descending sub_order, to packages accepted by addStickers; ids
     * count from 1 via pre-increment of a counter that starts at 0.
     */
    private void addMyEmojiItems(LinkedHashMap<String, PlugInStickerStorage.StickerPackage> packageMap) {
        int countType1 = 0;

        try (Cursor cursor = mCameraContext.getContext().getContentResolver().query(
                Uri.withAppendedPath(Constants.URI_AUTHORITY, MATCH_PATH_QUERY_INSTALLED_MY_EMOJI),
                null, null, null, MY_EMOJI_COLUMN_ORDER + " DESC")) {
            Log.i(TAG, "My Emoji items counts : " + cursor.getCount());
            while (cursor.moveToNext()) {
                if (isCancelled()) {
                    throw new IllegalStateException();
                }

                String packageName = cursor.getString(MY_EMOJI_CURSOR_INDEX_PACKAGE_NAME);
                String name = cursor.getString(MY_EMOJI_CURSOR_INDEX_STICKER_NAME);
                byte[] image = cursor.getBlob(MY_EMOJI_CURSOR_INDEX_THUMBNAIL_RESOURCE);
                int imageId = cursor.getInt(MY_EMOJI_CURSOR_INDEX_THUMBNAIL_RESOURCE_ID);
                String sceneType = cursor.getString(MY_EMOJI_CURSOR_INDEX_SCENE_TYPE);
                String description = cursor.getString(MY_EMOJI_CURSOR_INDEX_DESCRIPTION);
                int order = cursor.getInt(MY_EMOJI_CURSOR_INDEX_ORDER);

                // Appends the fixed list of supported modes directly to whatever scene type the
                // row holds, with no separator added.
                sceneType += "supported_basic,supported_mask,supported_bodytracking,supported_motionfigure";

                PlugInStickerStorage.StickerPackage stickerPackage = packageMap.get(packageName);
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (stickerPackage == null) {
                    continue;
                }
                PlugInStickerStorage.StickerItem item = new PlugInStickerStorage.StickerItem(
                        "TypeD2",
                        packageName,
                        name,
                        bitmap,
                        PlugInStickerStorage.STICKER_ID_MY_EMOJI + ++countType1,
                        sceneType,
                        description,
                        false,
                        order
                );

                // Keyed by package name, unlike character items, which are keyed by sticker name.
                stickerPackage.addSticker(packageName, item);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "loading my emoji is cancelled : " + e.toString());
        }
    }

    /**
     * Queries installed packages, keeps the ones with supported type and version in the map,
     * records the rest in preferences, then attaches items.
     */
    private void addStickers(
            LinkedHashMap<String, PlugInStickerStorage.StickerPackage> packages) {
        Log.i(TAG, "addStickers");
        String selection = null;
        // With the avatar feature on, the selection drops packages starting with the emoji prefix;
        // with it off, selection stays null and every package row is returned.
        if (SemFloatingFeature.getInstance().getBoolean(FLOATING_FEATURE_SUPPORT_AVATAR)) {
            selection = " package_name"
                    + " NOT LIKE '"
                    + PREFIX_EMOJI_STICKER_PACKAGE + "%'";
        }

        try (Cursor cursor = mCameraContext.getContext().getContentResolver().query(
                Uri.withAppendedPath(Constants.URI_AUTHORITY, MATCH_PATH_QUERY_INSTALLED_STICKER_PACKAGE),
                null, selection, null, ORDER)) {

            // A null cursor returns from the whole method, so the item passes below do not run and
            // the map stays empty.
            if (cursor == null) {
                Log.w(TAG, "return. cursor of package sticker info is null");
                return;
            }

            ArrayList<String> oldMyEmojiPackages = new ArrayList<>();
            ArrayList<String> oldCharacterPackages = new ArrayList<>();

            Log.i(TAG, "count of sticker package : " + cursor.getCount());

            while (cursor.moveToNext()) {

                if (isCancelled()) {
                    throw new IllegalStateException();
                }

                String packageName = cursor.getString(STICKER_PACKAGE_CURSOR_INDEX_PACKAGE_NAME);
                // Exact match against "true", unlike the contains tests on the databases-info row.
                boolean isPreloaded = cursor.getString(STICKER_PACKAGE_CURSOR_INDEX_IS_PRELOADED)
                        .equals(String.valueOf(true));
                byte[] pressedImage = cursor.getBlob(STICKER_PACKAGE_CURSOR_INDEX_REPRESENTATIVE_PRESSED_RESOURCE);
                byte[] normalImage = cursor.getBlob(STICKER_PACKAGE_CURSOR_INDEX_REPRESENTATIVE_NORMAL_RESOURCE);
                int pressedImageId = cursor.getInt(STICKER_PACKAGE_CURSOR_INDEX_REPRESENTATIVE_PRESSED_RESOURCE_ID);
                int normalImageId = cursor.getInt(STICKER_PACKAGE_CURSOR_INDEX_REPRESENTATIVE_NORMAL_RESOURCE_ID);
                String contentName = cursor.getString(STICKER_PACKAGE_CURSOR_INDEX_CONTENT_NAME);
                String contentType = cursor.getString(STICKER_PACKAGE_CURSOR_INDEX_CONTENT_TYPE);
                String cpName = cursor.getString(STICKER_PACKAGE_CURSOR_INDEX_CP_NAME);
                String mainDescription = cursor.getString(STICKER_PACKAGE_CURSOR_INDEX_MAIN_DESCRIPTION);
                int order = cursor.getInt(STICKER_PACKAGE_CURSOR_INDEX_ORDER);
                int version = cursor.getInt(STICKER_PACKAGE_CURSOR_INDEX_VERSION);

                PlugInStickerStorage.StickerPackage newPackage = new PlugInStickerStorage.StickerPackage(
                        contentType,
                        packageName,
                        isPreloaded,
                        normalImage,
                        pressedImage,
                        normalImageId,
                        pressedImageId,
                        contentName,
                        cpName,
                        mainDescription,
                        order,
                        version
                );

                // Only "TypeD" and "TypeD2" packages are accepted, each with its own minimum
                // version.
                switch (contentType) {
                    case "TypeD":
                        // A TypeD package at version 11 goes to the old character list, while a
                        // TypeD2 package at version 11 is accepted below.
                        if (version >= 12) {
                            packages.put(packageName, newPackage);
                        } else {
                            oldCharacterPackages.add(packageName);
                        }
                        break;
                    case "TypeD2":
                        if (version >= 11) {
                            packages.put(packageName, newPackage);
                        } else {
                            oldMyEmojiPackages.add(packageName);
                        }

                        break;
                    default:
                        // If type is not D or D2, throw an exception
                        throw new IllegalArgumentException("Not supported type : " + contentType);
                }
            }

           // Set version information of packages whose version is old.
           SharedPreferencesHelper.savePreferences(mCameraContext.getContext(),
                   "pref_old_version_my_emoji", new HashSet<>(oldMyEmojiPackages));
           // Each list is stored as a set, so a package name listed twice is kept once.
           SharedPreferencesHelper.savePreferences(mCameraContext.getContext(),
                   "pref_old_version_character", new HashSet<>(oldCharacterPackages));
        } catch (NullPointerException e) {
            Log.w(TAG, "NullPointerException while loading sticker packages");
        } catch (RuntimeException e) {
            Log.w(TAG, "loading sticker packages is cancelled : " + e.toString());
        }

        // Runs after any handled exception above, so items are attached to whichever packages were
        // collected before it.
        addCharacterItems(packages);
        addMyEmojiItems(packages);
    }

    /**
     * Scans character rows for the first row whose package matches and reports whether its scene
     * type contains "avatar"; no match, cancellation or a query failure gives false.
     */
    private boolean isCharacterPackage(String packageName) {
        try (Cursor cursor = mCameraContext.getContext().getContentResolver().query(
                Uri.withAppendedPath(Constants.URI_AUTHORITY, MATCH_PATH_QUERY_INSTALLED_CHARACTER),
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (isCancelled()) {
                    throw new IllegalStateException();
                }

                if (cursor.getString(CHARACTER_CURSOR_INDEX_PACKAGE_NAME).equals(packageName)) {
                    return cursor.getString(CHARACTER_CURSOR_INDEX_SCENE_TYPE).contains("avatar");
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "loading avatar package is cancelled : " + e.toString());
        }

        return false;
    }

    private boolean isMyEmojiPackage(String packageName) {
        // Decided by package name prefix alone, without querying the provider.
        return packageName.startsWith(PREFIX_MY_EMOJI_PACKAGE);
    }

    @Override
    protected void onPostExecute(final Void result) {
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
    }

    /**
     * Translates provider change URIs into reloads or flag updates; each callback runs on the
     * handler passed in the constructor.
     */
    private class DBObserver extends ContentObserver {


        private DBObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange,
                             Uri uri) {
            Log.v(TAG, "onChange: " + selfChange + ", uri : " + uri);
            // The last path segment is split on "-": "install-com.example" gives action "install"
            // and package "com.example"; "refreshAll" gives one token.
            String[] split = uri.getLastPathSegment().split(NOTIFY_INDEXER_SEPARATOR);
            switch (split[0]) {
                case NOTIFY_INDEXER_INSTALL:
                    Log.v(TAG, "Installed Sticker package : " + split[1]);
                    // Passes true so the refresh broadcast marks this reload as caused by an
                    // install.
                    loadStickers(true);
                    break;
                case NOTIFY_INDEXER_UPDATE:
                    Log.v(TAG, "Updated Sticker package : " + split[1]);
                    loadStickers();
                    break;
                case NOTIFY_INDEXER_UNINSTALL:
                    String packageName = split[1];
                    Log.v(TAG, "Uninstalled Sticker package : " + packageName);
                    // Drops the package from the shared map before the reload runs.
                    mDeletedPackageMap.remove(packageName);
                    loadStickers();
                    break;
                case NOTIFY_INDEXER_REFRESH_ALL:
                    Log.v(TAG, "Refresh All Stickers");
                    loadStickers();
                    break;
                case NOTIFY_INDEXER_NEW_STICKER_UPLOADED:
                    // Only a second token of exactly "true" sets the upload flag; any other value
                    // clears it.
                    PlugInStickerStorage.setNewStickerUploadInfo(split[1].equals(String.valueOf(true)));
                    ArLocalBroadcastManager.send(mCameraContext.getContext(),
                            new Intent("camera.action.NEW_STICKER_UPLOADED"));
                    break;
                // Unrecognized actions are ignored without reloading.
                default:
                    break;
            }
        }
    }
}
