/*
 * Finds the newest AR Canvas photo or video in MediaStore and caches its fields for the
 * CameraContext.LatestMedia getters. update() resets the cache, lets updateLatestVideo fill it
 * from the newest matching video, then queries images and overwrites the cache only if the newest
 * image is strictly later. Both queries accept only items whose DATE_TAKEN is not in the future
 * and whose path lies under a DCIM/AR Canvas folder on primary storage, or on the SD card when it
 * is mounted. update and all getters except getVideoThumbnail are synchronized on the instance, so
 * a getter never sees a half-written result.
 */
package com.samsung.android.spacear.camera;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.util.StorageUtils;

import java.io.IOException;

class LatestMediaContent implements CameraContext.LatestMedia {
    private static final String TAG = "LatestMediaContent";
    /**
     * Newest DATE_TAKEN comes first and ties go to the highest _ID, so moveToFirst lands on the
     * latest row.
     */
    private static final String DEFAULT_SORT_ORDER = MediaStore.MediaColumns.DATE_TAKEN
            + " DESC, " + MediaStore.MediaColumns._ID + " DESC";

    private static final String[] PROJECTION_IMAGES = new String[]{
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.ORIENTATION,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
    };

    private static final String[] PROJECTION_VIDEOS = new String[]{
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_TAKEN
    };
    /**
     * The indexes follow the projection order. Indexes 0-4 are shared by both projections, so
     * video rows are read with the same constants, while 5-7 exist only in PROJECTION_IMAGES.
     */
    private static final int MEDIA_ID_INDEX = 0;
    private static final int MEDIA_PATH_INDEX = 1;
    private static final int MEDIA_TITLE_INDEX = 2;
    private static final int MEDIA_MIME_TYPE_INDEX = 3;
    private static final int MEDIA_DATE_TAKEN = 4;
    private static final int IMAGE_ORIENTATION = 5;
    private static final int IMAGE_WIDTH = 6;
    private static final int IMAGE_HEIGHT = 7;
    private static Uri FILES_TABLE_URI =
            MediaStore.Files.getContentUri("external");

    /**
     * An id of -1 means nothing was found. update() restores these defaults before each query.
     */
    private long mMediaId = -1;
    private String mPath;
    private String mTitle;
    private String mMimeType;
    private long mDateTaken = 0;
    private int mOrientation = -1;
    private int mWidth = 0;
    private int mHeight = 0;
    private Uri mUri = null;
    private ContentResolver mContentResolver;
    LatestMediaContent(ContentResolver cr) {
        mContentResolver = cr;
    }

    @Override
    public  synchronized long getId() {
        return mMediaId;
    }

    @Override
    public synchronized String getImagePath() {
        return mPath;
    }

    @Override
    public synchronized int getOrientation() {
        return mOrientation;
    }

    // 0 for an image, 1 for a video or when nothing was found
    @Override
    public synchronized int getType() {
        if (mMediaId == -1 || mMimeType == null
                || !mMimeType.startsWith("image/"))
        {
            return 1;
        }
        return 0;
    }

    @Override
    public synchronized Uri getUri() {
        return mUri;
    }

    /**
     * Not synchronized. The path is read once through the synchronized getter, so a concurrent
     * update cannot change the file this call decodes.
     */
    @Override
    public Bitmap getVideoThumbnail() {
        Bitmap bitmap = null;
        String path = getImagePath();

        if (path == null) {
            Log.e(TAG, "getVideoThumbnail : mPath is NULL");
            return null;
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            try {
                mmr.setDataSource(path);
                // The frame nearest time 0 is used. A bad or missing file is logged and leaves the
                // result null.
                bitmap = mmr.getFrameAtTime(0);
            } catch (RuntimeException e) {
                Log.e(TAG, "getVideoThumbnail : " + e.toString());
            }
        } finally {
            // release runs in finally whether or not decoding failed. IOException is caught
            // because release declares it.
            try {
                mmr.release();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "getVideoThumbnail : " + e.toString());
            }
        }

