/*
 * Blends a watermark bitmap into NV21 picture buffers in place, then passes the same picture on
 * and adds bit 2 to the bundle's processed-option flags. The setters store the bitmap and padding
 * and mark a cache dirty. processPicture rebuilds the cache when the dirty flag is set, or when
 * the JPEG orientation or picture size has changed. The rebuild rotates the bitmap, converts it to
 * NV21 bytes plus a per-pixel alpha array, and works out an even-aligned position.
 * mergeWaterMarkImage then alpha-blends that cache into the rented picture buffer. Every public
 * entry point is synchronized, so the cache and the picture geometry are never rebuilt while a
 * merge reads them.
 */
package com.samsung.android.camera.core2.node;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * When this node receives the non-null input image,<br>
 * it will process the following and then outputs the original image used as input.
 * <p> 1. Merge the water mark image with the original image.
 * <p> 2. If merge is successfully done by the operation 1, notifies result of processing as an INFO.
 * <p> 3. Outputs the non-null input image.
 */
public class WaterMarkNode extends Node {
    private static final CLog.Tag WATERMARK_TAG = new CLog.Tag(WaterMarkNode.class.getSimpleName());

    /**
     * Watermark as last set. While it is null, processPicture returns pictures untouched; release
     * also sets it back to null.
     */
    private Bitmap mWaterMarkBitmap;
    /**
     * Rotated bitmap kept after each rebuild so release can recycle it.
     */
    private Bitmap mRotatedWMBitmap;

    /**
     * Distances from the picture edges in the upright frame; getWatermarkPosition swaps or mirrors
     * them per orientation.
     */
    private Point mPaddingPos;
    /**
     * Top-left of the watermark in picture pixels, always rounded down to even values.
     */
    private Point mWaterMarkPos;
    /**
     * NV21 bytes of the rotated watermark: a width*height luma plane followed by interleaved
     * chroma, one byte pair per 2x2 block.
     */
    private byte[] mWaterMarkImg;
    /**
     * Alpha from 0 to 255 for each watermark pixel, indexed like the luma plane; the chroma blend
     * reuses the values of the upper row.
     */
    private short[] mAlphaOfWaterMark;

    /**
     * Null at start, so the first picture's size never equals it and geometry is captured.
     */
    private Size mSrcImgSize = null;
    private Size mWatermarkSize;
    private int mSrcImgRowStride;
    /**
     * Number of rows before the chroma plane starts; the chroma base offset is heightSlice *
     * rowStride.
     */
    private int mSrcImgHeightSlice;
    private boolean mNeedWaterMarkUpdated = false;

    private int mWaterMarkOrientation;

    private final NodeCallback mNodeCallback;

