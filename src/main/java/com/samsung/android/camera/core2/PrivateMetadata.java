/*
 * Names integer codes for the modes, commands, error codes and states of camera features such as
 * face landmarks, QR detection, panorama, scene detection, bokeh and human tracking. Every int
 * field is implicitly public static final and a compile-time constant, so other classes copy its
 * value when they are compiled and must be recompiled if it changes. Each of the three enums pairs
 * a constant with an explicit int that getValue returns.
 */
package com.samsung.android.camera.core2;

/**
 * PrivateMetadata class
 */
public interface PrivateMetadata {
    /**
     * compositionguide
     */
    @SuppressWarnings("unused")
    enum CompositionGuideMode {
        /**
         * getValue differs from ordinal here: MODE_LITE.ordinal() is 1 but MODE_LITE.getValue() is
         * 0, and MODE_NONE yields -1. Code that sends a mode number must therefore use getValue.
         */
        MODE_NONE(-1), MODE_LITE(0), MODE_NORMAL(1);
        int value;

        CompositionGuideMode(int mode) {
            this.value = mode;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * compositionguide
     */
    enum CompositionGuideCommand {
        /**
         * Values start at 1, so COMMAND_RESET.getValue() is 1 while its ordinal is 0.
         */
        COMMAND_RESET(1), COMMAND_CHECK_STABLE_TO_RESET(2);

        int value;

        CompositionGuideCommand(int command) {
            value = command;
        }

        public int getValue() {
            return value;
        }
    }

    enum LabsCaptureMode {
        /**
         * Values and ordinals both run 0, 1, 2 here. Inserting a constant before MODE_SMART_SCAN
         * would shift its ordinal but leave its getValue result unchanged.
         */
        MODE_NONE(0), MODE_STAR_EFFECT(1), MODE_SMART_SCAN(2);

        int value;

        LabsCaptureMode(int mode) {
            value = mode;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Landmark modes run 0 to 5 here and continue at 6 to 9 further down, covering 0 through 9
     * with no gaps.
     */
    int FACE_LANDMARK_MODE_EMOJI = 0;
    int FACE_LANDMARK_MODE_DOODLE = 1;
    int FACE_LANDMARK_MODE_BEAUTY_PREV = 2;
    int FACE_LANDMARK_MODE_BEAUTY_CAPT = 3;
    int FACE_LANDMARK_MODE_FACE_CLUSTER = 4;
    int FACE_LANDMARK_MODE_STICKER = 5;

    /**
     * Landmark and alignment types both use 0 and 1, and other groups also reuse 0 and -1, so an
     * int alone does not show which group it belongs to.
     */
    int FACE_LANDMARK_TYPE_2D = 0;
    int FACE_LANDMARK_TYPE_3D = 1;
    int FACE_ALIGNMENT_TYPE_2D = 0;
    int FACE_ALIGNMENT_TYPE_3D = 1;

    int QR_CODE_DETECTION_MODE_BARCODE_AND_QR = 0;
    int QR_CODE_DETECTION_MODE_BARCODE = 1;
    int QR_CODE_DETECTION_MODE_QR = 2;
    int QR_CODE_DETECTION_MODE_QR_AND_DMC = 3;

    int QR_CODE_DETECTION_ERROR_ENGINE_FAIL = -1;
    int QR_CODE_DETECTION_ERROR_CORRECTION_FAILED = -2;
    int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_MODE = -3;
    int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_FORMAT = -4;
    int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_VERSION = -5;
    int QR_CODE_DETECTION_ERROR_INCOMPATIBLE_IMAGE_BUFFER = -6;
    int QR_CODE_DETECTION_ERROR_INCOMPATIBLE_CANT_DECODE = -7;

    int PALM_DETECTION_MODE_OFF = 0;
    int PALM_DETECTION_MODE_IDLE = 1;
    int PALM_DETECTION_MODE_ACTIVE = 2;

    int PANORAMA_ERROR_STITCHING = 0;
    int PANORAMA_ERROR_NO_DIRECTION = 1;
    int PANORAMA_ERROR_TRACING = 2;
    int PANORAMA_ERROR_REACHED_MAX_FRAME_COUNT = 3;
    int PANORAMA_ERROR_NOT_ENOUGH_STORAGE = 4;
    int PANORAMA_ERROR_UNKNOWN = -1;

    /**
     * The directions other than UNKNOWN are distinct powers of two, so they combine and test
     * bitwise: RIGHT | UP is 5, and (5 & PANORAMA_DIRECTION_LEFT) is 0.
     */
    int PANORAMA_DIRECTION_UNKNOWN = 0;
    int PANORAMA_DIRECTION_RIGHT = 1;
    int PANORAMA_DIRECTION_LEFT = 2;
    int PANORAMA_DIRECTION_UP = 4;
    int PANORAMA_DIRECTION_DOWN = 8;

    int SCENE_DETECTION_MODE_OFF = 0;
    int SCENE_DETECTION_MODE_NORMAL = 1;
    int SCENE_DETECTION_MODE_LITE = 2;
    int SCENE_DETECTION_MODE_FUSION = 3;

    int INTELLIGENT_GUIDE_NONE = 0;
    int INTELLIGENT_GUIDE_DEVICE_SHAKEN = 1;
    int INTELLIGENT_GUIDE_DIRTY_LENS = 2;
    int INTELLIGENT_GUIDE_CLOSED_EYES = 3;
    int INTELLIGENT_GUIDE_BLURRED_FACE = 4;
    int INTELLIGENT_GUIDE_BACK_LIGHT = 5;

    /**
     * These codes are not contiguous and not declared in numeric order (41 comes before 31 and
     * 21), so a switch has to list each constant by name.
     */
    int CONTROL_BOKEH_STATE_SUCCESS = 0;
    int CONTROL_BOKEH_STATE_ERROR_INVALID_DEPTH = 1;
    int CONTROL_BOKEH_STATE_ERROR_DISTANCE_TOO_FAR = 11;
    int CONTROL_BOKEH_STATE_ERROR_DISTANCE_TOO_CLOSE = 12;
    int CONTROL_BOKEH_STATE_ERROR_NO_FACE_DETECTED = 41;
    int CONTROL_BOKEH_STATE_ERROR_LOW_LIGHT_CONDITION = 31;
    int CONTROL_BOKEH_STATE_ERROR_LENS_PARTIALLY_COVERED = 21;
    int CONTROL_BOKEH_STATE_CAPTURE_PROCESSING_SUCCESS = 100;
    int CONTROL_BOKEH_STATE_CAPTURE_PROCESSING_FAIL = 101;

    int SINGLE_BOKEH_SPECIAL_EFFECT_BOKEH_LENS = 0;
    int SINGLE_BOKEH_SPECIAL_EFFECT_BOKEH_SPIN = 1;
    int SINGLE_BOKEH_SPECIAL_EFFECT_BOKEH_ZOOM = 2;
    int SINGLE_BOKEH_SPECIAL_EFFECT_VINTAGE_LIGHT = 3;
    int SINGLE_BOKEH_SPECIAL_EFFECT_STAGE_LIGHT = 4;
    int SINGLE_BOKEH_SPECIAL_EFFECT_MONO_TONE = 5;
    int SINGLE_BOKEH_SPECIAL_EFFECT_COLOR_POP = 6;
    int SINGLE_BOKEH_SPECIAL_EFFECT_GLITCH = 8;
    int SINGLE_BOKEH_SPECIAL_EFFECT_ARTIFY_PICASSO = 9;
    int SINGLE_BOKEH_SPECIAL_EFFECT_BIG_BOKEH = 10;
    int SINGLE_BOKEH_SPECIAL_EFFECT_STUDIO_LIGHT = 11;
    int SINGLE_BOKEH_SPECIAL_EFFECT_COLOR_PICKER = 20;
    int SINGLE_BOKEH_SPECIAL_EFFECT_HIGHLOW_KEY = 21;
    int SINGLE_BOKEH_SPECIAL_EFFECT_HIGH_KEY = 22;
    int SINGLE_BOKEH_SPECIAL_EFFECT_LOW_KEY = 23;

    int FILTER_MODE_NONE = 0;
    int FILTER_MODE_BASIC = 100;
    int FILTER_MODE_USER_GENERATED = 102;

    int SINGLE_BOKEH_ERROR_NO_FACE = 2;
    int SINGLE_BOKEH_ERROR_UNKNOWN = 1;

    /**
     * Each tracking mode is one bit from 0x1 to 0x80, so all of them fit in a byte. FACE | HAND is
     * 0x5, and (0x5 & HUMAN_TRACKING_MODE_BODY) is 0.
     */
    int HUMAN_TRACKING_MODE_FACE = 0x1;
    int HUMAN_TRACKING_MODE_BODY = 0x2;
    int HUMAN_TRACKING_MODE_HAND = 0x4;
    int HUMAN_TRACKING_MODE_SEGMENT = 0x8;
    int HUMAN_TRACKING_MODE_GESTURE = 0x10;
    int HUMAN_TRACKING_MODE_TRS = 0x20;
    int HUMAN_TRACKING_MODE_MOUTH = 0x40;
    int HUMAN_TRACKING_MODE_FACE2D = 0x80;


    int FACIAL_ATTRIBUTE_ERROR_ENGINE_FAIL = -1;
    int FACIAL_ATTRIBUTE_ERROR_UNRECOGNIZED_MODE = -2;
    int FACIAL_ATTRIBUTE_ERROR_INCOMPATIBLE_IMAGE_BUFFER = -3;

    int FACE_LANDMARK_MODE_BESTPHOTO = 6;
    int FACE_LANDMARK_MODE_FACE_CLUSTER_122PT = 7;
    int FACE_LANDMARK_MODE_BESTPHOTO_TRACKING = 8;
    int FACE_LANDMARK_MODE_FACE_CLUSTER_122PT_TRACKING = 9;

    /**
     * These deprecated values are still compile-time constants, so code that uses them compiles
     * with a deprecation warning. The DeprecatedIsStillUsed suppression silences the warning on
     * the declarations themselves. The errors are negative, and OUTFOCUS_ERR_NONE is 0.
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    int OUTFOCUS_ERR_AF = -1;
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    int OUTFOCUS_ERR_INF = -2;
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    int OUTFOCUS_ERR_SEGMENTATION = -3;
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    int OUTFOCUS_ERR_SAVE_DATA = -4;
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    int OUTFOCUS_ERR_NONE = 0;
}
