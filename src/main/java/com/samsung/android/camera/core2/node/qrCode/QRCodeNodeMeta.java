/*
 * Integer constants for QR node settings: four detection modes that SaivQRCodeNode maps onto
 * decoder recognition targets, and negative error codes it compares against decoder process
 * results.
 */
package com.samsung.android.camera.core2.node.qrCode;

public class QRCodeNodeMeta {
    /**
     * Valid modes are 0 to 3, and setQRDetectionMode rejects any other value; BARCODE_AND_QR is
     * the default and is restored on deinitialization.
     */
    public static final int QR_CODE_DETECTION_MODE_BARCODE_AND_QR = 0;
    public static final int QR_CODE_DETECTION_MODE_BARCODE = 1;
    public static final int QR_CODE_DETECTION_MODE_QR = 2;
    public static final int QR_CODE_DETECTION_MODE_QR_AND_DMC = 3;

    /**
     * Only ENGINE_FAIL reaches NodeCallback.onError; the other codes are only logged by name.
     */
    public static final int QR_CODE_DETECTION_ERROR_ENGINE_FAIL = -1;
    public static final int QR_CODE_DETECTION_ERROR_CORRECTION_FAILED = -2;
    public static final int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_MODE = -3;
    public static final int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_FORMAT = -4;
    public static final int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_VERSION = -5;
    public static final int QR_CODE_DETECTION_ERROR_INCOMPATIBLE_IMAGE_BUFFER = -6;
    public static final int QR_CODE_DETECTION_ERROR_INCOMPATIBLE_CANT_DECODE = -7;
}
