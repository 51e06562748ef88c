/*
 * Scans background preview frames, passed in as byte arrays, with a QRBarcodeDecoder and reports
 * the first recognized code to a NodeCallback. onInitialized builds the decoder for the current
 * detection mode, processBackgroundPreviewInternal feeds each frame to it, setQRDetectionMode
 * rebuilds it when the mode changes, and onDeinitialized releases it and restores the default
 * settings. Every access to the decoder and the mode takes mBarcodeRecognizerLock, so frame
 * processing, mode changes and teardown run one at a time. Frames are only processed while
 * needProcessBackgroundPreview returns true, which also requires preview detection to be enabled.
 */
package com.samsung.android.camera.core2.node.qrCode;

import android.graphics.Bitmap;
import android.util.Size;
import android.util.SparseArray;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.BackgroundPreviewNodeBase;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.qrengine.QRBarcodeDecoder;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class SaivQRCodeNode extends BackgroundPreviewNodeBase<byte[]> {

    /**
     * onQRCodeDetected receives "type:text", eight normalized corner coordinates (four x,y pairs)
     * and a cropped bitmap, or null when cropping is off; onError only ever receives ENGINE_FAIL
     * (-1).
     */
    public interface NodeCallback {
        void onQRCodeDetected(String data, int[] QRPosition, Bitmap qrCodeImage);

        void onError(int errorCode);
    }

    private final NodeCallback mNodeCallback;
    private static final CLog.Tag SAIV_QRCODE_TAG = new CLog.Tag(SaivQRCodeNode.class.getSimpleName());
    /**
     * Passed to BackgroundPreviewNodeBase as the node's interval time.
     */
    private static final long DEFAULT_INTERVAL_TIME_MILLIS = 1000L;
    private final Size mPreviewSize;
    /**
     * Read once per detection; when false the decoder is not asked for an image and the callback
     * gets null.
     */
    private boolean mIsCroppedQRImgCbEnabled = false;
    /**
     * Gates needProcessBackgroundPreview, so false stops frames from reaching the decoder without
     * releasing it.
     */
    private boolean mIsPreviewDetectionEnabled = true;
    /**
     * Guards mBarcodeRecognizer and mQrDetectionMode across the preview thread, the mode setter
     * and the lifecycle callbacks.
     */
    private final Object mBarcodeRecognizerLock = new Object();
    /**
     * Null before onInitialized and after onDeinitialized; while it is null, frames are skipped
     * and mode changes only store the new mode.
     */
    private QRBarcodeDecoder mBarcodeRecognizer;
    /**
     * Local addition to the QRCodeNodeMeta codes, used only to name the error in logs.
     */
    private static final int QR_CODE_DETECTION_ERROR_INCOMPATIBLE_QR_NOT_DETECTED = -8;
    /**
     * Maps error codes to names for logging; codes not listed here are reported as "ERROR_UNKNOWN"
     * by getQRErrorString.
     */
    private final SparseArray<String> mQRErrorStringMap = new SparseArray<String>() {{
        put(QRCodeNodeMeta.QR_CODE_DETECTION_ERROR_ENGINE_FAIL, "ERROR_ENGINE_FAIL");
        put(QRCodeNodeMeta.QR_CODE_DETECTION_ERROR_CORRECTION_FAILED, "ERROR_CORRECTION_FAILED");
        put(QRCodeNodeMeta.QR_CODE_DETECTION_ERROR_UNRECOGNIZED_MODE, "ERROR_UNRECOGNIZED_MODE");
        put(QRCodeNodeMeta.QR_CODE_DETECTION_ERROR_UNRECOGNIZED_FORMAT, "ERROR_UNRECOGNIZED_FORMAT");
        put(QRCodeNodeMeta.QR_CODE_DETECTION_ERROR_UNRECOGNIZED_VERSION, "ERROR_UNRECOGNIZED_VERSION");
        put(QRCodeNodeMeta.QR_CODE_DETECTION_ERROR_INCOMPATIBLE_IMAGE_BUFFER, "ERROR_INCOMPATIBLE_IMAGE_BUFFER");
        put(QRCodeNodeMeta.QR_CODE_DETECTION_ERROR_INCOMPATIBLE_CANT_DECODE, "ERROR_INCOMPATIBLE_CANT_DECODE");
        put(QR_CODE_DETECTION_ERROR_INCOMPATIBLE_QR_NOT_DETECTED, "ERROR_INCOMPATIBLE_QR_NOT_DETECTED");
    }};
    private int mQrDetectionMode = QRCodeNodeMeta.QR_CODE_DETECTION_MODE_BARCODE_AND_QR;

    public int getQRDetectionMode() {
        return mQrDetectionMode;
    }

    public boolean getCroppedQRImgCbEnable() {
        return mIsCroppedQRImgCbEnabled;
    }

    /**
     * Logs only when the value actually changes.
     */
    public void setCroppedQRImgCbEnable(boolean enable) {
        if (mIsCroppedQRImgCbEnabled != enable) {
            mIsCroppedQRImgCbEnabled = enable;
            CLog.i(getNodeTag(), "setCroppedQRImgCbEnable : " + mIsCroppedQRImgCbEnabled);
        }
    }

    /**
     * The mode is checked before the lock is taken, so an unsupported value such as 7 throws
     * IllegalArgumentException and leaves the state unchanged; mode 2, for example, selects
     * RecognitionTarget.QR. Setting the current mode again does nothing, and setting a mode before
     * initialization only stores it so that onInitialized picks it up.
     */
    public void setQRDetectionMode(int mode) {
        QRBarcodeDecoder.RecognitionTarget recognitionTarget;

        switch (mode) {
            case QRCodeNodeMeta.QR_CODE_DETECTION_MODE_BARCODE_AND_QR:
                recognitionTarget = QRBarcodeDecoder.RecognitionTarget.All;
                break;
            case QRCodeNodeMeta.QR_CODE_DETECTION_MODE_BARCODE:
                recognitionTarget = QRBarcodeDecoder.RecognitionTarget.Linear;
                break;
            case QRCodeNodeMeta.QR_CODE_DETECTION_MODE_QR:
                recognitionTarget = QRBarcodeDecoder.RecognitionTarget.QR;
                break;
            case QRCodeNodeMeta.QR_CODE_DETECTION_MODE_QR_AND_DMC:
                recognitionTarget = QRBarcodeDecoder.RecognitionTarget.QR_DMC;
                break;
            default:
                throw new IllegalArgumentException("setQRDetectionMode fail - unsupported mode " + mode);
        }

        synchronized (mBarcodeRecognizerLock) {
            if (mQrDetectionMode != mode) {
                mQrDetectionMode = mode;
                // The old engine is released and replaced under the lock, so a frame being
                // processed never sees a released decoder.
                if (mBarcodeRecognizer != null) {
                    mBarcodeRecognizer.release();
                    createQrRecognizerEngine(recognitionTarget);
                }
            }
        }
    }

    public void enablePreviewDetection(boolean enable) {
        if (mIsPreviewDetectionEnabled != enable) {
            mIsPreviewDetectionEnabled = enable;
            CLog.i(getNodeTag(), "enablePreviewDetection : " + mIsPreviewDetectionEnabled);
        }
    }

    /**
     * The preview size is fixed for the node's lifetime and sets the decoder ROI, the image size
     * and the normalization of the corner points.
     */
    public SaivQRCodeNode(Size previewSize, NodeCallback callback) {
        super(110, SAIV_QRCODE_TAG, false, previewSize, DEFAULT_INTERVAL_TIME_MILLIS, byte[].class);
        CLog.v(SAIV_QRCODE_TAG, "SaivQRCodeNode - previewSize: %s, callback: %s", previewSize, callback);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
        mPreviewSize = previewSize;
    }

    /**
     * The caller must hold mBarcodeRecognizerLock; the ROI covers the whole preview, so a
     * 1920x1080 preview gives {0, 0, 1920, 1080}.
     */
    private void createQrRecognizerEngine(QRBarcodeDecoder.RecognitionTarget recognitionTarget) {
        mBarcodeRecognizer = new QRBarcodeDecoder(QRBarcodeDecoder.ImageCaptureMode.StillPhoto, recognitionTarget);
        mBarcodeRecognizer.setROI(new int[]{
                0,
                0,
                mPreviewSize.getWidth(),
                mPreviewSize.getHeight()
        });
        mBarcodeRecognizer.setThreadingMode(QRBarcodeDecoder.ThreadingMode.SINGLE_THREAD_MODE);
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        return super.needProcessBackgroundPreview() && mIsPreviewDetectionEnabled;
    }

    /**
     * The image size and strides are set on every frame because the row stride and height slice
     * come from each frame's ImageInfo and can differ from the preview width and height.
     */
    @Override
    protected void processBackgroundPreviewInternal(byte[] inputPreview, ImageInfo inputImageInfo,
            ExtraBundle extra) {
        synchronized (mBarcodeRecognizerLock) {
            if (mBarcodeRecognizer != null) {
                try {
                    ImageInfo.StrideInfo strideInfo = inputImageInfo.getStrideInfo();
                    mBarcodeRecognizer.setImageSize(mPreviewSize.getWidth(),
                            mPreviewSize.getHeight(),
                            strideInfo.getRowStride(),
                            strideInfo.getHeightSlice());
                    CLog.v(SAIV_QRCODE_TAG,
                            "processBackgroundPreviewInternal - PreviewSize(%s), StrideInfo(%s)",
                            mPreviewSize.toString(), strideInfo.toString());
                    int processResult = mBarcodeRecognizer.process(inputPreview);
                    // A positive result means success. A result of exactly -1 triggers onError,
                    // and every other value is only logged; a result of 0, for example, is not in
                    // the map and logs as "ERROR_UNKNOWN".
                    if (processResult > 0) {
                        // Only the first recognized object is reported
                        int recognizedDataNum = mBarcodeRecognizer.getRecognizedObjectCount();
                        if (recognizedDataNum > 0) {
                            // Locale.UK keeps the formatting fixed whatever the device locale is.
                            String recognizedData = String.format(Locale.UK, "%s:%s",
                                    mBarcodeRecognizer.getRecognizedObjectType(0),
                                    mBarcodeRecognizer.getRecognizedObjectText(0));
                            int[] qrPoint = new int[8];
                            mBarcodeRecognizer.getRecognizedObjectPoint(0, qrPoint);

                            // Normalize the QR corner points against the preview size
                            CalculationUtils.convertRectImageBaseToNormalizeArrayBase(
                                    qrPoint,
                                    mPreviewSize.getWidth(),
                                    mPreviewSize.getHeight()
                            );

                            Bitmap croppedQRImage = mIsCroppedQRImgCbEnabled ? mBarcodeRecognizer.
                                    getRecognizedObjectImage(0) : null;
                            // The callback runs on the processing thread with the lock held, so a
                            // slow callback holds back mode changes and teardown.
                            mNodeCallback.onQRCodeDetected(recognizedData, qrPoint, croppedQRImage);
                            CLog.v(SAIV_QRCODE_TAG,
                                    "processBackgroundPreviewInternal - recognizedData "
                                            + recognizedData + ", QR Position: (" + qrPoint[0]
                                            + "," + qrPoint[1] + "), (" + qrPoint[2]
                                            + "," + qrPoint[3] + "), (" + qrPoint[4]
                                            + "," + qrPoint[5] + "), (" + qrPoint[6]
                                            + "," + qrPoint[7] + ") "
                            );
                        }
                    } else if (processResult == QRCodeNodeMeta.QR_CODE_DETECTION_ERROR_ENGINE_FAIL) {
                        CLog.w(SAIV_QRCODE_TAG, "processBackgroundPreviewInternal fail - "
                                + getQRErrorString(processResult));
                        mNodeCallback.onError(processResult);
                    } else {
                        CLog.w(SAIV_QRCODE_TAG, "processBackgroundPreviewInternal fail - "
                                + "recognizing fail " + getQRErrorString(processResult));
                    }
                } catch (Exception e) {
                    CLog.e(SAIV_QRCODE_TAG, "processBackgroundPreviewInternal fail - " + e);
                }
            }
        }
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParam) {
        synchronized (mBarcodeRecognizerLock) {
            CLog.v(SAIV_QRCODE_TAG, "onInitialized - Entry");
            QRBarcodeDecoder.RecognitionTarget recognitionTarget;
            switch (mQrDetectionMode) {
                case QRCodeNodeMeta.QR_CODE_DETECTION_MODE_BARCODE_AND_QR:
                    recognitionTarget = QRBarcodeDecoder.RecognitionTarget.All;
                    break;
                case QRCodeNodeMeta.QR_CODE_DETECTION_MODE_BARCODE:
                    recognitionTarget = QRBarcodeDecoder.RecognitionTarget.Linear;
                    break;
                case QRCodeNodeMeta.QR_CODE_DETECTION_MODE_QR:
                    recognitionTarget = QRBarcodeDecoder.RecognitionTarget.QR;
                    break;
                case QRCodeNodeMeta.QR_CODE_DETECTION_MODE_QR_AND_DMC:
                    recognitionTarget = QRBarcodeDecoder.RecognitionTarget.QR_DMC;
                    break;
                default:
                    throw new InvalidOperationException("onInitialized fail - unsupported mode " + mQrDetectionMode);
            }

            createQrRecognizerEngine(recognitionTarget);
        }
        CLog.v(SAIV_QRCODE_TAG, "onInitialized - calling super.onInitialized");
        // The engine is created before super.onInitialized runs.
        super.onInitialized(initParam);
        CLog.v(SAIV_QRCODE_TAG, "onInitialized - Exiting");
    }

    @Override
    protected synchronized void onDeinitialized() {
        super.onDeinitialized();
        synchronized (mBarcodeRecognizerLock) {
            if (mBarcodeRecognizer != null) {
                mBarcodeRecognizer.abortProcess();
                mBarcodeRecognizer.release();
                mBarcodeRecognizer = null;
            }

            mQrDetectionMode = QRCodeNodeMeta.QR_CODE_DETECTION_MODE_BARCODE_AND_QR;
            mIsCroppedQRImgCbEnabled = false;
            mIsPreviewDetectionEnabled = true;
        }
    }

    /**
     * For example, -3 gives "ERROR_UNRECOGNIZED_MODE" and 5 gives "ERROR_UNKNOWN".
     */
    private String getQRErrorString(int error) {
        return Optional.ofNullable(mQRErrorStringMap.get(error)).orElse("ERROR_UNKNOWN");
    }
}