    /**
     * WaterMarkNode Constructor
     *
     * @param waterMarkInitParam constructor parameter for WaterMarkNode creation
     * @param callback           - callback of WaterMarkNode
     * @see NodeCallback
     * @see WaterMarkInitParam
     */
    public WaterMarkNode(WaterMarkInitParam waterMarkInitParam, NodeCallback callback) {
        super(150, WATERMARK_TAG, false);

        ConditionChecker.checkNotNull(waterMarkInitParam, "waterMarkInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mNodeCallback = callback;
        // no orientation known yet
        mWaterMarkOrientation = -1;
    }

    public synchronized Bitmap getWaterMarkImage() {
        return mWaterMarkBitmap;
    }

    /**
     * Set the image to be attached to the original image as watermark
     *
     * @param waterMarkImage Bitmap of watermark image
     */
    public synchronized void setWaterMarkImage(Bitmap waterMarkImage) {
        CLog.i(WATERMARK_TAG, "setWaterMarkImage ");
        ConditionChecker.checkNotNull(waterMarkImage, "waterMarkImage");

        // Any newly set bitmap forces the next picture to rebuild the NV21 cache.
        mWaterMarkBitmap = Bitmap.createBitmap(waterMarkImage);
        mNeedWaterMarkUpdated = true;
    }

    public synchronized Point getPaddingPosition() {
        return mPaddingPos;
    }

    /**
     * Set the padding position of watermark image
     *
     * @param pos The padding position of the watermark image.
     */
    public synchronized void setPaddingPosition(Point pos) {
        ConditionChecker.checkNotNull(pos, "pos");

        CLog.i(WATERMARK_TAG, "setPaddingPosition: x=%d, y=%d", pos.x, pos.y);

        // A new padding forces the cached position to be rebuilt on the next picture.
        mPaddingPos = pos;
        mNeedWaterMarkUpdated = true;
    }

    /**
     * Maps the upright padding to a top-left position for the given orientation. Example: picture
     * 4000x3000, watermark 400x100, padding (50,40). At 0 the result is (50, 3000-100-40=2860); at
     * 90 it is (4000-400-40=3560, 3000-100-50=2850). Any other orientation keeps the padding as
     * given.
     */
    private Point getWatermarkPosition(Size pictureSize, Size watermarkSize, Point paddingPos, int imageOrientation) {
        CLog.i(WATERMARK_TAG, "getWatermarkPosition: pictureSize=%dx%d, watermarkSize=%dx%d, imageOrientation=%d",
                pictureSize.getWidth(), pictureSize.getHeight(), watermarkSize.getWidth(), watermarkSize.getHeight(), imageOrientation);

        Point watermarkPos = new Point(paddingPos.x, paddingPos.y);

        switch (imageOrientation) {
            case 0:
                watermarkPos.x = paddingPos.x;
                watermarkPos.y = pictureSize.getHeight() - watermarkSize.getHeight() - paddingPos.y;
                break;
            case 90:
                watermarkPos.x = pictureSize.getWidth() - watermarkSize.getWidth() - paddingPos.y;
                watermarkPos.y = pictureSize.getHeight() - watermarkSize.getHeight() - paddingPos.x;
                break;
            case 180:
                watermarkPos.x = pictureSize.getWidth() - watermarkSize.getWidth() - paddingPos.x;
                watermarkPos.y = paddingPos.y;
                break;
            case 270:
                watermarkPos.x = paddingPos.y;
                watermarkPos.y = paddingPos.x;
                break;
        }

        // Odd coordinates drop by one so the watermark starts on a 2x2 block edge. The chroma
        // offset in the merge uses x directly as a byte index into the interleaved pairs, so an
        // odd x would shift the pairs. Example: 2861 becomes 2860.
        if (watermarkPos.x % 2 != 0) {
            watermarkPos.x--;
        }

        if (watermarkPos.y % 2 != 0) {
            watermarkPos.y--;
        }

        CLog.i(WATERMARK_TAG,
                "getWatermarkPosition: paddingPos=(%d,%d), watermarkPos=(%d,%d)",
                paddingPos.x, paddingPos.y, watermarkPos.x, watermarkPos.y);

        return watermarkPos;
    }

    /**
     * Merges the watermark image into the picture.
     *
     * @param picture A ImageBuffer.
     * @param bundle  A ExtraBundle.
     * @return An ImageBuffer.
     */
    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        CLog.i(WATERMARK_TAG, "processPicture E - picture %s", picture);

        // A node without both a bitmap and a padding passes the picture through and reports no
        // error.
        if ((mWaterMarkBitmap == null) || (mPaddingPos == null)) {
            CLog.i(WATERMARK_TAG, "processPicture X");
            return picture;
        }

        Size pictureSize = picture.getImageInfo().getSize();
        // A missing size is reported through onError, but the picture is still returned rather
        // than null.
        if (pictureSize == null) {
            CLog.e(WATERMARK_TAG, "processPicture X: failed because pictureSize is null");
            mNodeCallback.onError();
            return picture;
        }

        Integer orientationResult = SemCaptureResult.get(picture.getImageInfo().getCaptureResult(), CaptureResult.JPEG_ORIENTATION);
        // Without a JPEG orientation the watermark is placed as for orientation 0.
        if (orientationResult == null) {
            orientationResult = 0;
            CLog.e(WATERMARK_TAG, "[ERROR] CaptureResult.JPEG_ORIENTATION is null.");
        }

        // The converted watermark is cached. It is rebuilt only when the orientation, the picture
        // size, the padding or the bitmap changes, or when it has never been built.
        if (mWaterMarkOrientation != orientationResult) {
            // The orientation starts at -1, so the first picture always differs here and marks the
            // cache dirty.
            mWaterMarkOrientation = orientationResult;
            mNeedWaterMarkUpdated = true;
        }

        // A new size also captures the row stride and height slice that the merge uses to find the
        // chroma plane.
        if (!pictureSize.equals(mSrcImgSize)) {
            mSrcImgSize = picture.getImageInfo().getSize();
            mSrcImgRowStride = picture.getImageInfo().getStrideInfo().getRowStride();
            mSrcImgHeightSlice = picture.getImageInfo().getStrideInfo().getHeightSlice();
            mNeedWaterMarkUpdated = true;
        }

        int processed_flag = 0;

        if (mNeedWaterMarkUpdated || (mWaterMarkImg == null)) {
            int rotateDegree;
            CLog.i(WATERMARK_TAG, "processPicture - mWaterMarkOrientation=%d", mWaterMarkOrientation);

            // The bitmap turns by (360 - orientation) % 360 degrees, so 90 and 270 swap. Unknown
            // values fall back to no rotation.
            switch (mWaterMarkOrientation) {
                case 270:
                    rotateDegree = 90;
                    break;
                case 180:
                    rotateDegree = 180;
                    break;
                case 90:
                    rotateDegree = 270;
                    break;
                case 0:
                default:
                    rotateDegree = 0;
                    break;
            }
            mRotatedWMBitmap = ImageUtils.rotateBitmap(mWaterMarkBitmap, rotateDegree);
            // Each dimension is rounded down to even, e.g. 301x101 becomes 300x100, so the encoder
            // and the merge can step in 2x2 blocks; the last odd column or row of the bitmap is
            // never read.
            mWatermarkSize = new Size((mRotatedWMBitmap.getWidth() % 2 == 0) ? mRotatedWMBitmap.getWidth() : mRotatedWMBitmap.getWidth() - 1,
                    (mRotatedWMBitmap.getHeight() % 2 == 0) ? mRotatedWMBitmap.getHeight() : mRotatedWMBitmap.getHeight() - 1);

            // getNV21 reads mWatermarkSize, so the size must be set before this call. The call
            // also refills mAlphaOfWaterMark.
            mWaterMarkImg = getNV21(mRotatedWMBitmap);
            mWaterMarkPos = getWatermarkPosition(mSrcImgSize, mWatermarkSize, mPaddingPos, mWaterMarkOrientation);
            mNeedWaterMarkUpdated = false;
        }

        // The rented buffer is handed back on both the failure and the success path.
        ByteBuffer pictureBuffer = picture.rentByteBuffer();
        pictureBuffer.rewind();

        if (!mergeWaterMarkImage(mWaterMarkImg, pictureBuffer)) {
            CLog.e(WATERMARK_TAG, "processPicture X: failed to mergeWaterMarkImage");
            picture.returnByteBuffer(pictureBuffer);
            mNodeCallback.onError();
            // A failed merge returns null, unlike the early exits above, which return the picture.
            return null;
        }

        // 2 marks the watermark as processed
        Integer processedOption = bundle.get(ExtraBundle.INFO_PROCESSED_OPTION);
        if (processedOption == null) {
            processed_flag = processed_flag | 2;
        } else {
            // Bit 2 is ORed onto any flags an earlier node stored, e.g. an existing 1 becomes 3.
            processed_flag = processedOption | 2;
        }

        bundle.put(ExtraBundle.INFO_PROCESSED_OPTION, processed_flag);
        picture.returnByteBuffer(pictureBuffer);

        CLog.i(WATERMARK_TAG, "processPicture X");
        return picture;
    }

