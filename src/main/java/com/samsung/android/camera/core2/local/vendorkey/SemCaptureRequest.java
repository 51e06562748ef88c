/*
 * Declares typed vendor capture-request keys and static helpers that read and write them on
 * camera2 request builders without throwing to the caller. Each helper checks its arguments first.
 * A bad argument or a failing framework call is logged under one tag, and the helper returns null
 * or does nothing. The map-based overloads take builders keyed by a Pair of a logical camera id
 * and a set of physical camera ids. They pick the builders whose id matches, then hand off to the
 * single-builder get or set. For set, that Pair's physical id set decides which
 * per-physical-camera settings are also written.
 */
package com.samsung.android.camera.core2.local.vendorkey;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;
import android.util.Pair;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds only constants and static methods, so callers never need an instance. Every helper reports
 * problems through logging and a null or empty result instead of exceptions, so callers must treat
 * a null from get as possibly an error.
 */
public final class SemCaptureRequest extends SemCameraMetadata {
    /**
     * Log tag shared by every error message in this class, so all failures from these helpers can
     * be filtered under one name.
     */
    private static final String TAG = "SemCaptureRequest";

    /**
     * Each key pairs a dotted name string with the Java class of its value. The generic parameter
     * ties the key to that type, so get returns it and set accepts only it at compile time.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_CAMERA_CLIENT = new CaptureRequest.Key<>("samsung.android.control.cameraClient", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_METERING_MODE = new CaptureRequest.Key<>("samsung.android.control.meteringMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_MOTION_SPEED_MODE = new CaptureRequest.Key<>("samsung.android.control.recordingMotionSpeedMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_NIGHT_SHOT_MODE = new CaptureRequest.Key<>("samsung.android.control.superNightShotMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BURST_SHOT_FPS = new CaptureRequest.Key<>("samsung.android.control.burstShotFps", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_SLOW_MOTION_MODE = new CaptureRequest.Key<>("samsung.android.control.superSlowMotionMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_EVENT_FINDER_MODE = new CaptureRequest.Key<>("samsung.android.control.eventFinderMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_ADAPTIVE_LENS_MODE = new CaptureRequest.Key<>("samsung.android.control.adaptiveLensMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_AE_EXTRA_MODE = new CaptureRequest.Key<>("samsung.android.control.aeExtraMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_WB_LEVEL = new CaptureRequest.Key<>("samsung.android.control.wbLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SHOOTING_MODE = new CaptureRequest.Key<>("samsung.android.control.shootingMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_MAX_FPS = new CaptureRequest.Key<>("samsung.android.control.recordingMaxFps", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_MIN_FPS = new CaptureRequest.Key<>("samsung.android.control.recordingMinFps", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SSM_SHOT_MODE = new CaptureRequest.Key<>("samsung.android.control.ssmShotMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RANGE_SENSOR_MODE = new CaptureRequest.Key<>("samsung.android.control.rangeSensorMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_MULTI_AF_MODE = new CaptureRequest.Key<>("samsung.android.control.multiAfMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_HAND_GESTURE_MODE = new CaptureRequest.Key<>("samsung.android.control.handGestureMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LIGHT_CONDITION_ENABLE_MODE = new CaptureRequest.Key<>("samsung.android.control.lightConditionEnableMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_UNIHAL_ENABLE_MODE = new CaptureRequest.Key<>("samsung.android.control.unihalEnableMode", Integer.class);
    /**
     * Boolean-typed, unlike most control keys here, so values must be passed as Boolean and not as
     * 0 or 1.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_DUAL_CAMERA_DISABLE = new CaptureRequest.Key<>("samsung.android.control.dualCameraDisable", Boolean.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_TRANSIENT_ACTION = new CaptureRequest.Key<>("samsung.android.control.transientAction", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_PAF_MODE = new CaptureRequest.Key<>("samsung.android.control.pafMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_DR_MODE = new CaptureRequest.Key<>("samsung.android.control.recordingDrMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_EXTRA_MODE = new CaptureRequest.Key<>("samsung.android.control.recordingExtraMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_COLOR_TEMPERATURE = new CaptureRequest.Key<>("samsung.android.control.colorTemperature", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BEAUTY_FACE_RETOUCH_LEVEL = new CaptureRequest.Key<>("samsung.android.control.beautyFaceRetouchLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BEAUTY_FACE_SKIN_COLOR = new CaptureRequest.Key<>("samsung.android.control.beautyFaceSkinColor", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BOKEH_BLUR_STRENGTH = new CaptureRequest.Key<>("samsung.android.control.bokehBlurStrength", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BOKEH_RELIGHT_LEVEL = new CaptureRequest.Key<>("samsung.android.control.bokehRelightLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_TRANSIENT_CAPTURE_ACTION = new CaptureRequest.Key<>("samsung.android.control.transientCaptureAction", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_CAPTURE_PHYSICAL_ID = new CaptureRequest.Key<>("samsung.android.control.capturePhysicalId", Integer.class);
    /**
     * Float-typed; set will not compile with an Integer or Double argument because T is fixed to
     * Float by the key.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Float> CONTROL_ZOOM_JUMP_TARGET_RATIO = new CaptureRequest.Key<>("samsung.android.control.zoomJumpTargetRatio", Float.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_ZOOM_LOCK_TRIGGER = new CaptureRequest.Key<>("samsung.android.control.zoomLockTrigger", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LIVE_HDR_MODE = new CaptureRequest.Key<>("samsung.android.control.liveHdrMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_CAPTURE_HINT = new CaptureRequest.Key<>("samsung.android.control.captureHint", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LENS_DISTORTION_CORRECTION_MODE = new CaptureRequest.Key<>("samsung.android.control.lensDistortionCorrectionMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_PERSONAL_PRESET_INDEX = new CaptureRequest.Key<>("samsung.android.control.personalPresetIndex", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_SLOW_MOTION_TRIGGER = new CaptureRequest.Key<>("samsung.android.control.superSlowMotionTrigger", Integer.class);
    /**
     * Also a Float ratio key, so get returns a Float or null.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Float> SCALER_ZOOM_RATIO = new CaptureRequest.Key<>("samsung.android.scaler.zoomRatio", Float.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SCALER_FLIP_MODE = new CaptureRequest.Key<>("samsung.android.scaler.flipMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> DEPTH_FILTER_TYPE = new CaptureRequest.Key<>("samsung.android.depth.filterType", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LENS_FOCUS_LENS_POS = new CaptureRequest.Key<>("samsung.android.lens.focusLensPos", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SENSOR_GAIN = new CaptureRequest.Key<>("samsung.android.sensor.gain", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SSRM_HINT = new CaptureRequest.Key<>("samsung.android.control.ssrmHint", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LENS_OPTICAL_STABILIZATION_OPERATION_MODE = new CaptureRequest.Key<>("samsung.android.lens.opticalStabilizationOperationMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_VIDEO_BEAUTY_FACE = new CaptureRequest.Key<>("samsung.android.control.videoBeautyFace", Boolean.class);
    /**
     * Byte-typed, so a caller writing a literal must cast, for example (byte) 1, for T to bind to
     * Byte.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Byte> CONTROL_SW_VIDEO_STABILIZATION = new CaptureRequest.Key<>("samsung.android.control.swVideoStabilization", Byte.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_SW_SUPER_VIDEO_STABILIZATION = new CaptureRequest.Key<>("samsung.android.control.swSuperVideoStabilization", Boolean.class);
    /**
     * Array-valued key; get returns the int[] held by the builder.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<int[]> CONTROL_SET_BARCODE_APP = new CaptureRequest.Key<>("samsung.android.control.setBarcodeApp", int[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_DYNAMIC_SHOT_HINT = new CaptureRequest.Key<>("samsung.android.control.dynamicShotHint", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_DYNAMIC_SHOT_EXTRA_INFO = new CaptureRequest.Key<>("samsung.android.control.dynamicShotExtraInfo", Integer.class);
    /**
     * Carries a long[] rather than a single Long, unlike the neighbouring timestamp and
     * build-number keys below.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<long[]> CONTROL_SCENE_DETECTION_INFO = new CaptureRequest.Key<>("samsung.android.control.sceneDetectionInfo", long[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> CONTROL_DYNAMIC_SHOT_DEVICE_INFO = new CaptureRequest.Key<>("samsung.android.control.dynamicShotDeviceInfo", Long.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> CONTROL_LATEST_PREVIEW_TIMESTAMP = new CaptureRequest.Key<>("samsung.android.control.latestPreviewTimestamp", Long.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> CONTROL_REQUEST_BUILD_NUMBER = new CaptureRequest.Key<>("samsung.android.control.requestBuildNumber", Long.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<int[]> CONTROL_BOKEH_SPECIAL_EFFECT_INFO = new CaptureRequest.Key<>("samsung.android.control.bokehSpecialEffectInfo", int[].class);
    /**
     * Byte array value; the whole array is the setting, not one element per call.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<byte[]> CONTROL_MULTI_FRAME_EV_LIST = new CaptureRequest.Key<>("samsung.android.control.multiFrameEvList", byte[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_REPEATING_REQUEST_HINT = new CaptureRequest.Key<>("samsung.android.control.repeatingRequestHint", Integer.class);
    /**
     * Takes an array of MeteringRectangle regions, the same value type as the framework's standard
     * region keys.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<MeteringRectangle[]> CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS = new CaptureRequest.Key<>("samsung.android.control.superSlowMotionAutoDetectRegions", MeteringRectangle[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<int[]> UNIHAL_VIDEO_SEGMENTATION_RGB_VALUE = new CaptureRequest.Key<>("samsung.android.unihal.videoSegmentationRgbValue", int[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> UNIHAL_VIDEO_MODE = new CaptureRequest.Key<>("samsung.android.unihal.videoMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> UNIHAL_VIDEO_BEAUTY_LEVEL = new CaptureRequest.Key<>("samsung.android.unihal.videoBeautyLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> UNIHAL_VIDEO_AUTO_FRAMING_MODE = new CaptureRequest.Key<>("samsung.android.unihal.videoAutoFramingMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> UNIHAL_VIDEO_BOKEH_LEVEL = new CaptureRequest.Key<>("samsung.android.unihal.videoBokehLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> UNIHAL_VIDEO_BOKEH_MODE = new CaptureRequest.Key<>("samsung.android.unihal.videoBokehMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> UNIHAL_VIDEO_VDIS_MODE = new CaptureRequest.Key<>("samsung.android.unihal.videoVdisMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> UNIHAL_VIDEO_SEGMENTATION_MODE = new CaptureRequest.Key<>("samsung.android.unihal.videoSegmentationMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<int[]> CONTROL_BODY_BEAUTY_PARAMETERS = new CaptureRequest.Key<>("samsung.android.control.bodyBeautyParameters", int[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> UNIHAL_VIDEO_SEGMENTATION_BG_IMG_NUM = new CaptureRequest.Key<>("samsung.android.unihal.videoSegmentationBgImgNum", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<MeteringRectangle[]> CONTROL_MULTIVIEW_CROP_ROI = new CaptureRequest.Key<>("samsung.android.control.multiviewCropRoi", MeteringRectangle[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LENS_FOCUS_LENS_POS_STALL = new CaptureRequest.Key<>("samsung.android.lens.focusLensPosStall", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> UNIHAL_VIDEO_SEGMENTATION_BLUR_LEVEL = new CaptureRequest.Key<>("samsung.android.unihal.videoSegmentationBlurLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_OVER_HEAT_HINT = new CaptureRequest.Key<>("samsung.android.control.overHeatHint", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SENSOR_SENSOR_FLIP_MODE = new CaptureRequest.Key<>("samsung.android.sensor.sensorFlipMode", Integer.class);
    /**
     * Last key declared; the helpers below are generic and accept any of these keys or any other
     * CaptureRequest.Key.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SENSOR_STREAM_TYPE = new CaptureRequest.Key<>("samsung.android.sensor.streamType", Integer.class);

    /**
     * Reads one key from a single builder. It returns null in four cases: null builder, null key,
     * value not set, or the builder call throwing. The caller cannot tell these apart from the
     * return value, only from the log.
     */
    public static <T> T get(CaptureRequest.Builder requestBuilder, CaptureRequest.Key<T> key) {

        // Checked before the key so a null builder is reported even when the key is also null;
        // only the first problem found is logged.
        if (requestBuilder == null) {
            Log.e(TAG, "IllegalArgumentException - builder must not be null");
            return null;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return null;
        }

        // Starts as null so the catch path falls through to the shared return with null.
        T result = null;
        try {
            // Builder.get returns the value currently stored for this key in the request being
            // built.
            result = requestBuilder.get(key);
        } catch (Exception e) {
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported - " + e.toString());
        }

        return result;

    }

