/*
 * Delivers one captured depth image to its callback on whichever thread runs this runnable, and
 * then closes the image. The callback is skipped when the reader is already closed or no callback
 * was given. In those cases the log line and the close still run.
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
 * Hands one captured picture depth image to the PictureDepthCallback, then closes the image.
 */
class CamDeviceSendPictureDepthRunnable implements Runnable {
    /**
     * Taken from the device so these log lines carry the device's tag.
     */
    private final CLog.Tag TAG;

    private final CamDeviceUtils.PictureData.ImageGroup mImageGroup;
    private final CamDevice.PictureDepthCallback mCallback;
    private final CamCapability mCamCapability;

    CamDeviceSendPictureDepthRunnable(CamDeviceImpl camDevice,
                                 CamDeviceUtils.PictureData.ImageGroup imageGroup,
                                 CamDevice.PictureDepthCallback callback) {
        TAG = camDevice.getTAG();
        // Captured at construction and passed to the callback together with the image.
        mCamCapability = camDevice.getCamCapability();
        mImageGroup = imageGroup;
        mCallback = callback;
    }

    @Override
    public void run() {
        BlockingImageReader blockingImageReader = mImageGroup.getImageReader();
        ImageBuffer imageBuffer = mImageGroup.getImageBuffer();
        // The closed check and the callback run under the reader's monitor. Other code that
        // synchronizes on the same reader cannot interleave between the check and the call.
        synchronized (blockingImageReader) {
            if (!blockingImageReader.isClosed() && mCallback != null) {
                mCallback.onPictureDepth(imageBuffer, mCamCapability);
            }
        }
        // Logged outside the lock and before closeImage, whether or not the callback ran.
        ImageInfo info = imageBuffer.getImageInfo();
        CLog.i(TAG, "CamDeviceSendPictureDepthRunnable closeImage - timeStamp(%d), format(%s), size(%s)",
                info.getTimestamp(),
                ImageUtils.toImageFormatString(info.getFormat()),
                info.getSize());
        // Runs outside the lock. An exception thrown by the callback leaves run before reaching
        // this line.
        mImageGroup.closeImage();
    }
}
