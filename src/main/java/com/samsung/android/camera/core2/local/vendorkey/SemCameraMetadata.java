/*
 * Holds int codes for camera metadata entries: scene detection, bokeh, capture merge modes,
 * feature support lists, sensor and lens info, video processing, and power hints. Nothing here
 * runs; callers compare a value read from an entry against these constants, or put one into an
 * entry. The codes come in three kinds that must not be mixed. Enumerated values are compared
 * whole, bit flags are combined with OR and tested with AND, and array positions pick one element
 * out of an array-valued entry. The same number appears in many groups, so a value means something
 * only together with the entry it came from.
 */
package com.samsung.android.camera.core2.local.vendorkey;

/**
 * The class is abstract and holds only static final int fields, so it works as a namespace for
 * compile-time constants. Because each one is a constant expression, javac copies its number into
 * any class that uses it, so changing a number here also means recompiling those classes.
 */
public abstract class SemCameraMetadata {

    /**
     * Scene indices run from 0 to 39 with no gaps, and INVALID is 0. A second block then starts at
     * 10000, so a value at or below CONTROL_SCENE_INDEX_FACE_WITH_TEXT belongs to the first block
     * and anything from 10000 up to the second.
     */
    public static final int CONTROL_SCENE_INDEX_INVALID = 0;
    public static final int CONTROL_SCENE_INDEX_FOOD = 1;
    public static final int CONTROL_SCENE_INDEX_TEXT = 2;
    public static final int CONTROL_SCENE_INDEX_PERSON = 3;
    public static final int CONTROL_SCENE_INDEX_FLOWER = 4;
    public static final int CONTROL_SCENE_INDEX_TREE = 5;
    public static final int CONTROL_SCENE_INDEX_MOUNTAIN = 6;
    public static final int CONTROL_SCENE_INDEX_MOUNTAIN_GREEN = 7;
    public static final int CONTROL_SCENE_INDEX_MOUNTAIN_FALL = 8;
    public static final int CONTROL_SCENE_INDEX_ANIMAL = 9;
    public static final int CONTROL_SCENE_INDEX_SUNSET_SUNRISE = 10;
    public static final int CONTROL_SCENE_INDEX_BEACH = 11;
    public static final int CONTROL_SCENE_INDEX_SKY = 12;
    public static final int CONTROL_SCENE_INDEX_SNOW = 13;
    public static final int CONTROL_SCENE_INDEX_NIGHTVIEW = 14;
    public static final int CONTROL_SCENE_INDEX_WATERFALL = 15;
    public static final int CONTROL_SCENE_INDEX_BIRD = 16;
    public static final int CONTROL_SCENE_INDEX_CITYSTREET = 17;
    public static final int CONTROL_SCENE_INDEX_HOMEINDOOR = 18;
    public static final int CONTROL_SCENE_INDEX_WATERSIDE = 19;
    public static final int CONTROL_SCENE_INDEX_SCENERY = 20;
    public static final int CONTROL_SCENE_INDEX_GREENERY = 21;
    public static final int CONTROL_SCENE_INDEX_BABY = 22;
    public static final int CONTROL_SCENE_INDEX_CAT = 23;
    public static final int CONTROL_SCENE_INDEX_DOG = 24;
    public static final int CONTROL_SCENE_INDEX_CLOTHING = 25;
    public static final int CONTROL_SCENE_INDEX_DRINK = 26;
    public static final int CONTROL_SCENE_INDEX_PEOPLE = 27;
    public static final int CONTROL_SCENE_INDEX_RESTAURANT_INDOOR = 28;
    public static final int CONTROL_SCENE_INDEX_STAGE = 29;
    public static final int CONTROL_SCENE_INDEX_VEHICLE = 30;
    public static final int CONTROL_SCENE_INDEX_TREE_GREEN = 31;
    public static final int CONTROL_SCENE_INDEX_SKY_BLUE = 32;
    public static final int CONTROL_SCENE_INDEX_SKY_GREY = 33;
    public static final int CONTROL_SCENE_INDEX_SKYSCRAPER = 34;
    public static final int CONTROL_SCENE_INDEX_CITY = 35;
    public static final int CONTROL_SCENE_INDEX_SHOE_DISP = 36;
    public static final int CONTROL_SCENE_INDEX_SHOE_ON = 37;
    public static final int CONTROL_SCENE_INDEX_FACE = 38;
    public static final int CONTROL_SCENE_INDEX_FACE_WITH_TEXT = 39;
    /**
     * The 10000 block is neither contiguous nor declared in numeric order. It has 10000 to 10003,
     * then 10011, 10010, 10021, 10020 and 10012. Values starting 1001 hold the NIGHT_ON entries
     * and MOON, and values starting 1002 hold the NIGHT_OFF entries. To pick a free number, check
     * every entry, not just the last one declared.
     */
    public static final int CONTROL_SCENE_INDEX_DAY_HDR = 10000;
    public static final int CONTROL_SCENE_INDEX_NIGHT_HDR = 10001;
    public static final int CONTROL_SCENE_INDEX_NIGHT_SCENE_NIGHT_HDR = 10002;
    public static final int CONTROL_SCENE_INDEX_NIGHT_DISABLED_SUPER_NIGHT_SUGGEST = 10003;
    public static final int CONTROL_SCENE_INDEX_NIGHT_ON_SUPER_NIGHT_SUGGEST = 10011;
    public static final int CONTROL_SCENE_INDEX_NIGHT_ON_NIGHT_SCENE = 10010;
    public static final int CONTROL_SCENE_INDEX_NIGHT_OFF_SUPER_NIGHT_SUGGEST = 10021;
    public static final int CONTROL_SCENE_INDEX_NIGHT_OFF_NIGHT_SCENE = 10020;
    public static final int CONTROL_SCENE_INDEX_MOON = 10012;

    /**
     * Bokeh states are declared out of numeric order. Apart from SUCCESS at 0 and INVALID_DEPTH at
     * 1, errors sit in blocks of ten by cause: 11 and 12 for distance, 21 for lens cover, 31 for
     * low light, and 41 for no face. The values 100 and 101 report the outcome of capture
     * processing, not one of these errors.
     */
    public static final int CONTROL_BOKEH_STATE_SUCCESS = 0;
    public static final int CONTROL_BOKEH_STATE_ERROR_INVALID_DEPTH = 1;
    public static final int CONTROL_BOKEH_STATE_ERROR_LENS_PARTIALLY_COVERED = 21;
    public static final int CONTROL_BOKEH_STATE_ERROR_DISTANCE_TOO_FAR = 11;
    public static final int CONTROL_BOKEH_STATE_ERROR_DISTANCE_TOO_CLOSE = 12;
    public static final int CONTROL_BOKEH_STATE_ERROR_LOW_LIGHT_CONDITION = 31;
    public static final int CONTROL_BOKEH_STATE_CAPTURE_PROCESSING_SUCCESS = 100;
    public static final int CONTROL_BOKEH_STATE_CAPTURE_PROCESSING_FAIL = 101;
    public static final int CONTROL_BOKEH_STATE_ERROR_NO_FACE_DETECTED = 41;

    /**
     * Effect codes form two runs: 0 to 6 and 8 to 11 with 7 absent, then 20 to 23. A new effect
     * needs a number that neither run uses.
     */
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_BOKEH_LENS = 0;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_BOKEH_SPIN = 1;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_BOKEH_ZOOM = 2;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_VINTAGE_LIGHT = 3;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_STAGE_LIGHT = 4;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_MONO_TONE = 5;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_COLOR_POP = 6;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_GLITCH = 8;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_ARTIFY_PICASSO = 9;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_BIG_BOKEH = 10;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_STUDIO_LIGHT = 11;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_COLOR_PICKER = 20;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_HIGHLOW_KEY = 21;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_HIGH_KEY = 22;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_LOW_KEY = 23;

