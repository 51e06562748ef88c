/*
 * Collects the integer codes, bit masks and package-name list used for camera controls, results
 * and capabilities, plus static helpers that unpack two packed deep-shot ints. A deep-shot
 * condition holds a mode number in bits 16 to 31, a sub-picture count in bits 8 to 15 and a
 * main-picture count in bits 0 to 7. getDsMode, getDsPicSubCount and getDsPicMainCount take these
 * fields apart; the is*DsMode classifiers then sort a mode number into families, and
 * getDsModeNeedSeparatedCompPic and getDsModeNeedRawPic combine those families. A second
 * extra-info int keeps need-flags in its low bits and effect flags in its upper half, which the
 * getDsExtraInfo* testers read one bit at a time. The helpers keep no state of their own, but the
 * FrameRate enum lets its ratio be replaced at run time, and that change is seen by every user of
 * the constant.
 */
package com.samsung.android.camera.core2;

import android.util.Rational;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Being an interface, every field is implicitly public static final, and the static helpers are
 * not inherited by implementing classes, so callers must name them as
 * PublicMetadata.getDsMode(...) and so on.
 */
public interface PublicMetadata {
    String CAMERA_APP_PACKAGE = "com.sec.android.app.camera";
    String AR_CAMERA_APP_PACKAGE = "com.samsung.android.aremoji";
    String LIVE_STICKERS_APP_PACKAGE = "com.samsung.android.livestickers";
    String AR_DOODLE_APP_PACKAGE = "com.samsung.android.ardrawing";
    String AR_SCENE_PLAY_APP_PACKAGE = "com.samsung.android.arsceneplay";
    /**
     * Arrays.asList gives a fixed-size list backed by its array: get and contains work, set would
     * replace an entry for every reader of this shared constant, and add or remove throw
     * UnsupportedOperationException. It holds each of the five names above exactly once, in
     * declaration order.
     */
    List<String> SAMSUNG_PACKAGES = Arrays.asList(
            CAMERA_APP_PACKAGE,
            AR_CAMERA_APP_PACKAGE,
            LIVE_STICKERS_APP_PACKAGE,
            AR_DOODLE_APP_PACKAGE,
            AR_SCENE_PLAY_APP_PACKAGE
    );
    /**
     * Feature ids are distinct numbers, not a dense range: 38 sits among the low values, 3, 17,
     * 21, 23 and 25 appear further down, no constant takes 59, and 100 and 200 to 202 stand apart.
     * A new id must therefore be checked against the whole list, not just the last line.
     */
    @Deprecated
    int CONTROL_AVAILABLE_FEATURE_LLS_CAPTURE = 0;
    int CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTIFICATION = 1;
    int CONTROL_AVAILABLE_FEATURE_SSM = 2;
    /**
     * Deprecated ids (0, 5, 8, 31, 38, 46) keep their numbers, so giving one of these numbers to a
     * new feature would make it indistinguishable from the old meaning.
     */
    @Deprecated
    int CONTROL_AVAILABLE_FEATURE_STP_SUPPORT_PARTIAL_CAPTURE = 38;
    int CONTROL_AVAILABLE_FEATURE_BOKEH = 4;
    @Deprecated
    int CONTROL_AVAILABLE_FEATURE_ZOOM_IN_OUT_PHOTO = 5;
    int CONTROL_AVAILABLE_FEATURE_VIDEO_BEAUTY_FACE = 6;
    int CONTROL_AVAILABLE_FEATURE_BEAUTY_FACE = 7;
    @Deprecated
    int CONTROL_AVAILABLE_FEATURE_STR = 8;

    int CONTROL_AVAILABLE_FEATURE_HDR10_RECORDING = 9;
    int CONTROL_AVAILABLE_FEATURE_FRC_SSM = 10;
    int CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_INFO = 11;
    int CONTROL_AVAILABLE_FEATURE_BOKEH_SPECIAL_EFFECT = 12;
    int CONTROL_AVAILABLE_FEATURE_SSM_GMC = 13;
    int CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_SHOT = 14;
    int CONTROL_AVAILABLE_FEATURE_SENSOR_CROP = 15;
    int CONTROL_AVAILABLE_FEATURE_NO_PREVIEW_VIDEO_SNAP = 16;

    int CONTROL_AVAILABLE_FEATURE_VIDEO_FUNCTION_NEED_YUV_SNAP = 18;
    int CONTROL_AVAILABLE_FEATURE_BODY_BEAUTY = 19;
    int CONTROL_AVAILABLE_FEATURE_SECOND_PICTURE_CONFIG = 20;
    int CONTROL_AVAILABLE_FEATURE_MAX_RAW_SIZE_ONLY = 22;
    int CONTROL_AVAILABLE_FEATURE_SCENE_DETECT_IN_HAL = 24;
    int CONTROL_AVAILABLE_FEATURE_PERSONAL_PRESET = 26;
    int CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_DEVICE_INFO = 27;
    int CONTROL_AVAILABLE_FEATURE_DYNAMIC_FOV = 28;
    int CONTROL_AVAILABLE_FEATURE_SW_SUPER_VIDEO_STABILIZATION = 29;
    int CONTROL_AVAILABLE_FEATURE_3A_EXTRA_INFO = 30;
    @Deprecated
    int CONTROL_AVAILABLE_FEATURE_STP_SECOND_PICTURE_CONFIG = 31;
    int CONTROL_AVAILABLE_FEATURE_SINGLE_CAM_SUPPORT_MULTI_RAW_STREAM = 32;
    int CONTROL_AVAILABLE_FEATURE_SMOOTH_ZOOM = 33;
    int CONTROL_AVAILABLE_FEATURE_PHOTO_PREVIEW_VDIS = 34;
    int CONTROL_AVAILABLE_FEATURE_STP_SUPPORT_YUV_CAPTURE_ONLY = 35;
    int CONTROL_AVAILABLE_FEATURE_SUPPORT_LITE_NIGHT_IN_AUTO_MODE = 36;
    int CONTROL_AVAILABLE_FEATURE_SSM_NEED_SYNC_CANCEL_IN_AUTO_MODE = 37;
    int CONTROL_AVAILABLE_FEATURE_LENS_SUGGESTION = 39;
    int CONTROL_AVAILABLE_FEATURE_FOLDABLE = 40;
    int CONTROL_AVAILABLE_FEATURE_AE_PRIORITY_MODE = 41;
    int CONTROL_AVAILABLE_FEATURE_NEED_RECORD_PRE_ALLOC = 42;
    int CONTROL_AVAILABLE_FEATURE_ZOOM_LOCK = 43;

    int CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTI_TIMESTAMP = 44;
    int CONTROL_AVAILABLE_FEATURE_FACE_UNLOCK_PRE_OPEN = 45;
    @Deprecated
    int CONTROL_AVAILABLE_FEATURE_DYNAMIC_VIEWING = 46;
    int CONTROL_AVAILABLE_FEATURE_EVENT_FINDER = 47;
    int CONTROL_AVAILABLE_FEATURE_BOKEH_RELIGHT = 48;
    int CONTROL_AVAILABLE_FEATURE_HAND_GESTURE = 49;
    int CONTROL_AVAILABLE_FEATURE_RAW_SUPER_RESOLUTION = 50;
    int CONTROL_AVAILABLE_FEATURE_BOKEH_NIGHT = 51;
    int CONTROL_AVAILABLE_FEATURE_SUPPORT_LITE_NIGHT_IN_SELFIE_MODE = 52;
    int CONTROL_AVAILABLE_FEATURE_VALID_IMAGE_REGION_PRIORITY = 53;
    int CONTROL_AVAILABLE_FEATURE_NO_FIRST_SET_PARAM = 54;
    int CONTROL_AVAILABLE_FEATURE_THIRD_PICTURE_CONFIG = 55;
    int CONTROL_AVAILABLE_FEATURE_UDC = 56;
    int CONTROL_AVAILABLE_FEATURE_SUB_PREVIEW_CB_USE_REQUEST_SAMPLING = 57;
    int CONTROL_AVAILABLE_FEATURE_SYSTEM_TRANSIENT_ZOOMING = 58;

    /**
     * These fill the gaps left above (3, 17, 21, 23, 25) plus 60, so they belong to the same
     * numbering as the earlier feature ids, not a separate scheme.
     */
    int CONTROL_AVAILABLE_FEATURE_DUAL_ZOOM = 3;
    int CONTROL_AVAILABLE_FEATURE_VIDEO_PREVIEW_CB = 21;
    int CONTROL_AVAILABLE_FEATURE_SUB_PREVIEW_CB = 25;
    int CONTROL_AVAILABLE_FEATURE_STILL_CAPTURE_ANALYSIS = 60;
    int CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_PPP = 23;
    int CONTROL_AVAILABLE_FEATURE_VIDEO_BOKEH = 17;
    /**
     * 100 and 200 to 202 are far above the other feature ids, whose largest value is 60.
     */
    int CONTROL_AVAILABLE_FEATURE_FACTORY_DRAM_TEST = 100;
    int CONTROL_AVAILABLE_FEATURE_DUAL_BOKEH_CAMERA_X = 200;
    int CONTROL_AVAILABLE_FEATURE_NIGHT_CAMERA_X = 201;
    int CONTROL_AVAILABLE_FEATURE_HDR_CAMERA_X = 202;

    /**
     * SDK feature ids are a separate numbering from CONTROL_AVAILABLE_FEATURE_*: smooth zoom is 1
     * here but 33 there. Both families are plain ints, so passing one where the other is expected
     * compiles without warning.
     */
    int SDK_AVAILABLE_FEATURE_HYPER_LAPSE = 0;
    int SDK_AVAILABLE_FEATURE_SMOOTH_ZOOM = 1;
    int SDK_AVAILABLE_FEATURE_SUPER_NIGHT = 2;
    int SDK_AVAILABLE_FEATURE_VIDEO_HDR_3P = 3;

    /**
     * The numeric order is not a capability ranking, since LEGACY is 2 and FULL is 1, so levels
     * should be compared for equality rather than with < or >.
     */
    int INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED = 0;
    int INFO_SUPPORTED_HARDWARE_LEVEL_FULL = 1;
    int INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY = 2;
    int INFO_SUPPORTED_HARDWARE_LEVEL_3 = 3;

    /* Depth info index */
    int DEPTH_INFO_INDEX_CENTER_DEPTH = 0;
    /**
     * Positions 0 to 2, so a depth-info array read with these needs at least three entries.
     */
    int DEPTH_INFO_INDEX_AIF_CAPTURE_COUNT = 1;
    int DEPTH_INFO_INDEX_PLANE_ANGLE = 2;

