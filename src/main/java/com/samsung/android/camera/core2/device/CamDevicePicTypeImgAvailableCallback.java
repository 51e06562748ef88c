/*
 * Receives still-capture images (picture, thumbnail or depth) from a BlockingImageReader and wraps
 * each one that has a positive timestamp into an ImageBuffer over its native direct buffer, tagged
 * with the reader's physical id and pic type. Images of one capture are grouped through the
 * device's timestamp-to-picture-data table. The first image for a timestamp is stored with
 * putIfAbsent. Each later image with that timestamp is added to the stored group, and the group is
 * then sent through sendPictureCallback. Images that are acquired but not wrapped are closed back
 * to the reader, and thumbnails and JPEG pictures can be dumped to file.
 */
package com.samsung.android.camera.core2.device;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.Locale;

class CamDevicePicTypeImgAvailableCallback implements ImageReader.OnImageAvailableListener {
    /**
     * Always one of the three PIC_TYPE constants, because the constructor rejects any other value;
     * it selects dumping behaviour and is passed into the picture data.
     */
    private final int mPicType;
    private final BlockingImageReader mBlockingImageReader;
    private final CLog.Tag TAG;
    private final CamDeviceImpl mCamDeviceImpl;
    /**
     * Used only in log messages, so each line says which stream it came from.
     */
    private final String mPicTypeName;

    static final int PIC_TYPE_PICTURE = 0;
    static final int PIC_TYPE_THUMBNAIL = 1;
    static final int PIC_TYPE_DEPTH = 2;

    /**
     * The camDeviceImpl check runs outside the try, so its failure propagates unchanged; only a
     * failed reader check is rethrown as a CamDeviceException of type ILLEGAL_ARGUMENT.
     */
    CamDevicePicTypeImgAvailableCallback(CamDeviceImpl camDeviceImpl, BlockingImageReader blockingImageReader, int picType)
            throws CamDeviceException {
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");
        try {
            ConditionChecker.checkNotNull(blockingImageReader, "blockingImageReader");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }
        mCamDeviceImpl = camDeviceImpl;
        TAG = mCamDeviceImpl.getTAG();
        mBlockingImageReader = blockingImageReader;
        mPicType = picType;
        // Maps the type to its log name; for example, picType 3 reaches default and throws, so no
        // instance exists with an unknown type.
        switch (picType) {
            case PIC_TYPE_PICTURE:
                mPicTypeName = "Picture";
                break;
            case PIC_TYPE_THUMBNAIL:
                mPicTypeName = "Thumbnail";
                break;
            case PIC_TYPE_DEPTH:
                mPicTypeName = "Depth";
                break;
            default:
                throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT,
                        new IllegalArgumentException(String.format(Locale.UK, "%d is not supported picType", picType)));
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        ImageBuffer imageBuffer = null;
        Image image = null;
        // Stays 0 when no image is acquired, which also keeps the grouping step below from
        // running.
        long frameTimestamp = 0;

        try {
            // InterruptedException from this call is caught below, so the listener returns after
            // logging and no image is held.
            image = mBlockingImageReader.acquireNextImage();

            if (image != null) {
                frameTimestamp = image.getTimestamp();

                CLog.i(TAG, "PicTypeImgAvailableCallback(%s) onImageAvailable"
                        + " - timeStamp(%d), width(%d), height(%d), format(%s)",
                        mPicTypeName, frameTimestamp, image.getWidth(), image.getHeight(),
                        ImageUtils.toImageFormatString(image.getFormat()));

                // A timestamp of 0 or less cannot serve as a grouping key, so the image is logged,
                // left unwrapped and closed below.
                if (frameTimestamp > 0) {
                    ImageInfo imageInfo = new ImageInfo(image, null);
                    imageInfo.setPhysicalId(mBlockingImageReader.getPhysicalId());
                    imageInfo.setPicType(mBlockingImageReader.getPicType());
                    // From here the image travels inside the buffer and the picture data, which is
                    // why the close step below skips wrapped images.
                    imageBuffer = ImageBuffer.wrap(NativeUtils.getDirectBufferfromImage(image), imageInfo);
                    // Depth images and non-JPEG pictures are never dumped.
                    if (mPicType == PIC_TYPE_THUMBNAIL) {
                        FileUtils.dumpImageIfEnabled(imageBuffer, "ThumbnailImage", imageInfo);
                    } else if (mPicType == PIC_TYPE_PICTURE &&
                            image.getFormat() == ImageFormat.JPEG) {
                        FileUtils.dumpImageIfEnabled(imageBuffer, "DraftJpegImage", imageInfo);
                    }

                } else {
                    CLog.e(TAG, "PicTypeImgAvailableCallback(%s) onImageAvailable"
                            + " - timeStamp(%d) is invalid", mPicTypeName, frameTimestamp);
                }
            } else {
                CLog.e(TAG, "PicTypeImgAvailableCallback(%s) onImageAvailable"
                        + " - no new image is available", mPicTypeName);
            }
        } catch (RuntimeException | InterruptedException e) {
            CLog.e(TAG, "PicTypeImgAvailableCallback(%s) onImageAvailable - %s", mPicTypeName, e);
        }

        // An acquired image that was not wrapped is never handed on, so it is closed here.
        if (imageBuffer == null && image != null) {
            mBlockingImageReader.closeImage(image);
        }

        if (imageBuffer != null) {
            final long finalFrameTimestamp = frameTimestamp;
            final Image finalImage = image;
            // putIfAbsent returns null for the first arrival. For example, a picture at timestamp
            // 1000 is stored and nothing is sent. A thumbnail at 1000 then gets the stored entry
            // back, is added to it, and the group is sent.
            CamDeviceUtils.PictureData data = mCamDeviceImpl.getTimestampToPictureDataMappingTable()
                    .putIfAbsent(finalFrameTimestamp, new CamDeviceUtils.PictureData(mBlockingImageReader,
                            finalImage, imageBuffer, mPicType));
            // Non-null means an image for this timestamp was already waiting, so this one
            // completes or extends that group.
            if (data != null) {
                data.addImageGroup(mBlockingImageReader, finalImage, imageBuffer, mPicType);
                mCamDeviceImpl.sendPictureCallback(data);
            }
        }
    }
}