    // control.sysBokehSpecialEffectInfo
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_INFO_INDEX_MODE = 0;
    /**
     * These are positions, not effect codes. Element 0 of the info array is the mode and element 1
     * the value, so reading index CONTROL_BOKEH_SPECIAL_EFFECT_INFO_INDEX_VALUE needs an array of
     * at least two elements.
     */
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_INFO_INDEX_VALUE = 1;

    /**
     * Shot modes 1 to 4 pair MULTI and SINGLE, each with an FRC variant two above it: 1 goes with
     * 3 and 2 with 4.
     */
    public static final int CONTROL_SSM_SHOT_MODE_UNKNOWN = 0;
    public static final int CONTROL_SSM_SHOT_MODE_MULTI = 1;
    public static final int CONTROL_SSM_SHOT_MODE_SINGLE = 2;
    public static final int CONTROL_SSM_SHOT_MODE_MULTI_FRC = 3;
    public static final int CONTROL_SSM_SHOT_MODE_SINGLE_FRC = 4;

    /**
     * Merge modes are grouped mostly by tens: HIFI in the 10s, MFHDR in the 20s, LLHDR in the 30s,
     * dual bokeh in the 40s, multi-frame SR in the 70s, super night in the 80s, high-res in the
     * 90s, then 100 upward in steps of ten. The tens digit is only a loose guide and should not be
     * tested by division. LLHDR_MERGE_LDEBLURVENR is 60 and MF_UW_SR_MERGE is 130, both outside
     * their families' decades.
     */
    public static final int CONTROL_DS_MODE_SINGLE = 0;
    public static final int CONTROL_DS_MODE_HIFI_PICK = 10;
    public static final int CONTROL_DS_MODE_HIFI_MERGE_DEBLUR = 11;
    public static final int CONTROL_DS_MODE_HIFI_MERGE_OIS = 12;
    public static final int CONTROL_DS_MODE_HIFI_MERGE_SR = 13;
    public static final int CONTROL_DS_MODE_HIFI_MERGE_ZSL = 14;
    public static final int CONTROL_DS_MODE_HIFI_MERGE_FLASH = 15;

    /**
     * LLHDR values are 30 to 35 and 37 to 39, leaving 36 unused, plus 60, which is declared in the
     * middle of the block.
     */
    public static final int CONTROL_DS_MODE_LLHDR_MERGE_LZT = 30;
    public static final int CONTROL_DS_MODE_LLHDR_MERGE_LDEBLURVENR = 60;
    public static final int CONTROL_DS_MODE_LLHDR_MERGE_QOISM3_LOIST = 31;
    public static final int CONTROL_DS_MODE_LLHDR_MERGE_QOISM4 = 32;
    public static final int CONTROL_DS_MODE_LLHDR_MERGE_QOISM5 = 33;
    public static final int CONTROL_DS_MODE_LLHDR_MERGE_QOISM6 = 34;
    public static final int CONTROL_DS_MODE_LLHDR_MERGE_QOISM7 = 35;
    public static final int CONTROL_DS_MODE_LLHDR_MERGE_QZM5 = 37;
    public static final int CONTROL_DS_MODE_LLHDR_MERGE_QZM7 = 38;
    public static final int CONTROL_DS_MODE_LLHDR_MERGE_LDEBLURVEHDR_QZM = 39;
    /**
     * MFHDR values are 20 to 26, 28 and 29, leaving 27 unused. LZT at 20 is declared separately
     * below.
     */
    public static final int CONTROL_DS_MODE_MFHDR_MERGE_REMOSAIC = 21;
    public static final int CONTROL_DS_MODE_MFHDR_MERGE_QOISM3_LOIST = 22;
    public static final int CONTROL_DS_MODE_MFHDR_MERGE_QOISM4 = 23;
    public static final int CONTROL_DS_MODE_MFHDR_MERGE_QOISM5 = 24;
    public static final int CONTROL_DS_MODE_MFHDR_MERGE_QOISM6 = 25;
    public static final int CONTROL_DS_MODE_MFHDR_MERGE_QOISM7 = 26;
    public static final int CONTROL_DS_MODE_MFHDR_MERGE_QZM5 = 28;
    public static final int CONTROL_DS_MODE_MFHDR_MERGE_QZM7 = 29;

    public static final int CONTROL_DS_MODE_MFHDR_MERGE_LZT = 20;

    /**
     * SR merge values 70, 71 and 75 leave 72 to 74 unassigned, and MF_UW_SR_MERGE sits far away at
     * 130.
     */
    public static final int CONTROL_DS_MODE_MF_SR_MERGE = 70;
    public static final int CONTROL_DS_MODE_MF_SR_MERGE_HDR = 71;
    public static final int CONTROL_DS_MODE_MF_SR_MERGE_REMOSAIC = 75;
    public static final int CONTROL_DS_MODE_MF_UW_SR_MERGE = 130;

    /**
     * Super night modes fill 80 to 86 with no gaps. The _MAX variants at 84, 85 and 86 follow
     * HANDHELD, TRIPOD and EXTREME_DARK (80, 81, 83) in the same order, so TRIPOD_LE at 82 has no
     * _MAX counterpart.
     */
    public static final int CONTROL_DS_MODE_SUPER_NIGHT_HANDHELD = 80;
    public static final int CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD = 81;
    public static final int CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD_LE = 82;
    public static final int CONTROL_DS_MODE_SUPER_NIGHT_EXTREME_DARK = 83;
    public static final int CONTROL_DS_MODE_SUPER_NIGHT_HANDHELD_MAX = 84;
    public static final int CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD_MAX = 85;
    public static final int CONTROL_DS_MODE_SUPER_NIGHT_EXTREME_DARK_MAX = 86;

    /**
     * HIGHRES, LITE and SIE each have a base merge at 90, 100 and 120, with an LLHDR variant one
     * above it (91, 101, 121). Only SIE also has an MFHDR variant, two above its base, at 122.
     */
    public static final int CONTROL_DS_MODE_HIGHRES_LLHDR_MERGE = 91;
    public static final int CONTROL_DS_MODE_HIGHRES_MERGE = 90;
    public static final int CONTROL_DS_MODE_LITE_MERGE = 100;
    public static final int CONTROL_DS_MODE_LITE_LLHDR_MERGE = 101;
    public static final int CONTROL_DS_MODE_SIE_MERGE = 120;
    public static final int CONTROL_DS_MODE_SIE_LLHDR_MERGE = 121;
    public static final int CONTROL_DS_MODE_SIE_MFHDR_MERGE = 122;

    public static final int CONTROL_DS_MODE_SSHDR_MERGE = 150;
    public static final int CONTROL_DS_MODE_RAW_SR_MERGE = 160;
    public static final int CONTROL_DS_MODE_GALAXY_RAW = 170;

    /**
     * AIF at 110 stands alone. The 140s hold the four UDC values, 140 to 143, declared in order.
     */
    public static final int CONTROL_DS_MODE_AIF_MERGE = 110;
    public static final int CONTROL_DS_MODE_UDC_RAW_MERGE = 140;
    public static final int CONTROL_DS_MODE_UDC_RAW_HDR_MERGE = 141;
    public static final int CONTROL_DS_MODE_UDC_SAQE = 142;
    public static final int CONTROL_DS_MODE_UDC_SAQE_QMLT = 143;

