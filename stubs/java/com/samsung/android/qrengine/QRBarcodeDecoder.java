/*
 * Stand-in for the QR/barcode engine's decoder (com.samsung.android.qrengine.QRBarcodeDecoder), whose
 * native engine is not served; the project holds only the engine's ImageUtil. Decoding is handed
 * on to ZXing. process returns the number of recognised objects, or the engine's error codes.
 */
package com.samsung.android.qrengine;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QRBarcodeDecoder {
    private static final int ERROR_ENGINE_FAIL = -1;
    private static final int ERROR_INCOMPATIBLE_IMAGE_BUFFER = -6;
    private static final int ERROR_QR_NOT_DETECTED = -8;

    public enum ImageCaptureMode {StillPhoto}

    public enum RecognitionTarget {All, Linear, QR, QR_DMC}

    public enum ThreadingMode {SINGLE_THREAD_MODE}

    private static final Set<BarcodeFormat> LINEAR_FORMATS = EnumSet.of(BarcodeFormat.CODABAR, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E);

    private final MultiFormatReader mReader = new MultiFormatReader();
    private final List<Result> mResults = new ArrayList<>();
    private int[] mRoi;
    private int mWidth;
    private int mHeight;
    private int mRowStride;
    private int mHeightSlice;
    private byte[] mLastImage;
    private boolean mReleased;

    public QRBarcodeDecoder(ImageCaptureMode imageCaptureMode, RecognitionTarget recognitionTarget) {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if (recognitionTarget == RecognitionTarget.All || recognitionTarget == RecognitionTarget.Linear) {
            formats.addAll(LINEAR_FORMATS);
        }
        if (recognitionTarget != RecognitionTarget.Linear) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        if (recognitionTarget == RecognitionTarget.QR_DMC) {
            formats.add(BarcodeFormat.DATA_MATRIX);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        mReader.setHints(hints);
    }

    /** Region to search: left, top, right, bottom. */
    public void setROI(int[] roi) {
        mRoi = roi.clone();
    }

    public void setThreadingMode(ThreadingMode threadingMode) {
    }

    public void setImageSize(int width, int height, int rowStride, int heightSlice) {
        mWidth = width;
        mHeight = height;
        mRowStride = rowStride;
        mHeightSlice = heightSlice;
    }

    /** Looks for codes in the luma plane of a YUV frame. */
    public synchronized int process(byte[] image) {
        mResults.clear();
        if (mReleased) {
            return ERROR_ENGINE_FAIL;
        }
        if (image == null || mWidth <= 0 || mHeight <= 0 || image.length < mRowStride * mHeight) {
            return ERROR_INCOMPATIBLE_IMAGE_BUFFER;
        }
        int left = mRoi != null ? Math.max(0, mRoi[0]) : 0;
        int top = mRoi != null ? Math.max(0, mRoi[1]) : 0;
        int right = mRoi != null ? Math.min(mWidth, mRoi[2]) : mWidth;
        int bottom = mRoi != null ? Math.min(mHeight, mRoi[3]) : mHeight;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image, mRowStride,
                    Math.max(mHeightSlice, mHeight), left, top, right - left, bottom - top, false);
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            mResults.add(result);
            mLastImage = image;
            return mResults.size();
        } catch (NotFoundException e) {
            return ERROR_QR_NOT_DETECTED;
        } catch (IllegalArgumentException e) {
            return ERROR_INCOMPATIBLE_IMAGE_BUFFER;
        } finally {
            mReader.reset();
        }
    }

    public synchronized int getRecognizedObjectCount() {
        return mResults.size();
    }

    public synchronized String getRecognizedObjectType(int index) {
        return mResults.get(index).getBarcodeFormat().name();
    }

    public synchronized String getRecognizedObjectText(int index) {
        return mResults.get(index).getText();
    }

    /** Four corners as x,y pairs; a code found by fewer points gets the corners of their bounds. */
    public synchronized void getRecognizedObjectPoint(int index, int[] points) {
        ResultPoint[] found = mResults.get(index).getResultPoints();
        int offsetX = mRoi != null ? Math.max(0, mRoi[0]) : 0;
        int offsetY = mRoi != null ? Math.max(0, mRoi[1]) : 0;
        if (found.length == 4) {
            for (int i = 0; i < 4; i++) {
                points[i * 2] = Math.round(found[i].getX()) + offsetX;
                points[i * 2 + 1] = Math.round(found[i].getY()) + offsetY;
            }
            return;
        }
        int[] bounds = bounds(found, offsetX, offsetY);
        int[] corners = {bounds[0], bounds[1], bounds[2], bounds[1], bounds[2], bounds[3], bounds[0], bounds[3]};
        System.arraycopy(corners, 0, points, 0, Math.min(points.length, corners.length));
    }

    /** The luma of the code's bounds as a grey picture. */
    public synchronized Bitmap getRecognizedObjectImage(int index) {
        int offsetX = mRoi != null ? Math.max(0, mRoi[0]) : 0;
        int offsetY = mRoi != null ? Math.max(0, mRoi[1]) : 0;
        int[] bounds = bounds(mResults.get(index).getResultPoints(), offsetX, offsetY);
        int width = Math.max(1, bounds[2] - bounds[0]);
        int height = Math.max(1, bounds[3] - bounds[1]);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = mLastImage[(bounds[1] + y) * mRowStride + bounds[0] + x] & 0xFF;
                pixels[y * width + x] = 0xFF000000 | luma << 16 | luma << 8 | luma;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public void abortProcess() {
    }

    public synchronized void release() {
        mReleased = true;
        mResults.clear();
        mLastImage = null;
    }

    private int[] bounds(ResultPoint[] found, int offsetX, int offsetY) {
        int minX = mWidth, minY = mHeight, maxX = 0, maxY = 0;
        for (ResultPoint point : found) {
            minX = Math.min(minX, Math.round(point.getX()) + offsetX);
            minY = Math.min(minY, Math.round(point.getY()) + offsetY);
            maxX = Math.max(maxX, Math.round(point.getX()) + offsetX);
            maxY = Math.max(maxY, Math.round(point.getY()) + offsetY);
        }
        return new int[]{Math.max(0, minX), Math.max(0, minY), Math.min(mWidth, maxX), Math.min(mHeight, maxY)};
    }
}
