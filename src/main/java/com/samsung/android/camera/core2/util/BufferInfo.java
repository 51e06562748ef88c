package com.samsung.android.camera.core2.util;

import android.util.Size;

/**
 * Argument carrier handed to native node code: a buffer with its size and strides.
 */
public class BufferInfo {
    public final Object buffer;
    public final Size imageSize;
    public final ImageInfo.StrideInfo strideInfo;

    public BufferInfo(Object buffer, Size imageSize, ImageInfo.StrideInfo strideInfo) {
        this.buffer = buffer;
        this.imageSize = imageSize;
        this.strideInfo = strideInfo;
    }
}