    /**
     * Special-function modes and max-coverage values each start at 0, so they overlap each other
     * numerically and with many other families here.
     */
    int CONTROL_SPECIAL_FUNCTIONS_MODE_DUAL_BOKEH_CAPTURE = 0;
    int CONTROL_SPECIAL_FUNCTIONS_MODE_SDK_HYPER_LAPSE = 1;

    int CONTROL_SPECIAL_FUNCTIONS_MAX_COVERAGE_HD = 0;
    int CONTROL_SPECIAL_FUNCTIONS_MAX_COVERAGE_FHD = 1;
    int CONTROL_SPECIAL_FUNCTIONS_MAX_COVERAGE_UHD = 2;

    /**
     * 0 stands for unknown; FRC variants (3, 4) follow the plain multi and single values (1, 2).
     */
    int CONTROL_SSM_SHOT_MODE_UNKNOWN = 0;
    int CONTROL_SSM_SHOT_MODE_MULTI = 1;
    int CONTROL_SSM_SHOT_MODE_SINGLE = 2;
    int CONTROL_SSM_SHOT_MODE_MULTI_FRC = 3;
    int CONTROL_SSM_SHOT_MODE_SINGLE_FRC = 4;

    /* Sensor mode */
    int SENSOR_STREAM_TYPE_FULL = 0;
    int SENSOR_STREAM_TYPE_CROP = 1;
    int SENSOR_SENSITIVITY_AUTO = 0;

    /* Sensor info */
    int SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB = 0;
    int SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG = 1;
    int SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG = 2;
    int SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR = 3;
    int SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGB = 4;

    /**
     * Physical sensor types run contiguously from 0 to 7.
     */
    int SENSOR_INFO_PHYSICAL_TYPE_NORMAL = 0;
    int SENSOR_INFO_PHYSICAL_TYPE_MACRO = 1;
    int SENSOR_INFO_PHYSICAL_TYPE_WIDE = 2;
    int SENSOR_INFO_PHYSICAL_TYPE_ULTRA_WIDE = 3;
    int SENSOR_INFO_PHYSICAL_TYPE_TELE = 4;
    int SENSOR_INFO_PHYSICAL_TYPE_TELE_2 = 5;
    int SENSOR_INFO_PHYSICAL_TYPE_UDC = 6;
    int SENSOR_INFO_PHYSICAL_TYPE_UPPER = 7;

    int SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN = 0;
    int SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME = 1;

    /**
     * Illuminant codes are not contiguous: 5 to 8 and 16 are not assigned, and the highest is 24.
     */
    int SENSOR_REFERENCE_ILLUMINANT1_DAYLIGHT = 1;
    int SENSOR_REFERENCE_ILLUMINANT1_FLUORESCENT = 2;
    int SENSOR_REFERENCE_ILLUMINANT1_TUNGSTEN = 3;
    int SENSOR_REFERENCE_ILLUMINANT1_FLASH = 4;
    int SENSOR_REFERENCE_ILLUMINANT1_FINE_WEATHER = 9;
    int SENSOR_REFERENCE_ILLUMINANT1_CLOUDY_WEATHER = 10;
    int SENSOR_REFERENCE_ILLUMINANT1_SHADE = 11;
    int SENSOR_REFERENCE_ILLUMINANT1_DAYLIGHT_FLUORESCENT = 12;
    int SENSOR_REFERENCE_ILLUMINANT1_DAY_WHITE_FLUORESCENT = 13;
    int SENSOR_REFERENCE_ILLUMINANT1_COOL_WHITE_FLUORESCENT = 14;
    int SENSOR_REFERENCE_ILLUMINANT1_WHITE_FLUORESCENT = 15;
    int SENSOR_REFERENCE_ILLUMINANT1_STANDARD_A = 17;
    int SENSOR_REFERENCE_ILLUMINANT1_STANDARD_B = 18;
    int SENSOR_REFERENCE_ILLUMINANT1_STANDARD_C = 19;
    int SENSOR_REFERENCE_ILLUMINANT1_D55 = 20;
    int SENSOR_REFERENCE_ILLUMINANT1_D65 = 21;
    int SENSOR_REFERENCE_ILLUMINANT1_D75 = 22;
    int SENSOR_REFERENCE_ILLUMINANT1_D50 = 23;
    int SENSOR_REFERENCE_ILLUMINANT1_ISO_STUDIO_TUNGSTEN = 24;

    /**
     * CONTROL_DS_MODE_SINGLE and CONTROL_DS_MODE_NON_PROCESSING_MODE are both 0, so a switch
     * cannot list both as case labels, and getDsPicMainCount and isDsProcessingMode test against
     * CONTROL_DS_MODE_SINGLE. Every mode number is stored in the upper 16 bits of a condition, so
     * it must fit 0 to 65535; the largest here is 170.
     */
    int CONTROL_DS_MODE_SINGLE = 0;
    int CONTROL_DS_MODE_NON_PROCESSING_MODE = 0;
    /**
     * Dual bokeh modes take 40 to 45; only 43 and 44 match isDualBokehSrDsMode and only 45 matches
     * isDualBokehNightDsMode.
     */
    int CONTROL_DS_MODE_DUAL_BOKEH_LLS = 40;
    int CONTROL_DS_MODE_DUAL_BOKEH_HDR = 41;
    int CONTROL_DS_MODE_DUAL_BOKEH_LLHDR = 42;
    int CONTROL_DS_MODE_DUAL_BOKEH_SR = 43;
    int CONTROL_DS_MODE_DUAL_BOKEH_SR_HDR = 44;
    int CONTROL_DS_MODE_DUAL_BOKEH_NIGHT = 45;
    /**
     * RAW_SR_MERGE (160) is the value isRawSrDsMode matches and SSHDR_MERGE (150) the one
     * isSSHdrDsMode matches; both count toward getDsModeNeedSeparatedCompPic, and 160 also toward
     * getDsModeNeedRawPic.
     */
    int CONTROL_DS_MODE_RAW_SR_MERGE = 160;
    int CONTROL_DS_MODE_SSHDR_MERGE = 150;

    /**
     * All seven values 80 to 86 are listed in isSuperNightDsMode, and therefore count as needing
     * both a separate comp picture and a raw picture.
     */
    int CONTROL_DS_MODE_SUPER_NIGHT_HANDHELD = 80;
    int CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD = 81;
    int CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD_LE = 82;
    int CONTROL_DS_MODE_SUPER_NIGHT_EXTREME_DARK = 83;
    int CONTROL_DS_MODE_SUPER_NIGHT_HANDHELD_MAX = 84;
    int CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD_MAX = 85;
    int CONTROL_DS_MODE_SUPER_NIGHT_EXTREME_DARK_MAX = 86;

    /**
     * Matched by isHighResolutionDsMode only; neither value counts toward
     * getDsModeNeedSeparatedCompPic.
     */
    int CONTROL_DS_MODE_HIGHRES_MERGE = 90;
    int CONTROL_DS_MODE_HIGHRES_LLHDR_MERGE = 91;

    /**
     * isSrDsMode matches 70, 71, 75 and 130; the LITE (100, 101) and SIE (120 to 122) modes below
     * are matched by none of the classifiers here.
     */
    int CONTROL_DS_MODE_MF_SR_MERGE = 70;
    int CONTROL_DS_MODE_MF_SR_MERGE_HDR = 71;
    int CONTROL_DS_MODE_MF_UW_SR_MERGE = 130;
    int CONTROL_DS_MODE_MF_SR_MERGE_REMOSAIC = 75;
    int CONTROL_DS_MODE_LITE_MERGE = 100;
    int CONTROL_DS_MODE_LITE_LLHDR_MERGE = 101;
    int CONTROL_DS_MODE_SIE_MERGE = 120;
    int CONTROL_DS_MODE_SIE_LLHDR_MERGE = 121;
    int CONTROL_DS_MODE_SIE_MFHDR_MERGE = 122;

    /**
     * MFHDR modes use 20 to 26, 28 and 29, and all nine are listed in isMfHdrDsMode; no mode takes
     * 27.
     */
    int CONTROL_DS_MODE_MFHDR_MERGE_REMOSAIC = 21;
    int CONTROL_DS_MODE_MFHDR_MERGE_LZT = 20;
    int CONTROL_DS_MODE_MFHDR_MERGE_QOISM3_LOIST = 22;
    int CONTROL_DS_MODE_MFHDR_MERGE_QOISM4 = 23;
    int CONTROL_DS_MODE_MFHDR_MERGE_QOISM5 = 24;
    int CONTROL_DS_MODE_MFHDR_MERGE_QOISM6 = 25;
    int CONTROL_DS_MODE_MFHDR_MERGE_QOISM7 = 26;
    int CONTROL_DS_MODE_MFHDR_MERGE_QZM5 = 28;
    int CONTROL_DS_MODE_MFHDR_MERGE_QZM7 = 29;

    /**
     * LLHDR modes use 30 to 35, 37 to 39 and 60, all listed in isLlHdrDsMode; no mode takes 36.
     */
    int CONTROL_DS_MODE_LLHDR_MERGE_LZT = 30;
    int CONTROL_DS_MODE_LLHDR_MERGE_QOISM3_LOIST = 31;
    int CONTROL_DS_MODE_LLHDR_MERGE_QOISM4 = 32;
    int CONTROL_DS_MODE_LLHDR_MERGE_QOISM5 = 33;
    int CONTROL_DS_MODE_LLHDR_MERGE_QOISM6 = 34;
    int CONTROL_DS_MODE_LLHDR_MERGE_QOISM7 = 35;
    int CONTROL_DS_MODE_LLHDR_MERGE_LDEBLURVEHDR_QZM = 39;
    int CONTROL_DS_MODE_LLHDR_MERGE_QZM5 = 37;
    int CONTROL_DS_MODE_LLHDR_MERGE_QZM7 = 38;
    int CONTROL_DS_MODE_LLHDR_MERGE_LDEBLURVENR = 60;

    /**
     * AIF_MERGE (110) and GALAXY_RAW (170) match no classifier here, while the six HIFI values 10
     * to 15 all match isHifiDsMode.
     */
    int CONTROL_DS_MODE_AIF_MERGE = 110;
    int CONTROL_DS_MODE_HIFI_MERGE_DEBLUR = 11;
    int CONTROL_DS_MODE_HIFI_MERGE_OIS = 12;
    int CONTROL_DS_MODE_HIFI_MERGE_SR = 13;
    int CONTROL_DS_MODE_HIFI_MERGE_ZSL = 14;
    int CONTROL_DS_MODE_HIFI_MERGE_FLASH = 15;
    int CONTROL_DS_MODE_HIFI_PICK = 10;
    int CONTROL_DS_MODE_GALAXY_RAW = 170;