    /**
     * Dual bokeh modes use 40 to 45 contiguously and are the only merge modes in the forties.
     */
    public static final int CONTROL_DS_MODE_DUAL_BOKEH_LLS = 40;
    public static final int CONTROL_DS_MODE_DUAL_BOKEH_HDR = 41;
    public static final int CONTROL_DS_MODE_DUAL_BOKEH_LLHDR = 42;
    public static final int CONTROL_DS_MODE_DUAL_BOKEH_SR = 43;
    public static final int CONTROL_DS_MODE_DUAL_BOKEH_SR_HDR = 44;
    public static final int CONTROL_DS_MODE_DUAL_BOKEH_NIGHT = 45;

    /**
     * Extra info is a bit set: NONE is 0 and the seven flags use bits 0 to 6 (1 to 64). They are
     * combined with OR and tested with (value & flag) != 0. For example, NEED_LTM | NEED_AI_SR is
     * 2 | 8 = 10, and 10 & NEED_DEBLUR (4) is 0, so deblur is not set. A new flag would take bit 7
     * (128).
     */
    public static final int CONTROL_DS_EXTRA_INFO_NONE = 0;
    public static final int CONTROL_DS_EXTRA_INFO_NEED_PREVIEW_TARGET = 1 << 0;
    public static final int CONTROL_DS_EXTRA_INFO_NEED_LTM = 1 << 1;
    public static final int CONTROL_DS_EXTRA_INFO_NEED_DEBLUR = 1 << 2;
    public static final int CONTROL_DS_EXTRA_INFO_NEED_AI_SR = 1 << 3;
    public static final int CONTROL_DS_EXTRA_INFO_NEED_CONT_DET = 1 << 4;
    public static final int CONTROL_DS_EXTRA_INFO_NEED_FACE_RESTORATION = 1 << 5;
    public static final int CONTROL_DS_EXTRA_INFO_NEED_SINGLE_UDC = 1 << 6;

    /**
     * The two INDEX constants are positions in an array entry, while the two MODE constants are
     * values. Both pairs use 0 and 1, so putting one where the other belongs compiles without
     * complaint but reads or compares the wrong thing.
     */
    public static final int SCALER_RAW_SENSOR_INFO_INDEX_BPP = 0;
    public static final int SCALER_RAW_SENSOR_INFO_INDEX_PACKED = 1;
    public static final int SCALER_RAW_SENSOR_INFO_MODE_UNPACKED = 0;
    public static final int SCALER_RAW_SENSOR_INFO_MODE_PACKED = 1;

    /**
     * These are positions 0 to 3 in the current-info array, so a read at INDEX_CURRENT_POSITION
     * needs at least four elements.
     */
    public static final int LENS_INFO_CURRENT_INFO_INDEX_DRIVER_RESOLUTION = 0;
    public static final int LENS_INFO_CURRENT_INFO_INDEX_PAN_POSITION = 1;
    public static final int LENS_INFO_CURRENT_INFO_INDEX_MACRO_POSITION = 2;
    public static final int LENS_INFO_CURRENT_INFO_INDEX_CURRENT_POSITION = 3;

    /**
     * Positions in a two-element range: element 0 holds the minimum lens position and element 1
     * the maximum.
     */
    public static final int LENS_INFO_FOCUS_LENS_INFO_INDEX_MIN_LENS_POSITION = 0;
    public static final int LENS_INFO_FOCUS_LENS_INFO_INDEX_MAX_LENS_POSITION = 1;

    /**
     * Positions 0 to 4, one element per aspect ratio in the view-angle array. Each element is
     * fixed by the order here, not by the size of the ratio: 4:3 is at 1 because 16:9 took 0.
     */
    public static final int LENS_INFO_HORIZONTAL_VIEW_ANGLES_RATIO_16_9 = 0;
    public static final int LENS_INFO_HORIZONTAL_VIEW_ANGLES_RATIO_4_3 = 1;
    public static final int LENS_INFO_HORIZONTAL_VIEW_ANGLES_RATIO_1_1 = 2;
    public static final int LENS_INFO_HORIZONTAL_VIEW_ANGLES_RATIO_18P5_9 = 3;
    public static final int LENS_INFO_HORIZONTAL_VIEW_ANGLES_RATIO_19_9 = 4;

    /**
     * Operation modes 0 to 3, with PICTURE and VIDEO first and the two SIN modes at 2 and 3.
     */
    public static final int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_PICTURE = 0;
    public static final int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_VIDEO = 1;
    public static final int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_SINX = 2;
    public static final int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_SINY = 3;

    // Identify camera driver client type.
    public static final int CONTROL_CAMERA_CLIENT_SAMSUNG_DEFAULT = 0;
    /**
     * Client types skip 1; the values used are 0, 2, 3, 4 and 5.
     */
    public static final int CONTROL_CAMERA_CLIENT_SAMSUNG_SDK = 2;
    public static final int CONTROL_CAMERA_CLIENT_CAMERA_X = 3;
    public static final int CONTROL_CAMERA_CLIENT_SAMSUNG_VIP_SDK = 4;
    public static final int CONTROL_CAMERA_CLIENT_SAMSUNG_ATTACH = 5;

    /**
     * These AF extensions, like the AWB, AE and effect extensions below, start at 101. That is
     * above the small values the platform's CameraMetadata defines for the same controls, so both
     * sets can share one int field. 101 itself appears for AF mode, AF state, AWB mode, AE mode,
     * live HDR state and effect mode, so compare a value only with constants of the field it came
     * from.
     */
    public static final int CONTROL_AF_MODE_OBJECT_TRACKING_PICTURE = 101;
    public static final int CONTROL_AF_MODE_OBJECT_TRACKING_VIDEO = 102;
    public static final int CONTROL_AF_MODE_CONTROL_AF_MODE_FIXED_FACE = 103;
    /**
     * This state shares 101 with CONTROL_AF_MODE_OBJECT_TRACKING_PICTURE. One names a state and
     * the other a mode, so they are only equal by number.
     */
    public static final int CONTROL_AF_STATE_FIXED_FOCUS_INACTIVE = 101;


    public static final int CONTROL_AWB_MODE_KELVIN = 101;

    /**
     * AE mode extensions fill 101 to 104 contiguously.
     */
    public static final int CONTROL_AE_MODE_ON_AUTO_SCREEN_FLASH = 101;
    public static final int CONTROL_AE_MODE_ON_ALWAYS_SCREEN_FLASH = 102;
    public static final int CONTROL_AE_MODE_OFF_ALWAYS_FLASH = 103;
    public static final int CONTROL_AE_MODE_ON_AUTO_NIGHT_SCREEN_FLASH = 104;

    /**
     * Dynamic-range modes run 0 to 2, with SDR at 0.
     */
    public static final int CONTROL_RECORDING_DR_MODE_SDR = 0;
    public static final int CONTROL_RECORDING_DR_MODE_HDR10 = 1;
    public static final int CONTROL_RECORDING_DR_MODE_3HDR = 2;

    /**
     * BEAUTY also uses 101 and is distinct from the other 101 values only by the field it goes in.
     */
    public static final int CONTROL_EFFECT_MODE_BEAUTY = 101;

