/*
 * Holds the metadata that travels with an image through the camera pipeline: size, format,
 * timestamp, capture result, appended debug bytes, physical id, picture type and row layout. An
 * instance is filled from an Image plus its TotalCaptureResult, from another ImageInfo, or field
 * by field through setters, and clear() returns it to the state of a new empty instance.
 * StrideInfo describes how rows of the image buffer are laid out; it is immutable, so copies are
 * made through wrap(). Copying shares the Size, capture result and debug byte array by reference,
 * while the stride info becomes a new object.
 */
package com.samsung.android.camera.core2.util;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Size;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.container.PictureDataInfo.PicType;

import java.util.Locale;

/**
 * The wrapper class having the extra data which relates to the {@link Image}
 */
@SuppressWarnings({"java:S1192"})
public class ImageInfo {

    // Immutable row layout of an image buffer: the row stride, the number of rows in a slice, and
    // a packed flag that the size-based constructors set only when stride equals width and slice
    // equals height.
    public static class StrideInfo {

        /**
         * Shared placeholder with zero size, stride and slice; since 0 equals the zero width and
         * height, it counts as packed.
         */
        public static final StrideInfo EMPTY_STRIDE_INFO = new StrideInfo(new Size(0, 0), 0, 0);

        private final int mRowStride;
        private final int mHeightSlice;
        private final boolean mIsPacked;

        /**
         * Assumes a buffer with no padding, so stride and slice equal width and height and the
         * result is always packed.
         */
        public StrideInfo(Size imageSize) {
            this(imageSize, imageSize.getWidth(), imageSize.getHeight());
        }

        /**
         * Packed only when both values match the size exactly, e.g. a 4000x3000 size with stride
         * 4032 is not packed.
         */
        public StrideInfo(Size imageSize, int rowStride, int heightSlice) {
            mRowStride = rowStride;
            mHeightSlice = heightSlice;
            mIsPacked = (rowStride == imageSize.getWidth() && heightSlice == imageSize.getHeight());
        }

        /**
         * Takes the packed flag as given without checking it against any size; wrap() relies on
         * this to copy the flag unchanged.
         */
        public StrideInfo(boolean isPacked, int rowStride, int heightSlice) {
            mRowStride = rowStride;
            mHeightSlice = heightSlice;
            mIsPacked = isPacked;
        }

        /**
         * Reads the layout from the image's planes, choosing the rule by image format.
         */
        public StrideInfo(Image image) {
            Image.Plane[] planes = image.getPlanes();

            switch (image.getFormat()) {
                case ImageFormat.YUV_420_888:

                    mRowStride = planes[0].getRowStride();
                    // caculate the offset between Y and CbCr plane
                    int offset = (int) ImageUtils.getPlaneOffset(planes[0].getBuffer(), planes[2].getBuffer());
                    // The slice is the value ImageUtils.getPlaneOffset returns for the buffers of
                    // plane 0 and plane 2, divided by the row stride with integer division; e.g.
                    // stride 4032 and an offset of 4032*3008 give a slice of 3008.
                    mHeightSlice = offset / mRowStride;
                    mIsPacked = (mRowStride == image.getWidth() && mHeightSlice == image.getHeight());

                    break;
                // JPEG data has no row layout, so the image width and height are used and the
                // buffer is always marked packed.
                case ImageFormat.JPEG:

                    // follow the width and height of the image
                    mRowStride = image.getWidth();
                    mHeightSlice = image.getHeight();
                    mIsPacked = true;

                    break;
                // Other formats use plane 0's stride and the image height, and are marked packed
                // even when the stride exceeds the width.
                default:
                    // follow the row stride
                    mRowStride = planes[0].getRowStride();
                    // follow the height of the image
                    mHeightSlice = image.getHeight();
                    mIsPacked = true;

                    break;
            }
        }

        /**
         * Builds a new instance with the same three values through the explicit-flag constructor,
         * so the packed flag is carried over rather than recomputed.
         */
        public static StrideInfo wrap(StrideInfo strideInfo) {
            return new StrideInfo(strideInfo.isPackedFormat(), strideInfo.getRowStride(), strideInfo.getHeightSlice());
        }

        public int getRowStride() {
            return mRowStride;
        }

        public int getHeightSlice() {
            return mHeightSlice;
        }

        public boolean isPackedFormat() {
            return mIsPacked;
        }

        @SuppressLint("DefaultLocale")
        @Override
        @NonNull
        public String toString() {
            return String.format(
                    Locale.UK,
                    "StrideInfo[rowStride(%d), heightSlice(%d), isPacked(%b)]",
                    mRowStride,
                    mHeightSlice,
                    mIsPacked);
        }
    }

    // Fields start at the same values clear() restores: null references, zero format and
    // timestamp, and PicType.UNDEFINED.
    private Size mSize;
    private int mFormat = 0;
    private long mTimestamp;
    private TotalCaptureResult mCaptureResult;
    // Debug bytes that JpegUtils.loadJpegMetadata places after the capture result's own debug
    // block.
    private byte[] mExtraDebugInfoApp4;
    private String mPhysicalId;
    private PicType mPicType = PicType.UNDEFINED;
    private StrideInfo mStrideInfo;

    public ImageInfo() {
        // do the default initialise
    }

    public ImageInfo(Image image, TotalCaptureResult captureResult) {
        copyFrom(image, captureResult);
    }

