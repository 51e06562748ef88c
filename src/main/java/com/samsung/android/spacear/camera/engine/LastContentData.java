/*
 * Keeps the results of the most recent capture: the JPEG bytes, file path, title, orientation,
 * size and a pair of content URIs. The JPEG array is read and written only under mLock, while the
 * other fields use plain assignments. Callers fill it through updateLastContentData or the setters
 * and read it back through the Engine.ContentData getters. clear resets the bytes, URIs, path and
 * title but leaves width, height and orientation as they were.
 */
package com.samsung.android.spacear.camera.engine;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.Engine;

import java.nio.ByteBuffer;

class LastContentData implements Engine.ContentData {
    private static final String TAG = "LastContentData";
    private String mFilePath;
    private byte[] mJpegData;
    /**
     * Guards only mJpegData; the URIs, path, title and dimensions are set and read without it.
     */
    private final Object mLock;
    private int mHeight;
    private String mTitle;
    private int mOrientation;
    private int mWidth;
    private ContentUriSet mContentUriSet;

    /**
     * Two URI slots; on API level Q and below the reading accessors use the writing slot instead,
     * so both names yield the same Uri there.
     */
    private static class ContentUriSet {
        Uri mContentUriForReading;
        Uri mContentUriForWriting;

        private ContentUriSet() {
            mContentUriForReading = null;
            mContentUriForWriting = null;
        }
        void clear() {
            mContentUriForReading = null;
            mContentUriForWriting = null;
        }
    }

    LastContentData() {
        mLock = new Object();
        mContentUriSet = new ContentUriSet();
    }

    public void clear() {
        synchronized (mLock) {
            mJpegData = null;
        }
        mContentUriSet.clear();
        mFilePath = null;
        mTitle = null;
    }

    @Override
    public byte[] getCaptureData() {
        synchronized (mLock) {
            return mJpegData;
        }
    }

    /**
     * Above Q this returns the separate reading slot; on Q or lower it returns whatever
     * setContentUriForReading or setContentUriForWriting last stored in the writing slot.
     */
    @Override
    public Uri getContentUriForReading() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return mContentUriSet.mContentUriForReading;
        }
        return mContentUriSet.mContentUriForWriting;
    }

    void setContentUriForReading(final Uri contentUri) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            mContentUriSet.mContentUriForReading = contentUri;
        } else {
            mContentUriSet.mContentUriForWriting = contentUri;
        }
    }

    @Override
    public Uri getContentUriForWriting() {
        return mContentUriSet.mContentUriForWriting;
    }

    void setContentUriForWriting(final Uri contentUri) {
       mContentUriSet.mContentUriForWriting = contentUri;
    }

    @Override
    public String getFilePath() {
        return mFilePath;
    }

    void setFilePath(final String path) {
        mFilePath = path;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    protected void setHeight(final int height) {
        mHeight = height;
    }

    @Override
    public int getOrientation() {
        return mOrientation;
    }

    protected void setOrientation(final int rotation) {
        mOrientation = rotation;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    protected void setWidth(final int width) {
        mWidth = width;
    }

    void clearCaptureData() {
        synchronized(mLock) {
            mJpegData = null;
        }
    }

    /**
     * Needs mFilePath to be set. Returns the text before the last '/', so "/DCIM/Camera/a.jpg"
     * gives "/DCIM/Camera", a path with no slash gives null, and "/a.jpg" gives the empty string.
     */
    String getDirectory() {
        int index = mFilePath.lastIndexOf('/');
        return index == -1 ? null : mFilePath.substring(0, index);
    }

    String getTitle() {
        return mTitle;
    }

    void setTitle(final String title) {
        mTitle = title;
    }

    /**
     * Records the path, orientation and writing URI, then, when data is non-null, copies its first
     * limit() bytes into a new array. A null buffer keeps the previous JPEG bytes. After the copy
     * the buffer's position sits at its limit.
     */
    void updateLastContentData(final ByteBuffer data, final String path, final int orientation, final Uri newUri) {
        setFilePath(path);
        setOrientation(orientation);
        setContentUriForWriting(newUri);

        if (data != null) {
            final byte[] result = new byte[data.limit()];

            // Starts the copy at index 0 whatever position earlier reads left, and sizes it by
            // limit rather than capacity.
            data.rewind();

            data.get(result);

            try {
                synchronized (mLock) {
                    mJpegData = result;
                }
            } catch (OutOfMemoryError err) {
                Log.e(TAG, "Out of memory while creating bitmap.");
            }
        }
    }

    /**
     * Does the same as the four-argument form but leaves both content URIs unchanged.
     */
    void updateLastContentData(final ByteBuffer data, final String path, final int orientation) {
        setFilePath(path);
        setOrientation(orientation);

        if (data != null) {
            final byte[] result = new byte[data.limit()];

            data.rewind();

            data.get(result);

            try {
                synchronized (mLock) {
                    mJpegData = result;
                }
            } catch (OutOfMemoryError err) {
                Log.e(TAG, "Out of memory while creating bitmap.");
            }
        }
    }
}
