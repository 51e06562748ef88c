/*
 * Gathers Camera2 metadata keys in one class: framework CaptureRequest keys under REQUEST_ names,
 * vendor SemCaptureRequest keys under SEM_REQUEST_ and SEM_TRIGGER_REQUEST_ names, and two result
 * keys. Each field holds the very same key object as its source, so
 * MakerPublicKey.REQUEST_CONTROL_AE_MODE == CaptureRequest.CONTROL_AE_MODE is true, and either
 * name can be passed to CaptureRequest.Builder.set or CaptureResult.get. The fields are
 * initialised in declaration order on first use of the class, which also initialises
 * CaptureRequest, SemCaptureRequest, CaptureResult and SemCaptureResult. The only derived value is
 * a one-element list holding the GPS location key.
 */
package com.samsung.android.camera.core2;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.util.Range;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import java.util.Collections;
import java.util.List;

/**
 * The class is final and holds only static constants, so an instance carries no state and callers
 * reach the keys through the class name. Each key keeps the generic value type of its source
 * field, so passing a value of the wrong type to set, or reading into the wrong type from get,
 * fails at compile time rather than at run time.
 */
public final class MakerPublicKey implements PublicMetadata {
    public static final CaptureRequest.Key<Integer> REQUEST_COLOR_CORRECTION_MODE =
            CaptureRequest.COLOR_CORRECTION_MODE;
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_AE_ANTIBANDING_MODE =
            CaptureRequest.CONTROL_AE_ANTIBANDING_MODE;
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_AE_EXPOSURE_COMPENSATION =
            CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION;
    public static final CaptureRequest.Key<Boolean> REQUEST_CONTROL_AE_LOCK =
            CaptureRequest.CONTROL_AE_LOCK;
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_AE_MODE =
            CaptureRequest.CONTROL_AE_MODE;
    public static final CaptureRequest.Key<MeteringRectangle[]> REQUEST_CONTROL_AE_REGIONS =
            CaptureRequest.CONTROL_AE_REGIONS;
    /**
     * The value is a frames-per-second range. Range.create(30, 30) asks for a fixed 30 fps, while
     * Range.create(15, 30) lets the rate fall as low as 15.
     */
    public static final CaptureRequest.Key<Range<Integer>> REQUEST_CONTROL_AE_TARGET_FPS_RANGE =
            CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE;
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_AF_MODE =
            CaptureRequest.CONTROL_AF_MODE;
    public static final CaptureRequest.Key<MeteringRectangle[]> REQUEST_CONTROL_AF_REGIONS =
            CaptureRequest.CONTROL_AF_REGIONS;
    public static final CaptureRequest.Key<Boolean> REQUEST_CONTROL_AWB_LOCK =
            CaptureRequest.CONTROL_AWB_LOCK;
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_AWB_MODE =
            CaptureRequest.CONTROL_AWB_MODE;
    public static final CaptureRequest.Key<MeteringRectangle[]> REQUEST_CONTROL_AWB_REGIONS =
            CaptureRequest.CONTROL_AWB_REGIONS;
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_EFFECT_MODE =
            CaptureRequest.CONTROL_EFFECT_MODE;
    public static final CaptureRequest.Key<Boolean> REQUEST_CONTROL_ENABLE_ZSL =
            CaptureRequest.CONTROL_ENABLE_ZSL;
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_MODE =
            CaptureRequest.CONTROL_MODE;
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_SCENE_MODE =
            CaptureRequest.CONTROL_SCENE_MODE;
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_VIDEO_STABILIZATION_MODE =
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE;
    public static final CaptureRequest.Key<Integer> REQUEST_EDGE_MODE =
            CaptureRequest.EDGE_MODE;
    public static final CaptureRequest.Key<Integer> REQUEST_FLASH_MODE =
            CaptureRequest.FLASH_MODE;
    /**
     * This key is also the single element of SECURE_MAKER_PUBLIC_REQUEST_KEY below, which makes it
     * the one request key that list picks out.
     */
    public static final CaptureRequest.Key<Location> REQUEST_JPEG_GPS_LOCATION =
            CaptureRequest.JPEG_GPS_LOCATION;
    public static final CaptureRequest.Key<Integer> REQUEST_JPEG_ORIENTATION =
            CaptureRequest.JPEG_ORIENTATION;
    /**
     * Typed as Byte, so an int literal must be cast: builder.set(REQUEST_JPEG_QUALITY, (byte) 90)
     * compiles, but passing a plain 90 does not, because Java will not box an int into a Byte in a
     * method call. REQUEST_JPEG_THUMBNAIL_QUALITY has the same rule.
     */
    public static final CaptureRequest.Key<Byte> REQUEST_JPEG_QUALITY =
            CaptureRequest.JPEG_QUALITY;
    public static final CaptureRequest.Key<Byte> REQUEST_JPEG_THUMBNAIL_QUALITY =
            CaptureRequest.JPEG_THUMBNAIL_QUALITY;