    // control.availableFeatures
    @Deprecated
    public static final int CONTROL_AVAILABLE_FEATURE_LLS_CAPTURE = 0;
    /**
     * Feature ids are codes, not bit positions. Every id in this class is distinct: 0 to 60 with
     * only 59 unused, plus 100 and 200 to 202. They are split between this block and a second one
     * further down, so check both blocks before assigning a new id. Deprecated ids still hold
     * their numbers.
     */
    public static final int CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTIFICATION = 1;
    public static final int CONTROL_AVAILABLE_FEATURE_SSM = 2;
    public static final int CONTROL_AVAILABLE_FEATURE_DUAL_ZOOM = 3;
    @Deprecated
    public static final int CONTROL_AVAILABLE_FEATURE_ZOOM_IN_OUT_PHOTO  = 5;
    public static final int CONTROL_AVAILABLE_FEATURE_VIDEO_BEAUTY_FACE = 6;
    public static final int CONTROL_AVAILABLE_FEATURE_BEAUTY_FACE = 7;
    @Deprecated
    public static final int CONTROL_AVAILABLE_FEATURE_STR  = 8;
    public static final int CONTROL_AVAILABLE_FEATURE_HDR10_RECORDING = 9;
    public static final int CONTROL_AVAILABLE_FEATURE_BOKEH_SPECIAL_EFFECT = 12;
    public static final int CONTROL_AVAILABLE_FEATURE_SSM_GMC = 13;
    /**
     * 200 to 202 form a range of their own, above every other feature id.
     */
    public static final int CONTROL_AVAILABLE_FEATURE_DUAL_BOKEH_CAMERA_X = 200;
    public static final int CONTROL_AVAILABLE_FEATURE_NIGHT_CAMERA_X = 201;
    public static final int CONTROL_AVAILABLE_FEATURE_HDR_CAMERA_X = 202;
    /**
     * 48 is declared here, while its neighbours 47 and 49 sit in the later block.
     */
    public static final int CONTROL_AVAILABLE_FEATURE_BOKEH_RELIGHT = 48;

    /**
     * Position 0 in the callback stream fps array.
     */
    public static final int CONTROL_AVAILABLE_CALLBACK_STREAM_FPS_INDEX_SLOW_MOTION_PREVIEW = 0;

    // control.aeExtraModes
    public static final int CONTROL_AE_EXTRA_MODE_AUTO = 0;
    /**
     * AE extra modes are a plain enumeration, with AUTO at 0 and the two priority modes at 1 and
     * 2.
     */
    public static final int CONTROL_AE_EXTRA_MODE_SHUTTER_PRIORITY = 1;
    public static final int CONTROL_AE_EXTRA_MODE_ISO_PRIORITY = 2;

    // control.captureHint
    public static final int CONTROL_CAPTURE_HINT_NONE = 0;
    /**
     * 1 to 4 are the ordinary hints. The factory hints jump to 100 and 101, leaving 5 to 99
     * unassigned.
     */
    public static final int CONTROL_CAPTURE_HINT_BURST = 1;
    public static final int CONTROL_CAPTURE_HINT_ANIMATED_GIF = 2;
    public static final int CONTROL_CAPTURE_HINT_ST = 3;
    public static final int CONTROL_CAPTURE_HINT_ST_BURST = 4;
    public static final int CONTROL_CAPTURE_HINT_FACTORY_MAIN = 100;
    public static final int CONTROL_CAPTURE_HINT_FACTORY_SECONDARY = 101;

    //control.superNightShotMode
    public static final int CONTROL_SUPER_NIGHT_SHOT_MODE_OFF = 0;
    /**
     * OFF, NORMAL and MAX are a plain enumeration at 0, 1 and 2.
     */
    public static final int CONTROL_SUPER_NIGHT_SHOT_MODE_NORMAL = 1;
    public static final int CONTROL_SUPER_NIGHT_SHOT_MODE_MAX = 2;

    //control.livehdrMode
    public static final int CONTROL_LIVE_HDR_MODE_OFF = 0;
    /**
     * Modes run 0 to 4, and the two AUTO_3P variants follow plain AUTO at 3 and 4.
     */
    public static final int CONTROL_LIVE_HDR_MODE_ON = 1;
    public static final int CONTROL_LIVE_HDR_MODE_AUTO = 2;
    public static final int CONTROL_LIVE_HDR_MODE_AUTO_3P = 3;
    public static final int CONTROL_LIVE_HDR_MODE_AUTO_3P_VIDEO = 4;

    //control.livehdrState
    public static final int CONTROL_LIVE_HDR_STATE_OFF = 0;
    /**
     * OFF_HDR_ON_REQUIRED at 101 sits apart from OFF and ON at 0 and 1. A test such as state !=
     * CONTROL_LIVE_HDR_STATE_OFF is therefore true for 101, even though its name starts with OFF.
     */
    public static final int CONTROL_LIVE_HDR_STATE_ON = 1;
    public static final int CONTROL_LIVE_HDR_STATE_OFF_HDR_ON_REQUIRED = 101;

    //control.superSlowMotionMode
    public static final int CONTROL_SUPER_SLOW_MOTION_MODE_MANUAL = 0;
    /**
     * Modes 0 to 2: MANUAL, then AUTO_DETECT and its PREPARE step.
     */
    public static final int CONTROL_SUPER_SLOW_MOTION_MODE_AUTO_DETECT = 1;
    public static final int CONTROL_SUPER_SLOW_MOTION_MODE_PREPARE_AUTO_DETECT = 2;

    //control.superSlowMotionState
    public static final int CONTROL_SUPER_SLOW_MOTION_STATE_UNDEFINED = 0;
    /**
     * States run 0 to 4, and UNDEFINED at 0 is distinct from READY at 1.
     */
    public static final int CONTROL_SUPER_SLOW_MOTION_STATE_READY = 1;
    public static final int CONTROL_SUPER_SLOW_MOTION_STATE_OPERATING = 2;
    public static final int CONTROL_SUPER_SLOW_MOTION_STATE_AUTO_DETECT_CANCELED = 3;
    public static final int CONTROL_SUPER_SLOW_MOTION_STATE_NEED_STOP = 4;

    //control.superSlowMotionTrigger
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_IDLE = 0;
    /**
     * IDLE is 0. The two PREPARE triggers, named by frame rate, come last at 4 and 5.
     */
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_START = 1;
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_AUTO_DETECT_CANCEL = 2;
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_AUTO_DETECT_CANCEL_WITH_GMC = 3;
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_PREPARE_960FPS = 4;
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_PREPARE_480FPS = 5;

    //control.depthFilterType
    public static final int DEPTH_FILTER_TYPE_UNDEFINED = 0;
    /**
     * UNDEFINED is 0 and OFF is 1, so a zero value does not mean the filter is off.
     */
    public static final int DEPTH_FILTER_TYPE_OFF = 1;
    public static final int DEPTH_FILTER_TYPE_ON_NORMAL = 2;
    public static final int DEPTH_FILTER_TYPE_ON_NEAR = 3;

    //scaler.availableDigitalZoomList
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_NORMAL = 0;
    /**
     * Positions 0 to 7 in the digital zoom list array. The deprecated PRO and PORTRAIT still hold
     * 5 and 7. Because every value is written out, LENS_PHYSICAL keeps 6 however those two are
     * handled, and 5 and 7 stay taken.
     */
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_VIDEO = 1;
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_HIGH_RESOLUTION = 2;
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_MULTIVIEW = 3;
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_NIGHT = 4;
    @Deprecated
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_PRO = 5;
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_LENS_PHYSICAL = 6;
    @Deprecated
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_PORTRAIT = 7;

