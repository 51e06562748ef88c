/*
 * Bookkeeping for still captures: a check for whether an image reader can be reused, a lookup from
 * output surface to physical camera id, and PictureData, which pairs one capture's metadata with
 * the images that arrive for it. Either side may come first. A PictureData is built from the
 * capture result with no images, or from the first image with no result. setPictureMetaData later
 * fills in the result and the expected image count, and addImageGroup attaches more images, each
 * tagged with the result known at that moment. Callers drain the image groups once
 * isPossibleToDrainImageGroups holds, and each drain subtracts from the remaining count until
 * isDrainedAll. CallbackHolder and PictureRequestInfo carry the callbacks and counts of one
 * request.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class CamDeviceUtils {

    /**
     * This function will check whether old(stored) BlockingImageReader has same setting with new(replaced) BlockingImageReader.
     *
     * @param blockingImageReader The Old (Stored) BlockingImageReader.
     * @param imageSize           The New (Replaced) BlockingImageReader Image Size.
     * @param imageFormat         The New (Replaced) BlockingImageReader Image Format.
     * @return True if Old BlockingImageReader can use without new Allocate, otherwise False.
     */
    public static boolean checkBlockingImageReader(BlockingImageReader blockingImageReader,
                                                   Size imageSize, Integer imageFormat) {

        // All three inputs must be non-null. For example, a 4000x3000 reader matches a 4000x3000
        // size with the same format, and a difference in width, height or format returns false.
        return blockingImageReader != null
                && imageSize != null
                && imageFormat != null
                && blockingImageReader.getImageFormat() == imageFormat
                && blockingImageReader.getWidth() == imageSize.getWidth()
                && blockingImageReader.getHeight() == imageSize.getHeight();
    }

    static class PictureData {
        private static CLog.Tag TAG = new CLog.Tag(PictureData.class.getSimpleName());

        private TotalCaptureResult mCaptureResult;
        private PictureRequestInfo mPictureRequestInfo;
        private final Set<ImageGroup> mImageGroups = new HashSet<>();
        /**
         * Set once from the sensor timestamp of the result, or from the first image's timestamp.
         */
        private final long mTimestamp;
        /**
         * Starts at Integer.MAX_VALUE, so isDrainedAll stays false until setPictureMetaData
         * supplies the real target count, even if groups are drained before that.
         */
        private int mRemainingTargetCount = Integer.MAX_VALUE;

        /**
         * Keeps an image together with the reader it came from, so closeImage returns it to the
         * right reader. The TYPE constants mark picture, thumbnail or depth.
         */
        static class ImageGroup {
            static final int TYPE_PICTURE = 0;
            static final int TYPE_THUMBNAIL = 1;
            static final int TYPE_DEPTH = 2;

            private static CLog.Tag TAG = new CLog.Tag(ImageGroup.class.getSimpleName());

            private final BlockingImageReader mBlockingImageReader;
            private final Image mImage;
            private final ImageBuffer mImageBuffer;
            private final int mType;

            ImageGroup(BlockingImageReader blockingImageReader, Image image, ImageBuffer imageBuffer, int type) {
                mBlockingImageReader = blockingImageReader;
                mImage = image;
                mImageBuffer = imageBuffer;
                mType = type;
            }

            ImageBuffer getImageBuffer() {
                return mImageBuffer;
            }

            int getType() {
                return mType;
            }

            /**
             * Groups added before the metadata arrives receive null here; setPictureMetaData later
             * overwrites it with the real result.
             */
            void setCaptureResult(TotalCaptureResult captureResult) {
                mImageBuffer.getImageInfo()
                        .setCaptureResult(captureResult);
            }

            /**
             * A rejected close is only logged, so loops that close several groups go on past a
             * failure.
             */
            void closeImage() {
                try {
                    mBlockingImageReader.closeImage(mImage);
                } catch (IllegalArgumentException e) {
                    CLog.e(TAG, "closeImage fail - " + e);
                }
            }

            BlockingImageReader getImageReader() {
                return mBlockingImageReader;
            }
        }

        /**
         * pictureRequestInfo must be non-null, because setPictureMetaData reads its target count.
         */
        PictureData(TotalCaptureResult captureResult, PictureRequestInfo pictureRequestInfo) {
            // there is no image
            setPictureMetaData(captureResult, pictureRequestInfo);
            // If the timestamp lookup gives null, the timestamp becomes 0.
            mTimestamp = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.SENSOR_TIMESTAMP))
                    .orElse(0L);
        }

        /**
         * The image must be non-null. The group added here gets a null capture result, since none
         * is known yet.
         */
        PictureData(BlockingImageReader blockingImageReader, Image image, ImageBuffer imageBuffer, int type) {
            // there is image, but there is no captureResult

            addImageGroup(blockingImageReader, image, imageBuffer, type);
            mTimestamp = image.getTimestamp();
        }

        synchronized void addImageGroup(BlockingImageReader blockingImageReader, Image image, ImageBuffer imageBuffer, int type) {
            ImageGroup imageGroup = new ImageGroup(blockingImageReader, image, imageBuffer, type);
            // Copies whatever result is known now, which may be null until setPictureMetaData
            // runs.
            imageGroup.setCaptureResult(getCaptureResult());
            mImageGroups.add(imageGroup);
        }

        synchronized boolean hasThumbnailTarget() {
            return mPictureRequestInfo != null && mPictureRequestInfo.hasThumbnailTarget();
        }

        synchronized TotalCaptureResult getCaptureResult() {
            return mCaptureResult;
        }

        synchronized CallbackHolder<?> getCallbackHolder() {
            return mPictureRequestInfo != null ? mPictureRequestInfo.getCallbackHolder() : null;
        }

        /**
         * Returns the backing set itself, not a copy, so later adds and drains show through it.
         */
        synchronized Set<ImageGroup> getImageGroups() {
            return mImageGroups;
        }

        long getTimestamp() {
            return mTimestamp;
        }

        synchronized int getPictureIndex() {
            return mPictureRequestInfo != null ? mPictureRequestInfo.getRequestIndex() : 0;
        }

        synchronized int getTotalPictureCount() {
            return mPictureRequestInfo != null ? mPictureRequestInfo.getTotalRequestCount() : 0;
        }

        /**
         * Draining needs both the metadata and at least one image. Each missing part is logged
         * separately before the check.
         */
        synchronized boolean isPossibleToDrainImageGroups() {
            if (mCaptureResult == null) {
                CLog.i(TAG, "isPossibleToDrainImageGroups(timestamp %d) - Capture Result is null.", mTimestamp);
            }
            if (mImageGroups.isEmpty()) {
                CLog.i(TAG, "isPossibleToDrainImageGroups(timestamp %d) - Image Group is empty.", mTimestamp);
            }
            return mCaptureResult != null && !mImageGroups.isEmpty();
        }

        synchronized void drainImageGroups(boolean closeImage) {
            // Counts the groups as delivered whether or not they are closed here. Example: with a
            // target of 3, draining 2 groups leaves 1; a later drain of 1 group leaves 0, and
            // isDrainedAll turns true.
            mRemainingTargetCount -= mImageGroups.size();

            CLog.i(TAG, "drainImageGroups(%b) - timestamp(%d), remainingTargetCount(%d/%d), imageGroups size(%d)",
                    closeImage,
                    mTimestamp,
                    mRemainingTargetCount,
                    mPictureRequestInfo != null ? mPictureRequestInfo.getTargetCount() : 0,
                    mImageGroups.size());
            // With false, the images stay open, so whoever took them from getImageGroups must
            // close them, as CamDeviceSendPictureRunnable does.
            if (closeImage) {
                for (ImageGroup imageGroup : mImageGroups) {
                    imageGroup.closeImage();
                }
            }
            // Clearing keeps the same groups from being counted or closed twice.
            mImageGroups.clear();
        }

        synchronized boolean isDrainedAll() {
            return mRemainingTargetCount <= 0;
        }

        synchronized void setPictureMetaData(TotalCaptureResult captureResult, PictureRequestInfo pictureRequestInfo) {
            mCaptureResult = captureResult;
            mPictureRequestInfo = pictureRequestInfo;
            // Resets the count to the full target, so any subtraction made by earlier drains is
            // dropped.
            mRemainingTargetCount = pictureRequestInfo.getTargetCount();

            CLog.i(TAG, "setPictureMetaData - mRemainingTargetCount=%d", mRemainingTargetCount);

            // Images that arrived before the metadata get the result attached now.
            for (ImageGroup imageGroup : mImageGroups) {
                imageGroup.setCaptureResult(captureResult);
            }
        }

        synchronized String dumpDebugString() {
            // A fixed locale keeps the number format the same whatever the device default is.
            return String.format(Locale.UK, "PictureData(timestamp %d, captureResult %s, remaining / origin targetCount %d / %d)",
                    mTimestamp,
                    mCaptureResult,
                    mRemainingTargetCount,
                    mPictureRequestInfo != null ? mPictureRequestInfo.getTargetCount() : 0);
        }
    }

    /**
     * T is the main picture callback type; the thumbnail and depth callbacks sit beside it.
     */
    static class CallbackHolder<T> {
        private final T mCallback;
        private final CamDevice.ThumbnailCallback mThumbnailCallback;
        private final CamDevice.PictureDepthCallback mPictureDepthCallback;

        CallbackHolder(T callback,
                       CamDevice.ThumbnailCallback thumbnailCallback,
                       CamDevice.PictureDepthCallback pictureDepthCallback) {
            mCallback = callback;
            mThumbnailCallback = thumbnailCallback;
            mPictureDepthCallback = pictureDepthCallback;
        }

        T getCallback() {
            return mCallback;
        }

        CamDevice.ThumbnailCallback getThumbnailCallback() {
            return mThumbnailCallback;
        }

        CamDevice.PictureDepthCallback getPictureDepthCallback() {
            return mPictureDepthCallback;
        }
    }

    static class PictureRequestInfo {
        /**
         * The number of images expected for the request; PictureData counts drained groups down
         * from this.
         */
        private final int mTargetCount;
        private final boolean mHasThumbnailTarget;
        private final CallbackHolder mCallbackHolder;
        private final int mRequestIndex;
        private final int mTotalRequestCount;

        PictureRequestInfo(int targetCount, boolean hasThumbnailTarget, CallbackHolder callbackHolder,
                           int requestIndex, int totalRequestCount) {
            mTargetCount = targetCount;
            mHasThumbnailTarget = hasThumbnailTarget;
            mCallbackHolder = callbackHolder;
            mRequestIndex = requestIndex;
            mTotalRequestCount = totalRequestCount;
        }

        int getTargetCount() {
            return mTargetCount;
        }

        boolean hasThumbnailTarget() {
            return mHasThumbnailTarget;
        }

        CallbackHolder getCallbackHolder() {
            return mCallbackHolder;
        }

        int getRequestIndex() {
            return mRequestIndex;
        }

        int getTotalRequestCount() {
            return mTotalRequestCount;
        }
    }

    /**
     * Returns the id paired with the first configuration whose surface equals the given one, or
     * null if none matches. Objects.equals lets a null surface match a configuration whose surface
     * is null.
     */
    public static String getPhysicalId(List<Pair<OutputConfiguration, String>> outputConfigPhysicalIdList, Surface surface) {
        String physicalId = null;
        for (Pair<OutputConfiguration, String> configPhysicalIdPair : outputConfigPhysicalIdList) {
            if (Objects.equals(configPhysicalIdPair.first.getSurface(), surface)) {
                physicalId = configPhysicalIdPair.second;
                break;
            }
        }

        return physicalId;
    }
}
