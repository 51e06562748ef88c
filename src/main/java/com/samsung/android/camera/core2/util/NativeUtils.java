/*
 * Java side of a JNI library that reads and configures Surfaces and gives access to Image memory.
 * loadLibrary must run before any other call. The native functions return 0 on success or a
 * non-zero status. The surface setters turn a non-zero status into the checked
 * BufferQueueAbandonedException, while the frame-copy calls throw IllegalStateException.
 */
package com.samsung.android.camera.core2.util;

import android.media.Image;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * JNI helpers for Surfaces and Images.
 */
public class NativeUtils {
    private static final CLog.Tag TAG = new CLog.Tag(NativeUtils.class.getSimpleName());

    public static void loadLibrary() {
        System.loadLibrary("nativeutils-jni");
    }

    /**
     * @return the default buffer size of the surface's producer
     * @throws BufferQueueAbandonedException the surface is released or has no consumer
     */
    public static Size getSurfaceSize(Surface surface) throws BufferQueueAbandonedException {
        ConditionChecker.checkNotNull(surface, "surface");
        // The native side fills this array as width, height.
        int[] size = new int[2];
        if (nativeGetSurfaceSize(surface, size) != 0) {
            // A non-zero status is reported as an abandoned queue, and no partly filled Size is
            // returned.
            throw new BufferQueueAbandonedException("getSurfaceSize - buffer queue is abandoned");
        }
        return new Size(size[0], size[1]);
    }

    public static Surface createPrivateSurface(Surface surface) throws BufferQueueAbandonedException {
        ConditionChecker.checkNotNull(surface, "surface");
        Surface privateSurface = nativeCreatePrivateSurface(surface);
        // The native side returns null instead of a status on failure.
        if (privateSurface == null) {
            throw new BufferQueueAbandonedException("createPrivateSurface - buffer queue is abandoned");
        }
        return privateSurface;
    }

    public static void setSurfaceFormat(Surface surface, int format, boolean useHwTexture) throws BufferQueueAbandonedException {
        // Like the other setters it does not check null; every failure code passes through
        // checkResult.
        checkResult(nativeSetSurfaceFormat(surface, format, useHwTexture), "setSurfaceFormat");
    }

    public static void setScalingMode(Surface surface, int scalingMode) throws BufferQueueAbandonedException {
        checkResult(nativeSetScalingMode(surface, scalingMode), "setScalingMode");
    }

    public static void setSurfaceOrientation(Surface surface, int lensFacing, int sensorOrientation) throws BufferQueueAbandonedException {
        checkResult(nativeSetSurfaceOrientation(surface, lensFacing, sensorOrientation), "setSurfaceOrientation");
    }

    /**
     * copies the latest frame queued to the surface into buffer
     *
     * @throws IllegalStateException no frame could be read
     */
    public static void putByteBufferFromSurface(Surface surface, ByteBuffer buffer) {
        ConditionChecker.checkNotNull(surface, "surface");
        ConditionChecker.checkNotNull(buffer, "buffer");
        // Unlike the setters, this failure is an unchecked exception, so callers need no throws
        // clause.
        if (nativePutByteBufferFromSurface(surface, buffer) != 0) {
            throw new IllegalStateException("putByteBufferFromSurface - no frame in surface");
        }
    }

    public static long getNativeContext(Image image) {
        return nativeGetNativeContext(image);
    }

    /**
     * @return a DirectBuffer over the image data (all planes, one after another); the image keeps
     * the memory
     */
    public static DirectBuffer getDirectBufferfromImage(Image image) {
        // releaseRequired is false, so release() on the result does nothing, and the memory stays
        // owned by the image. The image must outlive the buffer.
        return DirectBuffer.wrap(nativeGetDirectBufferFromImage(image), false);
    }

    public static ByteBuffer getByteBufferfromImage(Image image) {
        // Returns the native buffer itself with no DirectBuffer wrapper or duplicate, so its
        // position and limit are shared with every other holder.
        return nativeGetDirectBufferFromImage(image);
    }

    /**
     * @return the size of the compressed data in a JPEG or RAW image
     */
    public static int getJpegSizefromImage(Image image) {
        return nativeGetJpegSizeFromImage(image);
    }

    public static void putByteBufferFromImage(Image image, ByteBuffer buffer) {
        // The surface copy checks its arguments, but this method passes them straight to native
        // code.
        if (nativePutByteBufferFromImage(image, buffer) != 0) {
            throw new IllegalStateException("putByteBufferFromImage fail");
        }
    }

    private static void checkResult(int result, String name) throws BufferQueueAbandonedException {
        // Logs the raw status before it is lost, because the exception message carries only the
        // operation name.
        if (result != 0) {
            CLog.e(TAG, "%s fail(%d)", name, result);
            throw new BufferQueueAbandonedException(name + " - buffer queue is abandoned");
        }
    }

    private static native int nativeGetSurfaceSize(Surface surface, int[] size);

    private static native Surface nativeCreatePrivateSurface(Surface surface);

    private static native int nativeSetSurfaceFormat(Surface surface, int format, boolean useHwTexture);

    private static native int nativeSetScalingMode(Surface surface, int scalingMode);

    private static native int nativeSetSurfaceOrientation(Surface surface, int lensFacing, int sensorOrientation);

    private static native int nativePutByteBufferFromSurface(Surface surface, ByteBuffer buffer);

    private static native long nativeGetNativeContext(Image image);

    private static native ByteBuffer nativeGetDirectBufferFromImage(Image image);

    private static native int nativeGetJpegSizeFromImage(Image image);

    private static native int nativePutByteBufferFromImage(Image image, ByteBuffer buffer);

    /**
     * The surface's buffer queue has lost its consumer.
     */
    public static class BufferQueueAbandonedException extends Exception {
        public BufferQueueAbandonedException(String message) {
            super(message);
        }
    }
}