    //control.snrdrInfo
    public static final int CONTROL_LIGHT_CONDITION_FLASH = 0x20; // 32
    /**
     * Values are written in hex, with decimal copies in the comments. They cluster by high nibble:
     * HIGH alone at 0x00, LOW with its SIS and LLS variants at 0x10 to 0x12, and FLASH with its
     * LLS and TORCH variants at 0x20 to 0x22. So (value & 0xF0) takes 0x12 to 0x10 and 0x21 to
     * 0x20. They are not single bits, so compare them with == or by the high nibble, not as flags.
     */
    public static final int CONTROL_LIGHT_CONDITION_LOW = 0x10; // 16
    public static final int CONTROL_LIGHT_CONDITION_HIGH = 0x00; // 0
    public static final int CONTROL_LIGHT_CONDITION_SIS_LOW = 0x11; // 17
    public static final int CONTROL_LIGHT_CONDITION_LLS_LOW = 0x12; // 18
    public static final int CONTROL_LIGHT_CONDITION_LLS_FLASH = 0x21; // 33
    public static final int CONTROL_LIGHT_CONDITION_TORCH_FLASH = 0x22; // 34

    /**
     * Stabilization modes 0 to 2, with OFF at 0 and the two ON variants at 1 and 2.
     */
    public static final int CONTROL_SW_VIDEO_STABILIZATION_OFF = 0;
    public static final int CONTROL_SW_VIDEO_STABILIZATION_ON_NORMAL = 1;
    public static final int CONTROL_SW_VIDEO_STABILIZATION_ON_EFFECT = 2;

    //control.availableFeaturesForSdk
    public static final int SDK_AVAILABLE_FEATURE_HYPER_LAPSE = 0;
    /**
     * SDK feature ids 0 to 3 reuse numbers also taken by CONTROL_AVAILABLE_FEATURE ids, but they
     * belong to a separate list.
     */
    public static final int SDK_AVAILABLE_FEATURE_SMOOTH_ZOOM = 1;
    public static final int SDK_AVAILABLE_FEATURE_SUPER_NIGHT = 2;
    public static final int SDK_AVAILABLE_FEATURE_VIDEO_HDR_3P = 3;

    //specialFunctions
    public static final int CONTROL_SPECIAL_FUNCTIONS_MODE_DUAL_BOKEH_CAPTURE = 0;
    /**
     * These are two separate groups that both start at 0: MODE values 0 and 1, and MAX_COVERAGE
     * values 0 to 2, with HD, FHD and UHD in rising order.
     */
    public static final int CONTROL_SPECIAL_FUNCTIONS_MODE_SDK_HYPER_LAPSE = 1;
    public static final int CONTROL_SPECIAL_FUNCTIONS_MAX_COVERAGE_HD = 0;
    public static final int CONTROL_SPECIAL_FUNCTIONS_MAX_COVERAGE_FHD = 1;
    public static final int CONTROL_SPECIAL_FUNCTIONS_MAX_COVERAGE_UHD = 2;

    //sensorStreamType
    public static final int SENSOR_STREAM_TYPE_FULL = 0;
    public static final int SENSOR_STREAM_TYPE_CROP = 1;

    // control.overHeatingHint
    public static final int CONTROL_OVER_HEAT_HINT_NONE = 0x00;
    /**
     * Over-heat hints are bit flags, one bit per level from L1 to L6 (1 to 32), with NONE at 0. A
     * value such as L1 | L3 = 1 | 4 = 5 carries two levels at once, so test each level with (hint
     * & level) != 0 rather than comparing the whole value with one constant.
     */
    public static final int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L1 = 1 << 0; // 1
    public static final int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L2 = 1 << 1; // 2
    public static final int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L3 = 1 << 2; // 4
    public static final int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L4 = 1 << 3; // 8
    public static final int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L5 = 1 << 4; // 16
    public static final int CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L6 = 1 << 5; // 32

    /**
     * SSRM hints use the same six bits and the same NONE as the over-heat hints, so a value of one
     * kind matches the other kind's constants bit for bit. Keep track of which entry a value came
     * from.
     */
    public static final int CONTROL_SSRM_HINT_NONE = 0x00;
    public static final int CONTROL_SSRM_HINT_LOW_POWER_MODE_L1 = 1 << 0; // 1
    public static final int CONTROL_SSRM_HINT_LOW_POWER_MODE_L2 = 1 << 1; // 2
    public static final int CONTROL_SSRM_HINT_LOW_POWER_MODE_L3 = 1 << 2; // 4
    public static final int CONTROL_SSRM_HINT_LOW_POWER_MODE_L4 = 1 << 3; // 8
    public static final int CONTROL_SSRM_HINT_LOW_POWER_MODE_L5 = 1 << 4; // 16
    public static final int CONTROL_SSRM_HINT_LOW_POWER_MODE_L6 = 1 << 5; // 32

    // control.shootingMode
    public static final int CONTROL_SHOOTING_MODE_NONE = 0;
    /**
     * Shooting modes 0 to 38 run with no gaps, and deprecated modes keep their numbers. A new mode
     * would go at 39, and none of the deprecated numbers should be reused.
     */
    public static final int CONTROL_SHOOTING_MODE_AUTO = 1;
    public static final int CONTROL_SHOOTING_MODE_BEAUTY = 2;
    public static final int CONTROL_SHOOTING_MODE_VIDEO = 3;
    public static final int CONTROL_SHOOTING_MODE_PANORAMA = 4;
    public static final int CONTROL_SHOOTING_MODE_PRO = 5;
    @Deprecated
    public static final int CONTROL_SHOOTING_MODE_SELECTIVE_FOCUS = 6;
    public static final int CONTROL_SHOOTING_MODE_HDR = 7;
    @Deprecated
    public static final int CONTROL_SHOOTING_MODE_NIGHT = 8;
    public static final int CONTROL_SHOOTING_MODE_FOOD = 9;
    @Deprecated
    public static final int CONTROL_SHOOTING_MODE_DUAL_PIP = 10;
    @Deprecated
    public static final int CONTROL_SHOOTING_MODE_ANTIFOG = 11;
    @Deprecated
    public static final int CONTROL_SHOOTING_MODE_WIDE_SELFIE = 12;
    public static final int CONTROL_SHOOTING_MODE_SLOW_MOTION_VIDEO = 13;
    @Deprecated
    public static final int CONTROL_SHOOTING_MODE_INTERACTIVE = 14;
    public static final int CONTROL_SHOOTING_MODE_SPORTS = 15;
    public static final int CONTROL_SHOOTING_MODE_HYPER_MOTION_VIDEO = 16;
    @Deprecated
    public static final int CONTROL_SHOOTING_MODE_ANIMATED_GIF = 17;
    public static final int CONTROL_SHOOTING_MODE_COLOR_IRIS = 18;
    @Deprecated
    public static final int CONTROL_SHOOTING_MODE_AQUA_SCENE = 19;
    public static final int CONTROL_SHOOTING_MODE_SSM_VIDEO = 20;
    public static final int CONTROL_SHOOTING_MODE_DUAL_BOKEH = 21;
    public static final int CONTROL_SHOOTING_MODE_FACE_LOCK = 22;
    public static final int CONTROL_SHOOTING_MODE_MULTI_BIOMETRIC = 23;
    public static final int CONTROL_SHOOTING_MODE_STICKER = 24;
    public static final int CONTROL_SHOOTING_MODE_SINGLE_BOKEH = 25;
    @Deprecated
    public static final int CONTROL_SHOOTING_MODE_LABS = 26;
    public static final int CONTROL_SHOOTING_MODE_REAR_CAM_SELFIE = 27;
    public static final int CONTROL_SHOOTING_MODE_BOKEH_VIDEO = 28;
    public static final int CONTROL_SHOOTING_MODE_INSTAGRAM_PHOTO = 29;
    public static final int CONTROL_SHOOTING_MODE_ILLUMINANCE = 30;
    public static final int CONTROL_SHOOTING_MODE_SUPER_NIGHT = 31;
    public static final int CONTROL_SHOOTING_MODE_MULTIVIEW_VIDEO_SINGLE = 32;
    public static final int CONTROL_SHOOTING_MODE_ST_REAR = 33;
    public static final int CONTROL_SHOOTING_MODE_ST_FRONT = 34;
    public static final int CONTROL_SHOOTING_MODE_PRO_VIDEO = 35;
    public static final int CONTROL_SHOOTING_MODE_QUICK_TAKE_VIDEO = 36;
    public static final int CONTROL_SHOOTING_MODE_MULTIVIEW_VIDEO_MULTI = 37;
    public static final int CONTROL_SHOOTING_MODE_GALAXY_RAW = 38;