    // Stores each argument as given, keeping references to the Size, capture result, array and
    // stride info rather than copying them.
    public ImageInfo(
            Size size,
            int format,
            long timestamp,
            TotalCaptureResult captureResult,
            byte[] extraDebugInfoApp4,
            String physicalId,
            PicType picType,
            StrideInfo strideInfo) {
        mSize = size;
        mFormat = format;
        mTimestamp = timestamp;
        this.mCaptureResult = captureResult;
        mExtraDebugInfoApp4 = extraDebugInfoApp4;
        mPhysicalId = physicalId;
        mPicType = picType;
        mStrideInfo = strideInfo;
    }

    public ImageInfo(ImageInfo imageInfo) {
        copyFrom(imageInfo);
    }

    // Short form that leaves debug bytes and physical id null and the picture type UNDEFINED.
    public ImageInfo(Size size, int format, long timestamp, TotalCaptureResult captureResult, StrideInfo strideInfo) {
        this(size, format, timestamp, captureResult, null, null, PicType.UNDEFINED, strideInfo);
    }

    // ImageFile.setImageInfo calls this when it is given null.
    public void clear() {
        mSize = null;
        mFormat = 0;
        mTimestamp = 0;
        mCaptureResult = null;
        mExtraDebugInfoApp4 = null;
        mPhysicalId = null;
        mPicType = PicType.UNDEFINED;
        mStrideInfo = null;
    }

    // Size, capture result and the debug byte array end up shared with the source; only the stride
    // info is a new object, and a null stride stays null.
    public void copyFrom(@NonNull ImageInfo imageInfo) {

        mSize = imageInfo.mSize;
        mFormat = imageInfo.mFormat;
        mTimestamp = imageInfo.mTimestamp;
        mCaptureResult = imageInfo.mCaptureResult;
        mExtraDebugInfoApp4 = imageInfo.mExtraDebugInfoApp4;
        mPhysicalId = imageInfo.mPhysicalId;
        mPicType = imageInfo.mPicType;
        mStrideInfo = imageInfo.mStrideInfo != null ? StrideInfo.wrap(imageInfo.mStrideInfo) : null;
    }

    // Debug bytes, physical id and picture type are reset here, so values set on them before this
    // call are lost; set them afterwards.
    public void copyFrom(@NonNull Image image, TotalCaptureResult captureResult) {
        mSize = new Size(image.getWidth(), image.getHeight());
        mFormat = image.getFormat();
        mTimestamp = image.getTimestamp();
        mCaptureResult = captureResult;
        mExtraDebugInfoApp4 = null;
        mPhysicalId = null;
        mPicType = PicType.UNDEFINED;
        mStrideInfo = new StrideInfo(image);
    }

    public TotalCaptureResult getCaptureResult() {
        return mCaptureResult;
    }

    public void setCaptureResult(TotalCaptureResult captureResult) {
        this.mCaptureResult = captureResult;
    }

    public byte[] getExtraDebugInfoApp4() {
        return mExtraDebugInfoApp4;
    }

    /**
     * append the extra debug info app4
     * if there is an existing info, the given will be appended at the end
     * else assign the given
     *
     * @param extraDebugInfoApp4 extra debug info app4
     */
    public void setExtraDebugInfoApp4(byte[] extraDebugInfoApp4) {
        // A null or empty argument leaves the stored bytes untouched, so this setter cannot clear
        // them; clear() does. The first non-empty array is kept by reference, and later ones go
        // through ArrayUtils.addAll with the existing bytes passed first.
        if (extraDebugInfoApp4 != null && extraDebugInfoApp4.length > 0) {
            if (mExtraDebugInfoApp4 == null) {
                mExtraDebugInfoApp4 = extraDebugInfoApp4;
            } else {
                mExtraDebugInfoApp4 = ArrayUtils.addAll(mExtraDebugInfoApp4, extraDebugInfoApp4);
            }
        }
    }

    public int getFormat() {
        return mFormat;
    }

    public void setFormat(int format) {
        this.mFormat = format;
    }

    public Size getSize() {
        return mSize;
    }

    public void setSize(Size size) {
        this.mSize = size;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public String getPhysicalId() {
        return mPhysicalId;
    }

    public void setPhysicalId(String physicalId) {
        this.mPhysicalId = physicalId;
    }

    public PicType getPicType() {
        return mPicType;
    }

    public void setPicType(PicType picType) {
        this.mPicType = picType;
    }

    public StrideInfo getStrideInfo() {
        return mStrideInfo;
    }

    public void setStrideInfo(StrideInfo strideInfo) {
        this.mStrideInfo = strideInfo;
    }

    @SuppressLint("DefaultLocale")
    @Override
    @NonNull
    public String toString() {
        // Only the length of the debug bytes is printed, not their content.
        return String.format(
                Locale.UK,
                "ImageInfo - size(%s), format(%d), timeStamp(%d), captureResult(%s), " +
                        "extraDebugInfoApp4(%s), physicalId(%s), picType(%s), %s",
                mSize,
                mFormat,
                mTimestamp,
                mCaptureResult,
                mExtraDebugInfoApp4 != null ? "length " + mExtraDebugInfoApp4.length : "null",
                mPhysicalId,
                mPicType,
                mStrideInfo);
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    public String toSimpleString() {
        // Shorter form for logs, with just size, format and stride info.
        return String.format(
                Locale.UK, "size(%s), format(%d), %s", mSize, mFormat, mStrideInfo);
    }
}
