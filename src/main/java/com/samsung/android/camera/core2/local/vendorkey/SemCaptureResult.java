/*
 * Declares typed handles for vendor-specific values carried in camera2 capture results, plus one
 * lookup method that reads them without throwing. Each public static key pairs a metadata tag name
 * under a vendor prefix with the Java class its stored value is unmarshalled into, so a read
 * returns that type directly. A caller passes a CaptureResult from the camera2 capture callbacks,
 * together with one of these keys or any other CaptureResult.Key, to get. get checks both
 * arguments, performs the lookup, and turns every failure into a logged null. The only state is
 * the keys and the log tag, all static finals fixed when the class initializes.
 */
package com.samsung.android.camera.core2.local.vendorkey;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;

/**
 * Final, with only static members shown, so it is used through its static fields and get, never as
 * an instance with its own state. It extends SemCameraMetadata, whose contents decide anything
 * more it offers.
 */
public final class SemCaptureResult extends SemCameraMetadata {
    /**
     * Log tag shared by all three Log.e calls in get, so every failure from this class can be
     * filtered under one tag.
     */
    private static final String TAG = "SemCaptureResult";
    
    /**
     * Every key below is built the same way: a tag name string and the value class.
     * CaptureResult.get finds the entry by that exact string and uses the class to unmarshal it. A
     * misspelt name is not caught by the compiler. It shows up only at run time, and through get
     * it always comes back as null, because both a null lookup and a thrown exception end in null.
     * Each key also carries the same two marker annotations. A new key should copy this whole
     * pattern.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_ADAPTIVE_LENS_CONDITION = new CaptureResult.Key<>("samsung.android.control.adaptiveLensCondition", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_ADAPTIVE_LENS_MODE = new CaptureResult.Key<>("samsung.android.control.adaptiveLensMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_ADAPTIVE_LENS_MODE_STATE = new CaptureResult.Key<>("samsung.android.control.adaptiveLensModeState", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_AE_EXTRA_MODE = new CaptureResult.Key<>("samsung.android.control.aeExtraMode", Integer.class);
    /**
     * Integer keys return a boxed Integer or null. Assigning get(result,
     * CONTROL_BEAUTY_FACE_RETOUCH_LEVEL) straight to an int throws NullPointerException on
     * unboxing whenever the value is absent, so check for null first.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BEAUTY_FACE_RETOUCH_LEVEL = new CaptureResult.Key<>("samsung.android.control.beautyFaceRetouchLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BEAUTY_FACE_SKIN_COLOR = new CaptureResult.Key<>("samsung.android.control.beautyFaceSkinColor", Integer.class);
    /**
     * The first int[] key. The declared class fixes only the element type, not the length, so
     * readers must check the array length before indexing into it.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_BODY_BEAUTY_PARAMETERS = new CaptureResult.Key<>("samsung.android.control.bodyBeautyParameters",  int[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BOKEH_BLUR_STRENGTH = new CaptureResult.Key<>("samsung.android.control.bokehBlurStrength", Integer.class);
    /**
     * byte[] keys carry raw bytes with no layout stated by the key. Whatever reads them decides
     * how the bytes are split and interpreted, and must cope with a null result from get.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<byte[]> CONTROL_BOKEH_DUAL_PREVIEW_INFO = new CaptureResult.Key<>("samsung.android.control.bokehDualPreviewInfo",  byte[].class);
    /**
     * MeteringRectangle[] keys return platform MeteringRectangle objects, each with a rectangle
     * and a weight. The array may hold any number of entries, and get returns null when the tag is
     * absent.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<MeteringRectangle[]> CONTROL_BOKEH_FOCUSED_RECTS = new CaptureResult.Key<>("samsung.android.control.bokehFocusedRects", MeteringRectangle[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BOKEH_RELIGHT_LEVEL = new CaptureResult.Key<>("samsung.android.control.bokehRelightLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_BOKEH_SPECIAL_EFFECT_INFO = new CaptureResult.Key<>("samsung.android.control.bokehSpecialEffectInfo",  int[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BOKEH_STATE = new CaptureResult.Key<>("samsung.android.control.bokehState", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BRIGHTNESS_VALUE = new CaptureResult.Key<>("samsung.android.control.brightnessValue", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BURST_SHOT_FPS = new CaptureResult.Key<>("samsung.android.control.burstShotFps", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_CAMERA_CLIENT = new CaptureResult.Key<>("samsung.android.control.cameraClient", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_CAMERA_TYPE = new CaptureResult.Key<>("samsung.android.control.cameraType", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<byte[]> CONTROL_CAMERA_RUNNING_DEBUG_INFO = new CaptureResult.Key<>("samsung.android.control.cameraRunningDebugInfo",  byte[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_CAPTURE_HINT = new CaptureResult.Key<>("samsung.android.control.captureHint", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_CAPTURE_PHYSICAL_ID = new CaptureResult.Key<>("samsung.android.control.capturePhysicalId", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_COLOR_TEMPERATURE = new CaptureResult.Key<>("samsung.android.control.colorTemperature", Integer.class);
    /**
     * Long keys return a boxed Long. The same null-before-unboxing rule as for the Integer keys
     * applies.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Long> CONTROL_DEVICE_STATE = new CaptureResult.Key<>("samsung.android.control.deviceState", Long.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_DOF_MULTI_DATA = new CaptureResult.Key<>("samsung.android.control.dofMultiData",  int[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_DOF_MULTI_INFO = new CaptureResult.Key<>("samsung.android.control.dofMultiInfo",  int[].class);
    /**
     * Boolean keys return Boolean, not boolean, so an absent tag yields null rather than false. An
     * expression such as if (get(result, CONTROL_DUAL_CAMERA_DISABLE)) throws NullPointerException
     * in that case.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_DUAL_CAMERA_DISABLE = new CaptureResult.Key<>("samsung.android.control.dualCameraDisable", Boolean.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_CAPTURE_DURATION = new CaptureResult.Key<>("samsung.android.control.dynamicShotCaptureDuration", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_CONDITION = new CaptureResult.Key<>("samsung.android.control.dynamicShotCondition", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Long> CONTROL_DYNAMIC_SHOT_DEVICE_INFO = new CaptureResult.Key<>("samsung.android.control.dynamicShotDeviceInfo", Long.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_EXTRA_INFO = new CaptureResult.Key<>("samsung.android.control.dynamicShotExtraInfo", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_HINT = new CaptureResult.Key<>("samsung.android.control.dynamicShotHint", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_EV_COMPENSATION_VALUE = new CaptureResult.Key<>("samsung.android.control.evCompensationValue", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_EVENT_FINDER_MODE = new CaptureResult.Key<>("samsung.android.control.eventFinderMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<byte[]> CONTROL_EVENT_FINDER_RESULT = new CaptureResult.Key<>("samsung.android.control.eventFinderResult",  byte[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_FACE_TONE_WEIGHT = new CaptureResult.Key<>("samsung.android.control.faceToneWeight", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_FACTORY_DRAM_TEST_STATE = new CaptureResult.Key<>("samsung.android.control.factoryDramTestState", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_HAND_GESTURE_MODE = new CaptureResult.Key<>("samsung.android.control.handGestureMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_HAND_GESTURE_RESULT = new CaptureResult.Key<>("samsung.android.control.handGestureResult",  int[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<byte[]> CONTROL_ISP_TUNING_META_FOR_RAW = new CaptureResult.Key<>("samsung.android.control.ispTuningMetaForRaw",  byte[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Long> CONTROL_LATEST_PREVIEW_TIMESTAMP = new CaptureResult.Key<>("samsung.android.control.latestPreviewTimestamp", Long.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_LENS_DIRTY_DETECT = new CaptureResult.Key<>("samsung.android.control.lensDirtyDetect", Boolean.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LENS_DISTORTION_CORRECTION_MODE = new CaptureResult.Key<>("samsung.android.control.lensDistortionCorrectionMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LENS_SUGGESTION = new CaptureResult.Key<>("samsung.android.control.lensSuggestion", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LIGHT_CONDITION = new CaptureResult.Key<>("samsung.android.control.lightCondition", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LIGHT_CONDITION_ENABLE_MODE = new CaptureResult.Key<>("samsung.android.control.lightConditionEnableMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LIVE_HDR_MODE = new CaptureResult.Key<>("samsung.android.control.liveHdrMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LIVE_HDR_STATE = new CaptureResult.Key<>("samsung.android.control.liveHdrState", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_METERING_MODE = new CaptureResult.Key<>("samsung.android.control.meteringMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_MULTI_AF_MODE = new CaptureResult.Key<>("samsung.android.control.multiAfMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<byte[]> CONTROL_MULTI_FRAME_EV_LIST = new CaptureResult.Key<>("samsung.android.control.multiFrameEvList",  byte[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<MeteringRectangle[]> CONTROL_MULTIVIEW_CROP_ROI = new CaptureResult.Key<>("samsung.android.control.multiviewCropRoi", MeteringRectangle[].class);
    /**
     * Float keys return a boxed Float. An absent value comes back as null, not 0.0f.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Float> CONTROL_NOISE_INDEX = new CaptureResult.Key<>("samsung.android.control.noiseIndex", Float.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<MeteringRectangle[]> CONTROL_OBJECT_TRACKING_REGIONS = new CaptureResult.Key<>("samsung.android.control.objectTrackingRegions", MeteringRectangle[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_OBJECT_TRACKING_STATE = new CaptureResult.Key<>("samsung.android.control.objectTrackingState", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_OVER_HEAT_HINT = new CaptureResult.Key<>("samsung.android.control.overHeatHint", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_PAF_MODE = new CaptureResult.Key<>("samsung.android.control.pafMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_PERSONAL_PRESET_INDEX = new CaptureResult.Key<>("samsung.android.control.personalPresetIndex", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_RANGE_SENSOR_MODE = new CaptureResult.Key<>("samsung.android.control.rangeSensorMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_SUGGESTED_MOTION_SPEED_MODE = new CaptureResult.Key<>("samsung.android.control.recordingSuggestedMotionSpeedMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_DR_MODE = new CaptureResult.Key<>("samsung.android.control.recordingDrMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_EXTRA_MODE = new CaptureResult.Key<>("samsung.android.control.recordingExtraMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_MAX_FPS = new CaptureResult.Key<>("samsung.android.control.recordingMaxFps", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_MIN_FPS = new CaptureResult.Key<>("samsung.android.control.recordingMinFps", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_MOTION_SPEED_MODE = new CaptureResult.Key<>("samsung.android.control.recordingMotionSpeedMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_REF_FRAME_INDEX = new CaptureResult.Key<>("samsung.android.control.refFrameIndex", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_REPEATING_REQUEST_HINT = new CaptureResult.Key<>("samsung.android.control.repeatingRequestHint", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Long> CONTROL_REQUEST_BUILD_NUMBER = new CaptureResult.Key<>("samsung.android.control.requestBuildNumber", Long.class);
    /**
     * String key. The value class is String, so get returns a String object or null.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<String> CONTROL_RUNNING_PHYSICAL_ID = new CaptureResult.Key<>("samsung.android.control.runningPhysicalId", String.class);
    /**
     * long[] key. The element type is 64-bit, unlike the int[] keys, and the length is not fixed
     * by the key.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<long[]> CONTROL_SCENE_DETECTION_INFO = new CaptureResult.Key<>("samsung.android.control.sceneDetectionInfo",  long[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SHOOTING_MODE = new CaptureResult.Key<>("samsung.android.control.shootingMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_SHUTTER_NOTIFICATION = new CaptureResult.Key<>("samsung.android.control.shutterNotification", Boolean.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SSM_SHOT_MODE = new CaptureResult.Key<>("samsung.android.control.ssmShotMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SSRM_HINT = new CaptureResult.Key<>("samsung.android.control.ssrmHint", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_STILL_CAPTURE_ANALYSIS = new CaptureResult.Key<>("samsung.android.control.stillCaptureAnalysis", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_STILL_CAPTURE_PROGRESS = new CaptureResult.Key<>("samsung.android.control.stillCaptureProgress", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_NIGHT_SHOT_MODE = new CaptureResult.Key<>("samsung.android.control.superNightShotMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<MeteringRectangle[]> CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS = new CaptureResult.Key<>("samsung.android.control.superSlowMotionAutoDetectRegions", MeteringRectangle[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_MODE = new CaptureResult.Key<>("samsung.android.control.superSlowMotionMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_STATE = new CaptureResult.Key<>("samsung.android.control.superSlowMotionState", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_TRIGGER = new CaptureResult.Key<>("samsung.android.control.superSlowMotionTrigger", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_SW_SUPER_VIDEO_STABILIZATION = new CaptureResult.Key<>("samsung.android.control.swSuperVideoStabilization", Boolean.class);
    /**
     * The only Byte key in the class. CONTROL_SW_SUPER_VIDEO_STABILIZATION above it is declared
     * Boolean, so callers reading this one must use the Byte type. Asking for Boolean does not
     * compile against this key's type parameter.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Byte> CONTROL_SW_VIDEO_STABILIZATION = new CaptureResult.Key<>("samsung.android.control.swVideoStabilization", Byte.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_TOUCH_AE_STATE = new CaptureResult.Key<>("samsung.android.control.touchAeState", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_TRANSIENT_ACTION = new CaptureResult.Key<>("samsung.android.control.transientAction", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_TRANSIENT_CAPTURE_ACTION = new CaptureResult.Key<>("samsung.android.control.transientCaptureAction", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_UNIHAL_ENABLE_MODE = new CaptureResult.Key<>("samsung.android.control.unihalEnableMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_VIDEO_BEAUTY_FACE = new CaptureResult.Key<>("samsung.android.control.videoBeautyFace", Boolean.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_WB_LEVEL = new CaptureResult.Key<>("samsung.android.control.wbLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Float> CONTROL_ZOOM_JUMP_TARGET_RATIO = new CaptureResult.Key<>("samsung.android.control.zoomJumpTargetRatio", Float.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_ZOOM_LOCK_STATE = new CaptureResult.Key<>("samsung.android.control.zoomLockState", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_ZOOM_LOCK_TRIGGER = new CaptureResult.Key<>("samsung.android.control.zoomLockTrigger", Integer.class);
    /**
     * Keys from here to the end use namespaces other than control. The second segment of each name
     * (depth, jpeg, lens, scaler, sensor, statistics, unihal) matches the prefix of the Java field
     * name.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> DEPTH_FILTER_TYPE = new CaptureResult.Key<>("samsung.android.depth.filterType", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> DEPTH_INFO = new CaptureResult.Key<>("samsung.android.depth.info",  int[].class);
    /**
     * Two byte[] keys whose names end in App4 and App5, followed by a String key in the same jpeg
     * namespace. All three are read through get like every other key.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<byte[]> JPEG_IMAGE_DEBUG_INFO_APP4 = new CaptureResult.Key<>("samsung.android.jpeg.imageDebugInfoApp4",  byte[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<byte[]> JPEG_IMAGE_DEBUG_INFO_APP5 = new CaptureResult.Key<>("samsung.android.jpeg.imageDebugInfoApp5",  byte[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<String> JPEG_IMAGE_UNIQUE_ID = new CaptureResult.Key<>("samsung.android.jpeg.imageUniqueId", String.class);
    /**
     * Lens keys. The two Integer keys differ only by the Stall suffix in their tag names, so they
     * are separate entries in the result and are read independently.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> LENS_FOCUS_LENS_POS = new CaptureResult.Key<>("samsung.android.lens.focusLensPos", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> LENS_FOCUS_LENS_POS_STALL = new CaptureResult.Key<>("samsung.android.lens.focusLensPosStall", Integer.class);
    /**
     * This name has an extra info segment. The tag string must include that full path, and the
     * Java field keeps the INFO part in its name to match.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> LENS_INFO_CURRENT_INFO = new CaptureResult.Key<>("samsung.android.lens.info.currentInfo",  int[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> LENS_INFO_FOCAL_LENGTH_IN_35MM_FILM = new CaptureResult.Key<>("samsung.android.lens.info.focalLengthIn35mmFilm", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> LENS_OPTICAL_STABILIZATION_OPERATION_MODE = new CaptureResult.Key<>("samsung.android.lens.opticalStabilizationOperationMode", Integer.class);
    /**
     * The first Rect key. android.graphics.Rect holds left, top, right and bottom in integer
     * coordinates. Like every other key here, an absent tag gives null rather than an empty Rect.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Rect> SCALER_BASE_IMAGE_COORDINATES = new CaptureResult.Key<>("samsung.android.scaler.baseImageCoordinates", Rect.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SCALER_FLIP_MODE = new CaptureResult.Key<>("samsung.android.scaler.flipMode", Integer.class);
    /**
     * This tag name differs from the platform's standard crop region key name, which has no vendor
     * prefix. The two are separate entries in a CaptureResult, so reading one never returns the
     * other.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Rect> SCALER_CROP_REGION = new CaptureResult.Key<>("samsung.android.scaler.cropRegion", Rect.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Rect> SCALER_VALID_IMAGE_REGION = new CaptureResult.Key<>("samsung.android.scaler.validImageRegion", Rect.class);
    /**
     * A Float zoom ratio under the vendor scaler namespace. The name string differs from the
     * platform's own zoom ratio key, so each is looked up independently.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Float> SCALER_ZOOM_RATIO = new CaptureResult.Key<>("samsung.android.scaler.zoomRatio", Float.class);
    /**
     * Sensor namespace keys. Most are Integer, with int[], long[] and Long keys mixed in, and each
     * must be read with its own declared type.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_CAPTURE_EV = new CaptureResult.Key<>("samsung.android.sensor.captureEv", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_CAPTURE_TOTAL_GAIN = new CaptureResult.Key<>("samsung.android.sensor.captureTotalGain", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_DRC_RATIO = new CaptureResult.Key<>("samsung.android.sensor.drcRatio", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_GYRO_STATE = new CaptureResult.Key<>("samsung.android.sensor.gyroState", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_PHOTO_DIODE_MONITORING_VALUE = new CaptureResult.Key<>("samsung.android.sensor.photoDiodeMonitoringValue", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> SENSOR_MULTI_LUMINANCES = new CaptureResult.Key<>("samsung.android.sensor.multiLuminances",  int[].class);
    /**
     * The repeated SENSOR in the field name mirrors the tag segment sensorFlipMode inside the
     * sensor namespace. It is a separate key from SCALER_FLIP_MODE above, with a different tag
     * name.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_SENSOR_FLIP_MODE = new CaptureResult.Key<>("samsung.android.sensor.sensorFlipMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_SINGLE_LUMINANCE = new CaptureResult.Key<>("samsung.android.sensor.singleLuminance", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> SENSOR_SSHDR_EV = new CaptureResult.Key<>("samsung.android.sensor.sshdrEv",  int[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_STREAM_TYPE = new CaptureResult.Key<>("samsung.android.sensor.streamType", Integer.class);
    /**
     * A Long timestamp under the vendor prefix. Its name differs from the platform's standard
     * sensor timestamp key, so the two are distinct entries, and reading this one never falls back
     * to the standard value.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Long> SENSOR_TIMESTAMP = new CaptureResult.Key<>("samsung.android.sensor.timestamp", Long.class);
    /**
     * WDR exposure times arrive as long[], while the sensitivities in the next key arrive as
     * int[]. A reader that indexes both must check each length on its own, since neither key fixes
     * it.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<long[]> SENSOR_WDR_EXPOSURE_TIME = new CaptureResult.Key<>("samsung.android.sensor.wdrExposureTime",  long[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> SENSOR_WDR_SENSITIVITY = new CaptureResult.Key<>("samsung.android.sensor.wdrSensitivity",  int[].class);
    /**
     * Statistics namespace, holding int[] keys only.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> STATISTICS_SPECIAL_SCENE_AE = new CaptureResult.Key<>("samsung.android.statistics.specialSceneAe",  int[].class);
    /**
     * The tag segment starts with a digit. A Java identifier cannot, so the field name moves the
     * namespace word first while the string keeps the exact tag text that the lookup matches.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> STATISTICS_3A_EXTRA_INFO = new CaptureResult.Key<>("samsung.android.statistics.3aExtraInfo",  int[].class);
    /**
     * Keys in the unihal namespace. All but the RGB value key are Integer, so the
     * null-before-unboxing rule applies to each.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> UNIHAL_VIDEO_AUTO_FRAMING_MODE = new CaptureResult.Key<>("samsung.android.unihal.videoAutoFramingMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> UNIHAL_VIDEO_BEAUTY_LEVEL = new CaptureResult.Key<>("samsung.android.unihal.videoBeautyLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> UNIHAL_VIDEO_BOKEH_LEVEL = new CaptureResult.Key<>("samsung.android.unihal.videoBokehLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> UNIHAL_VIDEO_BOKEH_MODE = new CaptureResult.Key<>("samsung.android.unihal.videoBokehMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> UNIHAL_VIDEO_MODE = new CaptureResult.Key<>("samsung.android.unihal.videoMode", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> UNIHAL_VIDEO_SEGMENTATION_BG_IMG_NUM = new CaptureResult.Key<>("samsung.android.unihal.videoSegmentationBgImgNum", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> UNIHAL_VIDEO_SEGMENTATION_BLUR_LEVEL = new CaptureResult.Key<>("samsung.android.unihal.videoSegmentationBlurLevel", Integer.class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> UNIHAL_VIDEO_SEGMENTATION_MODE = new CaptureResult.Key<>("samsung.android.unihal.videoSegmentationMode", Integer.class);
    /**
     * The only array key in this namespace. Its length is not fixed by the key, so check it before
     * reading elements.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> UNIHAL_VIDEO_SEGMENTATION_RGB_VALUE = new CaptureResult.Key<>("samsung.android.unihal.videoSegmentationRgbValue",  int[].class);
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> UNIHAL_VIDEO_VDIS_MODE = new CaptureResult.Key<>("samsung.android.unihal.videoVdisMode", Integer.class);

    /**
     * Null-returning wrapper around CaptureResult.get. For example, Integer s = get(result,
     * CONTROL_BOKEH_STATE) gives null when result is null, when the key is null, when the lookup
     * throws, or when the result simply lacks the tag. Callers therefore cannot tell these cases
     * apart from the return value and must null-check before using or unboxing it. The type
     * parameter ties the return type to the key, so no cast is needed.
     */
    public static <T> T get(CaptureResult captureResult, CaptureResult.Key<T> key) {
        // Starts as null and is assigned only inside the try block, so every path that skips or
        // fails the lookup returns null.
        T t = null;
        // The result is checked before the key, so when both are null only the captureResult
        // message is logged. Nothing is thrown despite the wording of the log text.
        if (captureResult == null) {
            Log.e(TAG, "IllegalArgumentException - captureResult must not be null");
            return null;
        } else if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return null;
        } else {
            // Only Exception and its subclasses are caught here. An Error raised during the lookup
            // still reaches the caller.
            try {
                // Returns whatever the result holds for the key's name, unmarshalled to the key's
                // class. The value is null when the tag is not present in this result.
                t = captureResult.get(key);
            } catch (Exception e) {
                // The log line names the key through its toString and appends the exception text,
                // so the failing tag can be identified from the log alone.
                Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported - " + e.toString());
                return null;
            }
        }
        // Reached only after a lookup that did not throw. The value may still be null when the
        // result lacks the tag.
        return t;
    }
}