    @Override
    public synchronized void release() {
        // After release the bitmap is null, so later pictures pass through unchanged until a new
        // image is set.
        if (mWaterMarkBitmap != null) {
            mWaterMarkBitmap.recycle();
            mWaterMarkBitmap = null;
        }
        if (mRotatedWMBitmap != null) {
            mRotatedWMBitmap.recycle();
            mRotatedWMBitmap = null;
        }
        mWaterMarkImg = null;
        mAlphaOfWaterMark = null;
        super.release();
    }

    public void reconfigure(WaterMarkInitParam waterMarkInitParam) {
    }

    /**
     * Converts ARGB pixels to NV21 with fixed-point weights scaled by 8192 (the >>13). Two
     * horizontal pixels are handled per step, so the width must be even. Alpha is stored per
     * pixel, and luma is clamped to 0..255.
     */
    private void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        int yIndex = 0;
        int bIndex = 0;

        for (int j = 0; j < height; j++) {
            // every two rows share one interleaved UV row
            int uvIndex = width * height + (j >> 1) * width;
            for (int i = 0; i < width; i += 2) {
                int R = ((argb[bIndex] & 0xff0000) >> 16);
                int G = ((argb[bIndex] & 0xff00) >> 8);
                int B = (argb[bIndex] & 0xff);
                int A = ((argb[bIndex] & 0xff000000) >>> 24);
                int Y = ((2449 * R + 4809 * G + 802 * B + 934) >> 13);
                int U = ((4096 * R - 3432 * G - 664 * B + 128) >> 13) + 128;
                int V = ((-1384 * R - 2712 * G + 4096 * B + 128) >> 13) + 128;

                mAlphaOfWaterMark[bIndex] = (short) (A < 0 ? 0 : Math.min(A, 255));
                bIndex++;

                R = ((argb[bIndex] & 0xff0000) >> 16);
                G = ((argb[bIndex] & 0xff00) >> 8);
                B = (argb[bIndex] & 0xff);
                A = ((argb[bIndex] & 0xff000000) >>> 24);
                int Y1 = ((2449 * R + 4809 * G + 802 * B + 934) >> 13);
                int U1 = ((4096 * R - 3432 * G - 664 * B + 128) >> 13) + 128;
                int V1 = ((-1384 * R - 2712 * G + 4096 * B + 128) >> 13) + 128;

                mAlphaOfWaterMark[bIndex] = (short) (A < 0 ? 0 : Math.min(A, 255));
                bIndex++;

                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                yuv420sp[yIndex++] = (byte) ((Y1 < 0) ? 0 : ((Y1 > 255) ? 255 : Y1));

                // On an even row the stored value is (pair average + previous slot value) >> 1.
                // The odd row that follows writes the same slots with its own pair average,
                // replacing that value.
                if (j % 2 == 0) {
                    yuv420sp[uvIndex] = (byte) (((U1 + U) >> 1) + (yuv420sp[uvIndex]) >> 1);
                    uvIndex++;
                    yuv420sp[uvIndex] = (byte) (((V1 + V) >> 1) + (yuv420sp[uvIndex]) >> 1);
                    uvIndex++;
                } else {
                    yuv420sp[uvIndex++] = (byte) ((U1 + U) >> 1);
                    yuv420sp[uvIndex++] = (byte) ((V1 + V) >> 1);
                }
            }
        }
    }

    private byte[] getNV21(Bitmap scaledBitmap) {
        int inputWidth = mWatermarkSize.getWidth();
        int inputHeight = mWatermarkSize.getHeight();

        CLog.e(WATERMARK_TAG, "getNV21 inputWidth = " + inputWidth + "  inputHeight = " + inputHeight);
        // Sized from the even-rounded watermark size, not from the bitmap, so getPixels copies
        // only that region, with a stride equal to its width.
        int[] argb = new int[inputWidth * inputHeight];
        mAlphaOfWaterMark = new short[inputWidth * inputHeight];

        scaledBitmap.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);

        byte[] yuv = new byte[ImageUtils.getNV21BufferSize(inputWidth, inputHeight)];
        encodeYUV420SP(yuv, argb, inputWidth, inputHeight);
        return yuv;
    }

    /**
     * Blends the cached watermark into the source buffer with absolute get/put, so the buffer
     * position is never moved. It returns false only when the geometry is missing or the position
     * starts beyond the picture.
     */
    private boolean mergeWaterMarkImage(byte[] wmImg, ByteBuffer src) {
        CLog.i(WATERMARK_TAG, "mergeWaterMarkImage using ByteBuffer E");
        short alpha = 0;

        if ((mWatermarkSize == null) || (mSrcImgSize == null) || (mWaterMarkPos == null)) {
            CLog.e(WATERMARK_TAG, "mergeWaterMarkImage fail");
            return false;
        }

        int watermarkHeight = mWatermarkSize.getHeight();
        int watermarkWidth = mWatermarkSize.getWidth();

        int srcImgRowStride = mSrcImgRowStride;
        int srcImgColumnStride = mSrcImgHeightSlice;
        int srcImgWidth = mSrcImgSize.getWidth();
        int srcImgHeight = mSrcImgSize.getHeight();

        CLog.i(WATERMARK_TAG, "mergeWaterMarkImage : srcImgRowStride=%d, srcImgHeightSlice=%d, srcImgWidth=%d, srcImgHeight=%d",
                srcImgRowStride, srcImgColumnStride, srcImgWidth, srcImgHeight);

        // Only a start past the right or bottom edge is rejected here; rows and columns that run
        // off the picture are skipped in the loops below.
        if ((mWaterMarkPos.x >= srcImgWidth) || (mWaterMarkPos.y >= srcImgHeight)) {
            CLog.e(WATERMARK_TAG, "mergeWaterMarkImage fail: position(%d, %d) is invalid.", mWaterMarkPos.x, mWaterMarkPos.y);
            return false;
        }

        int srcYBaseIndex = mWaterMarkPos.y * srcImgRowStride + mWaterMarkPos.x;
        // Chroma row for the watermark's top row is y/2 below the plane start; with an even x the
        // index lands on the first byte of a chroma pair.
        int srcUVBaseIndex = srcImgColumnStride * srcImgRowStride + (mWaterMarkPos.y / 2) * srcImgRowStride + mWaterMarkPos.x;

        int dstUVBaseIndex = watermarkHeight * watermarkWidth;

        CLog.i(WATERMARK_TAG, "mergeWaterMarkImage : blend start");
        // Each step covers two luma rows and one chroma row of the watermark.
        for (int i = 0; i < (watermarkHeight / 2); i++) {
            int dstPos = mWaterMarkPos.y + (2 * i);
            int dstPos0_Pos = mWaterMarkPos.x;

            int srcYArrayIndex = srcYBaseIndex + (2 * i * srcImgRowStride);
            int srcY0ArrayIndex = srcYArrayIndex + srcImgRowStride;
            int srcUVArrayIndex = srcUVBaseIndex + (i * srcImgRowStride);

            // Skips a block row whose second luma row would fall past the picture's last row.
            if ((dstPos < 0) || (dstPos >= srcImgHeight - 1)) {
                continue;
            }

            int dstYArrayIndex = (2 * i) * watermarkWidth;
            int dstY0ArrayIndex = dstYArrayIndex + watermarkWidth;
            int dstUVArrayIndex = dstUVBaseIndex + (i * watermarkWidth);

            for (int j = 0; j < watermarkWidth; j = j + 2) {
                dstPos = dstPos0_Pos + j;

                // Skips a block column whose second pixel would fall past the last column.
                if ((dstPos < 0) || (dstPos >= srcImgWidth - 1)) {
                    continue;
                }

                int srcArrayIndex = srcYArrayIndex + j;
                int dstArrayIndex = dstYArrayIndex + j;
                alpha = mAlphaOfWaterMark[dstArrayIndex];
                // Blend: (src*(255-alpha) + wm*alpha)/255. Alpha 0 keeps the picture and 255 takes
                // the watermark. Example: src 200, wm 100, alpha 128 gives (25400+12800)/255 =
                // 149.
                src.put(srcArrayIndex, (byte) ((((src.get(srcArrayIndex) & 0xFF) * (255 - alpha)) + ((wmImg[dstArrayIndex] & 0xFF) * alpha)) / 255));

                srcArrayIndex++;
                dstArrayIndex++;
                alpha = mAlphaOfWaterMark[dstArrayIndex];
                src.put(srcArrayIndex, (byte) ((((src.get(srcArrayIndex) & 0xFF) * (255 - alpha)) + ((wmImg[dstArrayIndex] & 0xFF) * alpha)) / 255));

                srcArrayIndex = srcY0ArrayIndex + j;
                dstArrayIndex = dstY0ArrayIndex + j;
                alpha = mAlphaOfWaterMark[dstArrayIndex];
                src.put(srcArrayIndex, (byte) ((((src.get(srcArrayIndex) & 0xFF) * (255 - alpha)) + ((wmImg[dstArrayIndex] & 0xFF) * alpha)) / 255));

                srcArrayIndex += 1;
                dstArrayIndex += 1;
                alpha = mAlphaOfWaterMark[dstArrayIndex];
                src.put(srcArrayIndex, (byte) ((((src.get(srcArrayIndex) & 0xFF) * (255 - alpha)) + ((wmImg[dstArrayIndex] & 0xFF) * alpha)) / 255));

                // chroma samples use the alpha of the upper luma pair
                srcArrayIndex = srcUVArrayIndex + j;
                dstArrayIndex = dstUVArrayIndex + j;
                alpha = mAlphaOfWaterMark[dstYArrayIndex + j];
                src.put(srcArrayIndex, (byte) ((((src.get(srcArrayIndex) & 0xFF) * (255 - alpha)) + ((wmImg[dstArrayIndex] & 0xFF) * alpha)) / 255));

                srcArrayIndex++;
                dstArrayIndex++;
                alpha = mAlphaOfWaterMark[dstYArrayIndex + j + 1];
                src.put(srcArrayIndex, (byte) ((((src.get(srcArrayIndex) & 0xFF) * (255 - alpha)) + ((wmImg[dstArrayIndex] & 0xFF) * alpha)) / 255));
            }
        }
        CLog.i(WATERMARK_TAG, "mergeWaterMarkImage : blend end");

        // Dumps the whole merged buffer when capture dumping is on.
        if (FileUtils.isDumpCaptureImageEnabled()) {
            FileUtils.dumpToFile(src, String.format(Locale.UK, "watermarkMergedImage_%dx%d.nv21",
                    srcImgWidth, srcImgHeight));
        }

        CLog.i(WATERMARK_TAG, "mergeWaterMarkImage using ByteBuffer X");
        return true;
    }

    /**
     * NodeCallback interface for informing error state of WaterMarkNode
     *
     * @see NodeCallback
     */
    public interface NodeCallback {
        /**
         * Notifies the error which occurred at WaterMarkNode
         */
        void onError();
    }

    /**
     * WaterMarkInitParam includes CamCapability.
     *
     * @see CamCapability
     */
    public static class WaterMarkInitParam {
        /**
         * Held by the caller-built parameter object; WaterMarkNode only checks it for null.
         */
        public CamCapability camCapability;

        public WaterMarkInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the identity hash of the capability in hex, not its own string form.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }
}
