/*
 * Stand-in for the Samsung panorama library (com.samsung.android.panorama), which is not served.
 * Plain: every preview frame is selected in place and no stitching is done; the result is the
 * last added frame as a JPEG.
 */
package com.samsung.android.panorama;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class Interface {
    private static final int ERR_NONE = 0;
    private static final int ERR_NOT_READY = 0x7000 + 2;

    private final PanoCallbackInterface mCallback;
    private InitParam mInitParam;
    private CaptureParam mCaptureParam;
    private byte[] mSelectedFrame;
    private byte[] mAddedFrame;
    private int mAddedCount;

    public Interface(PanoCallbackInterface callback, Context context) {
        mCallback = callback;
    }

    public int init(InitParam initParam) {
        mInitParam = initParam;
        return ERR_NONE;
    }

    public int deinit() {
        mInitParam = null;
        return ERR_NONE;
    }

    public int capture(CaptureParam captureParam) {
        mCaptureParam = captureParam;
        mAddedFrame = null;
        mAddedCount = 0;
        return ERR_NONE;
    }

    public int cancel() {
        mCaptureParam = null;
        mAddedFrame = null;
        return ERR_NONE;
    }

    /** Every frame is selected, at its own place. */
    public int selectFrames(SelectFrames selectFrames) {
        ByteBuffer buffer = selectFrames.buffer.duplicate();
        buffer.rewind();
        mSelectedFrame = new byte[buffer.remaining()];
        buffer.get(mSelectedFrame);
        selectFrames.point_x = 0;
        selectFrames.point_y = 0;
        selectFrames.select = 1;
        selectFrames.direction = 0;
        return ERR_NONE;
    }

    public int addImage(AddImage addImage) {
        if (mInitParam == null || mSelectedFrame == null) {
            return ERR_NOT_READY;
        }
        mAddedFrame = mSelectedFrame;
        mAddedCount++;
        addImage.stitchProgress = Math.min(100, mAddedCount * 100 / Math.max(1, mInitParam.maxFrameCount));
        mCallback.onProgress(addImage.stitchProgress);
        return ERR_NONE;
    }

    public int updateUIImage(UpdateUIImage updateUIImage) {
        if (mInitParam == null) {
            return ERR_NOT_READY;
        }
        updateUIImage.UIWidth = mInitParam.previewWidth;
        updateUIImage.UIHeight = mInitParam.previewHeight;
        return ERR_NONE;
    }

    public float getHorizontalViewAngleFactor() {
        return 1f;
    }

    public float getVerticalViewAngleFactor() {
        return 1f;
    }

    /**
     * Ends the capture; the result comes on another thread, as the library delivers it.
     */
    public int stop() {
        if (mInitParam == null || mAddedFrame == null) {
            return ERR_NOT_READY;
        }
        final InitParam initParam = mInitParam;
        final byte[] frame = mAddedFrame;
        final int orientation = mCaptureParam != null ? mCaptureParam.deviceOrientation : 0;
        new Thread(() -> {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            new YuvImage(frame, ImageFormat.NV21, initParam.previewWidth, initParam.previewHeight, null)
                    .compressToJpeg(new Rect(0, 0, initParam.previewWidth, initParam.previewHeight), 95, jpeg);
            ResultParam result = new ResultParam();
            byte[] data = jpeg.toByteArray();
            result.panoramaJPEG = ByteBuffer.allocateDirect(data.length);
            result.panoramaJPEG.put(data).rewind();
            result.panoramaJPEGSize = data.length;
            result.width = initParam.previewWidth;
            result.height = initParam.previewHeight;
            result.orientation = orientation;
            result.croppedWidth = initParam.previewWidth;
            result.croppedHeight = initParam.previewHeight;
            result.fullPanoWidth = initParam.previewWidth;
            mCallback.onResult(result);
        }, "PanoramaStandIn").start();
        return ERR_NONE;
    }
}
