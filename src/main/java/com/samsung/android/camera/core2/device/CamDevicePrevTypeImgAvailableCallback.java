/*
 * Listens on preview-stream image readers. It takes the latest image while holding the reader's
 * monitor and passes it to the preview or depth callback the device has registered for that
 * reader. The image is closed in a finally block once dispatch returns. The prevType fixed at
 * construction picks which mapping table is consulted. Images with a timestamp of 0 or less are
 * logged and closed without dispatch.
 */
package com.samsung.android.camera.core2.device;

import android.media.Image;
import android.media.ImageReader;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.util.Locale;
import java.util.Optional;

class CamDevicePrevTypeImgAvailableCallback implements ImageReader.OnImageAvailableListener {
    /**
     * Main and sub preview share one dispatch path; depth uses a separate table.
     */
    static final int PREV_TYPE_MAIN_PREVIEW = 0;
    static final int PREV_TYPE_SUB_PREVIEW = 1;
    static final int PREV_TYPE_DEPTH = 10;
    private final CLog.Tag TAG;
    private final CamCapability mCamCapability;
    private final CamDeviceImpl mCamDeviceImpl;
    private final String mPrevTypeName;
    private final int mPrevType;

    /**
     * The switch stores the log name for the type, and any value other than the three constants
     * throws CamDeviceException ILLEGAL_ARGUMENT.
     */
    CamDevicePrevTypeImgAvailableCallback (CamDeviceImpl camDeviceImpl, int prevType)
            throws CamDeviceException {
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");
        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = mCamDeviceImpl.getCamCapability();
        TAG = mCamDeviceImpl.getTAG();
        mPrevType = prevType;
        switch (prevType) {
            case PREV_TYPE_MAIN_PREVIEW:
                mPrevTypeName = "MainPreview";
                break;
            case PREV_TYPE_SUB_PREVIEW:
                mPrevTypeName = "SubPreview";
                break;
            case PREV_TYPE_DEPTH:
                mPrevTypeName = "Depth";
                break;
            default:
                throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT,
                        new IllegalArgumentException(String.format(Locale.UK, "%d is not supported prevType", prevType)));

        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Holding the reader's monitor across acquire, dispatch and close keeps two invocations
        // for the same reader from interleaving.
        synchronized (reader) {
            try {
                // acquireLatestImage discards older queued images and returns null when none is
                // queued.
                final Image image = reader.acquireLatestImage();
                if (image != null) {
                    try {
                    if (image.getTimestamp() > 0) {
                        // A type has no case other than these three, because the constructor
                        // rejects every other value.
                        switch (mPrevType) {
                            case PREV_TYPE_MAIN_PREVIEW:
                            case PREV_TYPE_SUB_PREVIEW:
                                // A reader with no registered callback just has its image closed.
                                // Callbacks get the image only for the duration of the call, since
                                // it is closed right after they return.
                                Optional.ofNullable(mCamDeviceImpl.getPreviewCbMappingTable().get(reader))
                                        .ifPresent(previewCallback -> previewCallback
                                                .onPreviewFrame(image, mCamCapability));
                                break;
                            case PREV_TYPE_DEPTH:
                                Optional.ofNullable(mCamDeviceImpl.getPreviewDepthCbMappingTable().get(reader))
                                        .ifPresent(depthCallback -> depthCallback
                                                .onPreviewDepth(image, mCamCapability));
                                break;
                        }
                    } else {
                        CLog.w(TAG, "PrevTypeImgAvailableCallback(%s) onImageAvailable"
                                + " - timeStamp(%d) is invalid", mPrevTypeName, image.getTimestamp());
                    }
                    } finally {
                    // Release the image back to the ImageReader
                    image.close();
                    }
                } else {
                    CLog.w(TAG, "PrevTypeImgAvailableCallback(%s) onImageAvailable"
                            + " - no new image is available", mPrevTypeName);
                }
            } catch (RuntimeException e) {
                // Runtime failures from acquiring or from a callback are logged and swallowed, so
                // later frames are still processed.
                CLog.e(TAG, "PrevTypeImgAvailableCallback(%s) onImageAvailable - %s", mPrevTypeName, e);
            }
        }
    }
}