    /* UDC Mode related */
    int CONTROL_DS_MODE_UDC_RAW_MERGE = 140;
    int CONTROL_DS_MODE_UDC_RAW_HDR_MERGE = 141;
    int CONTROL_DS_MODE_UDC_SAQE = 142;
    int CONTROL_DS_MODE_UDC_SAQE_QMLT = 143;

    /**
     * Traced through the helpers: 0x08 >>> 16 is 0, i.e. CONTROL_DS_MODE_SINGLE, so
     * getDsPicMainCount returns 1 even though the low byte is 8, getDsPicSubCount returns 0, and
     * isDsProcessingMode is false unless the extra info sets a counted bit.
     */
    int CONTROL_DS_CONDITION_PRESET_SINGLE_REMOSAIC = 0x08;
    /**
     * Traced through the helpers: 0x1E0005 >>> 16 is 0x1E = 30, CONTROL_DS_MODE_LLHDR_MERGE_LZT,
     * which isLlHdrDsMode accepts; the main count is 0x05 = 5 and the sub count (0x0000 >> 8) is
     * 0.
     */
    int CONTROL_DS_CONDITION_PRESET_LLHDR = 0x1E0005;
    /**
     * Sub count is masked with 0xff00 then shifted down 8, main count masked with 0xff, so both
     * range 0 to 255; the mode takes the 16 bits above them. Example: (80 << 16) | (2 << 8) | 6 =
     * 0x500206 yields mode 80, sub 2, main 6.
     */
    int CONTROL_DS_CONDITION_SUB_PIC_CNT_BIT_MASK = 0xff00;
    int CONTROL_DS_CONDITION_MAIN_PIC_CNT_BIT_MASK = 0xff;
    int CONTROL_DS_CONDITION_MODE_BIT_SHIFT_CNT = 16;

    /**
     * Low need-flags use bits 0x01 to 0x40; 0x01 (preview target) is the only one left out of
     * getDsExtraInfoProcessingMode, so it alone never makes a shot count as processing.
     */
    int CONTROL_DS_EXTRA_INFO_NEED_PREVIEW_TARGET = 0x01;
    int CONTROL_DS_EXTRA_INFO_NEED_LTM = 0x02;
    int CONTROL_DS_EXTRA_INFO_NEED_DEBLUR = 0x04;
    int CONTROL_DS_EXTRA_INFO_NEED_AI_SR = 0x08;
    int CONTROL_DS_EXTRA_INFO_NEED_CONT_DET = 0x10;
    int CONTROL_DS_EXTRA_INFO_NEED_FACE_RESTORATION = 0x20;
    int CONTROL_DS_EXTRA_INFO_NEED_SINGLE_UDC = 0x40;
    /**
     * Effect flags use bits 16 to 21 of the upper half; ULTRA_LENS_DISTORTION (0x80000) lies below
     * FILTER_EFFECT (0x100000) despite the listing order, and EXTRA_POST_PROCESS (0x200000) has no
     * tester method here.
     */
    int CONTROL_DS_EXTRA_INFO_MODE_DUAL_BOKEH = 0x10000;
    int CONTROL_DS_EXTRA_INFO_MODE_SINGLE_BOKEH = 0x20000;
    int CONTROL_DS_EXTRA_INFO_MODE_STAR_EFFECT = 0x40000;
    int CONTROL_DS_EXTRA_INFO_MODE_FILTER_EFFECT = 0x100000;
    int CONTROL_DS_EXTRA_INFO_MODE_ULTRA_LENS_DISTORTION = 0x80000;
    int CONTROL_DS_EXTRA_INFO_MODE_EXTRA_POST_PROCESS = 0x200000;
    int CONTROL_DS_EXTRA_INFO_NONE = 0;
    /**
     * As an int this mask is negative (-65536); ANDing with it keeps bits 16 to 31, e.g. 0x30002
     * becomes 0x30000.
     */
    int CONTROL_DS_EXTRA_INFO_MODE_BIT_MASK = 0xFFFF0000;


    int CONTROL_AE_STATE_INACTIVE = 0;
    int CONTROL_AE_STATE_SEARCHING = 1;
    int CONTROL_AE_STATE_CONVERGED = 2;
    int CONTROL_AE_STATE_LOCKED = 3;
    int CONTROL_AE_STATE_FLASH_REQUIRED = 4;
    int CONTROL_AE_STATE_PRECAPTURE = 5;

    int SCALER_CROPPING_TYPE_CENTER_ONLY = 0;
    int SCALER_CROPPING_TYPE_FREEFORM = 1;

    /**
     * Indexes run 0 to 7 with deprecated 5 and 7 still holding their positions around
     * LENS_PHYSICAL at 6, so a zoom list read with these needs at least eight entries.
     */
    int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_NORMAL = 0;
    int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_VIDEO = 1;
    int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_HIGH_RESOLUTION = 2;
    int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_MULTIVIEW = 3;
    int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_NIGHT = 4;
    @Deprecated
    int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_PRO = 5;
    int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_LENS_PHYSICAL = 6;
    @Deprecated
    int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_PORTRAIT = 7;

    int CONTROL_LENS_SUGGESTION_NONE = 0;
    int CONTROL_LENS_SUGGESTION_MACRO = 1;

    /**
     * Adaptive-lens mode, condition and state each use 0 for off or unavailable and 1 for the
     * ultra-wide auto case, so the three families share the same two numbers.
     */
    int CONTROL_ADAPTIVE_LENS_MODE_OFF = 0;
    int CONTROL_ADAPTIVE_LENS_MODE_ON_UW_AUTO = 1;
    int CONTROL_ADAPTIVE_LENS_CONDITION_UNAVAILABLE = 0;
    int CONTROL_ADAPTIVE_LENS_CONDITION_AVAILABLE_UW_AUTO = 1;
    int CONTROL_ADAPTIVE_LENS_STATE_NONE = 0;
    int CONTROL_ADAPTIVE_LENS_STATE_DONE_UW_AUTO = 1;

    int CONTROL_LENS_DISTORTION_CORRECTION_MODE_OFF = 0;
    int CONTROL_LENS_DISTORTION_CORRECTION_MODE_ON = 1;

    /* Control mode */
    int CONTROL_MODE_OFF = 0;
    int CONTROL_MODE_AUTO = 1;
    int CONTROL_MODE_USE_SCENE_MODE = 2;
    int CONTROL_MODE_OFF_KEEP_STATE = 3;

    /* Effect mode */
    int CONTROL_EFFECT_MODE_OFF = 0;
    int CONTROL_EFFECT_MODE_MONO = 1;
    int CONTROL_EFFECT_MODE_NEGATIVE = 2;
    int CONTROL_EFFECT_MODE_SOLARIZE = 3;
    int CONTROL_EFFECT_MODE_SEPIA = 4;
    int CONTROL_EFFECT_MODE_POSTERIZE = 5;
    int CONTROL_EFFECT_MODE_WHITEBOARD = 6;
    int CONTROL_EFFECT_MODE_BLACKBOARD = 7;
    int CONTROL_EFFECT_MODE_AQUA = 8;
    int CONTROL_EFFECT_MODE_BEAUTY = 101;

    /**
     * Position 0 selects the preview range and 1 the recording range in a two-entry FPS range
     * list.
     */
    int CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES_INDEX_PREVIEW = 0;
    int CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES_INDEX_RECORD = 1;

    int CONTROL_EVENT_FINDER_MODE_OFF = 0;
    int CONTROL_EVENT_FINDER_MODE_ON = 1;

    int CONTROL_HAND_GESTURE_MODE_OFF = 0;
    int CONTROL_HAND_GESTURE_MODE_ON = 1;
    int CONTROL_HAND_GESTURE_TYPE_PALM_PHOTO = 0;
    int CONTROL_HAND_GESTURE_TYPE_PALM_VIDEO = 1;

    /**
     * Transient actions run 0 to 5; the three zoom-jump variants (3 to 5) come after manual
     * focusing (2), so they do not follow ZOOMING (1) numerically.
     */
    int CONTROL_TRANSIENT_ACTION_OFF = 0;
    int CONTROL_TRANSIENT_ACTION_ZOOMING = 1;
    int CONTROL_TRANSIENT_ACTION_MANUAL_FOCUSING = 2;
    int CONTROL_TRANSIENT_ACTION_ZOOMING_JUMP_UW = 3;
    int CONTROL_TRANSIENT_ACTION_ZOOMING_JUMP_WIDE = 4;
    int CONTROL_TRANSIENT_ACTION_ZOOMING_JUMP_TELE = 5;

    /* Auto Focus mode */
    int CONTROL_AF_MODE_OFF = 0;

    /** Basic automatic focus mode. */
    int CONTROL_AF_MODE_AUTO = 1;

    /**
     * Close-up focusing mode.
     */
    int CONTROL_AF_MODE_MACRO = 2;

    /**
     * AF modes 0 to 5 are contiguous, and the object-tracking and fixed-face modes start at 101.
     */
    int CONTROL_AF_MODE_CONTINUOUS_VIDEO = 3;
    int CONTROL_AF_MODE_CONTINUOUS_PICTURE = 4;

    int CONTROL_AF_MODE_EDOF = 5;
    /**
     * Object tracking AF mode for still pictures.
     */
    int CONTROL_AF_MODE_OBJECT_TRACKING_PICTURE = 101;

    /**
     * Object tracking AF mode for video.
     */
    int CONTROL_AF_MODE_OBJECT_TRACKING_VIDEO = 102;

    /**
     * Fixed focus on a face.
     */
    int CONTROL_AF_MODE_CONTROL_AF_MODE_FIXED_FACE = 103;

    /**
     * The trigger is idle.
     */
    int CONTROL_AF_TRIGGER_IDLE = 0;

    /**
     * Start an auto-focus scan
     */
    int CONTROL_AF_TRIGGER_START = 1;

    /**
     * Cancel the currently already in progress auto-focus scan.
     */
    int CONTROL_AF_TRIGGER_CANCEL = 2;

