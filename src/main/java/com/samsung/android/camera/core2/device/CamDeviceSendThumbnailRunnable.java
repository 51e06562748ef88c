/*
 * Passes one captured thumbnail image to its callback on whichever thread runs this runnable, then
 * closes it. When the reader is closed or the callback is null, only the log line and the close
 * run.
 */
package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

/**
 * Hands one captured Thumbnail image to the ThumbnailCallback, then closes the image.
 */
class CamDeviceSendThumbnailRunnable implements Runnable {
    /**
     * The device's tag, so these log lines sort with that device.
     */
    private final CLog.Tag TAG;

    private final CamDeviceUtils.PictureData.ImageGroup mImageGroup;
    private final CamDevice.ThumbnailCallback mCallback;
    private final CamCapability mCamCapability;

    CamDeviceSendThumbnailRunnable(CamDeviceImpl camDevice,
                                 CamDeviceUtils.PictureData.ImageGroup imageGroup,
                                 CamDevice.ThumbnailCallback callback) {
        TAG = camDevice.getTAG();
        // Read once here and passed with each thumbnail to the callback.
        mCamCapability = camDevice.getCamCapability();
        mImageGroup = imageGroup;
        mCallback = callback;
    }

    @Override
    public void run() {
        BlockingImageReader blockingImageReader = mImageGroup.getImageReader();
        ImageBuffer imageBuffer = mImageGroup.getImageBuffer();
        // Checking that the reader is still open and calling back both happen while holding the
        // reader's monitor. No other block synchronized on that reader can run in between.
        synchronized (blockingImageReader) {
            if (!blockingImageReader.isClosed() && mCallback != null) {
                mCallback.onThumbnailTaken(imageBuffer, mCamCapability);
            }
        }
        // Logged before closeImage whether or not the callback fired.
        ImageInfo info = imageBuffer.getImageInfo();
        CLog.i(TAG, "CamDeviceSendThumbnailRunnable closeImage - timeStamp(%d), format(%s), size(%s)",
                info.getTimestamp(),
                ImageUtils.toImageFormatString(info.getFormat()),
                info.getSize());
        // Closes outside the lock. An exception from onThumbnailTaken leaves run before this line.
        mImageGroup.closeImage();
    }
}
