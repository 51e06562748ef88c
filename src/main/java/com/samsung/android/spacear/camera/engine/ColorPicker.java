package com.samsung.android.spacear.camera.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.renderscript.RSIllegalArgumentException;
import android.util.Log;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.spacear.camera.util.ImageUtils;
import com.samsung.android.spacear.common.util.Util;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Gets the preview data/bitmap, rotate it, crop the circular selected portion and get the color &amp;
 * drawable bitmap from it.
 */
public class ColorPicker {

    private static final String TAG = ColorPickerCallback.class.getSimpleName();

    private static final int MESSAGE_GET_COLOR = 0;
    /**
     * Frames arriving within 300 ms of the last accepted one are dropped, so at most about three
     * picks run per second.
     */
    private static final int DELAY_NEXT_MESSAGE_PROCESS = 300;

    private final Context mContext;
    private ColorPickerCallback mColorPickerCallback;
    private HandlerThread mHandlerThread;
    private ColorPickerHandler mHandler;
    private ByteBuffer mPreviewData;
    private MakerInterface.PreviewCallback.DataInfo mDataInfo;
    private long mLastMessageProcessTime = -1;
    private float mColorPickerX = 0.0f;
    private float mColorPickerY = 0.0f;
    private float mBitmapSize;

    public ColorPicker(Context context) {
        mContext = context;
    }

    /**
     * Set the callback to be notified about the picked color and drawable.
     *
     * @param colorPickerCallback ColorPicker Callback.
     */
    public void setColorPickerCallback(ColorPickerCallback colorPickerCallback) {
        // Any earlier worker thread is stopped first. A non-null callback starts a fresh thread,
        // and null leaves none running.
        this.mColorPickerCallback = colorPickerCallback;
        // Clean up the HandlerThread if any
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        // Start a new HandlerThread if the status is valid
        if (colorPickerCallback != null) {
            mHandlerThread = new HandlerThread("LiveColorPicker");
            mHandlerThread.start();
            mHandler = new ColorPickerHandler(mHandlerThread.getLooper(), this);
        }
    }

    /**
     * Set the X and Y position to focus on color picking.
     *
     * @param x The position along the X axis.
     * @param y The position along the Y axis.
     */
    public void setColorPickerXY(float x, float y) {
        mColorPickerX = x;
        mColorPickerY = y;
    }

    /**
     * Set the X and Y position and bitmap size to focus on color picking.
     *
     * @param x          The position along the X axis.
     * @param y          The position along the Y axis.
     * @param bitmapSize The size of the circular picker area
     */
    public void setColorPickerXY(float x, float y, float bitmapSize) {
        // The two-argument overload keeps the previous size, which is 0 until this overload has
        // been called.
        mBitmapSize = bitmapSize;
        mColorPickerX = x;
        mColorPickerY = y;
    }