    /**
     * AF states 0 to 6 are contiguous; FIXED_FOCUS_INACTIVE is 101, outside that run.
     */
    int CONTROL_AF_STATE_INACTIVE = 0;
    int CONTROL_AF_STATE_PASSIVE_SCAN = 1;
    int CONTROL_AF_STATE_PASSIVE_FOCUSED = 2;
    int CONTROL_AF_STATE_ACTIVE_SCAN = 3;
    int CONTROL_AF_STATE_FOCUSED_LOCKED = 4;
    int CONTROL_AF_STATE_NOT_FOCUSED_LOCKED = 5;
    int CONTROL_AF_STATE_PASSIVE_UNFOCUSED = 6;
    int CONTROL_AF_STATE_FIXED_FOCUS_INACTIVE = 101;

    int CONTROL_MULTI_AF_MODE_OFF = 0;
    int CONTROL_MULTI_AF_MODE_ON = 1;

    int CONTROL_DOF_MULTI_INFO_USAGE_OUTFOCUS = 0;
    int CONTROL_DOF_MULTI_INFO_USAGE_MULTI_AF = 1;

    int CONTROL_PAF_MODE_OFF = 0;
    int CONTROL_PAF_MODE_ON = 1;

    /**
     * Object tracking states run 0 to 4 with UNDEFINED at 0, so an unset int reads as undefined
     * rather than idle.
     */
    int CONTROL_OBJECT_TRACKING_STATE_UNDEFINED = 0;
    int CONTROL_OBJECT_TRACKING_STATE_IDLE = 1;
    int CONTROL_OBJECT_TRACKING_STATE_OK = 2;
    int CONTROL_OBJECT_TRACKING_STATE_TEMPLOST = 3;
    int CONTROL_OBJECT_TRACKING_STATE_LOST = 4;


    /* Auto white balance mode */
    int CONTROL_AWB_MODE_OFF = 0;
    int CONTROL_AWB_MODE_AUTO = 1;
    int CONTROL_AWB_MODE_INCANDESCENT = 2;
    int CONTROL_AWB_MODE_FLUORESCENT = 3;
    int CONTROL_AWB_MODE_WARM_FLUORESCENT = 4;
    int CONTROL_AWB_MODE_DAYLIGHT = 5;
    int CONTROL_AWB_MODE_CLOUDY_DAYLIGHT = 6;
    int CONTROL_AWB_MODE_TWILIGHT = 7;
    int CONTROL_AWB_MODE_SHADE = 8;

    /**
     * Use a color temperature value for AWB (Kelvin).
     */
    int CONTROL_AWB_MODE_KELVIN = 101;


    int CONTROL_AWB_STATE_INACTIVE = 0;
    int CONTROL_AWB_STATE_SEARCHING = 1;
    int CONTROL_AWB_STATE_CONVERGED = 2;
    int CONTROL_AWB_STATE_LOCKED = 3;



    /**
     * Bokeh effects use 0 to 6, 8 to 11 and 20 to 23; 7 and 12 to 19 are not assigned.
     */
    int CONTROL_BOKEH_SPECIAL_EFFECT_BOKEH_LENS = 0;
    int CONTROL_BOKEH_SPECIAL_EFFECT_BOKEH_SPIN = 1;
    int CONTROL_BOKEH_SPECIAL_EFFECT_BOKEH_ZOOM = 2;

    int CONTROL_BOKEH_SPECIAL_EFFECT_VINTAGE_LIGHT = 3;
    int CONTROL_BOKEH_SPECIAL_EFFECT_STAGE_LIGHT = 4;
    int CONTROL_BOKEH_SPECIAL_EFFECT_MONO_TONE = 5;
    int CONTROL_BOKEH_SPECIAL_EFFECT_COLOR_POP = 6;
    int CONTROL_BOKEH_SPECIAL_EFFECT_GLITCH = 8;
    int CONTROL_BOKEH_SPECIAL_EFFECT_ARTIFY_PICASSO = 9;
    int CONTROL_BOKEH_SPECIAL_EFFECT_BIG_BOKEH = 10;
    int CONTROL_BOKEH_SPECIAL_EFFECT_STUDIO_LIGHT = 11;
    int CONTROL_BOKEH_SPECIAL_EFFECT_COLOR_PICKER = 20;
    int CONTROL_BOKEH_SPECIAL_EFFECT_HIGHLOW_KEY = 21;
    int CONTROL_BOKEH_SPECIAL_EFFECT_HIGH_KEY = 22;
    int CONTROL_BOKEH_SPECIAL_EFFECT_LOW_KEY = 23;
    /**
     * Positions 0 and 1 of a two-entry effect-info pair: the effect mode first, then its value.
     */
    int CONTROL_BOKEH_SPECIAL_EFFECT_INFO_INDEX_MODE = 0;
    int CONTROL_BOKEH_SPECIAL_EFFECT_INFO_INDEX_VALUE = 1;

    /**
     * Error states are grouped by tens (1, 11, 12, 21, 31, 41) and capture-processing outcomes by
     * 100 and 101, with success at 0.
     */
    int CONTROL_BOKEH_STATE_SUCCESS = 0;
    int CONTROL_BOKEH_STATE_ERROR_INVALID_DEPTH = 1;
    int CONTROL_BOKEH_STATE_ERROR_DISTANCE_TOO_FAR = 11;
    int CONTROL_BOKEH_STATE_ERROR_DISTANCE_TOO_CLOSE = 12;
    int CONTROL_BOKEH_STATE_ERROR_LENS_PARTIALLY_COVERED = 21;
    int CONTROL_BOKEH_STATE_ERROR_LOW_LIGHT_CONDITION = 31;
    int CONTROL_BOKEH_STATE_ERROR_NO_FACE_DETECTED = 41;
    int CONTROL_BOKEH_STATE_CAPTURE_PROCESSING_SUCCESS = 100;
    int CONTROL_BOKEH_STATE_CAPTURE_PROCESSING_FAIL = 101;


    /* Shooting mode */
    int CONTROL_SHOOTING_MODE_NONE = 0;
    int CONTROL_SHOOTING_MODE_AUTO = 1;
    int CONTROL_SHOOTING_MODE_BEAUTY = 2;
    int CONTROL_SHOOTING_MODE_VIDEO = 3;
    int CONTROL_SHOOTING_MODE_PANORAMA = 4;
    int CONTROL_SHOOTING_MODE_PRO = 5;
    int CONTROL_SHOOTING_MODE_FOOD = 9;
    int CONTROL_SHOOTING_MODE_SLOW_MOTION_VIDEO = 13;
    int CONTROL_SHOOTING_MODE_SPORTS = 15;
    int CONTROL_SHOOTING_MODE_HYPER_MOTION_VIDEO = 16;

    int CONTROL_SHOOTING_MODE_DUAL_BOKEH = 21;
    int CONTROL_SHOOTING_MODE_SSM_VIDEO = 20;
    int CONTROL_SHOOTING_MODE_STICKER = 24;
    int CONTROL_SHOOTING_MODE_SINGLE_BOKEH = 25;
    int CONTROL_SHOOTING_MODE_REAR_CAM_SELFIE = 27;
    int CONTROL_SHOOTING_MODE_BOKEH_VIDEO = 28;
    int CONTROL_SHOOTING_MODE_INSTAGRAM_PHOTO = 29;
    int CONTROL_SHOOTING_MODE_SUPER_NIGHT = 31;
    int CONTROL_SHOOTING_MODE_MULTIVIEW_VIDEO_SINGLE = 32;
    int CONTROL_SHOOTING_MODE_ST_REAR = 33;
    int CONTROL_SHOOTING_MODE_ST_FRONT = 34;
    int CONTROL_SHOOTING_MODE_PRO_VIDEO = 35;
    int CONTROL_SHOOTING_MODE_QUICK_TAKE_VIDEO = 36;
    int CONTROL_SHOOTING_MODE_MULTIVIEW_VIDEO_MULTI = 37;
    int CONTROL_SHOOTING_MODE_GALAXY_RAW = 38;

    int CONTROL_RECORDING_DR_MODE_SDR = 0;
    int CONTROL_RECORDING_DR_MODE_HDR10 = 1;
    int CONTROL_RECORDING_DR_MODE_3HDR = 2;

    int CONTROL_RECORDING_EXTRA_MODE_NONE = 0;
    int CONTROL_RECORDING_EXTRA_MODE_AUTO_TRACKING = 1;

    /**
     * Motion speeds form three groups: 0 to 5, 10 to 15 and 98 to 100, each starting with its auto
     * value.
     */
    int CONTROL_RECORDING_MOTION_SPEED_MODE_4X_AUTO = 0;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_4X = 1;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_8X = 2;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_16X = 3;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_32X = 4;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_64X = 5;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_5X_AUTO = 10;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_5X = 11;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_10X = 12;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_15X = 13;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_30X = 14;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_60X = 15;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_NIGHT_AUTO = 98;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_NIGHT_15X = 99;
    int CONTROL_RECORDING_MOTION_SPEED_MODE_NIGHT_45X = 100;

    int CONTROL_VIDEO_STABILIZATION_MODE_OFF = 0;
    int CONTROL_VIDEO_STABILIZATION_MODE_ON = 1;

    /**
     * Software stabilization uses 0 for off and distinguishes normal (1) from effect (2).
     */
    int CONTROL_SW_VIDEO_STABILIZATION_OFF = 0;
    int CONTROL_SW_VIDEO_STABILIZATION_ON_NORMAL = 1;
    int CONTROL_SW_VIDEO_STABILIZATION_ON_EFFECT = 2;


    /* Scene detection info index */
    int SCENE_DETECTION_INFO_INDEX_TIMESTAMP = 0;
    int SCENE_DETECTION_INFO_INDEX_SCENE_INDEX = 1;
    int SCENE_DETECTION_INFO_INDEX_CONFIDENCE_SCORE = 2;
    int SCENE_DETECTION_INFO_INDEX_ROI_LEFT = 3;
    int SCENE_DETECTION_INFO_INDEX_ROI_TOP = 4;
    int SCENE_DETECTION_INFO_INDEX_ROI_WIDTH = 5;
    int SCENE_DETECTION_INFO_INDEX_ROI_HEIGHT = 6;

    /**
     * Negative values mark non-results (idle -1, detection off -2) and 0 is invalid, so real
     * categories start at 1.
     */
    int CONTROL_SCENE_INDEX_IDLE = -1;
    int CONTROL_SCENE_INDEX_SCENE_DETECTION_OFF = -2;
    int CONTROL_SCENE_INDEX_INVALID = 0;

    int FLASH_MODE_OFF = 0;
    int FLASH_MODE_SINGLE = 1;
    int FLASH_MODE_TORCH = 2;

