/*
 * Defines the abstract contract for a camera device. It covers creating request builders and
 * capture sessions, starting and stopping repeating preview, record, burst and high-speed streams,
 * taking single or multi-shot pictures, and handing images and results to the nested callback
 * interfaces. Subclasses implement these operations; this class itself keeps only an
 * output-configuration list, exposed by a getter, and two image-reader capacity counts. It also
 * fixes shared constants: capture-state and session-mode values, state error codes, a bit-flag set
 * of stream options, and image-reader handler kinds with a mapping from picture request types.
 * Being AutoCloseable, a device can be released by try-with-resources.
 */
package com.samsung.android.camera.core2;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.util.Pair;
import android.view.Surface;

import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class CamDevice implements AutoCloseable {

    /**
     * SOURCE-retention markers with no members; the compiler discards them, so the constants
     * beside them are plain ints at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CaptureState {}

    public static final int CAPTURE_STATE_IDLE = 0;
    public static final int CAPTURE_STATE_CAPTURING = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface SessionMode {}

    /**
     * Session mode values: 0 for a default session, 1 for high speed.
     */
    public static final int SESSION_MODE_DEFAULT = 0;
    public static final int SESSION_MODE_HIGH_SPEED = 1;

    /**
     * Device lifecycle callbacks; onCameraDeviceError receives an int error code.
     */
    public interface StateCallback {

        /**
         * Interface fields are implicitly public static final. Codes 1 to 5 equal the platform
         * CameraDevice.StateCallback values ERROR_CAMERA_IN_USE through ERROR_CAMERA_SERVICE. 2000
         * lies far outside that range and so cannot clash with them.
         */
        int ERROR_CODE_CAMERA_IN_USE        = 1;
        int ERROR_CODE_MAX_CAMERAS_IN_USE   = 2;
        int ERROR_CODE_CAMERA_DISABLED      = 3;
        int ERROR_CODE_CAMERA_DEVICE        = 4;
        int ERROR_CODE_CAMERA_SERVICE       = 5;
        int ERROR_CODE_VENDOR_ESD_DETECTED  = 2000;

        void onCameraDeviceOpened(CamDevice cameraDevice);

        void onCameraDeviceDisconnected(CamDevice cameraDevice);

        void onCameraDeviceClosed(CamDevice cameraDevice);

        void onCameraDeviceError(CamDevice cameraDevice, int error);

    }

    /**
     * Main, sub and depth preview callbacks hand over an android.media.Image, while thumbnail and
     * picture callbacks hand over an ImageBuffer; each also receives a CamCapability.
     */
    public interface PreviewCallback {
        void onPreviewFrame(Image image, CamCapability characteristics);
    }

    public interface PreviewDepthCallback {
        void onPreviewDepth(Image image, CamCapability characteristics);
    }

    public interface ThumbnailCallback {
        void onThumbnailTaken(ImageBuffer imageBuffer, CamCapability characteristics);
    }

    public interface PictureDepthCallback {
        void onPictureDepth(ImageBuffer image, CamCapability characteristics);
    }

    public interface PictureCallback {

        /**
         * The timestamp arrives as a boxed Long, which, unlike a primitive, can be null.
         */
        void onShutter(Long timestamp);

        void onPictureTaken(ImageBuffer imageBuffer, ExtraBundle extraBundle,
                CamCapability characteristics, boolean isLast);

        void onPictureSequenceCompleted(int sequenceId, long lastFrameNumber);

        void onError(CaptureFailure failure);
    }

    public interface BurstPictureCallback {

        void onBurstPictureTaken(
                ImageBuffer imageBuffer, CamCapability characteristics, boolean isLast);

        void onBurstRequestApplied(int requestId);

        void onBurstRequestRemoved(int requestId);

        void onBurstRequestError(CaptureFailure failure);
    }

    /**
     * Extends PictureDepthCallback, so every implementation must also provide onPictureDepth.
     * Compared with PictureCallback, onPictureTaken drops the ExtraBundle and adds a picture id
     * and total count, and onError adds a request id and frame number.
     */
    public interface MultiPictureCallback extends PictureDepthCallback {

        void onShutter(Long timestamp);

        void onPictureTaken(
                ImageBuffer imageBuffer, CamCapability characteristics, boolean isLast,
                int picId, int totalPicCount);

        void onPictureSequenceCompleted(int sequenceId, long lastFrameNumber);

        void onError(CaptureFailure failure, int requestId, int frameNumber);
    }

    /**
     * Preview and record state callbacks share one shape: full and partial results with a
     * CamCapability, notices that a request was applied or removed, keyed by an int id, and
     * request errors.
     */
    public interface PreviewStateCallback {

        void onPreviewCaptureResult(
                TotalCaptureResult result, CamCapability characteristics);

        void onPreviewPartialCaptureResult(
                CaptureResult partialResult, CamCapability characteristics);

        void onPreviewRequestApplied(int requestId);

        void onPreviewRequestRemoved(int requestId);

        void onPreviewRequestError(CaptureFailure failure);
    }

    public interface RecordStateCallback {

        void onRecordCaptureResult(
                TotalCaptureResult result, CamCapability characteristics);

        void onRecordPartialCaptureResult(
                CaptureResult partialResult, CamCapability characteristics);

        void onRecordRequestApplied(int requestId);

        void onRecordRequestRemoved(int requestId);

        void onRecordRequestError(CaptureFailure failure);
    }

    public interface SessionStateCallback {

        void onSurfacePrepared(Surface surface);

        void onConfigured();

        void onConfigureFailed();

        void onReady();

        void onDisconnected();

        void onDeviceClosed();
    }

    /**
     * Handler kinds for image readers: main and sub preview, preview and picture depth, thumbnail,
     * three per picture slot (compressed, uncompressed, raw), and UNKNOWN as the fallback of the
     * mapping below.
     */
    public enum ImageReaderHandlerType {
        MAIN_PREVIEW,
        SUB_PREVIEW,
        FIRST_COMPRESSED_PICTURE,
        FIRST_UNCOMPRESSED_PICTURE,
        FIRST_RAW_PICTURE,
        SECOND_COMPRESSED_PICTURE,
        SECOND_UNCOMPRESSED_PICTURE,
        SECOND_RAW_PICTURE,
        THIRD_COMPRESSED_PICTURE,
        THIRD_UNCOMPRESSED_PICTURE,
        THIRD_RAW_PICTURE,
        PREVIEW_DEPTH,
        PICTURE_DEPTH,
        THUMBNAIL,
        UNKNOWN;

        /**
         * Maps each of the nine picture request types named in the switch to the kind with the
         * same slot and compression; any other value returns UNKNOWN. A null argument throws
         * NullPointerException, because a switch on an enum dereferences it. Preview, depth and
         * thumbnail kinds are never returned here.
         */
        public static ImageReaderHandlerType getImageReaderHandlerType(CamDeviceRequestOptions.PictureRequestType pictureId) {
            switch (pictureId) {
                case FIRST_COMP:
                    return FIRST_COMPRESSED_PICTURE;
                case FIRST_UN_COMP:
                    return FIRST_UNCOMPRESSED_PICTURE;
                case FIRST_RAW:
                    return FIRST_RAW_PICTURE;
                case SECOND_COMP:
                    return SECOND_COMPRESSED_PICTURE;
                case SECOND_UN_COMP:
                    return SECOND_UNCOMPRESSED_PICTURE;
                case SECOND_RAW:
                    return SECOND_RAW_PICTURE;
                case THIRD_COMP:
                    return THIRD_COMPRESSED_PICTURE;
                case THIRD_UN_COMP:
                    return THIRD_UNCOMPRESSED_PICTURE;
                case THIRD_RAW:
                    return THIRD_RAW_PICTURE;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Each option is a distinct bit from bit 0 to bit 10, with NONE as the empty set. Options
     * therefore combine with OR and are tested with AND: PREVIEW | PICTURE | DEPTH is 1 + 2 + 8 =
     * 11.
     */
    public static final int STREAM_OPTION_NONE                      = 0;
    public static final int STREAM_OPTION_PREVIEW                   = 1;
    public static final int STREAM_OPTION_PICTURE                   = 1 << 1;
    public static final int STREAM_OPTION_THUMBNAIL                 = 1 << 2;
    public static final int STREAM_OPTION_DEPTH                     = 1 << 3;
    public static final int STREAM_OPTION_IRIS                      = 1 << 4;
    public static final int STREAM_OPTION_STITCHING                 = 1 << 5;
    public static final int STREAM_OPTION_RECORD                    = 1 << 6;
    public static final int STREAM_OPTION_PREVIEW_EXTRA             = 1 << 7;
    public static final int STREAM_OPTION_SUB                       = 1 << 8;
    public static final int STREAM_OPTION_SIBLING                   = 1 << 9;
    public static final int STREAM_OPTION_DUMMY                     = 1 << 10;

    /**
     * A shift of 16 is above the highest option bit, 10, so a value shifted left by it does not
     * overlap the options. For example, 2 << 16 is 0x20000, and ORed with PREVIEW | PICTURE it
     * gives 0x20003.
     */
    public static final int STREAM_OPTION_PHYSICAL_ID_BIT_SHIFT_CNT = 16;

    /**
     * The deprecated flip flags take bits 31 and 30. 0x80000000 is negative as an int, so these
     * bits are tested with a mask, not with a sign or > 0 comparison.
     */
    @Deprecated
    public static final int STREAM_OPTION_WINDOW_TRANSFORM_V_FLIP   = 0x80000000;
    @Deprecated
    public static final int STREAM_OPTION_WINDOW_TRANSFORM_H_FLIP   = 0x40000000;

    /**
     * Default image reader capacities: 3 images for preview readers and 5 for picture readers.
     */
    protected static final int PREVIEW_IMAGE_READER_MAX_IMAGE_CNT = 3;
    protected static final int PICTURE_IMAGE_READER_MAX_IMAGE_CNT = 5;

    /**
     * The raw count starts from the preview constant, 3, and the YUV count from the picture
     * constant, 5. Both are protected and non-final, so subclasses can change them.
     */
    protected int mRawPictureImageReaderMaxImageCnt = PREVIEW_IMAGE_READER_MAX_IMAGE_CNT;
    protected int mYuvPictureImageReaderMaxImageCnt = PICTURE_IMAGE_READER_MAX_IMAGE_CNT;

    public abstract String getId();

    public abstract CaptureRequest.Builder createRequestBuilder(int templateType,
                                                                Set<String> physicalCameraIds)
            throws CamDeviceException, CamAccessException;

    public abstract void createCaptureSession(SessionConfig sessionConfig)
            throws CamDeviceException, CamAccessException;

    public abstract void createHighSpeedCaptureSession(SessionConfig sessionConfig)
            throws CamDeviceException, CamAccessException;

    /**
     * Most operations declare both CamDeviceException and CamAccessException. closeCaptureSession
     * declares only CamDeviceException, and the callback setters and plain getters declare none.
     */
    public abstract void closeCaptureSession() throws CamDeviceException;

    public abstract void prepareSurface(Surface surface) throws CamDeviceException, CamAccessException;

    /**
     * The shared type parameter T makes the compiler reject a value whose type does not match the
     * key's.
     */
    public abstract <T> void setTrigger(CaptureRequest.Key<T> trigger, T value)
            throws CamDeviceException, CamAccessException;

    public abstract void setPictureCallback(PictureCallback pictureCallback);

    public abstract void setThumbnailCallback(ThumbnailCallback thumbnailCallback);

    public abstract void setPreviewDepthCallback(PreviewDepthCallback previewDepthCallback);

    public abstract void setPictureDepthCallback(PictureDepthCallback pictureDepthCallback);

    public abstract void setBurstPictureCallback(BurstPictureCallback burstPictureCallback);

    public abstract void setMultiPictureCallback(MultiPictureCallback multiPictureCallback);

    public abstract void setMainPreviewCallback(PreviewCallback previewCallback);

    public abstract void setSubPreviewCallback(PreviewCallback previewCallback);

    public abstract void stopRepeating() throws CamDeviceException, CamAccessException;

    public abstract int applySettings() throws CamDeviceException, CamAccessException;

    public abstract int restartPreviewRepeating() throws CamDeviceException, CamAccessException;

    public abstract int startPreviewRepeating(
            CamDeviceRequestCnt cnt, PreviewStateCallback previewStateCallback)
            throws CamDeviceException, CamAccessException;

    public abstract int startRecordRepeating(
            CamDeviceRequestCnt cnt, RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException;

    public abstract int startBurstPictureRepeating(CamDeviceRequestOptions request)
            throws CamDeviceException, CamAccessException;

    public abstract int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException;

    public abstract int startBurstPicRecordRepeating(
            List<CamDeviceRequestOptions> burstPictureRequests,
            RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException;

    public abstract int stopBurstPicRecordRepeating() throws CamDeviceException, CamAccessException;

    public abstract void takePicture(CamDeviceRequestOptions options)
            throws CamDeviceException, CamAccessException;

    public abstract int takeMultiPicture(List<CamDeviceRequestOptions> optionsList)
            throws CamDeviceException, CamAccessException;

    public abstract int startHighSpeedPreviewRepeating(
            CamDeviceRequestCnt cnt, PreviewStateCallback previewStateCallback)
            throws CamDeviceException, CamAccessException;

    public abstract int startHighSpeedRecordRepeating(
            CamDeviceRequestCnt cnt, RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException;

    public abstract boolean isSupportArCore();

    public abstract Session getArCoreSharedSession();

    public abstract SharedCamera getArCoreShareCamera();

    /**
     * Redeclaring close without a throws clause narrows AutoCloseable.close, so try-with-resources
     * on a CamDevice needs no catch for a checked Exception.
     */
    @Override
    public abstract void close();

    public abstract void addMainPreviewSurface(Surface surface)
            throws CamDeviceException, CamAccessException;

    /**
     * Output configurations, each paired with a String. The field is final, so the list reference
     * never changes, but its contents can.
     */
    protected final List<Pair<OutputConfiguration, String>> mOutputConfigurationList = new ArrayList<>();

    /**
     * Returns the list itself, not a copy, so changes made through it are seen by the device and
     * the other way round.
     */
    public List<Pair<OutputConfiguration, String>> getOutputConfigurationList() {
        return mOutputConfigurationList;
    }

    /**
     * Returns the platform CameraDevice.StateCallback, a different type from the nested
     * StateCallback. Inside this class the simple name StateCallback means the nested interface.
     */
    public abstract CameraDevice.StateCallback getCameraDeviceStateCallback();

    public abstract CamDeviceRepeatingState getRepeatingState();

    public abstract void setParameters(String meta) throws CamDeviceException, CamAccessException;

    public abstract void setAfTrigger(int value) throws CamDeviceException, CamAccessException;

    public abstract void setAfAndAePreCaptureTrigger(int afValue,
                                                     int aeValue) throws CamDeviceException, CamAccessException;

    public abstract void setAePreCaptureTrigger(int value) throws CamDeviceException, CamAccessException;

    public abstract CamCapability getCamCapability();

    public abstract int getCaptureState();
}
