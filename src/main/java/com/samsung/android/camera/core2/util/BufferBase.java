package com.samsung.android.camera.core2.util;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.ParcelFileDescriptor;

import com.samsung.android.camera.core2.exception.InvalidOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * Wraps a ByteBuffer that is never null. Every get/put moves the wrapped buffer's position by the
 * number of bytes transferred, so callers must rewind or clear it between passes.
 */
public class BufferBase {
    private static final CLog.Tag TAG = new CLog.Tag(BufferBase.class.getSimpleName());
    protected final ByteBuffer mByteBuffer;

    /**
     * Constructor
     *
     * @param byteBuffer the byte buffer to wrap
     */
    protected BufferBase(ByteBuffer byteBuffer) {
        ConditionChecker.checkNotNull(byteBuffer, "byteBuffer");
        mByteBuffer = byteBuffer;
    }

    /**
     * gets this buffer's capacity
     *
     * @return capacity
     */
    public int capacity() {
        return mByteBuffer.capacity();
    }

    /**
     * clears this buffer (position  = 0, limit = capacity)
     */
    public void clear() {
        mByteBuffer.clear();
    }

    /**
     * Read data from the direct buffer into the given destination array
     *
     * @param dst writing destination array
     */
    public void get(byte[] dst) {
        ConditionChecker.checkNotNull(dst, "dst byte array");
        // Throws BufferUnderflowException if fewer than dst.length bytes remain, and then nothing
        // is copied.
        mByteBuffer.get(dst);
    }

    /**
     * Read data from the direct buffer into the given destination byte buffer
     *
     * @param dst writing destination byte buffer
     * @throws BufferUnderflowException If there are fewer than length bytes
     *                                  remaining in this buffer
     */
    public void get(ByteBuffer dst) {
        ConditionChecker.checkNotNull(dst, "dst byte buffer");
        // The array-backed path copies straight into dst's backing array at arrayOffset +
        // position. That bypasses dst's own position, so it is advanced by hand on the next line.
        if (dst.hasArray()) {
            mByteBuffer.get(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining());
            dst.position(dst.limit());
        } else {
            // Checked up front so that a short source fails before any byte moves, as the array
            // path does.
            if (dst.remaining() > mByteBuffer.remaining()) {
                throw new BufferUnderflowException();
            }
            try {
                // The limit is narrowed so that put() copies exactly dst.remaining() bytes rather
                // than all of this buffer. For example, position 10 and dst.remaining() 4 give
                // limit 14, and the saved limit is restored afterwards.
                int bufferLimit = mByteBuffer.limit();
                mByteBuffer.limit(mByteBuffer.position() + dst.remaining());
                dst.put(mByteBuffer);
                mByteBuffer.limit(bufferLimit);
            } catch (IllegalArgumentException | BufferOverflowException e) {
                throw new BufferUnderflowException();
            }
        }
    }

    /**
     * Read data from the direct buffer into the given destination direct buffer
     *
     * @param dst writing destination direct buffer
     * @throws BufferUnderflowException If there are fewer than length bytes
     *                                  remaining in this buffer
     */
    public void get(BufferBase dst) {
        get(dst.mByteBuffer);
    }

    /**
     * Read data from the direct buffer into the given destination file
     * <p>
     * The buffer's position will be changed.
     * </p>
     *
     * @param dst writing destination file
     * @throws IllegalArgumentException if dst file can't be used
     * @throws InvalidOperationException if the write is not possible
     */
    public void get(File dst) {
        ConditionChecker.checkNotNull(dst, "dst file");
        // FileOutputStream creates the file or truncates an existing one before any write.
        try (FileOutputStream outputStream = new FileOutputStream(dst);
             FileChannel channel = outputStream.getChannel()) {
            // The logged size is the capacity, not the number of bytes actually written (position
            // to limit).
            CLog.i(TAG, "channel.write E " + dst.getAbsolutePath()  + "  Size : " + mByteBuffer.capacity());
            // Writes from position up to limit and advances position; bytes before position are
            // not written.
            channel.write(mByteBuffer);
            CLog.i(TAG, "channel.write X");
        } catch (FileNotFoundException | SecurityException e) {
            throw new IllegalArgumentException("dst file is invalid - " + e);
        } catch (IOException e) {
            throw new InvalidOperationException("writing data to dst file is fail - " + e);
        }
    }

    /**
     * Read data from the direct buffer into the given destination parcelFileDescriptor
     * <p>
     * The buffer's position will be changed.
     * </p>
     *
     * @param parcelFileDescriptor writing destination parcelFileDescriptor
     * @throws IllegalArgumentException if dst file can't be used
     * @throws InvalidOperationException if the write is not possible
     */
    public void get(ParcelFileDescriptor parcelFileDescriptor) {
        ConditionChecker.checkNotNull(parcelFileDescriptor, "parcelFileDescriptor");
        try (FileOutputStream outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
             FileChannel channel = outputStream.getChannel()) {
            CLog.i(TAG, "channel.write E  Size : " + mByteBuffer.capacity());
            channel.write(mByteBuffer);
            CLog.i(TAG, "channel.write X");
        } catch (FileNotFoundException | SecurityException e) {
            throw new IllegalArgumentException("dst file is invalid - " + e);
        } catch (IOException e) {
            throw new InvalidOperationException("writing data to dst file is fail - " + e);
        }
    }

