/*
 * Hands one captured image to whichever picture callback was registered, then gives the image back
 * to the reader it came from. The callback runs only while holding the reader's lock and only if
 * the reader is not yet closed. The image is closed after the lock is released, whether or not any
 * callback was called.
 */
package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

class CamDeviceSendPictureRunnable implements Runnable {
    private final CLog.Tag TAG;

    private final CamDeviceUtils.PictureData.ImageGroup mImageGroup;
    /**
     * Held as Object because it may be any of three callback interfaces; run() picks one by
     * instanceof, and any other type gets no call, though its image is still closed.
     */
    private final Object mPictureCallback;
    private final CamCapability mCamCapability;
    private final boolean mHasThumbnailImage;
    /**
     * Index and total count are passed on only to a MultiPictureCallback.
     */
    private final int mPictureIndex;
    private final int mTotalPictureCount;

    CamDeviceSendPictureRunnable(CamDeviceImpl camDevice,
                                 CamDeviceUtils.PictureData.ImageGroup imageGroup,
                                 Object pictureCallback,
                                 boolean hasThumbnailImage,
                                 int pictureIndex,
                                 int totalPictureCount) {
        TAG = camDevice.getTAG();
        mCamCapability = camDevice.getCamCapability();
        mImageGroup = imageGroup;
        mPictureCallback = pictureCallback;
        mHasThumbnailImage = hasThumbnailImage;
        mPictureIndex = pictureIndex;
        mTotalPictureCount = totalPictureCount;
    }

    @Override
    public void run() {
        BlockingImageReader blockingImageReader = mImageGroup.getImageReader();
        ImageBuffer imageBuffer = mImageGroup.getImageBuffer();
        // The lock is held for the whole callback, so any close of the reader that synchronizes on
        // the same object waits until delivery returns.
        synchronized (blockingImageReader) {
            // If the reader is already closed, no callback is made, but the image is still closed
            // below.
            if (!blockingImageReader.isClosed()) {
                if (mPictureCallback instanceof CamDevice.PictureCallback) {
                    ((CamDevice.PictureCallback) mPictureCallback).onPictureTaken(
                            imageBuffer,
                            ExtraBundle.obtain(),
                            mCamCapability,
                            mHasThumbnailImage);
                } else if (mPictureCallback instanceof CamDevice.BurstPictureCallback) {
                    ((CamDevice.BurstPictureCallback) mPictureCallback).onBurstPictureTaken(
                            imageBuffer,
                            mCamCapability,
                            mHasThumbnailImage);
                } else if (mPictureCallback instanceof CamDevice.MultiPictureCallback) {
                    ((CamDevice.MultiPictureCallback) mPictureCallback).onPictureTaken(
                            imageBuffer,
                            mCamCapability,
                            mHasThumbnailImage,
                            mPictureIndex,
                            mTotalPictureCount);
                }
            }
        }
        // Logged before closing, while the buffer's info is still at hand.
        ImageInfo info = imageBuffer.getImageInfo();
        CLog.i(TAG, "CamDeviceSendPictureRunnable closeImage - timeStamp(%d), format(%s), size(%s)",
                info.getTimestamp(),
                ImageUtils.toImageFormatString(info.getFormat()),
                info.getSize());
        // Runs on every path. A failed close throws IllegalArgumentException, which
        // ImageGroup.closeImage logs and swallows, so run() does not throw from here.
        mImageGroup.closeImage();
    }
}
