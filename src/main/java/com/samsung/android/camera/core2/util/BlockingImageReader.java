/*
 * Wraps an ImageReader with its own monitor. mAcquiredCount counts images handed out and not yet
 * returned through closeImage, and acquireNextImage blocks while that count has reached
 * getMaxImages. closeImage and close both notify waiters, so a waiter wakes either to acquire an
 * image or to return null after close. Images must be returned through closeImage rather than
 * Image.close, or the count never drops and later calls block.
 */
package com.samsung.android.camera.core2.util;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.samsung.android.camera.core2.container.PictureDataInfo;

/**
 * ImageReader wrapper that counts the images it has handed out: acquireNextImage waits while
 * maxImages images are still open, and closeImage gives a slot back.
 */
public class BlockingImageReader {
    private static final CLog.Tag TAG = new CLog.Tag(BlockingImageReader.class.getSimpleName());
    private final ImageReader mImageReader;
    private final PictureDataInfo.PicType mPicType;
    /**
     * Not final, because setPhysicalId can change it after construction.
     */
    private String mPhysicalId;
    private int mAcquiredCount;
    private boolean mClosed;

    public BlockingImageReader(ImageReader imageReader, String physicalId, PictureDataInfo.PicType picType) {
        ConditionChecker.checkNotNull(imageReader, "imageReader");
        mImageReader = imageReader;
        mPhysicalId = physicalId;
        mPicType = picType;
    }

    public Surface getSurface() {
        return mImageReader.getSurface();
    }

    public void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        mImageReader.setOnImageAvailableListener(listener, handler);
    }

    /**
     * @return the next image, or null if there is none or the reader is closed
     * @throws InterruptedException interrupted while waiting for a free slot
     */
    public synchronized Image acquireNextImage() throws InterruptedException {
        // A loop rather than a single check, because notifyAll wakes every waiter and another may
        // take the freed slot first; wait releases the monitor in the meantime.
        while (!mClosed && mAcquiredCount >= mImageReader.getMaxImages()) {
            wait();
        }
        if (mClosed) {
            return null;
        }
        // ImageReader returns null when no new image is queued. The count rises only for a real
        // image, so a null result takes no slot.
        Image image = mImageReader.acquireNextImage();
        if (image != null) {
            mAcquiredCount++;
        }
        return image;
    }

    public synchronized void closeImage(Image image) {
        if (image == null) {
            return;
        }
        image.close();
        // The check keeps the count from going below zero when an image is returned twice or was
        // not handed out by acquireNextImage.
        if (mAcquiredCount > 0) {
            mAcquiredCount--;
        }
        notifyAll();
    }

    public synchronized void close() {
        // A second close does nothing. The first one closes the reader and wakes waiters, which
        // then return null.
        if (!mClosed) {
            mClosed = true;
            mImageReader.close();
            notifyAll();
            CLog.v(TAG, "close - %s", mPicType);
        }
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    public int getWidth() {
        return mImageReader.getWidth();
    }

    public int getHeight() {
        return mImageReader.getHeight();
    }

    public int getImageFormat() {
        return mImageReader.getImageFormat();
    }

    public ImageReader getOriginImageReader() {
        return mImageReader;
    }

    public String getPhysicalId() {
        return mPhysicalId;
    }

    public void setPhysicalId(String physicalId) {
        mPhysicalId = physicalId;
    }

    public PictureDataInfo.PicType getPicType() {
        return mPicType;
    }
}