    void setPreviewData(ByteBuffer previewData, MakerInterface.PreviewCallback.DataInfo dataInfo) {
        if (mColorPickerCallback != null) {
            long currentTime = System.currentTimeMillis();
            // -1 means no frame has been accepted yet, so the first frame always passes.
            if (mLastMessageProcessTime == -1 ||
                    currentTime - mLastMessageProcessTime > DELAY_NEXT_MESSAGE_PROCESS) {
                // Only the latest buffer and info are kept; the handler thread reads these fields
                // when it processes the message.
                mPreviewData = previewData;
                mDataInfo = dataInfo;
                if (mHandler != null) {
                    // A pending request is replaced, so the worker handles only the newest
                    // position.
                    if (mHandler.hasMessages(MESSAGE_GET_COLOR)) {
                        mHandler.removeMessages(MESSAGE_GET_COLOR);
                    }
                    // Positions are truncated to int to fit the message arguments.
                    Message message = mHandler.obtainMessage(MESSAGE_GET_COLOR, (int) mColorPickerX,
                            (int) mColorPickerY);
                    mHandler.sendMessage(message);
                }
                mLastMessageProcessTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Callback when a {@link Color} and {@link android.graphics.drawable.Drawable} are picked.
     */
    public interface ColorPickerCallback {
        /**
         * Notification function when a color and drawable are picked.
         *
         * @param color    Picked color.
         * @param drawable Drawable representing the cropped circular bitmap.
         */
        void onColorPicked(Color color, Drawable drawable);
    }

    /**
     * Holds the picker weakly, so messages queued on the worker looper do not keep it reachable.
     */
    private static class ColorPickerHandler extends Handler {
        private final WeakReference<ColorPicker> mLiveColorPicker;
        private final Context mContext;

        ColorPickerHandler(Looper looper, ColorPicker liveColorPicker) {
            super(looper);
            mLiveColorPicker = new WeakReference<>(liveColorPicker);
            mContext = mLiveColorPicker.get().mContext;
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == MESSAGE_GET_COLOR) {
                ColorPicker colorPicker = mLiveColorPicker.get();
                if (colorPicker == null) {
                    return;
                }
                MakerInterface.PreviewCallback.DataInfo dataInfo = colorPicker.mDataInfo;
                long startTime = System.currentTimeMillis();
                int x = message.arg1;
                int y = message.arg2;
                // The frame is rotated 90 degrees to the screen, so screen width maps to frame
                // height and screen height to frame width. For example, a 1080x2340 screen with a
                // 1920x1080 frame gives widthScale 1.0 and heightScale 1.21875.
                float widthScale =
                        (float) Util.getScreenWidthPixels(mContext) /
                                dataInfo.getSize().getHeight();
                float heightScale =
                        (float) Util.getScreenHeightPixels(mContext) /
                                dataInfo.getSize().getWidth();
                // With widthScale 1.0, a screen x of 600 becomes round(600.0) = 600.
                int offsetX = Math.round(x / widthScale);
                int offsetY = Math.round(y / widthScale);

                float colorPickerY = colorPicker.mColorPickerY;
                int bitmapX = Math.round(offsetX);
                int bitmapY = Math.round(colorPickerY / heightScale);

                // Positions at or beyond the top or left edge (0 or less) are skipped.
                if (bitmapX > 0 && bitmapY > 0) {
                    ByteBuffer previewData = colorPicker.mPreviewData;
                    ColorPickerCallback colorPickerCallback =
                            colorPicker.mColorPickerCallback;
                    Context context = colorPicker.mContext;
                    // Reading advances the buffer position, so the same buffer yields no bytes on
                    // a second read without a rewind.
                    final byte[] dataBuffer = new byte[previewData.remaining()];
                    previewData.get(dataBuffer);
                    try {
                        // Convert YUV data to Bitmap and rotate the bitmap.
                        Bitmap processedBitmap = ImageUtils.convertYuvToRGB(context,
                                dataBuffer, dataInfo.getSize().getWidth(),
                                dataInfo.getSize().getHeight());

                        // The 90-degree rotation puts the bitmap in the same orientation as the
                        // screen the scale factors were computed from.
                        int rotation = 90;
                        processedBitmap = ImageUtils.getRotateBitmap(processedBitmap, rotation);

                        int bitmapSize = Math.round(colorPicker.mBitmapSize);
                        Log.d(TAG, "Bitmap size: " + bitmapSize + ", bitmap x: " + bitmapX +
                                " bitmapY : " + bitmapY);
                        // Crop the bitmap as per the x & y position and size.
                        Bitmap croppedBitmap = Bitmap.createBitmap(processedBitmap, bitmapX,
                                bitmapY, bitmapSize, bitmapSize);
                        Drawable bitmapDrawable =
                                ImageUtils.getCircledBitmapDrawable(colorPicker
                                        .mContext.getResources(), croppedBitmap);
                        // The color is sampled at the centre of the cropped square. For example,
                        // bitmapX 492 and size 100 give x = 542.
                        Color pickedColor = processedBitmap.getColor(bitmapX +
                                        Math.round(bitmapSize / 2.0f),
                                bitmapY + Math.round(bitmapSize / 2.0f));
                        if (colorPickerCallback != null) {
                            colorPickerCallback.onColorPicked(pickedColor, bitmapDrawable);
                        }
                        long endTime = System.currentTimeMillis();
                        Log.d(TAG, "Time taken in color extract: " + (endTime - startTime) + " ms");
                    } catch (RSIllegalArgumentException | IllegalArgumentException exception) {
                        Log.w(TAG, "error message: " + exception.getMessage());
                    }
                }
            }
        }
    }
}