    //scaler.flipMode
    public static final int SCALER_FLIP_MODE_NONE = 0;
    /**
     * HORIZONTAL_VERTICAL at 3 equals HORIZONTAL | VERTICAL (1 | 2), so within 0 to 3 the two
     * directions act as separate bits.
     */
    public static final int SCALER_FLIP_MODE_HORIZONTAL = 1;
    public static final int SCALER_FLIP_MODE_VERTICAL = 2;
    public static final int SCALER_FLIP_MODE_HORIZONTAL_VERTICAL = 3;

    //sensor.sensorFlipMode
    public static final int SENSOR_SENSOR_FLIP_MODE_NONE = 0;
    /**
     * The values 0 to 3 match the scaler flip modes one for one.
     */
    public static final int SENSOR_SENSOR_FLIP_MODE_HORIZONTAL = 1;
    public static final int SENSOR_SENSOR_FLIP_MODE_VERTICAL = 2;
    public static final int SENSOR_SENSOR_FLIP_MODE_HORIZONTAL_VERTICAL = 3;
    /**
     * The PHYSICAL flags use bits 2 and 3 (4 and 8) and do not overlap the 0 to 3 values. For
     * example, HORIZONTAL_VERTICAL | PHYSICAL_VERTICAL = 3 | 8 = 11, and 11 & 3 = 3 gives back the
     * non-physical part.
     */
    public static final int SENSOR_SENSOR_FLIP_MODE_PHYSICAL_HORIZONTAL = 1 << 2;
    public static final int SENSOR_SENSOR_FLIP_MODE_PHYSICAL_VERTICAL = 1 << 3;

    //sensor.sensorInfoPhysicalType
    public static final int SENSOR_INFO_PHYSICAL_TYPE_NORMAL = 0;
    /**
     * Physical sensor types run 0 to 7 with no gaps, and NORMAL is 0.
     */
    public static final int SENSOR_INFO_PHYSICAL_TYPE_MACRO = 1;
    public static final int SENSOR_INFO_PHYSICAL_TYPE_WIDE = 2;
    public static final int SENSOR_INFO_PHYSICAL_TYPE_ULTRA_WIDE = 3;
    public static final int SENSOR_INFO_PHYSICAL_TYPE_TELE = 4;
    public static final int SENSOR_INFO_PHYSICAL_TYPE_TELE_2 = 5;
    public static final int SENSOR_INFO_PHYSICAL_TYPE_UDC = 6;
    public static final int SENSOR_INFO_PHYSICAL_TYPE_UPPER = 7;

    //sensor.sensorGyroState
    public static final int SENSOR_GYRO_STATE_UNKNOWN = -1;
    /**
     * UNKNOWN is -1 rather than 0, so 0 is a real reading (STATIONARY) and an int left at its
     * default of 0 does not mean unknown.
     */
    public static final int SENSOR_GYRO_STATE_STATIONARY = 0;
    public static final int SENSOR_GYRO_STATE_MOVING = 1;

    //control.zoomLockState
    public static final int CONTROL_ZOOM_LOCK_STATE_INACTIVE = 0;
    /**
     * Lock states run 0 to 2; ACTIVE at 1 comes before LOCKED at 2.
     */
    public static final int CONTROL_ZOOM_LOCK_STATE_ACTIVE = 1;
    public static final int CONTROL_ZOOM_LOCK_STATE_LOCKED = 2;

    //control.zoomLockTrigger
    public static final int CONTROL_ZOOM_LOCK_TRIGGER_IDLE = 0;
    /**
     * Triggers run 0 to 2, with IDLE at 0.
     */
    public static final int CONTROL_ZOOM_LOCK_TRIGGER_START = 1;
    public static final int CONTROL_ZOOM_LOCK_TRIGGER_CANCEL = 2;

    /**
     * Actions run 0 to 5. MANUAL_FOCUSING at 2 sits between plain ZOOMING at 1 and the three
     * ZOOMING_JUMP values at 3 to 5, so the zooming actions do not form a contiguous range.
     */
    public static final int CONTROL_TRANSIENT_ACTION_OFF = 0;
    public static final int CONTROL_TRANSIENT_ACTION_ZOOMING = 1;
    public static final int CONTROL_TRANSIENT_ACTION_MANUAL_FOCUSING = 2;
    public static final int CONTROL_TRANSIENT_ACTION_ZOOMING_JUMP_UW = 3;
    public static final int CONTROL_TRANSIENT_ACTION_ZOOMING_JUMP_WIDE = 4;
    public static final int CONTROL_TRANSIENT_ACTION_ZOOMING_JUMP_TELE = 5;

    public static final int CONTROL_TRANSIENT_CAPTURE_ACTION_OFF = 0;
    public static final int CONTROL_TRANSIENT_CAPTURE_ACTION_FAST_CAPTURE = 1;

    //control.stillCaptureOrientation
    public static final int CONTROL_STILL_CAPTURE_NORMAL = 0;
    public static final int CONTROL_STILL_CAPTURE_BLURRED = 1;

    //control.deviceState
    public static final int CONTROL_DEVICE_STATE_NONE = 0;
    /**
     * NONE is 0, and BACK_COVERED, FRONT_COVERED and FOLDED are 1, 2 and 4, leaving 3 unused.
     * Being distinct powers of two, a combined value such as BACK_COVERED | FOLDED = 5 can be
     * taken apart with (state & flag) != 0.
     */
    public static final int CONTROL_DEVICE_STATE_BACK_COVERED = 1;
    public static final int CONTROL_DEVICE_STATE_FRONT_COVERED = 2;
    public static final int CONTROL_DEVICE_STATE_FOLDED = 4;