    int FLASH_STATE_UNAVAILABLE = 0;
    int FLASH_STATE_CHARGING = 1;
    int FLASH_STATE_READY = 2;
    int FLASH_STATE_FIRED = 3;
    int FLASH_STATE_PARTIAL = 4;

    /**
     * Capture hints run 0 to 4 and capture intents 0 to 6, both with 0 as the neutral value.
     */
    int CONTROL_CAPTURE_HINT_NONE = 0;
    int CONTROL_CAPTURE_HINT_BURST = 1;
    int CONTROL_CAPTURE_HINT_ANIMATED_GIF = 2;
    int CONTROL_CAPTURE_HINT_ST = 3;
    int CONTROL_CAPTURE_HINT_ST_BURST = 4;

    int CONTROL_CAPTURE_INTENT_CUSTOM = 0;
    int CONTROL_CAPTURE_INTENT_PREVIEW = 1;
    int CONTROL_CAPTURE_INTENT_STILL_CAPTURE = 2;
    int CONTROL_CAPTURE_INTENT_VIDEO_RECORD = 3;
    int CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT = 4;
    int CONTROL_CAPTURE_INTENT_ZERO_SHUTTER_LAG = 5;
    int CONTROL_CAPTURE_INTENT_MANUAL = 6;


    /**
     * Scene categories run contiguously from 1 to 39.
     */
    int CONTROL_SCENE_INDEX_FOOD = 1;
    int CONTROL_SCENE_INDEX_TEXT = 2;
    int CONTROL_SCENE_INDEX_PERSON = 3;
    int CONTROL_SCENE_INDEX_FLOWER = 4;

    int CONTROL_SCENE_INDEX_TREE = 5;
    int CONTROL_SCENE_INDEX_MOUNTAIN = 6;
    int CONTROL_SCENE_INDEX_MOUNTAIN_GREEN = 7;
    int CONTROL_SCENE_INDEX_MOUNTAIN_FALL = 8;
    int CONTROL_SCENE_INDEX_ANIMAL = 9;

    int CONTROL_SCENE_INDEX_SUNSET_SUNRISE = 10;
    int CONTROL_SCENE_INDEX_BEACH = 11;
    int CONTROL_SCENE_INDEX_SKY = 12;
    int CONTROL_SCENE_INDEX_SNOW = 13;
    int CONTROL_SCENE_INDEX_NIGHTVIEW = 14;

    int CONTROL_SCENE_INDEX_WATERFALL = 15;
    int CONTROL_SCENE_INDEX_BIRD = 16;
    int CONTROL_SCENE_INDEX_CITYSTREET = 17;
    int CONTROL_SCENE_INDEX_HOMEINDOOR = 18;
    int CONTROL_SCENE_INDEX_WATERSIDE = 19;

    int CONTROL_SCENE_INDEX_SCENERY = 20;
    int CONTROL_SCENE_INDEX_GREENERY = 21;
    int CONTROL_SCENE_INDEX_BABY = 22;
    int CONTROL_SCENE_INDEX_CAT = 23;
    int CONTROL_SCENE_INDEX_DOG = 24;

    int CONTROL_SCENE_INDEX_CLOTHING = 25;
    int CONTROL_SCENE_INDEX_DRINK = 26;
    int CONTROL_SCENE_INDEX_PEOPLE = 27;
    int CONTROL_SCENE_INDEX_RESTAURANT_INDOOR = 28;
    int CONTROL_SCENE_INDEX_STAGE = 29;

    int CONTROL_SCENE_INDEX_VEHICLE = 30;
    int CONTROL_SCENE_INDEX_TREE_GREEN = 31;
    int CONTROL_SCENE_INDEX_SKY_BLUE = 32;
    int CONTROL_SCENE_INDEX_SKY_GREY = 33;
    int CONTROL_SCENE_INDEX_SKYSCRAPER = 34;
    int CONTROL_SCENE_INDEX_CITY = 35;

    int CONTROL_SCENE_INDEX_SHOE_DISP = 36;
    int CONTROL_SCENE_INDEX_SHOE_ON = 37;

    int CONTROL_SCENE_INDEX_FACE = 38;
    int CONTROL_SCENE_INDEX_FACE_WITH_TEXT = 39;

    /**
     * Values from 10000 up are HDR and night states grouped by tens: 10000 to 10003, 10010 to
     * 10012, and 10020 to 10021, well clear of the category range 1 to 39.
     */
    int CONTROL_SCENE_INDEX_DAY_HDR = 10000;

    int CONTROL_SCENE_INDEX_NIGHT_HDR = 10001;

    int CONTROL_SCENE_INDEX_NIGHT_SCENE_NIGHT_HDR = 10002;

    int CONTROL_SCENE_INDEX_NIGHT_DISABLED_SUPER_NIGHT_SUGGEST = 10003;

    int CONTROL_SCENE_INDEX_NIGHT_ON_SUPER_NIGHT_SUGGEST = 10011;

    int CONTROL_SCENE_INDEX_NIGHT_ON_NIGHT_SCENE = 10010;

    int CONTROL_SCENE_INDEX_MOON = 10012;

    int CONTROL_SCENE_INDEX_NIGHT_OFF_NIGHT_SCENE = 10020;

    int CONTROL_SCENE_INDEX_NIGHT_OFF_SUPER_NIGHT_SUGGEST = 10021;

    // Scene Mode
    int CONTROL_SCENE_MODE_DISABLED = 0;
    int CONTROL_SCENE_MODE_FACE_PRIORITY = 1;
    int CONTROL_SCENE_MODE_ACTION = 2;

    int CONTROL_SCENE_MODE_PORTRAIT = 3;
    int CONTROL_SCENE_MODE_LANDSCAPE = 4;
    int CONTROL_SCENE_MODE_NIGHT = 5;
    int CONTROL_SCENE_MODE_NIGHT_PORTRAIT = 6;
    int CONTROL_SCENE_MODE_THEATRE = 7;

    int CONTROL_SCENE_MODE_BEACH = 8;
    int CONTROL_SCENE_MODE_SNOW = 9;
    int CONTROL_SCENE_MODE_SUNSET = 10;
    int CONTROL_SCENE_MODE_STEADYPHOTO = 11;
    int CONTROL_SCENE_MODE_FIREWORKS = 12;

    int CONTROL_SCENE_MODE_SPORTS = 13;
    int CONTROL_SCENE_MODE_PARTY = 14;
    int CONTROL_SCENE_MODE_CANDLELIGHT = 15;
    int CONTROL_SCENE_MODE_BARCODE = 16;
    int CONTROL_SCENE_MODE_HDR = 18;

    /**
     * Positions 0 to 6, so body beauty parameters read with these need at least seven entries.
     */
    int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_WHOLE = 0;
    int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_HEAD = 1;
    int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_SHOULDER = 2;
    int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_WAIST = 3;
    int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_HIP = 4;
    int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_LEGS = 5;
    int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_LONG_LEGS = 6;


    int ST_PHOTO_CAPTURE_MODE_NORMAL = 0;
    int ST_PHOTO_CAPTURE_MODE_PARTIAL = 1;

    /**
     * Live HDR modes run 0 to 4; the state family uses 0, 1 and 101.
     */
    int CONTROL_LIVE_HDR_MODE_OFF = 0;
    int CONTROL_LIVE_HDR_MODE_ON = 1;
    int CONTROL_LIVE_HDR_MODE_AUTO = 2;
    int CONTROL_LIVE_HDR_MODE_AUTO_3P = 3;
    int CONTROL_LIVE_HDR_MODE_AUTO_3P_VIDEO = 4;

    int CONTROL_LIVE_HDR_STATE_OFF = 0;
    int CONTROL_LIVE_HDR_STATE_ON = 1;
    int CONTROL_LIVE_HDR_STATE_OFF_HDR_ON_REQUIRED = 101;

    /**
     * These two values are the whole set allowed by the StillCaptureAnalysis annotation below.
     */
    int CONTROL_STILL_CAPTURE_NORMAL = 0;
    int CONTROL_STILL_CAPTURE_BLURRED = 1;

    /**
     * Metering modes run 0 to 6, with the weighted variants (4 to 6) mirroring center, spot and
     * matrix (0 to 2).
     */
    int CONTROL_METERING_MODE_CENTER = 0;
    int CONTROL_METERING_MODE_SPOT = 1;
    int CONTROL_METERING_MODE_MATRIX = 2;
    int CONTROL_METERING_MODE_MANUAL = 3;
    int CONTROL_METERING_MODE_WEIGHTED_CENTER = 4;
    int CONTROL_METERING_MODE_WEIGHTED_SPOT = 5;
    int CONTROL_METERING_MODE_WEIGHTED_MATRIX = 6;

    int CONTROL_REPEATING_REQUEST_HINT_NONE = 0;
    int CONTROL_REPEATING_REQUEST_HINT_USING_GPU = 1;

    /* Low power mode hints, used as bit flags */
    int CONTROL_OVER_HEAT_HINT_NONE = 0;
    int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L1 = 1;
    int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L2 = 2;
    int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L3 = 4;
    int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L4 = 8;
    int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L5 = 16;
    int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L6 = 32;

    /**
     * SSRM hints use the same bit for each level as the over-heat hints, so a combined value has
     * the same layout in both families.
     */
    int CONTROL_SSRM_HINT_NONE = 0;
    int CONTROL_SSRM_HINT_LOW_POWER_MODE_L1 = 1;
    int CONTROL_SSRM_HINT_LOW_POWER_MODE_L2 = 2;
    int CONTROL_SSRM_HINT_LOW_POWER_MODE_L3 = 4;
    int CONTROL_SSRM_HINT_LOW_POWER_MODE_L4 = 8;
    int CONTROL_SSRM_HINT_LOW_POWER_MODE_L5 = 16;
    int CONTROL_SSRM_HINT_LOW_POWER_MODE_L6 = 32;


    /*LENS*/
    int LENS_FACING_FRONT = 0;
    int LENS_FACING_BACK = 1;
    int LENS_FACING_EXTERNAL = 2;

    /*LENS_INFO*/
    int LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED = 0;
    int LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE = 1;
    int LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED = 2;

    int LENS_STATE_STATIONARY = 0;
    int LENS_STATE_MOVING = 1;