        return bitmap;
    }

    synchronized long getDateTaken() {
        return mDateTaken;
    }

    synchronized int getHeight() {
        return mHeight;
    }

    synchronized String getTitle() {
        return mTitle;
    }

    synchronized int getWidth() {
        return mWidth;
    }

    synchronized void update() {
        long currentTime = System.currentTimeMillis();

        // The reset means that if both queries find nothing or fail, the getters report the empty
        // state rather than the previous item.
        mMediaId = -1;
        mPath = null;
        mTitle = null;
        mMimeType = null;
        mDateTaken = 0;
        mOrientation = -1;
        mWidth = 0;
        mHeight = 0;
        mUri = null;

        // The video query runs first so its DATE_TAKEN is in mDateTaken when the image date is
        // compared below. When no video is found, that value stays 0.
        updateLatestVideo();

        StringBuilder where = new StringBuilder();

        where.append("(" + MediaStore.MediaColumns.DATE_TAKEN + " <= " + currentTime + ")");
        where.append(" AND (" + MediaStore.MediaColumns.MIME_TYPE + "='image/jpeg'"
                + " OR " + MediaStore.MediaColumns.MIME_TYPE + "='image/jpg'"
                + " OR " + MediaStore.MediaColumns.MIME_TYPE + "='image/x-adobe-dng'"
                + " OR " + MediaStore.MediaColumns.MIME_TYPE + "='image/gif'"
                + " OR " + MediaStore.MediaColumns.MIME_TYPE + "='image/png'"
                + " OR " + MediaStore.MediaColumns.MIME_TYPE + "='image/bmp')");
        where.append(" AND (" + MediaStore.MediaColumns.DATA
                + " LIKE '" + StorageUtils.getExternalStoragePath() + "/%DCIM/AR Canvas/%'");
        // The path clause opened above is closed in both branches: after the SD-card alternative,
        // or by the bare ")" in the else.
        if (StorageUtils.isExternalSdStorageMounted()) {
            where.append(" OR " + MediaStore.MediaColumns.DATA
                    + " LIKE '" + StorageUtils.replaceSDStoragePath(StorageUtils.getExternalSDStoragePath(), StorageUtils.STORAGE_PATH_TYPE_FOR_DB_ACCESS) + "/%DCIM/AR Canvas/%')");
        } else {
            where.append(")");
        }

        // Images are looked up in the Files table with a MIME filter, but the URI built later
        // points into the Images collection using the same _ID.
        try (Cursor cursorPicture = mContentResolver.query(
                FILES_TABLE_URI,
                PROJECTION_IMAGES,
                where.toString(),
                null,
                DEFAULT_SORT_ORDER)) {
            if (cursorPicture != null) {
                Log.v(TAG, "LatestMediaContent cursorPicture.getCount() " + cursorPicture.getCount());
                if (cursorPicture.getCount() > 0) {
                    cursorPicture.moveToFirst();

                    // Strictly greater, so on a tie the video is kept. For example, a video and an
                    // image both taken at 1000 leave the video cached, and with no video an image
                    // needs a date above 0.
                    if (cursorPicture.getLong(MEDIA_DATE_TAKEN) > mDateTaken) {
                        Log.d(TAG,  "LatestMediaContent is Image");
                        mMediaId = cursorPicture.getLong(MEDIA_ID_INDEX);
                        mPath = cursorPicture.getString(MEDIA_PATH_INDEX);
                        mTitle = cursorPicture.getString(MEDIA_TITLE_INDEX);
                        mMimeType = cursorPicture.getString(MEDIA_MIME_TYPE_INDEX);
                        mDateTaken = cursorPicture.getLong(MEDIA_DATE_TAKEN);
                        mOrientation = cursorPicture.getInt(IMAGE_ORIENTATION);
                        mWidth = cursorPicture.getInt(IMAGE_WIDTH);
                        mHeight = cursorPicture.getInt(IMAGE_HEIGHT);
                        mUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mMediaId);
                        Log.d(TAG,  "LatestMediaContent founds image. " + mMediaId + ", dateTaken = " + mDateTaken);
                    } else {
                        // The newer item is the video already stored by updateLatestVideo, or
                        // nothing if that query found no row.
                        Log.d(TAG, "LatestMediaContent is Video");
                    }
                } else {
                    Log.d(TAG, "LatestMediaContent have not image");
                }
            } else {
                Log.w(TAG, "cursorPicture is null");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "LatestMediaContent cursorPicture failed: " + e.toString());
        }
    }

    /**
     * Used by update() after the reset. It overwrites only the fields below when a row is found
     * and leaves width and height untouched.
     */
    synchronized void updateLatestVideo() {
        long currentTime = System.currentTimeMillis();
        StringBuilder where = new StringBuilder();
        where.append("(" + MediaStore.MediaColumns.DATE_TAKEN + " <= " + currentTime + ")");
        where.append(" AND (" + MediaStore.MediaColumns.DATA
                + " LIKE '" + StorageUtils.getExternalStoragePath() + "/%DCIM/AR Canvas/%'");
        if (StorageUtils.isExternalSdStorageMounted()) {
            where.append(" OR " + MediaStore.MediaColumns.DATA
                    + " LIKE '" + StorageUtils.replaceSDStoragePath(StorageUtils.getExternalSDStoragePath(), StorageUtils.STORAGE_PATH_TYPE_FOR_DB_ACCESS) + "/%DCIM/AR Canvas/%')");
        } else {
            where.append(")");
        }
        where.append(" AND (" + MediaStore.MediaColumns.MIME_TYPE + " in (?, ?))");

        String[] selectionArgs = {"video/mp4", "video/3gpp"};

        try (Cursor cursorVideo = mContentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_VIDEOS,
                where.toString(),
                selectionArgs,
                DEFAULT_SORT_ORDER)) {
            if (cursorVideo != null) {
                Log.v(TAG, "LatestMediaContent cursorVideo.getCount() " + cursorVideo.getCount());
                if (cursorVideo.getCount() > 0) {
                    cursorVideo.moveToFirst();
                    mMediaId = cursorVideo.getLong(MEDIA_ID_INDEX);
                    mPath = cursorVideo.getString(MEDIA_PATH_INDEX);
                    mTitle = cursorVideo.getString(MEDIA_TITLE_INDEX);
                    mMimeType = cursorVideo.getString(MEDIA_MIME_TYPE_INDEX);
                    mDateTaken = cursorVideo.getLong(MEDIA_DATE_TAKEN);
                    // Orientation is not in PROJECTION_VIDEOS, so videos always report -1.
                    mOrientation = -1;
                    // The URI is built in the Video collection, matching the table this query ran
                    // against.
                    mUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mMediaId);

                    Log.d(TAG, "updateLatestVideo : " + mMediaId + ", dateTaken = " + mDateTaken);
                }
            } else {
                Log.w(TAG, "cursorVideo is null");
            }

        } catch (RuntimeException e) {
            Log.e(TAG, "LatestMediaContent cursorVideo failed: " + e.toString());
        }
    }
}