    //samsung.control.availableFeatures.
    public static final int CONTROL_AVAILABLE_FEATURE_FRC_SSM = 10;
    /**
     * This second block of feature ids is not in numeric order and interleaves with the first: 4
     * is here while 3 and 5 are there, and 49 is here while 48 is there.
     */
    public static final int CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_INFO = 11;
    public static final int CONTROL_AVAILABLE_FEATURE_BOKEH = 4;
    public static final int CONTROL_AVAILABLE_FEATURE_LENS_SUGGESTION = 39;
    public static final int CONTROL_AVAILABLE_FEATURE_FOLDABLE = 40;
    public static final int CONTROL_AVAILABLE_FEATURE_AE_PRIORITY_MODE = 41;
    public static final int CONTROL_AVAILABLE_FEATURE_NEED_RECORD_PRE_ALLOC = 42;
    public static final int CONTROL_AVAILABLE_FEATURE_ZOOM_LOCK = 43;
    public static final int CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTI_TIMESTAMP = 44;
    public static final int CONTROL_AVAILABLE_FEATURE_FACE_UNLOCK_PRE_OPEN = 45;
    @Deprecated
    public static final int CONTROL_AVAILABLE_FEATURE_DYNAMIC_VIEWING = 46;
    public static final int CONTROL_AVAILABLE_FEATURE_EVENT_FINDER = 47;
    public static final int CONTROL_AVAILABLE_FEATURE_BOKEH_NIGHT = 51;
    public static final int CONTROL_AVAILABLE_FEATURE_HAND_GESTURE = 49;
    public static final int CONTROL_AVAILABLE_FEATURE_PHOTO_PREVIEW_VDIS = 34;
    public static final int CONTROL_AVAILABLE_FEATURE_SUPPORT_LITE_NIGHT_IN_SELFIE_MODE = 52;
    public static final int CONTROL_AVAILABLE_FEATURE_NO_FIRST_SET_PARAM = 54;
    public static final int CONTROL_AVAILABLE_FEATURE_THIRD_PICTURE_CONFIG = 55;
    public static final int CONTROL_AVAILABLE_FEATURE_VALID_IMAGE_REGION_PRIORITY = 53;
    @Deprecated
    public static final int CONTROL_AVAILABLE_FEATURE_STP_SUPPORT_PARTIAL_CAPTURE = 38;
    public static final int CONTROL_AVAILABLE_FEATURE_STP_SUPPORT_YUV_CAPTURE_ONLY = 35;
    public static final int CONTROL_AVAILABLE_FEATURE_SUB_PREVIEW_CB_USE_REQUEST_SAMPLING = 57;
    public static final int CONTROL_AVAILABLE_FEATURE_SUPPORT_LITE_NIGHT_IN_AUTO_MODE = 36;
    public static final int CONTROL_AVAILABLE_FEATURE_SSM_NEED_SYNC_CANCEL_IN_AUTO_MODE = 37;

    public static final int CONTROL_AVAILABLE_FEATURE_VIDEO_BOKEH = 17;
    public static final int CONTROL_AVAILABLE_FEATURE_VIDEO_FUNCTION_NEED_YUV_SNAP = 18;
    public static final int CONTROL_AVAILABLE_FEATURE_SENSOR_CROP = 15;
    public static final int CONTROL_AVAILABLE_FEATURE_NO_PREVIEW_VIDEO_SNAP = 16;
    public static final int CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_SHOT = 14;

    public static final int CONTROL_AVAILABLE_FEATURE_PERSONAL_PRESET = 26;
    public static final int CONTROL_AVAILABLE_FEATURE_DYNAMIC_FOV = 28;
    public static final int CONTROL_AVAILABLE_FEATURE_SW_SUPER_VIDEO_STABILIZATION = 29;
    public static final int CONTROL_AVAILABLE_FEATURE_3A_EXTRA_INFO = 30;
    @Deprecated
    public static final int CONTROL_AVAILABLE_FEATURE_STP_SECOND_PICTURE_CONFIG = 31;

    public static final int CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_PPP = 23;
    public static final int CONTROL_AVAILABLE_FEATURE_SCENE_DETECT_IN_HAL = 24;
    public static final int CONTROL_AVAILABLE_FEATURE_SUB_PREVIEW_CB = 25;
    public static final int CONTROL_AVAILABLE_FEATURE_BODY_BEAUTY = 19;

    public static final int CONTROL_AVAILABLE_FEATURE_RAW_SUPER_RESOLUTION = 50;
    public static final int CONTROL_AVAILABLE_FEATURE_SINGLE_CAM_SUPPORT_MULTI_RAW_STREAM = 32;
    public static final int CONTROL_AVAILABLE_FEATURE_SMOOTH_ZOOM = 33;
    public static final int CONTROL_AVAILABLE_FEATURE_VIDEO_PREVIEW_CB = 21;
    public static final int CONTROL_AVAILABLE_FEATURE_MAX_RAW_SIZE_ONLY = 22;
    public static final int CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_DEVICE_INFO = 27;
    public static final int CONTROL_AVAILABLE_FEATURE_SECOND_PICTURE_CONFIG = 20;
    public static final int CONTROL_AVAILABLE_FEATURE_STILL_CAPTURE_ANALYSIS = 60;
    public static final int CONTROL_AVAILABLE_FEATURE_SYSTEM_TRANSIENT_ZOOMING = 58;

    public static final int CONTROL_AVAILABLE_FEATURE_UDC = 56;

    /**
     * Test states run 0 to 3: NONE, CHECKING, then two DONE results. The feature id at 100
     * declared with them belongs to the feature list, not to these states.
     */
    public static final int CONTROL_FACTORY_DRAM_TEST_STATE_NONE = 0;
    public static final int CONTROL_FACTORY_DRAM_TEST_STATE_CHECKING = 1;
    public static final int CONTROL_FACTORY_DRAM_TEST_STATE_DONE_FAIL = 2;
    public static final int CONTROL_FACTORY_DRAM_TEST_STATE_DONE_SUCCESS = 3;
    public static final int CONTROL_AVAILABLE_FEATURE_FACTORY_DRAM_TEST = 100;

    /**
     * Metering modes 0 to 4 are here. WEIGHTED_SPOT and WEIGHTED_MATRIX at 5 and 6 are declared
     * further down, with 6 ahead of 5.
     */
    public static final int CONTROL_METERING_MODE_CENTER = 0;
    public static final int CONTROL_METERING_MODE_SPOT = 1;
    public static final int CONTROL_METERING_MODE_MATRIX = 2;
    public static final int CONTROL_METERING_MODE_MANUAL = 3;
    public static final int CONTROL_METERING_MODE_WEIGHTED_CENTER = 4;

    // control.lensDistortionCorrectionMode
    public static final int CONTROL_LENS_DISTORTION_CORRECTION_MODE_OFF = 0;
    public static final int CONTROL_LENS_DISTORTION_CORRECTION_MODE_ON = 1;

    // control.touchAEResult
    public static final int CONTROL_TOUCH_AE_STATE_SEARCHING = 0;
    /**
     * Touch AE states run 0 to 2, with SEARCHING at 0.
     */
    public static final int CONTROL_TOUCH_AE_STATE_DONE = 1;
    public static final int CONTROL_TOUCH_AE_STATE_BV_CHANGED = 2;

    // control.rangeSensorAFMode
    public static final int CONTROL_RANGE_SENSOR_MODE_AUTO = 0;
    /**
     * AUTO takes 0, so ON is 1 and OFF is 2. Unlike, for example, CONTROL_LIVE_HDR_MODE_OFF, this
     * OFF is not the zero value.
     */
    public static final int CONTROL_RANGE_SENSOR_MODE_ON = 1;
    public static final int CONTROL_RANGE_SENSOR_MODE_OFF = 2;

    public static final int CONTROL_METERING_MODE_WEIGHTED_MATRIX = 6;
    public static final int CONTROL_METERING_MODE_WEIGHTED_SPOT = 5;

    public static final int CONTROL_MULTI_AF_MODE_OFF = 0;
    public static final int CONTROL_MULTI_AF_MODE_ON = 1;

    public static final int CONTROL_PAF_MODE_OFF = 0;
    public static final int CONTROL_PAF_MODE_ON = 1;

    /**
     * UNDEFINED at 0 and IDLE at 1 are different states, and TEMP_LOST at 3 comes just before LOST
     * at 4.
     */
    public static final int CONTROL_OBJECT_TRACKING_STATE_UNDEFINED = 0;
    public static final int CONTROL_OBJECT_TRACKING_STATE_IDLE = 1;
    public static final int CONTROL_OBJECT_TRACKING_STATE_OK = 2;
    public static final int CONTROL_OBJECT_TRACKING_STATE_TEMP_LOST = 3;
    public static final int CONTROL_OBJECT_TRACKING_STATE_LOST = 4;