    public static final CaptureRequest.Key<Float> REQUEST_LENS_APERTURE =
            CaptureRequest.LENS_APERTURE;
    public static final CaptureRequest.Key<Float> REQUEST_LENS_FOCAL_LENGTH =
            CaptureRequest.LENS_FOCAL_LENGTH;
    public static final CaptureRequest.Key<Float> REQUEST_LENS_FOCUS_DISTANCE =
            CaptureRequest.LENS_FOCUS_DISTANCE;
    public static final CaptureRequest.Key<Integer> REQUEST_LENS_OPTICAL_STABILIZATION_MODE =
            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE;
    public static final CaptureRequest.Key<Integer> REQUEST_NOISE_REDUCTION_MODE =
            CaptureRequest.NOISE_REDUCTION_MODE;
    public static final CaptureRequest.Key<Rect> REQUEST_SCALER_CROP_REGION =
            CaptureRequest.SCALER_CROP_REGION;
    /**
     * Typed as Long and measured in nanoseconds. A 1/60 s exposure is 16_666_667L, and the L
     * suffix is required because an int argument is not boxed into a Long.
     * REQUEST_SENSOR_FRAME_DURATION has the same type and unit.
     */
    public static final CaptureRequest.Key<Long> REQUEST_SENSOR_EXPOSURE_TIME =
            CaptureRequest.SENSOR_EXPOSURE_TIME;
    public static final CaptureRequest.Key<Long> REQUEST_SENSOR_FRAME_DURATION =
            CaptureRequest.SENSOR_FRAME_DURATION;
    public static final CaptureRequest.Key<Integer> REQUEST_SENSOR_SENSITIVITY =
            CaptureRequest.SENSOR_SENSITIVITY;
    public static final CaptureRequest.Key<Integer> REQUEST_STATISTICS_FACE_DETECT_MODE =
            CaptureRequest.STATISTICS_FACE_DETECT_MODE;
    /**
     * Collections.singletonList returns an unmodifiable list of size one, so add or remove throws
     * UnsupportedOperationException and the list always holds just the GPS key. Because the type
     * is List<?>, readers get elements only as Object, and contains(REQUEST_JPEG_GPS_LOCATION) is
     * the direct membership test. The initialiser names REQUEST_JPEG_GPS_LOCATION by its simple
     * name, so it must stay below that declaration, or the compiler rejects it as an illegal
     * forward reference.
     */
    public static final List<?> SECURE_MAKER_PUBLIC_REQUEST_KEY =
            Collections.singletonList(REQUEST_JPEG_GPS_LOCATION);
    /**
     * The SEM_ keys come from SemCaptureRequest, but they are still CaptureRequest.Key values and
     * go through the same Builder calls as the framework keys. Reading them here initialises
     * SemCaptureRequest as part of this class's own initialisation, so a failure there makes the
     * first use of MakerPublicKey fail as well.
     */
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_ADAPTIVE_LENS_MODE = SemCaptureRequest.CONTROL_ADAPTIVE_LENS_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_AE_EXTRA_MODE = SemCaptureRequest.CONTROL_AE_EXTRA_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_BEAUTY_FACE_RETOUCH_LEVEL = SemCaptureRequest.CONTROL_BEAUTY_FACE_RETOUCH_LEVEL;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_BEAUTY_FACE_SKIN_COLOR = SemCaptureRequest.CONTROL_BEAUTY_FACE_SKIN_COLOR;
    public static final CaptureRequest.Key<int[]> SEM_REQUEST_CONTROL_BODY_BEAUTY_PARAMETERS = SemCaptureRequest.CONTROL_BODY_BEAUTY_PARAMETERS;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_BOKEH_BLUR_STRENGTH = SemCaptureRequest.CONTROL_BOKEH_BLUR_STRENGTH;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_BOKEH_RELIGHT_LEVEL = SemCaptureRequest.CONTROL_BOKEH_RELIGHT_LEVEL;
    public static final CaptureRequest.Key<int[]> SEM_REQUEST_CONTROL_BOKEH_SPECIAL_EFFECT_INFO = SemCaptureRequest.CONTROL_BOKEH_SPECIAL_EFFECT_INFO;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_CAPTURE_HINT = SemCaptureRequest.CONTROL_CAPTURE_HINT;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_COLOR_TEMPERATURE = SemCaptureRequest.CONTROL_COLOR_TEMPERATURE;
    public static final CaptureRequest.Key<Boolean> SEM_REQUEST_CONTROL_DUAL_CAMERA_DISABLE = SemCaptureRequest.CONTROL_DUAL_CAMERA_DISABLE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_EVENT_FINDER_MODE = SemCaptureRequest.CONTROL_EVENT_FINDER_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_HAND_GESTURE_MODE = SemCaptureRequest.CONTROL_HAND_GESTURE_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_LENS_DISTORTION_CORRECTION_MODE = SemCaptureRequest.CONTROL_LENS_DISTORTION_CORRECTION_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_LIGHT_CONDITION_ENABLE_MODE = SemCaptureRequest.CONTROL_LIGHT_CONDITION_ENABLE_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_LIVE_HDR_MODE = SemCaptureRequest.CONTROL_LIVE_HDR_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_METERING_MODE = SemCaptureRequest.CONTROL_METERING_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_MULTI_AF_MODE = SemCaptureRequest.CONTROL_MULTI_AF_MODE;
    public static final CaptureRequest.Key<MeteringRectangle[]> SEM_REQUEST_CONTROL_MULTIVIEW_CROP_ROI = SemCaptureRequest.CONTROL_MULTIVIEW_CROP_ROI;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_OVER_HEAT_HINT = SemCaptureRequest.CONTROL_OVER_HEAT_HINT;
    /**
     * The field name and the source key name differ here (PHASE_AF_MODE versus CONTROL_PAF_MODE),
     * so a text search for one will not find the other.
     */
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_PHASE_AF_MODE = SemCaptureRequest.CONTROL_PAF_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_PERSONAL_PRESET_INDEX = SemCaptureRequest.CONTROL_PERSONAL_PRESET_INDEX;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_RECORDING_MOTION_SPEED_MODE = SemCaptureRequest.CONTROL_RECORDING_MOTION_SPEED_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_REPEATING_REQUEST_HINT = SemCaptureRequest.CONTROL_REPEATING_REQUEST_HINT;
    public static final CaptureRequest.Key<long[]> SEM_REQUEST_CONTROL_SCENE_DETECTION_INFO = SemCaptureRequest.CONTROL_SCENE_DETECTION_INFO;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_SSRM_HINT = SemCaptureRequest.CONTROL_SSRM_HINT;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_SUPER_NIGHT_SHOT_MODE = SemCaptureRequest.CONTROL_SUPER_NIGHT_SHOT_MODE;
    public static final CaptureRequest.Key<MeteringRectangle[]> SEM_REQUEST_CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS = SemCaptureRequest.CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_SUPER_SLOW_MOTION_MODE = SemCaptureRequest.CONTROL_SUPER_SLOW_MOTION_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_TRANSIENT_ACTION = SemCaptureRequest.CONTROL_TRANSIENT_ACTION;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_TRANSIENT_CAPTURE_ACTION = SemCaptureRequest.CONTROL_TRANSIENT_CAPTURE_ACTION;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_WB_LEVEL = SemCaptureRequest.CONTROL_WB_LEVEL;
    public static final CaptureRequest.Key<Float> SEM_REQUEST_CONTROL_ZOOM_JUMP_TARGET_RATIO = SemCaptureRequest.CONTROL_ZOOM_JUMP_TARGET_RATIO;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_LENS_FOCUS_LENS_POS = SemCaptureRequest.LENS_FOCUS_LENS_POS;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_LENS_OPTICAL_STABILIZATION_OPERATION_MODE = SemCaptureRequest.LENS_OPTICAL_STABILIZATION_OPERATION_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_SCALER_FLIP_MODE = SemCaptureRequest.SCALER_FLIP_MODE;
    public static final CaptureRequest.Key<Float> SEM_REQUEST_SCALER_ZOOM_RATIO = SemCaptureRequest.SCALER_ZOOM_RATIO;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_SENSOR_SENSOR_FLIP_MODE = SemCaptureRequest.SENSOR_SENSOR_FLIP_MODE;
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_SENSOR_STREAM_TYPE = SemCaptureRequest.SENSOR_STREAM_TYPE;
    /**
     * The two SEM_TRIGGER_ keys share the CaptureRequest.Key<Integer> type of the SEM_REQUEST_
     * keys. Only the prefix sets them apart, and the compiler treats them the same.
     */
    public static final CaptureRequest.Key<Integer> SEM_TRIGGER_REQUEST_CONTROL_SUPER_SLOW_MOTION_TRIGGER = SemCaptureRequest.CONTROL_SUPER_SLOW_MOTION_TRIGGER;
    public static final CaptureRequest.Key<Integer> SEM_TRIGGER_REQUEST_CONTROL_ZOOM_LOCK_TRIGGER = SemCaptureRequest.CONTROL_ZOOM_LOCK_TRIGGER;
    /**
     * Unlike the fields above, these two are CaptureResult keys: they are read from a finished
     * capture with get, not set on a builder. SENSOR_TIMESTAMP is in nanoseconds. get returns null
     * when the result lacks the entry, so unboxing into a long or int without a check throws
     * NullPointerException.
     */
    public static final CaptureResult.Key<Long> RESULT_SENSOR_TIMESTAMP = CaptureResult.SENSOR_TIMESTAMP;
    public static final CaptureResult.Key<Integer> SEM_RESULT_CONTROL_BOKEH_STATE = SemCaptureResult.CONTROL_BOKEH_STATE;
}
