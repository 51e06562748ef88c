/*
 * Stand-in for the Quram animated GIF encoder (com.quramsoft.agifEncoder), which is not served.
 * Frames are collected as they are added and encoded with Square's gifencoder at finishURI.
 */
package com.quramsoft.agifEncoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.gifencoder.DisposalMethod;
import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.NearestColorDitherer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class QuramAGIFEncoder {
    private final List<int[]> mFrames = new ArrayList<>();
    private int mDelayMillis;
    private int mDispose;
    private int mLeft;
    private int mTop;
    private int mRepeat;
    private int mGlobalWidth;
    private int mGlobalHeight;
    private int mWidth;
    private int mHeight;
    private int mDither;
    private boolean mStarted;

    public void setMaxTaskTP(int maxTask) {
    }

    public void setDelay(int delayMillis) {
        mDelayMillis = delayMillis;
    }

    public void setDispose(int dispose) {
        mDispose = dispose;
    }

    public void setPosition(int left, int top) {
        mLeft = left;
        mTop = top;
    }

    public void setRepeat(int repeat) {
        mRepeat = repeat;
    }

    public void setGlobalSize(int width, int height) {
        mGlobalWidth = width;
        mGlobalHeight = height;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** A transparent colour is not kept: every frame is opaque. */
    public void setTransparent(int color) {
    }

    /** Only writing to a byte array and then to a Uri is done here. */
    public void setWriteFunc(int writeFunc) {
    }

    public void setDither(int dither) {
        mDither = dither;
    }

    public synchronized boolean startByteArray() {
        mFrames.clear();
        mStarted = mWidth > 0 && mHeight > 0;
        return mStarted;
    }

    public synchronized boolean addFrameTP(Bitmap bitmap) {
        if (!mStarted || bitmap == null) {
            return false;
        }
        Bitmap frame = bitmap.getWidth() == mWidth && bitmap.getHeight() == mHeight
                ? bitmap : Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
        int[] pixels = new int[mWidth * mHeight];
        frame.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        mFrames.add(pixels);
        return true;
    }

    public synchronized boolean finishURI(Context context, Uri uri) {
        if (!mStarted || mFrames.isEmpty()) {
            return false;
        }
        mStarted = false;
        ImageOptions options = new ImageOptions()
                .setLeft(mLeft)
                .setTop(mTop)
                .setDelay(mDelayMillis, TimeUnit.MILLISECONDS)
                .setDisposalMethod(mDispose == 0 ? DisposalMethod.UNSPECIFIED : DisposalMethod.DO_NOT_DISPOSE)
                .setDitherer(mDither != 0 ? FloydSteinbergDitherer.INSTANCE : NearestColorDitherer.INSTANCE);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            GifEncoder encoder = new GifEncoder(out, Math.max(mGlobalWidth, mWidth), Math.max(mGlobalHeight, mHeight), mRepeat);
            for (int[] frame : mFrames) {
                encoder.addImage(frame, mWidth, options);
            }
            encoder.finishEncoding();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            mFrames.clear();
        }
    }
}