    /**
     * There are three families: 0 to 5 from 4X_AUTO, 10 to 15 from 5X_AUTO, and 98 to 100 for
     * night. Each family starts with its AUTO entry, and the unused numbers between families must
     * not be treated as speeds.
     */
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_4X_AUTO = 0;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_4X = 1;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_8X = 2;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_16X = 3;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_32X = 4;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_64X = 5;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_5X_AUTO = 10;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_5X = 11;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_10X = 12;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_15X = 13;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_30X = 14;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_60X = 15;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_NIGHT_AUTO = 98;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_NIGHT_15X = 99;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_NIGHT_45X = 100;

    /**
     * Top-level video modes step by ten, from OFF at 0 to BEAUTY at 50. VDIS, BOKEH, SEGMENTATION
     * and AUTO_FRAMING each have a sub-mode group below, numbered from 0 where 0 is OFF.
     */
    public static final int UNIHAL_VIDEO_MODE_OFF = 0;
    public static final int UNIHAL_VIDEO_MODE_VDIS = 10;
    public static final int UNIHAL_VIDEO_MODE_BOKEH = 20;
    public static final int UNIHAL_VIDEO_MODE_SEGMENTATION = 30;
    public static final int UNIHAL_VIDEO_MODE_AUTO_FRAMING = 40;
    public static final int UNIHAL_VIDEO_MODE_BEAUTY = 50;

    public static final int UNIHAL_VIDEO_VDIS_MODE_OFF = 0;
    public static final int UNIHAL_VIDEO_VDIS_MODE_ON = 1;

    public static final int UNIHAL_VIDEO_BOKEH_MODE_OFF = 0;
    /**
     * Bokeh sub-modes run 1 to 4 above OFF at 0.
     */
    public static final int UNIHAL_VIDEO_BOKEH_MODE_BLUR = 1;
    public static final int UNIHAL_VIDEO_BOKEH_MODE_BIGCIRCLE = 2;
    public static final int UNIHAL_VIDEO_BOKEH_MODE_COLORPOINT = 3;
    public static final int UNIHAL_VIDEO_BOKEH_MODE_GLITCH = 4;

    public static final int UNIHAL_VIDEO_SEGMENTATION_MODE_OFF = 0;
    /**
     * Segmentation sub-modes run 1 to 4 above OFF at 0.
     */
    public static final int UNIHAL_VIDEO_SEGMENTATION_MODE_COLOR = 1;
    public static final int UNIHAL_VIDEO_SEGMENTATION_MODE_COLOR_PICKER = 2;
    public static final int UNIHAL_VIDEO_SEGMENTATION_MODE_BLUR = 3;
    public static final int UNIHAL_VIDEO_SEGMENTATION_MODE_BACKGROUND = 4;

    public static final int UNIHAL_VIDEO_AUTO_FRAMING_MODE_OFF = 0;
    public static final int UNIHAL_VIDEO_AUTO_FRAMING_MODE_ON = 1;

    /**
     * NONE is 0, and AUTO_TRACKING is the only extra mode at 1.
     */
    public static final int CONTROL_RECORDING_EXTRA_MODE_NONE = 0;
    public static final int CONTROL_RECORDING_EXTRA_MODE_AUTO_TRACKING = 1;

    public static final int CONTROL_REPEATING_REQUEST_HINT_NONE = 0;
    /**
     * Repeating request hints form a bit set: USING_GPU is bit 0 (0x0001) and NONE is 0.
     */
    public static final int CONTROL_REPEATING_REQUEST_HINT_USING_GPU = 0x0001;

    /**
     * These states follow the object tracking states, without a TEMP_LOST: UNDEFINED, IDLE, OK and
     * LOST at 0 to 3.
     */
    public static final int CONTROL_MULTIVIEW_CROP_ROI_STATE_UNDEFINED = 0;
    public static final int CONTROL_MULTIVIEW_CROP_ROI_STATE_IDLE = 1;
    public static final int CONTROL_MULTIVIEW_CROP_ROI_STATE_OK = 2;
    public static final int CONTROL_MULTIVIEW_CROP_ROI_STATE_LOST = 3;

    /**
     * Mode, state and condition each use 0 for off, none or unavailable and 1 for UW_AUTO. The
     * three groups share numbers but describe different things.
     */
    public static final int CONTROL_ADAPTIVE_LENS_MODE_OFF = 0;
    public static final int CONTROL_ADAPTIVE_LENS_MODE_ON_UW_AUTO = 1;

    public static final int CONTROL_ADAPTIVE_LENS_MODE_STATE_NONE = 0;
    public static final int CONTROL_ADAPTIVE_LENS_MODE_STATE_DONE_UW_AUTO = 1;

    public static final int CONTROL_ADAPTIVE_LENS_CONDITION_UNAVAILABLE = 0;
    public static final int CONTROL_ADAPTIVE_LENS_CONDITION_AVAILABLE_UW_AUTO = 1;

    // Bit flags for the UniHAL enable mode
    public static final int CONTROL_UNIHAL_ENABLE_MODE_NONE = 0;
    /**
     * These are bits, unrelated to the UNIHAL_VIDEO_MODE values above: BEAUTY is 2 here but 50
     * there. For example, SEGMENTATION | HDR = 1 | 4 = 5.
     */
    public static final int CONTROL_UNIHAL_ENABLE_MODE_SEGMENTATION = 1;
    public static final int CONTROL_UNIHAL_ENABLE_MODE_BEAUTY = 1 << 1;
    public static final int CONTROL_UNIHAL_ENABLE_MODE_HDR = 1 << 2;
    public static final int CONTROL_UNIHAL_ENABLE_MODE_AUTO_FRAMING = 1 << 3;

    public static final int CONTROL_HAND_GESTURE_MODE_OFF = 0;
    public static final int CONTROL_HAND_GESTURE_MODE_ON = 1;

    /**
     * Gesture types 0 and 1 choose photo or video, and are separate from the on/off mode values
     * just above.
     */
    public static final int CONTROL_HAND_GESTURE_TYPE_PALM_PHOTO = 0;
    public static final int CONTROL_HAND_GESTURE_TYPE_PALM_VIDEO = 1;

    public static final int CONTROL_EVENT_FINDER_MODE_OFF = 0;
    public static final int CONTROL_EVENT_FINDER_MODE_ON = 1;

    /**
     * Positions 0 to 6 in the body beauty parameter array, with WHOLE at 0 ahead of the body
     * parts. A read at LONG_LEGS needs at least seven elements.
     */
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_WHOLE = 0;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_HEAD = 1;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_SHOULDER = 2;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_WAIST = 3;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_HIP = 4;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_LEGS = 5;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_LONG_LEGS = 6;

    public static final int CONTROL_LENS_SUGGESTION_NONE = 0;
    public static final int CONTROL_LENS_SUGGESTION_MACRO = 1;

    /**
     * These are sequential values written in hex, not flags. LLS_ONLY (0x03) equals FULL |
     * HDR_ONLY numerically, so testing with a mask would confuse them; compare whole values
     * instead.
     */
    public static final int CONTROL_LIGHT_CONDITION_ENABLE_MODE_SIMPLE = 0x00;
    public static final int CONTROL_LIGHT_CONDITION_ENABLE_MODE_FULL = 0x01;
    public static final int CONTROL_LIGHT_CONDITION_ENABLE_MODE_HDR_ONLY = 0x02;
    public static final int CONTROL_LIGHT_CONDITION_ENABLE_MODE_LLS_ONLY = 0x03;
    public static final int CONTROL_LIGHT_CONDITION_ENABLE_MODE_SINGLE_ONLY = 0x04;

}