    /**
     * gets this buffer's limit
     *
     * @return limit
     */
    public int limit() {
        return mByteBuffer.limit();
    }

    /**
     * sets this buffer's limit
     *
     * @param newLimit The new limit value; must be non-negative and no larger than this buffer's capacity
     * @throws IllegalArgumentException If the preconditions on newLimit do not hold
     */
    public void limit(int newLimit) {
        mByteBuffer.limit(newLimit);
    }

    /**
     * gets this buffer's position
     *
     * @return position
     */
    public int position() {
        return mByteBuffer.position();
    }

    /**
     * sets this buffer's position
     *
     * @param newPosition The new position value; must be non-negative and no larger than the current limit
     * @throws IllegalArgumentException If the preconditions on newPosition do not hold
     */
    public void position(int newPosition) {
        mByteBuffer.position(newPosition);
    }

    /**
     * Write data to the direct buffer from the given source array
     *
     * @param src writing source array
     * @throws BufferOverflowException buffer overflow
     */
    public void put(byte[] src) {
        ConditionChecker.checkNotNull(src, "src byte array");
        // Throws BufferOverflowException if src.length exceeds remaining(), and then nothing is
        // written.
        mByteBuffer.put(src);
    }

    /**
     * Write data to the direct buffer from the given source byte buffer
     *
     * @param src writing source byte buffer
     * @throws BufferOverflowException buffer overflow
     */
    public void put(ByteBuffer src) {
        ConditionChecker.checkNotNull(src, "src byte buffer");
        mByteBuffer.put(src);
    }

    /**
     * Write data to the direct buffer from the given source direct buffer
     *
     * @param src writing source direct buffer
     * @throws BufferOverflowException buffer overflow
     */
    public void put(BufferBase src) {
        ConditionChecker.checkNotNull(src, "src direct buffer");
        // Drains src's remaining bytes and advances both positions. Passing a buffer that wraps
        // the same ByteBuffer makes ByteBuffer.put throw IllegalArgumentException.
        mByteBuffer.put(src.mByteBuffer);
    }

    /**
     * write data to the direct buffer from the given source image
     *
     * @param src writing source image
     * @throws IllegalArgumentException not supported image format
     * @throws InvalidOperationException if the image can't be copied
     */
    public void put(Image src) {
        ConditionChecker.checkNotNull(src, "src image");
        int jpegSize;
        // The data size is worked out before copying, and unsupported formats are rejected before
        // the buffer is touched. JPEG and RAW sizes come from the native helper; YUV is sized as
        // NV21 using the plane strides.
        switch (src.getFormat()) {
            case ImageFormat.RAW_SENSOR:
            case ImageFormat.JPEG:
                jpegSize = NativeUtils.getJpegSizefromImage(src);
                break;
            case ImageFormat.YUV_420_888:
                ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(src);
                jpegSize = ImageUtils.getNV21BufferSize(src.getWidth(), src.getHeight(), strideInfo);
                break;
            default:
                throw new IllegalArgumentException(String.format(Locale.UK, "not supported format(%d)", src.getFormat()));
        }

        try {
            // Any failure in the native copy, including an unchecked one, is reported as
            // InvalidOperationException.
            NativeUtils.putByteBufferFromImage(src, mByteBuffer);
        } catch (Exception e) {
            throw new InvalidOperationException("can't put src image - " + e);
        }

        // Image does NOT have capacity
        // Update position to size
        // Update limit to capacity
        mByteBuffer.clear();
        // Throws IllegalArgumentException if the computed size exceeds capacity, even though the
        // copy itself already ran.
        mByteBuffer.position(jpegSize);
    }

    /**
     * Write data to the direct buffer from the given source file
     * <p>
     * The buffer's position will be changed.
     * </p>
     *
     * @param src reading source file
     * @throws IllegalArgumentException if src file can't be used
     * @throws InvalidOperationException if the read is not possible
     */
    public void put(File src) {
        ConditionChecker.checkNotNull(src, "src file");
        // Reading stops when the buffer is full (read returns 0) or at end of file (-1). A file
        // larger than remaining() is cut off without error.
        try (FileInputStream inputStream = new FileInputStream(src);
             FileChannel channel = inputStream.getChannel()) {
            // reads until end of file or until the buffer is full
            while (channel.read(mByteBuffer) > 0) {
            }
        } catch (FileNotFoundException | SecurityException e) {
            throw new IllegalArgumentException("src file is invalid - " + e);
        } catch (IOException e) {
            throw new InvalidOperationException("reading data from src file is fail - " + e);
        }
    }

    /**
     * get the number of elements that can be get or put before becoming empty or full
     *
     * @return the number of elements that can be get or put before becoming empty or full
     */
    public int remaining() {
        return mByteBuffer.remaining();
    }

    /**
     * rewinds this buffer (position  = 0, limit = no change)
     */
    public void rewind() {
        mByteBuffer.rewind();
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "%s - buffer(%s)", getClass().getName(), mByteBuffer);
    }
}
