/*
 * Declares vendor-specific keys for the camera's static metadata, plus two static helpers that
 * read through them. A caller passes a CameraCharacteristics and one of these keys to get, which
 * turns a null argument or a failed lookup into a logged null return instead of a thrown
 * exception. getAvailableSessionKeys hands REQUEST_AVAILABLE_SESSION_KEYS to a key-list lookup to
 * obtain the CaptureRequest keys the device lists for that entry, choosing the lookup by SDK
 * level. Every member is static and final, so the class holds no per-instance or mutable state and
 * needs no call order.
 */
package com.samsung.android.camera.core2.local.vendorkey;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.BlackLevelPattern;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.local.internal.PdkUtil;

import java.util.List;

/**
 * This class contains the vendor keys for CameraCharacteristics
 */
public final class SemCameraCharacteristics extends SemCameraMetadata {
    /**
     * Log tag for the error lines get writes when an argument is null or a lookup throws.
     */
    private static final String TAG = "SemCameraCharacteristics";

    /**
     * Each key is a CameraCharacteristics.Key built from a name string and a value class. The
     * string is what is looked up in the device metadata, so renaming the Java field is harmless
     * but editing the string changes which entry is read. The class fixes the Java type get
     * returns for that key.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AE_AVAILABLE_MODES =
            new CameraCharacteristics.Key<>("samsung.android.control.aeAvailableModes", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AF_AVAILABLE_MODES =
            new CameraCharacteristics.Key<>("samsung.android.control.afAvailableModes", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_BURST_SHOT_FPS =
            new CameraCharacteristics.Key<>("samsung.android.control.availableBurstShotFps", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_CALLBACK_STREAM_FPS =
            new CameraCharacteristics.Key<>("samsung.android.control.availableCallbackStreamFps", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_EFFECTS =
            new CameraCharacteristics.Key<>("samsung.android.control.availableEffects", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_FACE_LOCK_FPS_RANGE =
            new CameraCharacteristics.Key<>("samsung.android.control.availableFaceLockFpsRange", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_FEATURES =
            new CameraCharacteristics.Key<>("samsung.android.control.availableFeatures", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AWB_AVAILABLE_MODES =
            new CameraCharacteristics.Key<>("samsung.android.control.awbAvailableModes", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_COLOR_TEMPERATURE_RANGE =
            new CameraCharacteristics.Key<>("samsung.android.control.colorTemperatureRange", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES =
            new CameraCharacteristics.Key<>("samsung.android.control.effectAeAvailableTargetFpsRanges", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_HAND_GESTURE_AVAILABLE_TYPES =
            new CameraCharacteristics.Key<>("samsung.android.control.handGestureAvailableTypes", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_LENS_DISTORTION_CORRECTION_AVAILABLE_MODES =
            new CameraCharacteristics.Key<>("samsung.android.control.lensDistortionCorrectionAvailableModes", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_LIVE_HDR_AVAILABLE_MODES =
            new CameraCharacteristics.Key<>("samsung.android.control.liveHdrAvailableModes", int[].class);

    /**
     * Read as float[], so get returns a float array or null, never a boxed Float list.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<float[]> CONTROL_LL_HDR_EV_COMPENSATION_LIST =
            new CameraCharacteristics.Key<>("samsung.android.control.llHdrEvCompensationList", float[].class);

    /**
     * The field name ends in MODES but the looked-up string ends in the singular Mode; the string
     * is what must match the device entry.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_METERING_AVAILABLE_MODES =
            new CameraCharacteristics.Key<>("samsung.android.control.meteringAvailableMode", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<float[]> CONTROL_MF_HDR_EV_COMPENSATION_LIST =
            new CameraCharacteristics.Key<>("samsung.android.control.mfHdrEvCompensationList", float[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_MULTI_AF_AVAILABLE_MODES =
            new CameraCharacteristics.Key<>("samsung.android.control.multiAfAvailableModes", int[].class);

    /**
     * Typed Boolean, so get returns a boxed value that is null when the key is absent or the
     * lookup fails; unboxing it straight into a boolean would throw NullPointerException in that
     * case.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<Boolean> CONTROL_PAF_AVAILABLE =
            new CameraCharacteristics.Key<>("samsung.android.control.pafAvailableMode", Boolean.class);

    /**
     * Typed String[], so each element is returned as delivered, with no parsing here.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<String[]> CONTROL_PET_DETECTOR_VERSION_INFO =
            new CameraCharacteristics.Key<>("samsung.android.control.petDetectorVersionInfo", String[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_SDK_AVAILABLE_FEATURES =
            new CameraCharacteristics.Key<>("samsung.android.control.sdkAvailableFeatures", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_SPECIAL_FUNCTIONS_AVAILABLE_FPS_RANGES =
            new CameraCharacteristics.Key<>("samsung.android.control.specialFunctionsAvailableFpsRanges", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_SSM_RECORDABLE_IMAGE_COUNT =
            new CameraCharacteristics.Key<>("samsung.android.control.ssmRecordableImageCount", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_WB_LEVEL_RANGE =
            new CameraCharacteristics.Key<>("samsung.android.control.wbLevelRange", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.depth.availableDepthStreamConfigurations", int[].class);

    /**
     * Typed byte[], so the value comes back as an opaque byte blob; any decoding is left to the
     * caller.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<byte[]> DEPTH_CALIBRATION =
            new CameraCharacteristics.Key<>("samsung.android.depth.calibration", byte[].class);

    /**
     * Typed Size[], so entries arrive as Size objects rather than as a flat int array like the
     * stream-configuration keys.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<Size[]> JPEG_AVAILABLE_THUMBNAIL_SIZES =
            new CameraCharacteristics.Key<>("samsung.android.jpeg.availableThumbnailSizes", Size[].class);

    /**
     * As with the metering key, the looked-up string ends in the singular OperationMode while the
     * field ends in MODES.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODES =
            new CameraCharacteristics.Key<>("samsung.android.lens.info.availableOpticalStabilizationOperationMode", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> LENS_INFO_FOCUS_LENS_INFO =
            new CameraCharacteristics.Key<>("samsung.android.lens.info.focusLensInfo", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<float[]> LENS_INFO_HORIZONTAL_VIEW_ANGLES =
            new CameraCharacteristics.Key<>("samsung.android.lens.info.horizontalViewAngles", float[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<byte[]> LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION =
            new CameraCharacteristics.Key<>("samsung.android.logicalMultiCamera.dualCalibration", byte[].class);

    /**
     * The field says MAIN while the looked-up string says masterPhysicalId; code that builds key
     * names from field names would miss this entry.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<String> LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID =
            new CameraCharacteristics.Key<>("samsung.android.logicalMultiCamera.masterPhysicalId", String.class);

    /**
     * Both branches of getAvailableSessionKeys pass this key to name the metadata entry from which
     * the list of session CaptureRequest keys is built.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> REQUEST_AVAILABLE_SESSION_KEYS =
            new CameraCharacteristics.Key<>("samsung.android.request.availableSessionKeys", int[].class);

    /**
     * This run of stream-configuration keys all read flat int[] values; grouping the integers into
     * entries is up to the caller, since nothing in this class splits them.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableCropPictureStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_CROP_PREVIEW_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableCropPreviewStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableCropTetraPictureStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableFullPictureStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_FULL_PREVIEW_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableFullPreviewStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableFullTetraPictureStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableHighSpeedVideoConfigurations", int[].class);

    /**
     * Marked deprecated and typed as a single Float; the key after it reads a float[] under a
     * separate name, so the two are distinct metadata entries, not one entry viewed two ways.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    @Deprecated
    public static final CameraCharacteristics.Key<Float> SCALER_AVAILABLE_MAX_DIGITAL_ZOOM =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableMaxDigitalZoom", Float.class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<float[]> SCALER_AVAILABLE_MAX_DIGITAL_ZOOM_LIST =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableMaxDigitalZoomList", float[].class);

    /**
     * Deprecated single-Float key; its float[] counterpart follows under its own name string.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    @Deprecated
    public static final CameraCharacteristics.Key<Float> SCALER_AVAILABLE_MIN_DIGITAL_ZOOM =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableMinDigitalZoom", Float.class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<float[]> SCALER_AVAILABLE_MIN_DIGITAL_ZOOM_LIST =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableMinDigitalZoomList", float[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availablePictureStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_SUB_PICTURE_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableSubPictureStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availablePreviewStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_SUPER_NIGHT_RAW_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableSuperNightRawStreamConfigurations", int[].class);
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_SUPER_RESOLUTION_RAW_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableSuperResolutionRawStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_UDC_RAW_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableUdcRawStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableTetraPictureStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableThumbnailStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_VIDEO_BEAUTY_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableVideoBeautyConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_VIDEO_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.scaler.availableVideoConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_FLIP_AVAILABLE_MODES =
            new CameraCharacteristics.Key<>("samsung.android.scaler.flipAvailableModes", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SCALER_RAW_SENSOR_INFO =
            new CameraCharacteristics.Key<>("samsung.android.scaler.rawSensorInfo", int[].class);

    /**
     * Typed Float, so an absent entry yields null from get rather than a default ratio.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<Float> SCALER_ZOOM_MAP_RATIO =
            new CameraCharacteristics.Key<>("samsung.android.scaler.zoomMapRatio", Float.class);

    /**
     * Typed with the platform's BlackLevelPattern class, so the metadata framework is expected to
     * hand back that object, not a raw int array.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<BlackLevelPattern> SENSOR_BLACK_LEVEL_PATTERN =
            new CameraCharacteristics.Key<>("samsung.android.sensor.blackLevelPattern", BlackLevelPattern.class);

    /**
     * Typed Rect, so the value arrives as a rectangle object; its coordinates are whatever the
     * device reports.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<Rect> SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE =
            new CameraCharacteristics.Key<>("samsung.android.sensor.info.cropActiveArraySize", Rect.class);

    /**
     * Typed long[], unlike the int[] range keys around it, so callers must read it as a long
     * array.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<long[]> SENSOR_INFO_EXPOSURE_TIME_RANGE =
            new CameraCharacteristics.Key<>("samsung.android.sensor.info.exposureTimeRange", long[].class);

    /**
     * Typed Integer, so get returns null for a missing entry; unboxing to int without a null check
     * throws.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<Integer> SENSOR_INFO_PHYSICAL_TYPE =
            new CameraCharacteristics.Key<>("samsung.android.sensor.info.physicalType", Integer.class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<Rect> SENSOR_INFO_FULL_ACTIVE_ARRAY_SIZE =
            new CameraCharacteristics.Key<>("samsung.android.sensor.info.fullActiveArraySize", Rect.class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<byte[]> SENSOR_INFO_INTRINSIC_CALIBRATION =
            new CameraCharacteristics.Key<>("samsung.android.sensor.info.intrinsicCalibration", byte[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> SENSOR_INFO_SENSITIVITY_RANGE =
            new CameraCharacteristics.Key<>("samsung.android.sensor.info.sensitivityRange", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<String[]> SENSOR_INFO_SENSOR_NAME =
            new CameraCharacteristics.Key<>("samsung.android.sensor.info.sensorName", String[].class);

    /**
     * Another Integer key; the same null-before-unboxing rule as the physical type key applies.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<Integer> SENSOR_INFO_WHITE_LEVEL =
            new CameraCharacteristics.Key<>("samsung.android.sensor.info.whiteLevel", Integer.class);

    /**
     * Typed as a single String rather than String[], so get returns one string or null.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<String> UNIHAL_VERSION_INFO =
            new CameraCharacteristics.Key<>("samsung.android.unihal.versionInfo", String.class);

    /**
     * The remaining keys read flat int[] stream configurations; as with the scaler keys, no
     * grouping is done in this class.
     */
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> UNIHAL_VIDEO_AVAILABLE_AUTO_FRAMING_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.unihal.videoAvailableAutoFramingStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> UNIHAL_VIDEO_AVAILABLE_BEAUTY_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.unihal.videoAvailableBeautyStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> UNIHAL_VIDEO_AVAILABLE_BOKEH_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.unihal.videoAvailableBokehStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> UNIHAL_VIDEO_AVAILABLE_MODES =
            new CameraCharacteristics.Key<>("samsung.android.unihal.videoAvailableModes", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> UNIHAL_VIDEO_AVAILABLE_SEGMENTATION_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.unihal.videoAvailableSegmentationStreamConfigurations", int[].class);

    @SamsungVendorKey
    @SamsungPublicKey
    public static final CameraCharacteristics.Key<int[]> UNIHAL_VIDEO_AVAILABLE_VDIS_STREAM_CONFIGURATIONS =
            new CameraCharacteristics.Key<>("samsung.android.unihal.videoAvailableVdisStreamConfigurations", int[].class);

    /**
     * Looks up a key without letting failures escape: a null argument returns null with an error
     * log, and any exception from the lookup is caught and also yields null. Callers cannot tell a
     * missing entry, an unsupported key and a null argument apart, since each gives null.
     */
    public static <T> T get(CameraCharacteristics cameraCharacteristics,
                            CameraCharacteristics.Key<T> key) {
        // Checked first so a null characteristics object is logged and returned as null instead of
        // throwing when get is called on it.
        if (cameraCharacteristics == null) {
            Log.e(TAG,"IllegalArgumentException - cameraCharacteristics must not be null");
            return null;
        }
        // A null key is rejected before the lookup, with the same logged-null result.
        if (key == null) {
            Log.e(TAG,"IllegalArgumentException - key must not be null");
            return null;
        }
        // Starts as null so that, if the lookup throws, the method still returns null from the
        // shared return below.
        T res = null;
        // Any Exception, not only one type, is caught here, so a malformed or unknown key cannot
        // propagate to the caller.
        try {
            res = cameraCharacteristics.get(key);
        } catch (Exception ignore) {
            // The message text is fixed and the caught exception is not logged, so its actual type
            // and message are lost; only the key is recorded.
            Log.e(TAG,"UnsupportedOperationException - " + key + " is not supported");
        }
        // Either the looked-up value, which may itself be null when the entry is absent, or null
        // after a caught exception.
        return res;
    }

    /**
     * Builds the list of session CaptureRequest keys from REQUEST_AVAILABLE_SESSION_KEYS, picking
     * the lookup by SDK level. The unchecked suppression covers the casts in both branches.
     */
    @SuppressWarnings("unchecked")
    public static List<CaptureRequest.Key<?>> getAvailableSessionKeys(CameraCharacteristics cameraCharacteristics) {
        // On Android S and later the list comes from a method on CameraCharacteristics itself;
        // earlier releases use the PdkUtil helper, which takes the characteristics object as an
        // extra first argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Passes the owning class, the key class and the session-keys entry. The cast goes
            // through List<?> because Java will not cast directly between list types with
            // different type arguments; the intermediate wildcard step makes the conversion
            // compile, as an unchecked cast.
            return (List<CaptureRequest.Key<?>>)(List<?>) cameraCharacteristics.semGetAvailableSamsungKeyList(
                CaptureRequest.class,
                CaptureRequest.Key.class,
                REQUEST_AVAILABLE_SESSION_KEYS);
        } else {
            // Same arguments as the S branch, with the characteristics object added first, and the
            // same two-step cast through List<?> to the declared return type.
            return (List<CaptureRequest.Key<?>>)(List<?>) PdkUtil.getAvailableSamsungKeyList(
                cameraCharacteristics,
                CaptureRequest.class,
                CaptureRequest.Key.class,
                REQUEST_AVAILABLE_SESSION_KEYS);
        }
    }
}
