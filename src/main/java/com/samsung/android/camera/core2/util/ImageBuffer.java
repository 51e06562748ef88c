/*
 * A DirectBuffer that also carries image metadata, such as size, format and timestamp, in one
 * ImageInfo instance. The factories allocate, copy or create views over ByteBuffers and
 * DirectBuffers. Views over a DirectBuffer keep that source as their wrap buffer, unless the
 * source neither wraps another buffer nor needs release, and views never need release themselves.
 * The *AndUpdateImageInfo methods move pixel data through the parent's get and put, then carry the
 * metadata along, so data and metadata stay paired.
 */
package com.samsung.android.camera.core2.util;

import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * @brief {@link ImageBuffer} self support get/set image metadata such as width/height/size/format/timestamp, etc
 */
public class ImageBuffer extends DirectBuffer {
    /**
     * This one instance is never reassigned. Metadata changes go through copyFrom or clear on it.
     */
    private final ImageInfo mImageInfo = new ImageInfo();

    protected ImageBuffer(@NonNull ByteBuffer newBuffer, DirectBuffer wrapBuffer, boolean needRelease, ImageInfo imageInfo) {
        super(newBuffer, wrapBuffer, needRelease);
        if(imageInfo != null)
            mImageInfo.copyFrom(imageInfo);
    }

    public static ImageBuffer allocate(int capacity, ImageInfo imageInfo) {
        ConditionChecker.checkPositive(capacity, "capacity");
        return new ImageBuffer(nativeAllocateNativeHeap(capacity), null, true, imageInfo);
    }

    /**
     * Copies the whole capacity, not just the source's remaining bytes. clear exposes indexes 0 to
     * capacity, and the source's limit and position are restored afterwards. The copy is rewound
     * so it reads from 0.
     */
    public static ImageBuffer copyFrom(@NonNull ImageBuffer buffer) {
        ConditionChecker.checkNotNull(buffer, "buffer");
        ImageBuffer newBuffer = allocate(buffer.capacity(), buffer.getImageInfo());
        int prevLimitBySource = buffer.limit(), prevPositionBySource = buffer.position();
        buffer.clear();
        newBuffer.put(buffer);
        newBuffer.rewind();
        buffer.limit(prevLimitBySource);
        buffer.position(prevPositionBySource);
        return newBuffer;
    }

    /**
     * duplicate shares the bytes but gives this buffer its own position and limit, so later moves
     * on either side do not affect the other.
     */
    public static ImageBuffer wrap(@NonNull ByteBuffer buffer, boolean releaseRequired, ImageInfo imageInfo) {
        return new ImageBuffer(buffer.duplicate(), null, releaseRequired, imageInfo);
    }

    /**
     * Creates a view of [offset, offset+length). For example, offset 100 and length 50 see source
     * bytes 100 to 149 as indexes 0 to 49. The limit is set before the position because position
     * may not exceed the limit. The source's bounds are restored afterwards.
     */
    public static ImageBuffer wrap(@NonNull ByteBuffer buffer, int offset, int length, boolean releaseRequired, ImageInfo imageInfo) {
        int prevLimitBySource = buffer.limit(), prevPositionBySource = buffer.position();
        buffer.limit(offset + length).position(offset);
        ImageBuffer localBuffer = new ImageBuffer(buffer.slice(), null, releaseRequired, imageInfo);
        buffer.limit(prevLimitBySource).position(prevPositionBySource);
        return localBuffer;
    }

    public static ImageBuffer wrap(@NonNull DirectBuffer buffer, ImageInfo imageInfo) {
        // The new view never needs release itself. It keeps the source as its wrap buffer unless
        // the source neither wraps another buffer nor needs release.
        return new ImageBuffer(buffer.mByteBuffer.duplicate(), (buffer.mWrapBuffer == null && !buffer.mNeedRelease) ? null : buffer, false, imageInfo);
    }

    public static ImageBuffer wrap(@NonNull DirectBuffer buffer, int offset, int length, ImageInfo imageInfo) {
        int prevLimitBySource = buffer.mByteBuffer.limit(), prevPositionBySource = buffer.mByteBuffer.position();
        buffer.mByteBuffer.limit(offset + length).position(offset);
        ImageBuffer localBuffer = new ImageBuffer(buffer.mByteBuffer.slice(), (buffer.mWrapBuffer == null && !buffer.mNeedRelease) ? null : buffer, false, imageInfo);
        buffer.mByteBuffer.limit(prevLimitBySource).position(prevPositionBySource);
        return localBuffer;
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        if(imageInfo == null)
            mImageInfo.clear();
        else
            mImageInfo.copyFrom(imageInfo);
    }

    public void setImageInfo(Image image, TotalCaptureResult captureResult) {
        if(image == null)
            mImageInfo.clear();
        else
            mImageInfo.copyFrom(image, captureResult);
    }

    /**
     * The data is copied first, then dstBuffer receives this buffer's metadata.
     */
    public void getAndUpdateImageInfo(@NonNull ImageBuffer dstBuffer) {
        super.get(dstBuffer);
        dstBuffer.setImageInfo(mImageInfo);
    }

    public void getAndUpdateImageInfo(@NonNull ImageFile dstFile) {
        super.get(dstFile);
        dstFile.setImageInfo(mImageInfo);
    }

    /**
     * The metadata is refreshed after the pixels are stored. A null captureResult is passed on to
     * ImageInfo.copyFrom unchanged.
     */
    public void putAndUpdateImageInfo(@NonNull Image srcImage, TotalCaptureResult captureResult) {
        super.put(srcImage);
        setImageInfo(srcImage, captureResult);
    }

    public void putAndUpdateImageInfo(@NonNull ImageBuffer srcBuffer) {
        super.put(srcBuffer);
        setImageInfo(srcBuffer.mImageInfo);
    }

    public void putAndUpdateImageInfo(@NonNull ImageFile srcFile) {
        super.put(srcFile);
        setImageInfo(srcFile.getImageInfo());
    }

    @Override
    public ImageBuffer duplicate() {
        // Returns an ImageBuffer rather than a plain DirectBuffer, so the view keeps this buffer's
        // metadata. The same wrap-buffer rule as wrap(DirectBuffer, ...) applies.
        return new ImageBuffer(mByteBuffer.duplicate(), (mWrapBuffer == null && !mNeedRelease) ? null : this, false, mImageInfo);
    }

    @Override
    public ImageBuffer slice(int index, int length) {
        // Uses the same limit-then-position ordering and restore steps as the offset wrap, so this
        // buffer's own position and limit are unchanged after slicing.
        int prevLimitBySource = mByteBuffer.limit(), prevPositionBySource = mByteBuffer.position();
        mByteBuffer.limit(index + length).position(index);
        ImageBuffer localBuffer = new ImageBuffer(mByteBuffer.slice(), (mWrapBuffer == null && !mNeedRelease) ? null : this, false, mImageInfo);
        mByteBuffer.limit(prevLimitBySource).position(prevPositionBySource);
        return localBuffer;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "%s - buffer(%s), size(%s), format(%s), timestamp(%d)"
                , getClass().getSimpleName(), mByteBuffer
                , mImageInfo.getSize()
                , ImageUtils.toImageFormatString(mImageInfo.getFormat()), mImageInfo.getTimestamp());
    }
}
