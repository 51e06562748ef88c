package com.samsung.android.camera.core2.util;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * A ByteBuffer on the native heap. A buffer that owns its memory (needRelease) frees it with
 * {@link #release()}; views made by wrap, duplicate and slice keep the buffer they view
 * (mWrapBuffer) reachable and never free memory themselves.
 */
public class DirectBuffer extends BufferBase {
    private static final CLog.Tag TAG = new CLog.Tag(DirectBuffer.class.getSimpleName());
    protected final DirectBuffer mWrapBuffer;
    protected final boolean mNeedRelease;
    private boolean mReleased;

    public static void loadLibrary() {
        System.loadLibrary("directbuffer-jni");
    }

    protected static native ByteBuffer nativeAllocateNativeHeap(int capacity);

    private static native void nativeDeallocateNativeHeap(ByteBuffer buffer);

    protected DirectBuffer(@NonNull ByteBuffer byteBuffer, DirectBuffer wrapBuffer, boolean needRelease) {
        super(byteBuffer);
        mWrapBuffer = wrapBuffer;
        mNeedRelease = needRelease;
    }

    public static DirectBuffer allocate(int capacity) {
        ConditionChecker.checkPositive(capacity, "capacity");
        return new DirectBuffer(nativeAllocateNativeHeap(capacity), null, true);
    }

    public static DirectBuffer copyFrom(@NonNull DirectBuffer buffer) {
        ConditionChecker.checkNotNull(buffer, "buffer");
        DirectBuffer newBuffer = allocate(buffer.capacity());
        int prevLimit = buffer.limit(), prevPosition = buffer.position();
        buffer.clear();
        newBuffer.put(buffer);
        newBuffer.rewind();
        buffer.limit(prevLimit);
        buffer.position(prevPosition);
        return newBuffer;
    }

    public static DirectBuffer wrap(@NonNull ByteBuffer buffer, boolean releaseRequired) {
        return new DirectBuffer(buffer.duplicate(), null, releaseRequired);
    }

    public static DirectBuffer wrap(@NonNull ByteBuffer buffer, int offset, int length, boolean releaseRequired) {
        int prevLimit = buffer.limit(), prevPosition = buffer.position();
        buffer.limit(offset + length).position(offset);
        DirectBuffer localBuffer = new DirectBuffer(buffer.slice(), null, releaseRequired);
        buffer.limit(prevLimit).position(prevPosition);
        return localBuffer;
    }

    /**
     * Frees the native memory of a buffer that owns it. Calling it again, or on a view, does nothing.
     */
    public synchronized void release() {
        if (mNeedRelease && !mReleased) {
            mReleased = true;
            nativeDeallocateNativeHeap(mByteBuffer);
        }
    }

    /**
     * Lends the wrapped ByteBuffer itself; hand it back with {@link #returnByteBuffer}.
     */
    public ByteBuffer rentByteBuffer() {
        return mByteBuffer;
    }

    public void returnByteBuffer(ByteBuffer byteBuffer) {
        if (byteBuffer != mByteBuffer) {
            CLog.w(TAG, "returnByteBuffer - not the rented buffer");
        }
    }

    public DirectBuffer duplicate() {
        return new DirectBuffer(mByteBuffer.duplicate(), (mWrapBuffer == null && !mNeedRelease) ? null : this, false);
    }

    public DirectBuffer slice(int index, int length) {
        int prevLimit = mByteBuffer.limit(), prevPosition = mByteBuffer.position();
        mByteBuffer.limit(index + length).position(index);
        DirectBuffer localBuffer = new DirectBuffer(mByteBuffer.slice(), (mWrapBuffer == null && !mNeedRelease) ? null : this, false);
        mByteBuffer.limit(prevLimit).position(prevPosition);
        return localBuffer;
    }
}