    /**
     * Nine positions 0 to 8: three per-lens crops, then three ROIs each followed by its UI variant
     * at the next position.
     */
    int MULTIVIEW_CROP_ROI_INDEX_ULTRA_WIDE = 0;
    int MULTIVIEW_CROP_ROI_INDEX_WIDE = 1;
    int MULTIVIEW_CROP_ROI_INDEX_TELE = 2;
    int MULTIVIEW_CROP_ROI_INDEX_ROI1 = 3;
    int MULTIVIEW_CROP_ROI_INDEX_ROI1_UI = 4;
    int MULTIVIEW_CROP_ROI_INDEX_ROI2 = 5;
    int MULTIVIEW_CROP_ROI_INDEX_ROI2_UI = 6;
    int MULTIVIEW_CROP_ROI_INDEX_ROI3 = 7;
    int MULTIVIEW_CROP_ROI_INDEX_ROI3_UI = 8;

    /**
     * Crop ROI states run 0 to 3 with UNDEFINED at 0.
     */
    int CONTROL_MULTIVIEW_CROP_ROI_STATE_UNDEFINED = 0;
    int CONTROL_MULTIVIEW_CROP_ROI_STATE_IDLE = 1;
    int CONTROL_MULTIVIEW_CROP_ROI_STATE_OK = 2;
    int CONTROL_MULTIVIEW_CROP_ROI_STATE_LOST = 3;

    /**
     * Each constant owns one mutable Rational, read by getRational, getRationalValue and
     * compareFrameRate and matched by getFrameRate.
     */
    enum FrameRate {
        /**
         * 0/1 is the fallback that getFrameRate returns when no constant matches, and
         * getRationalValue gives 0.0f for it.
         */
        RATIO_NONE (new Rational(0, 1)),
        RATIO_1_OVER_2(new Rational(1, 2)),
        RATIO_4_OVER_5(new Rational(4, 5)),
        /**
         * 1/1 is the largest of the four ratios, so while the ratios are unchanged,
         * compareFrameRate against RATIO_MAX_PREVIEW_FPS is true for the other three and false for
         * itself.
         */
        RATIO_MAX_PREVIEW_FPS(new Rational(1, 1)),
        ;
        /**
         * Not final and package-visible: because enum constants are single shared instances, any
         * assignment here changes the ratio for every user of that constant.
         */
        Rational ratio;
        FrameRate(Rational ratio) {
            this.ratio = ratio;
        }

        /**
         * Scans the four constants and compares their current ratios to the argument with
         * Objects.equals, so null never throws. Example: new Rational(4, 5) gives RATIO_4_OVER_5,
         * while new Rational(3, 4) and null give RATIO_NONE. After setRational, results follow the
         * new ratios.
         */
        public static FrameRate getFrameRate(Rational ratio) {
            return Arrays.stream(FrameRate.values())
                    .filter(rate -> Objects.equals(rate.getRational(), ratio)).findAny().orElse(RATIO_NONE);
        }

        public Rational getRational() {
            return ratio;
        }

        /**
         * Replaces the ratio on the shared constant for the whole process; passing null makes
         * getRationalValue and compareFrameRate throw NullPointerException.
         */
        public void setRational(Rational ratio) {
            this.ratio = ratio;
        }

        /**
         * Example: RATIO_1_OVER_2 gives 0.5f and RATIO_4_OVER_5 gives 0.8f.
         */
        public float getRationalValue() {
            return ratio.floatValue();
        }

        /**
         * True only when this ratio is strictly smaller: RATIO_1_OVER_2 against RATIO_4_OVER_5 is
         * true (0.5 < 0.8), while equal ratios give false. A target whose ratio is null makes
         * Rational.compareTo throw.
         */
        public boolean compareFrameRate(FrameRate targetFrameRate) {
            return ratio.compareTo(targetFrameRate.getRational()) < 0;
        }
    }

    /**
     * Expects a mode number from getDsMode, not a packed condition: 80 returns true, but the
     * packed 0x500206 matches none of the seven tests. Modes 90 (high resolution) and 142 (UDC
     * SAQE) return false.
     */
    static boolean getDsModeNeedSeparatedCompPic(int dsMode) {
        return isSrDsMode(dsMode) || isSuperNightDsMode(dsMode) || isDualBokehSrDsMode(dsMode) || isSSHdrDsMode(dsMode)
                || isRawSrDsMode(dsMode) || isDualBokehNightDsMode(dsMode) || isUdcRawDsMode(dsMode);
    }

    /**
     * Its three families are a subset of those in getDsModeNeedSeparatedCompPic, so any mode
     * needing a raw picture also needs a separate comp picture.
     */
    static boolean getDsModeNeedRawPic(int dsMode) {
        return isSuperNightDsMode(dsMode) || isRawSrDsMode(dsMode) || isUdcRawDsMode(dsMode);
    }

    /**
     * A null condition gives mode 0 from getDsMode, so this returns 1 before the null would be
     * unboxed. A single-mode condition also returns 1 whatever its low byte holds; otherwise the
     * low byte is returned as is, and it can be 0. Example: 0x500206 returns 6.
     */
    static int getDsPicMainCount(Integer dsCondition) {
        if (getDsMode(dsCondition) == CONTROL_DS_MODE_SINGLE) {
            return 1;
        }
        return (dsCondition & CONTROL_DS_CONDITION_MAIN_PIC_CNT_BIT_MASK);
    }

    static int getDsPicSubCount(Integer dsCondition) {
        // Null gives 0; otherwise bits 8 to 15 are moved down, so 0x500206 gives 0x0200 >> 8 = 2.
        return dsCondition == null ? 0 : (dsCondition & CONTROL_DS_CONDITION_SUB_PIC_CNT_BIT_MASK) >> 8;
    }

    static int getDsMode(Integer dsCondition) {
        // The unsigned shift keeps the result in 0 to 65535 even when bit 31 is set, and null
        // gives 0, which equals CONTROL_DS_MODE_SINGLE.
        return dsCondition == null ? 0 : dsCondition >>> CONTROL_DS_CONDITION_MODE_BIT_SHIFT_CNT;
    }

    /** it is deepShot Mode and has processing is needed */
    static boolean isDsProcessingMode(int dsCondition, int dsExtraInfo) {
        // True when the mode field is nonzero or a counted extra-info bit is set. Example:
        // condition 0x08 with extra info 0x01 gives false (mode 0, preview bit dropped); with 0x02
        // it gives true.
        return getDsProcessingMode(dsCondition, dsExtraInfo) != CONTROL_DS_MODE_SINGLE;
    }

    /**
     * the processing mode for the deep shot
     * <br> CONTROL_DS_MODE_* | CONTROL_DS_EXTRA_INFO_NEED_SINGLE_UDC ...
     * */
    static int getDsProcessingMode(int dsCondition, int dsExtraInfo) {
        // Mode numbers and the low need-flags share bits, e.g. 30 | 0x02 is still 30, so the
        // result cannot be split back into mode and flags; isDsProcessingMode only tests it
        // against zero.
        int dsMode = getDsMode(dsCondition);
        return dsMode
                | getDsExtraInfoProcessingMode(dsExtraInfo);
    }

    static boolean isSrDsMode(int come) {
        // Takes a mode number, not a packed condition; 70, 71, 75 and 130 match.
        return come == PublicMetadata.CONTROL_DS_MODE_MF_SR_MERGE ||
                come == PublicMetadata.CONTROL_DS_MODE_MF_SR_MERGE_HDR ||
                come == PublicMetadata.CONTROL_DS_MODE_MF_SR_MERGE_REMOSAIC ||
                come == PublicMetadata.CONTROL_DS_MODE_MF_UW_SR_MERGE;
    }

    static boolean isSuperNightDsMode(int come) {
        // Covers all seven values 80 to 86; any other value, including a packed condition, returns
        // false.
        switch (come) {
            case CONTROL_DS_MODE_SUPER_NIGHT_HANDHELD:
            case CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD:
            case CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD_LE:
            case CONTROL_DS_MODE_SUPER_NIGHT_EXTREME_DARK:
            case CONTROL_DS_MODE_SUPER_NIGHT_HANDHELD_MAX:
            case CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD_MAX:
            case CONTROL_DS_MODE_SUPER_NIGHT_EXTREME_DARK_MAX:
                return true;
            default:
                return false;
        }
    }

    static boolean isDualBokehSrDsMode(int com) {
        // Only 43 and 44 match; the other dual bokeh modes (40 to 42, 45) do not.
        return com == PublicMetadata.CONTROL_DS_MODE_DUAL_BOKEH_SR
                || com == PublicMetadata.CONTROL_DS_MODE_DUAL_BOKEH_SR_HDR;
    }

    static boolean isDualBokehNightDsMode(int com) {
        return com == PublicMetadata.CONTROL_DS_MODE_DUAL_BOKEH_NIGHT;
    }

    static boolean isSSHdrDsMode(int com) {
        // Only 150 matches.
        return com == PublicMetadata.CONTROL_DS_MODE_SSHDR_MERGE;
    }

    static boolean isLlHdrDsMode(int come) {
        // Covers all ten LLHDR constants: 30 to 35, 37 to 39 and 60.
        switch (come) {
            case CONTROL_DS_MODE_LLHDR_MERGE_LZT:
            case CONTROL_DS_MODE_LLHDR_MERGE_QOISM3_LOIST:
            case CONTROL_DS_MODE_LLHDR_MERGE_QOISM4:
            case CONTROL_DS_MODE_LLHDR_MERGE_QOISM5:
            case CONTROL_DS_MODE_LLHDR_MERGE_QOISM6:
            case CONTROL_DS_MODE_LLHDR_MERGE_QOISM7:
            case CONTROL_DS_MODE_LLHDR_MERGE_QZM5:
            case CONTROL_DS_MODE_LLHDR_MERGE_QZM7:
            case CONTROL_DS_MODE_LLHDR_MERGE_LDEBLURVEHDR_QZM:
            case CONTROL_DS_MODE_LLHDR_MERGE_LDEBLURVENR:
                return true;
            default:
                return false;
        }
    }

    static boolean isMfHdrDsMode(int come) {
        // Covers all nine MFHDR constants: 20 to 26, 28 and 29.
        switch (come) {
            case CONTROL_DS_MODE_MFHDR_MERGE_REMOSAIC:
            case CONTROL_DS_MODE_MFHDR_MERGE_LZT:
            case CONTROL_DS_MODE_MFHDR_MERGE_QOISM3_LOIST:
            case CONTROL_DS_MODE_MFHDR_MERGE_QOISM4:
            case CONTROL_DS_MODE_MFHDR_MERGE_QOISM5:
            case CONTROL_DS_MODE_MFHDR_MERGE_QOISM6:
            case CONTROL_DS_MODE_MFHDR_MERGE_QOISM7:
            case CONTROL_DS_MODE_MFHDR_MERGE_QZM5:
            case CONTROL_DS_MODE_MFHDR_MERGE_QZM7:
                return true;
            default:
                return false;
        }
    }