    /**
     * Finds the builder for a logical camera id and reads the key from it through the
     * single-builder get. The physical id set in each map key is ignored here; only Pair.first is
     * compared. Example: with entries ("0",{"2","3"}) to b0 and ("1",null) to b1, cameraId "0"
     * reads from b0, and cameraId "5" matches nothing and returns null without logging.
     */
    public static <T> T get(Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap, String cameraId, CaptureRequest.Key<T> key) {

        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return null;
        }

        // Rejects an empty map with its own message; without this an empty map would just fall
        // through the loop and return null with no log line.
        if (builderMap.keySet().isEmpty()) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be empty");
            return null;
        }

        // A null cameraId is rejected even though Objects.equals would treat it as matching a null
        // id in the map.
        if (cameraId == null) {
            Log.e(TAG, "IllegalArgumentException - cameraId must not be null");
            return null;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return null;
        }

        T result = null;
        // Walks entries rather than using map.get, because the lookup matches on only half of the
        // Pair key.
        for (Map.Entry<Pair<String, Set<String>>, CaptureRequest.Builder> builderHashMap : builderMap.entrySet()) {
            String id = builderHashMap.getKey().first;
            // Objects.equals compares the ids as strings, so "0" matches "0" regardless of the
            // physical set paired with it.
            if (Objects.equals(id, cameraId)) {
                CaptureRequest.Builder requestBuilder = builderHashMap.getValue();
                result = get(requestBuilder, key);
                // Stops at the first match. If several entries share the same camera id, which one
                // is read depends on the map's iteration order.
                break;
            }
        }

        return result;
    }

    /**
     * Writes the value to the builder's main request and then copies it to each listed physical
     * camera. A null physicalIds sets only the main request.
     */
    public static <T> void set(CaptureRequest.Builder requestBuilder, Set<String> physicalIds, CaptureRequest.Key<T> key, T value) {

        // Returns before any write, so nothing is partially applied for a null builder or key.
        if (requestBuilder == null) {
            Log.e(TAG, "IllegalArgumentException - builder must not be null");
            return;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return;
        }

        try {
            // The main request is written first. If a later physical-camera write throws, this
            // value and any physical writes already done stay in place.
            requestBuilder.set(key, value);
            if (physicalIds != null) {
                // Order follows the set's iterator. An exception for one physical id skips the
                // remaining ids, because the loop sits inside the try.
                for (String physicalId : physicalIds) {
                    requestBuilder.setPhysicalCameraKey(key, value, physicalId);
                }
            }
        } catch (Exception e) {
            // Unlike get, the log line does not include the caught exception, so the cause is not
            // recorded.
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }
    }

    /**
     * Writes the key to every builder whose logical id matches cameraId. Each builder also gets
     * its own physical id set from the Pair. Example: entries ("0",{"2"}) to b0 and ("0",{"3"}) to
     * b1 both match "0". b0 gets the main value plus physical "2", and b1 gets the main value plus
     * physical "3".
     */
    public static <T> void set(Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap, String cameraId, CaptureRequest.Key<T> key, T value) {

        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return;
        }

        // As in get, an empty map is logged separately rather than silently writing nothing.
        if (builderMap.keySet().isEmpty()) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be empty");
            return;
        }

        if (cameraId == null) {
            Log.e(TAG, "IllegalArgumentException - cameraId must not be null");
            return;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return;
        }

        // There is no break, unlike the map-based get, so all matching entries are written, not
        // only the first.
        for (Pair<String, Set<String>> pair : builderMap.keySet()) {
            if (Objects.equals(pair.first, cameraId)) {
                // Looks the builder up again by the same Pair. A null builder stored under that
                // key is caught by the single-builder set, which logs and skips it without
                // stopping the loop.
                CaptureRequest.Builder requestBuilder = builderMap.get(pair);
                // pair.second may be null, in which case only that builder's main request receives
                // the value.
                SemCaptureRequest.set(requestBuilder, pair.second, key, value);
            }
        }

    }

    /**
     * Same as set but skips the main request, writing only the per-physical-camera values. A null
     * physicalIds passes the argument checks and writes nothing, without any log line.
     */
    public static <T> void setPhysicalCameraKey(CaptureRequest.Builder requestBuilder, Set<String> physicalIds, CaptureRequest.Key<T> key, T value) {

        if (requestBuilder == null) {
            Log.e(TAG, "IllegalArgumentException - builder must not be null");
            return;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return;
        }

        // The try covers the whole loop, so a failure on one physical id leaves earlier ids
        // written and later ones untouched.
        try {
            if (physicalIds != null) {
                for (String physicalId : physicalIds) {
                    requestBuilder.setPhysicalCameraKey(key, value, physicalId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }
    }

    /**
     * Plain map lookup by the full Pair key. A match needs both the same camera id and an equal
     * physical id set, since Pair equality compares both elements and set equality compares
     * contents. It returns null for a null argument or for a key that is not present; only the
     * null arguments are logged.
     */
    public static CaptureRequest.Builder findBuilder(Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap, Pair<String, Set<String>> builderMapKey) {
        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return null;
        }

        if (builderMapKey == null) {
            Log.e(TAG, "IllegalArgumentException - builderMapKey must not be null");
            return null;
        }

        // Unlike the id-only scans in get and set, a Pair with the right camera id but a different
        // physical set finds nothing here. For example, ("0",{"2"}) does not find an entry stored
        // as ("0",{"2","3"}).
        return builderMap.get(builderMapKey);
    }
}