    static boolean isHighResolutionDsMode(int come) {
        // Only 90 and 91 match; neither helper that combines classifiers calls this one.
        return come == CONTROL_DS_MODE_HIGHRES_MERGE || come == CONTROL_DS_MODE_HIGHRES_LLHDR_MERGE;
    }

    static boolean isRawSrDsMode(int come) {
        // Only 160 matches.
        return come == CONTROL_DS_MODE_RAW_SR_MERGE;
    }

    static boolean isHifiDsMode(int come) {
        // Covers the six values 10 to 15, pick and merge variants alike.
        switch (come) {
            case CONTROL_DS_MODE_HIFI_PICK:
            case CONTROL_DS_MODE_HIFI_MERGE_DEBLUR:
            case CONTROL_DS_MODE_HIFI_MERGE_OIS:
            case CONTROL_DS_MODE_HIFI_MERGE_SR:
            case CONTROL_DS_MODE_HIFI_MERGE_ZSL:
            case CONTROL_DS_MODE_HIFI_MERGE_FLASH:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param dsMode see PublicMetadata#CONTROL_DS_MODE_UDC_*
     */
    static boolean isUdcRawDsMode(int dsMode) {
        // Only 140 and 141 match; 142 and 143 return false.
        return dsMode == CONTROL_DS_MODE_UDC_RAW_HDR_MERGE || dsMode == CONTROL_DS_MODE_UDC_RAW_MERGE;
    }

    static int getDsExtraInfoProcessingMode(int dsExtraInfo) {
        // Equivalent to dsExtraInfo & 0xFFFF007E: the whole upper half plus bits 0x02 to 0x40 are
        // kept, while 0x01 and bits 0x80 to 0x8000 are dropped. Example: 0x10003 gives 0x10002.
        return (dsExtraInfo & CONTROL_DS_EXTRA_INFO_NEED_SINGLE_UDC)
                | (dsExtraInfo & CONTROL_DS_EXTRA_INFO_NEED_CONT_DET)
                | (dsExtraInfo & CONTROL_DS_EXTRA_INFO_MODE_BIT_MASK)
                | (dsExtraInfo & CONTROL_DS_EXTRA_INFO_NEED_LTM)
                | (dsExtraInfo & CONTROL_DS_EXTRA_INFO_NEED_DEBLUR)
                | (dsExtraInfo & CONTROL_DS_EXTRA_INFO_NEED_AI_SR)
                | (dsExtraInfo & CONTROL_DS_EXTRA_INFO_NEED_FACE_RESTORATION);
    }

    static int getDsExtraInfoShotMode(int dsExtraInfo) {
        // Keeps only the effect flags in bits 16 to 31, e.g. 0x20041 gives 0x20000.
        return dsExtraInfo & CONTROL_DS_EXTRA_INFO_MODE_BIT_MASK;
    }

    static boolean getDsExtraInfoNeedPreviewTarget(int dsExtraInfo) {
        // Tests bit 0x01, the one need-flag getDsExtraInfoProcessingMode leaves out.
        return (dsExtraInfo & PublicMetadata.CONTROL_DS_EXTRA_INFO_NEED_PREVIEW_TARGET) != 0;
    }

    static boolean getDsExtraInfoNeedSrDeblur(int dsExtraInfo) {
        // True if either the deblur bit (0x04) or the AI SR bit (0x08) is set, so 0x08 alone
        // returns true.
        return (dsExtraInfo & PublicMetadata.CONTROL_DS_EXTRA_INFO_NEED_DEBLUR) != 0
                || (dsExtraInfo & PublicMetadata.CONTROL_DS_EXTRA_INFO_NEED_AI_SR) != 0;
    }

    static boolean getDsExtraInfoNeedContDet(int dsExtraInfo) {
        return (dsExtraInfo & PublicMetadata.CONTROL_DS_EXTRA_INFO_NEED_CONT_DET) != 0;
    }

    static boolean getDsExtraInfoNeedFaceRestoration(int dsExtraInfo) {
        return (dsExtraInfo & PublicMetadata.CONTROL_DS_EXTRA_INFO_NEED_FACE_RESTORATION) != 0;
    }

    static boolean getDsExtraInfoNeedLTM(int dsExtraInfo) {
        return (dsExtraInfo & PublicMetadata.CONTROL_DS_EXTRA_INFO_NEED_LTM) != 0;
    }

    static boolean getDsExtraInfoSingleUdc(int dsExtraInfo) {
        return (dsExtraInfo & PublicMetadata.CONTROL_DS_EXTRA_INFO_NEED_SINGLE_UDC) != 0;
    }

    /**
     * Each tester checks one upper-half bit, so several can be true together: 0x50000 sets both
     * dual bokeh (0x10000) and star effect (0x40000).
     */
    static boolean getDsExtraInfoNeedDualBokeh(int dsExtraInfo) {
        return (dsExtraInfo & CONTROL_DS_EXTRA_INFO_MODE_DUAL_BOKEH) != 0;
    }

    static boolean getDsExtraInfoNeedSingleBokeh(int dsExtraInfo) {
        return (dsExtraInfo & CONTROL_DS_EXTRA_INFO_MODE_SINGLE_BOKEH) != 0;
    }

    static boolean getDsExtraInfoNeedStarEffect(int dsExtraInfo) {
        return (dsExtraInfo & CONTROL_DS_EXTRA_INFO_MODE_STAR_EFFECT) != 0;
    }

    static boolean getDsExtraInfoNeedFilterEffect(int dsExtraInfo) {
        return (dsExtraInfo & CONTROL_DS_EXTRA_INFO_MODE_FILTER_EFFECT) != 0;
    }

    static boolean getDsExtraInfoNeedUltraLensDistortion(int dsExtraInfo) {
        return (dsExtraInfo & CONTROL_DS_EXTRA_INFO_MODE_ULTRA_LENS_DISTORTION) != 0;
    }

    /* Super night shot mode. */
    /** Super night shot mode is off. */
    int CONTROL_SUPER_NIGHT_SHOT_MODE_OFF = 0;
    int CONTROL_SUPER_NIGHT_SHOT_MODE_NORMAL = 1;
    int CONTROL_SUPER_NIGHT_SHOT_MODE_MAX = 2;

    /** OIS modes */
    int LENS_OPTICAL_STABILIZATION_MODE_OFF = 0;
    int LENS_OPTICAL_STABILIZATION_MODE_ON = 1;

    /** OIS operation modes */
    int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_PICTURE = 0;
    int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_VIDEO = 1;
    int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_SINX = 2;
    int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_SINY = 3;

    /**
     * Flip modes are bit values: HORIZONTAL_VERTICAL (3) is HORIZONTAL | VERTICAL (1 | 2), and the
     * physical flips take the next bits, 4 and 8.
     */
    int SENSOR_SENSOR_FLIP_MODE_NONE = 0;
    int SENSOR_SENSOR_FLIP_MODE_HORIZONTAL = 1;
    int SENSOR_SENSOR_FLIP_MODE_VERTICAL = 2;
    int SENSOR_SENSOR_FLIP_MODE_HORIZONTAL_VERTICAL = 3;
    int SENSOR_SENSOR_FLIP_MODE_PHYSICAL_HORIZONTAL = 4;
    int SENSOR_SENSOR_FLIP_MODE_PHYSICAL_VERTICAL = 8;

    // super slow motion
    int CONTROL_SUPER_SLOW_MOTION_TRIGGER_IDLE = 0;
    int CONTROL_SUPER_SLOW_MOTION_TRIGGER_START = 1;
    int CONTROL_SUPER_SLOW_MOTION_TRIGGER_AUTO_DETECT_CANCEL = 2;
    int CONTROL_SUPER_SLOW_MOTION_TRIGGER_AUTO_DETECT_CANCEL_WITH_GMC = 3;
    int CONTROL_SUPER_SLOW_MOTION_TRIGGER_PREPARE_960FPS = 4;
    int CONTROL_SUPER_SLOW_MOTION_TRIGGER_PREPARE_480FPS = 5;

    int CONTROL_SUPER_SLOW_MOTION_MODE_MANUAL = 0;
    int CONTROL_SUPER_SLOW_MOTION_MODE_AUTO_DETECT = 1;
    int CONTROL_SUPER_SLOW_MOTION_MODE_PREPARE_AUTO_DETECT = 2;
    /**
     * State numbers do not follow listing order: UNDEFINED 0, READY 1, OPERATING 2,
     * AUTO_DETECT_CANCELED 3, NEED_STOP 4.
     */
    int CONTROL_SUPER_SLOW_MOTION_STATE_READY = 1;
    int CONTROL_SUPER_SLOW_MOTION_STATE_OPERATING = 2;
    int CONTROL_SUPER_SLOW_MOTION_STATE_NEED_STOP = 4;
    int CONTROL_SUPER_SLOW_MOTION_STATE_AUTO_DETECT_CANCELED = 3;
    int CONTROL_SUPER_SLOW_MOTION_STATE_UNDEFINED = 0;

    int CONTROL_TRANSIENT_CAPTURE_ACTION_OFF = 0;
    int CONTROL_TRANSIENT_CAPTURE_ACTION_FAST_CAPTURE = 1;

    /**
     * Low-light values keep bit 0x10 and flash values bit 0x20, with the variant in the low bits:
     * SIS_LOW 17, LLS_LOW 18, LLS_FLASH 33, TORCH_FLASH 34. So 17 & LOW is 16, while HIGH (0) has
     * neither bit.
     */
    int CONTROL_LIGHT_CONDITION_LOW = 1 << 4;
    int CONTROL_LIGHT_CONDITION_HIGH = 0;
    int CONTROL_LIGHT_CONDITION_SIS_LOW = CONTROL_LIGHT_CONDITION_LOW + 1;
    int CONTROL_LIGHT_CONDITION_LLS_LOW = CONTROL_LIGHT_CONDITION_LOW + 2;
    int CONTROL_LIGHT_CONDITION_FLASH = 1 << 5;
    int CONTROL_LIGHT_CONDITION_LLS_FLASH = CONTROL_LIGHT_CONDITION_FLASH + 1;
    int CONTROL_LIGHT_CONDITION_TORCH_FLASH = CONTROL_LIGHT_CONDITION_FLASH + 2;

    /**
     * Enable modes run 0 to 4 and are plain values, not bits.
     */
    int CONTROL_LIGHT_CONDITION_ENABLE_MODE_SIMPLE = 0;
    int CONTROL_LIGHT_CONDITION_ENABLE_MODE_FULL = 1;
    int CONTROL_LIGHT_CONDITION_ENABLE_MODE_HDR_ONLY = 2;
    int CONTROL_LIGHT_CONDITION_ENABLE_MODE_LLS_ONLY = 3;
    int CONTROL_LIGHT_CONDITION_ENABLE_MODE_SINGLE_ONLY = 4;

    /**
     * A float; comparing to 0.0F with == is exact for this literal.
     */
    float LENS_APERTURE_AUTO = 0.0F;

    /**
     * 0 and -1 are special values; any other latency is a plain frame count outside these names.
     */
    int SYNC_MAX_LATENCY_PER_FRAME_CONTROL = 0;
    int SYNC_MAX_LATENCY_UNKNOWN = -1;

    /**
     * Values are written in hex; HEIF is negative, so it cannot equal any of the non-negative
     * codes.
     */
    int IMG_FORMAT_UNKNOWN = 0x000;
    int IMG_FORMAT_RGBA_8888 = 0x001;
    int IMG_FORMAT_RAW_SENSOR = 0x020;
    int IMG_FORMAT_YUV_420_888 = 0x023;
    int IMG_FORMAT_FLEX_RGBA_8888 = 0x02A;
    int IMG_FORMAT_JPEG = 0x100;
    int IMG_FORMAT_HEIF = -0x001;

    /**
     * SOURCE retention means the annotation is dropped at compile time: lint can flag an int
     * outside this set where the annotation is used, but nothing checks it at run time.
     */
    @IntDef ({IMG_FORMAT_UNKNOWN, IMG_FORMAT_RGBA_8888, IMG_FORMAT_RAW_SENSOR, IMG_FORMAT_YUV_420_888,
            IMG_FORMAT_FLEX_RGBA_8888, IMG_FORMAT_JPEG, IMG_FORMAT_HEIF, })
    @Retention (RetentionPolicy.SOURCE)
    @interface ImgFormat {}

    int HOT_PIXEL_MODE_OFF = 0;
    int HOT_PIXEL_MODE_FAST = 1;
    int HOT_PIXEL_MODE_HIGH_QUALITY = 2;

    int EDGE_MODE_OFF = 0;
    int EDGE_MODE_FAST = 1;
    int EDGE_MODE_HIGH_QUALITY = 2;
    int EDGE_MODE_ZERO_SHUTTER_LAG = 3;

    int NOISE_REDUCTION_MODE_OFF = 0;
    int NOISE_REDUCTION_MODE_FAST = 1;
    int NOISE_REDUCTION_MODE_HIGH_QUALITY = 2;
    int NOISE_REDUCTION_MODE_MINIMAL = 3;
    int NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG = 4;

    int SHADING_MODE_OFF = 0;
    int SHADING_MODE_FAST = 1;
    int SHADING_MODE_HIGH_QUALITY = 2;

    /**
     * Tonemap 0 is the contrast-curve mode, not an off value, unlike the edge, noise and shading
     * families above where 0 is off.
     */
    int TONEMAP_MODE_CONTRAST_CURVE = 0;
    int TONEMAP_MODE_FAST = 1;
    int TONEMAP_MODE_HIGH_QUALITY = 2;
    int TONEMAP_MODE_GAMMA_VALUE = 3;
    int TONEMAP_MODE_PRESET_CURVE = 4;

    int SENSOR_TEST_PATTERN_MODE_OFF = 0;
    int SENSOR_TEST_PATTERN_MODE_SOLID_COLOR = 1;
    int SENSOR_TEST_PATTERN_MODE_COLOR_BARS = 2;
    int SENSOR_TEST_PATTERN_MODE_COLOR_BARS_FADE_TO_GRAY = 3;
    int SENSOR_TEST_PATTERN_MODE_PN9 = 4;
    /**
     * CUSTOM1 jumps to 256, well above the contiguous 0 to 4 patterns.
     */
    int SENSOR_TEST_PATTERN_MODE_CUSTOM1 = 256;

    /**
     * The INDEX pair are positions 0 and 1 of a two-entry info array, while the MODE pair are
     * values stored in it; both use 0 and 1, so mixing them compiles and runs without error.
     */
    int SCALER_RAW_SENSOR_INFO_MODE_PACKED = 1;
    int SCALER_RAW_SENSOR_INFO_MODE_UNPACKED = 0;
    int SCALER_RAW_SENSOR_INFO_INDEX_PACKED = 1;
    int SCALER_RAW_SENSOR_INFO_INDEX_BPP = 0;

    int SCALER_FLIP_MODE_NONE = 0;
    int SCALER_FLIP_MODE_HORIZONTAL = 1;
    int SCALER_FLIP_MODE_VERTICAL = 2;
    int SCALER_FLIP_MODE_HORIZONTAL_VERTICAL = 3;

    int STATISTICS_FACE_DETECT_MODE_OFF = 0;
    int STATISTICS_FACE_DETECT_MODE_SIMPLE = 1;
    int STATISTICS_FACE_DETECT_MODE_FULL = 2;
    int STATISTICS_LENS_SHADING_MAP_MODE_OFF = 0;
    int STATISTICS_LENS_SHADING_MAP_MODE_ON = 1;
    /**
     * Flicker and antibanding share 1 for 50 Hz and 2 for 60 Hz; antibanding also has AUTO at 3.
     */
    int STATISTICS_SCENE_FLICKER_NONE = 0;
    int STATISTICS_SCENE_FLICKER_50HZ = 1;
    int STATISTICS_SCENE_FLICKER_60HZ = 2;
    int COLOR_CORRECTION_ABERRATION_MODE_OFF = 0;
    int COLOR_CORRECTION_ABERRATION_MODE_FAST = 1;
    int COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY = 2;
    int COLOR_CORRECTION_MODE_TRANSFORM_MATRIX = 0;
    int COLOR_CORRECTION_MODE_FAST = 1;
    int COLOR_CORRECTION_MODE_HIGH_QUALITY = 2;
    int CONTROL_AE_ANTIBANDING_MODE_OFF = 0;
    int CONTROL_AE_ANTIBANDING_MODE_50HZ = 1;
    int CONTROL_AE_ANTIBANDING_MODE_60HZ = 2;
    int CONTROL_AE_ANTIBANDING_MODE_AUTO = 3;
    /**
     * AE modes 0 to 4 are contiguous; the screen-flash and off-always-flash modes start at 101.
     */
    int CONTROL_AE_MODE_OFF = 0;
    int CONTROL_AE_MODE_ON = 1;
    int CONTROL_AE_MODE_ON_AUTO_FLASH = 2;
    int CONTROL_AE_MODE_ON_ALWAYS_FLASH = 3;
    int CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE = 4;
    int CONTROL_AE_MODE_ON_AUTO_SCREEN_FLASH = 101;
    int CONTROL_AE_MODE_ON_ALWAYS_SCREEN_FLASH = 102;
    int CONTROL_AE_MODE_OFF_ALWAYS_FLASH = 103;
    int CONTROL_AE_MODE_ON_AUTO_NIGHT_SCREEN_FLASH = 104;
    /**
     * Extra AE modes: 0 automatic, then the two priority modes.
     */
    int CONTROL_AE_EXTRA_MODE_AUTO = 0;
    /**
     * Shutter priority
     */
    int CONTROL_AE_EXTRA_MODE_SHUTTER_PRIORITY = 1;
    /**
     * ISO priority
     */
    int CONTROL_AE_EXTRA_MODE_ISO_PRIORITY = 2;

    int CONTROL_AE_PRECAPTURE_TRIGGER_IDLE = 0;
    int CONTROL_AE_PRECAPTURE_TRIGGER_START = 1;
    int CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL = 2;
    /**
     * Touch AE states start at 0 for searching, so an unset int reads as searching.
     */
    int CONTROL_TOUCH_AE_STATE_SEARCHING = 0;
    int CONTROL_TOUCH_AE_STATE_DONE = 1;
    int CONTROL_TOUCH_AE_STATE_BV_CHANGED = 2;
    /**
     * Limits annotated parameters to 0, 1 and 2 at lint time only, as with ImgFormat.
     */
    @IntDef(value = {
            CONTROL_AF_TRIGGER_IDLE, CONTROL_AF_TRIGGER_START, CONTROL_AF_TRIGGER_CANCEL, })
    @Retention(RetentionPolicy.SOURCE)
    @interface AfTrigger {}

    @IntDef(value = {
            CONTROL_AE_PRECAPTURE_TRIGGER_IDLE, CONTROL_AE_PRECAPTURE_TRIGGER_START,
            CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL, })
    @Retention(RetentionPolicy.SOURCE)
    @interface AePreCaptureTrigger {}

    @IntDef(value = { CONTROL_STILL_CAPTURE_NORMAL, CONTROL_STILL_CAPTURE_BLURRED })
    @Retention(RetentionPolicy.SOURCE)
    @interface StillCaptureAnalysis {}

    @IntDef(value = { CONTROL_SUPER_SLOW_MOTION_TRIGGER_IDLE, CONTROL_SUPER_SLOW_MOTION_TRIGGER_START,
            CONTROL_SUPER_SLOW_MOTION_TRIGGER_AUTO_DETECT_CANCEL,
            CONTROL_SUPER_SLOW_MOTION_TRIGGER_AUTO_DETECT_CANCEL_WITH_GMC,
            CONTROL_SUPER_SLOW_MOTION_TRIGGER_PREPARE_960FPS, CONTROL_SUPER_SLOW_MOTION_TRIGGER_PREPARE_480FPS, })
    @Retention(RetentionPolicy.SOURCE)
    @interface SuperSlowMotionTrigger {}

    /**
     * Zoom lock states and triggers both use 0 to 2; only the triggers have an annotation below.
     */
    int CONTROL_ZOOM_LOCK_STATE_INACTIVE = 0;
    int CONTROL_ZOOM_LOCK_STATE_ACTIVE = 1;
    int CONTROL_ZOOM_LOCK_STATE_LOCKED = 2;

    int CONTROL_ZOOM_LOCK_TRIGGER_IDLE = 0;
    int CONTROL_ZOOM_LOCK_TRIGGER_START = 1;
    int CONTROL_ZOOM_LOCK_TRIGGER_CANCEL = 2;

    @IntDef(value = { CONTROL_ZOOM_LOCK_TRIGGER_IDLE, CONTROL_ZOOM_LOCK_TRIGGER_START,
            CONTROL_ZOOM_LOCK_TRIGGER_CANCEL, })
    @Retention(RetentionPolicy.SOURCE)
    @interface ZoomLockTrigger {}
}
