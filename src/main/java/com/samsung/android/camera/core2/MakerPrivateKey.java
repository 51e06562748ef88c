/*
 * Declares a fixed set of typed private metadata keys. Each key pairs a string name with an ID
 * enum constant that carries an int code. The type argument on each constant says what value type
 * goes with that key, but only the compiler sees it: equals, hashCode and toString never look at
 * it. The constructor is private, so the static constants below are the only instances the shown
 * code creates. Two keys are equal when both their name and their ID match. The hash is built from
 * the same two fields, so keys behave consistently in hash-based maps and sets.
 */
package com.samsung.android.camera.core2;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Pair;

import com.samsung.android.camera.core2.container.FRFeatureDataRequest;

import java.util.Locale;
import java.util.Objects;

/**
 * No field or method uses T. A MakerPrivateKey<Integer> and a MakerPrivateKey<Boolean> therefore
 * differ only in how the compiler checks the code that names them.
 */
public final class MakerPrivateKey<T> implements PrivateMetadata
{
    /**
     * Each constant is built once, at class initialisation, from a name string and the ID constant
     * with the same identifier. The name is what toString prints, and equals compares it together
     * with the ID.
     */
    public static final MakerPrivateKey<Integer> DEVICE_ORIENTATION =
            new MakerPrivateKey<>("device_orientation", ID.DEVICE_ORIENTATION);
    public static final MakerPrivateKey<LabsCaptureMode> LABS_CAPTURE_MODE =
            new MakerPrivateKey<>("labs_capture_mode", ID.LABS_CAPTURE_MODE);
    public static final MakerPrivateKey<Boolean> DISABLE_PREVIEW_SURFACE_UPDATING =
            new MakerPrivateKey<>("disable_preview_surface_updating", ID.DISABLE_PREVIEW_SURFACE_UPDATING);
    /**
     * The value type is FrameRate, nested in PublicMetadata, so this key carries a structured rate
     * rather than a plain number.
     */
    public static final MakerPrivateKey<PublicMetadata.FrameRate> EXTRA_SURFACE_UPDATING_RATE =
            new MakerPrivateKey<>("EXTRA_SURFACE_UPDATING_RATE", ID.EXTRA_SURFACE_UPDATING_RATE);

    /* Samsung Beauty**/
    public static final MakerPrivateKey<Integer> BEAUTY_BRIGHTEN_LEVEL =
            new MakerPrivateKey<>("beauty_brighten_level", ID.BEAUTY_BRIGHTEN_LEVEL);
    /**
     * The beauty group's ID codes run from 10 to 31 without a gap. This key and the enable keys
     * below take Boolean values, while most of the others in the group take Integer values.
     */
    public static final MakerPrivateKey<Boolean> BEAUTY_EFFECT_IGNORE =
            new MakerPrivateKey<>("beauty_effect_ignore", ID.BEAUTY_EFFECT_IGNORE);
    public static final MakerPrivateKey<Integer> BEAUTY_EYE_ENLARGE_LEVEL =
            new MakerPrivateKey<>("beauty_eye_enlarge_level", ID.BEAUTY_EYE_ENLARGE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_FACE_COLOR_LEVEL =
            new MakerPrivateKey<>("beauty_face_color_level", ID.BEAUTY_FACE_COLOR_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_FACE_RETOUCH_LEVEL =
            new MakerPrivateKey<>("beauty_face_retouch_level", ID.BEAUTY_FACE_RETOUCH_LEVEL);
    /**
     * This beauty key takes an android.graphics.Point, with integer x and y, rather than a number
     * or a flag.
     */
    public static final MakerPrivateKey<Point> BEAUTY_RELIGHT_DIRECTION =
            new MakerPrivateKey<>("beauty_relight_direction", ID.BEAUTY_RELIGHT_DIRECTION);
    public static final MakerPrivateKey<Integer> BEAUTY_RELIGHT_LEVEL =
            new MakerPrivateKey<>("beauty_relight_level", ID.BEAUTY_RELIGHT_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_AUTO_SUPPORT =
            new MakerPrivateKey<>("beauty_reshape_auto_support", ID.BEAUTY_RESHAPE_AUTO_SUPPORT);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_CHEEK_LEVEL =
            new MakerPrivateKey<>("beauty_reshape_cheek_level", ID.BEAUTY_RESHAPE_CHEEK_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_CHIN_LEVEL =
            new MakerPrivateKey<>("beauty_reshape_chin_level", ID.BEAUTY_RESHAPE_CHIN_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_EYE_LEVEL =
            new MakerPrivateKey<>("beauty_reshape_eye_level", ID.BEAUTY_RESHAPE_EYE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_LIP_LEVEL =
            new MakerPrivateKey<>("beauty_reshape_lip_level", ID.BEAUTY_RESHAPE_LIP_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_NOSE_LEVEL =
            new MakerPrivateKey<>("beauty_reshape_nose_level", ID.BEAUTY_RESHAPE_NOSE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_SLIM_FACE_LEVEL =
            new MakerPrivateKey<>("beauty_slim_face_level", ID.BEAUTY_SLIM_FACE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_SMOOTHNESS_LEVEL =
            new MakerPrivateKey<>("beauty_smoothness_level", ID.BEAUTY_SMOOTHNESS_LEVEL);
    public static final MakerPrivateKey<Boolean> ENABLE_BEAUTY_BYPASS =
            new MakerPrivateKey<>("enable_beauty_bypass", ID.ENABLE_BEAUTY_BYPASS);
    public static final MakerPrivateKey<Boolean> ENABLE_BEAUTY_STR =
            new MakerPrivateKey<>("enable_beauty_str", ID.ENABLE_BEAUTY_STR);
    public static final MakerPrivateKey<Boolean> ENABLE_RELIGHT_BEAUTY =
            new MakerPrivateKey<>("enable_relight_beauty", ID.ENABLE_RELIGHT_BEAUTY);
    public static final MakerPrivateKey<Boolean> ENABLE_SMART_BEAUTY =
            new MakerPrivateKey<>("enable_smart_beauty", ID.ENABLE_SMART_BEAUTY);
    public static final MakerPrivateKey<Boolean> ENABLE_SW_FACE_DETECTION =
            new MakerPrivateKey<>("enable_sw_face_detection", ID.ENABLE_SW_FACE_DETECTION);
    public static final MakerPrivateKey<Integer> SMART_BEAUTY_LEVEL =
            new MakerPrivateKey<>("smart_beauty_level", ID.SMART_BEAUTY_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_SELFIE_TONE_MODE =
            new MakerPrivateKey<>("beauty_selfie_tone_mode", ID.BEAUTY_SELFIE_TONE_MODE);

    /**
     * Takes a PointF, so the position uses float coordinates. The relight direction and watermark
     * padding keys use the integer Point instead.
     */
    public static final MakerPrivateKey<PointF> FOOD_SHOT_FOCUS_POSITION =
            new MakerPrivateKey<>("food_shot_focus_position", ID.FOOD_SHOT_FOCUS_POSITION);

    /* Composition guide **/
    public static final MakerPrivateKey<CompositionGuideCommand> COMPOSITION_GUIDE_COMMAND =
            new MakerPrivateKey<>("composition_guide_command", ID.COMPOSITION_GUIDE_COMMAND);
    /**
     * The mode and command keys take the CompositionGuideMode and CompositionGuideCommand types
     * rather than plain integers. The key only records which type the value must have.
     */
    public static final MakerPrivateKey<CompositionGuideMode> COMPOSITION_GUIDE_MODE =
            new MakerPrivateKey<>("composition_guide_mode", ID.COMPOSITION_GUIDE_MODE);
    public static final MakerPrivateKey<Boolean> COMPOSITION_GUIDE_ACTIVATE =
            new MakerPrivateKey<>("composition_guide_activate", ID.COMPOSITION_GUIDE_ACTIVATE);


    /**
     * The name string, "enable_slowmotion_detect", is not the same as the field identifier.
     * Anything that matches keys through getName must use that string, not the field name.
     */
    public static final MakerPrivateKey<Boolean> ENABLE_SLOWMOTION_EVENT_DETECT =
            new MakerPrivateKey<>("enable_slowmotion_detect", ID.ENABLE_SLOWMOTION_EVENT_DETECT);
    public static final MakerPrivateKey<Boolean> SLOWMOTION_EVENT_DETECT_MODE =
            new MakerPrivateKey<>("slowmotion_detect mode", ID.SLOWMOTION_EVENT_DETECT_MODE);

    // Face Alignment
    public static final MakerPrivateKey<Boolean> ENABLE_FACE_ALIGNMENT = new MakerPrivateKey<>("enable_face_alignment",
            ID.ENABLE_FACE_ALIGNMENT);
    public static final MakerPrivateKey<Boolean> ENABLE_FACE_SHAPE_CORRECTION = new MakerPrivateKey<>
            ("enable_face_shape_correction", ID.ENABLE_FACE_SHAPE_CORRECTION);
    public static final MakerPrivateKey<Integer> FACE_ALIGNMENT_TYPE = new MakerPrivateKey<>
            ("face_alignment_type", ID.FACE_ALIGNMENT_TYPE);

    //Motion Stitching
    public static final MakerPrivateKey<Boolean> ENABLE_MOTION_STITCHING = new MakerPrivateKey<>
            ("enable_motion_stitching", ID.ENABLE_MOTION_STITCHING);

    // Intelligent guide
    public static final MakerPrivateKey<Boolean> ENABLE_INTELLIGENT_GUIDE = new MakerPrivateKey<>
            ("enable_intelligent_guide", ID.ENABLE_INTELLIGENT_GUIDE);

    // Palm Detection
    public static final MakerPrivateKey<Boolean> ENABLE_PALM_DETECTION = new MakerPrivateKey<>
            ("enable_palm_detection", ID.ENABLE_PALM_DETECTION);
    /**
     * Interval keys such as this one take a Long. Nothing in this class fixes a unit for the
     * value.
     */
    public static final MakerPrivateKey<Long> PALM_DETECTION_INTERVAL = new MakerPrivateKey<>
            ("palm_detection_interval", ID.PALM_DETECTION_INTERVAL);
    public static final MakerPrivateKey<Integer> PALM_DETECTION_MODE = new MakerPrivateKey<>
            ("palm_detection_mode", ID.PALM_DETECTION_MODE);

    // Facial Attribute
    public static final MakerPrivateKey<Boolean> ENABLE_FACIAL_ATTRIBUTE = new MakerPrivateKey<>
            ("enable_facial_attribute", ID.ENABLE_FACIAL_ATTRIBUTE);
    public static final MakerPrivateKey<Boolean> FACIAL_ATTRIBUTE_EXPRESSION_MODE = new MakerPrivateKey<>
            ("facial_attribute_expression_mode", ID.FACIAL_ATTRIBUTE_EXPRESSION_MODE);
    public static final MakerPrivateKey<Long> FACIAL_ATTRIBUTE_INTERVAL = new MakerPrivateKey<>
            ("facial_attribute_interval", ID.FACIAL_ATTRIBUTE_INTERVAL);

    public static final MakerPrivateKey<Boolean> ENABLE_HUMAN_TRACKING = new MakerPrivateKey<>
            ("enable_human_tracking", ID.ENABLE_HUMAN_TRACKING);
    public static final MakerPrivateKey<Integer> HUMAN_TRACKING_MODE = new MakerPrivateKey<>
            ("human_tracking_mode", ID.HUMAN_TRACKING_MODE);

    // Filter
    public static final MakerPrivateKey<Pair<String, String>> FILTER_ID =
            new MakerPrivateKey<>("filter_id", ID.FILTER_ID);
    /**
     * FILTER_ID, just above, takes an android.util.Pair of two strings. Intensity and mode take
     * plain integers.
     */
    public static final MakerPrivateKey<Integer> FILTER_INTENSITY =
            new MakerPrivateKey<>("filter_intensity", ID.FILTER_INTENSITY);
    public static final MakerPrivateKey<Integer> FILTER_MODE =
            new MakerPrivateKey<>("filter_mode", ID.FILTER_MODE);

    // QR Code Detection
    public static final MakerPrivateKey<Boolean> ENABLE_QR_CODE_DETECTION =
            new MakerPrivateKey<>("enable_qr_code_detection", ID.ENABLE_QR_CODE_DETECTION);
    public static final MakerPrivateKey<Long> QR_CODE_DETECTION_INTERVAL =
            new MakerPrivateKey<>("qr_code_detection_interval", ID.QR_CODE_DETECTION_INTERVAL);
    public static final MakerPrivateKey<Integer> QR_CODE_DETECTION_MODE =
            new MakerPrivateKey<>("qr_code_detection_mode", ID.QR_CODE_DETECTION_MODE);
    public static final MakerPrivateKey<Boolean> ENABLE_CROPPED_QR_IMG_CB =
            new MakerPrivateKey<>("enable_cropped_qr_img_cb", ID.ENABLE_CROPPED_QR_IMG_CB);

    // Auto Scene Detection
    public static final MakerPrivateKey<Integer> SCENE_DETECTION_MODE =
            new MakerPrivateKey<>("scene_detection_mode", ID.SCENE_DETECTION_MODE);

    // Smart Filter
    public static final MakerPrivateKey<int[]> SUPPORTED_SCENE_MODE =
            new MakerPrivateKey<>("supported_scene_mode", ID.SUPPORTED_SCENE_MODE);

    /**
     * Its ID code is 170, placed between the Smart Filter and single bokeh codes. Each key's code
     * comes from its ID constant, not from where the key is declared here.
     */
    public static final MakerPrivateKey<Boolean> SET_SENSOR_LANDSCAPE =
            new MakerPrivateKey<>("set_sensor_landscape", ID.SET_SENSOR_LANDSCAPE);

    // Single Bokeh
    public static final MakerPrivateKey<Pair<Integer, Integer>> SINGLE_BOKEH_SPECIAL_EFFECT_INFO =
            new MakerPrivateKey<>("single_bokeh_special_effect_info", ID.SINGLE_BOKEH_SPECIAL_EFFECT_INFO);
    /**
     * The effect info key just above takes a Pair of two Integers, while this relight level takes
     * a single Integer.
     */
    public static final MakerPrivateKey<Integer> SINGLE_BOKEH_RELIGHT_LEVEL =
            new MakerPrivateKey<>("single_bokeh_relight_level", ID.SINGLE_BOKEH_RELIGHT_LEVEL);
    //Smart Scan
    public static final MakerPrivateKey<float[]> SMART_SCAN_CORNER =
            new MakerPrivateKey<>("set_smart_scan_corner", ID.SMART_SCAN_CORNER);
    /**
     * The corner key just above takes a float[]. Key identity uses only the name and the ID, never
     * values, so array contents play no part in equals or hashCode.
     */
    public static final MakerPrivateKey<Long> SMART_SCAN_INTERVAL =
            new MakerPrivateKey<>("smart_scan_interval", ID.SMART_SCAN_INTERVAL);

    public static final MakerPrivateKey<Boolean> ENABLE_WATERMARK =
            new MakerPrivateKey<>("enable_water_mark", ID.ENABLE_WATERMARK);
    /**
     * Takes an android.graphics.Bitmap, the only image-typed value among these keys.
     */
    public static final MakerPrivateKey<Bitmap> WATERMARK_IMAGE =
            new MakerPrivateKey<>("water_mark_image", ID.WATERMARK_IMAGE);
    public static final MakerPrivateKey<Point> WATERMARK_PADDING_POSITION =
            new MakerPrivateKey<>("water_mark_padding_position", ID.WATERMARK_PADDING_POSITION);

    /**
     * The two panorama factors take Float values, and their codes are the adjacent 200 and 201.
     */
    public static final MakerPrivateKey<Float> PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR =
            new MakerPrivateKey<>("panorama_horizontal_view_angle_factor", ID.PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR);
    public static final MakerPrivateKey<Float> PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR =
            new MakerPrivateKey<>("panorama_vertical_view_angle_factor", ID.PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR);
    
    /**
     * The city key takes a Long and the weather key an Integer, even though both sit in the same
     * code range (210 and 211).
     */
    public static final MakerPrivateKey<Long> LOCATION_CITY =
            new MakerPrivateKey<>("location_city", ID.LOCATION_CITY);
    public static final MakerPrivateKey<Integer> LOCATION_WEATHER =
            new MakerPrivateKey<>("location_weather", ID.LOCATION_WEATHER);

    //Face Landmark
    public static final MakerPrivateKey<Boolean> ENABLE_FACE_LANDMARK = new MakerPrivateKey<>
            ("enable_face_landmark", ID.ENABLE_FACE_LANDMARK);
    public static final MakerPrivateKey<Integer> FACE_LANDMARK_TYPE = new MakerPrivateKey<>
            ("face_landmark_type", ID.FACE_LANDMARK_TYPE);
    public static final MakerPrivateKey<Integer> FACE_LANDMARK_MODE = new MakerPrivateKey<>
            ("face_landmark_mode", ID.FACE_LANDMARK_MODE);

    public static final MakerPrivateKey<Boolean> ENABLE_MOTION_PHOTO_PPP = new MakerPrivateKey<>
            ("enable_motion_photo_ppp", ID.ENABLE_MOTION_PHOTO_PPP);

    public static final MakerPrivateKey<Boolean> ENABLE_FACE_RECOGNITION =
            new MakerPrivateKey<>("enable_face_recognition", ID.ENABLE_FACE_RECOGNITION);
    /**
     * The value type is FRFeatureDataRequest, the only value type imported from another package of
     * this program.
     */
    public static final MakerPrivateKey<FRFeatureDataRequest> REQUEST_FR_FEATURE_DATA =
            new MakerPrivateKey<>("request_fr_feature_data", ID.REQUEST_FR_FEATURE_DATA);


    /**
     * Fixed at construction. It is read by getName, toString, equals and hashCode.
     */
    private final String mKeyName;
    /**
     * Fixed at construction. It is paired with the name in equals and hashCode.
     */
    private final ID mKeyID;

    /**
     * Only code inside this class can create a key. A null name or ID is not rejected here; equals
     * and hashCode would still run, because Objects.equals and Objects.hash accept nulls.
     */
    private MakerPrivateKey(String keyName, ID keyID)
    {
        mKeyName = keyName;
        mKeyID = keyID;
    }

    /**
     * A constant's ordinal and its code differ. DISABLE_PREVIEW_SURFACE_UPDATING is third in
     * declaration order, so its ordinal is 2, yet its value is 3. Code that needs the number must
     * call getValue, not ordinal().
     */
    public enum ID
    {
        DEVICE_ORIENTATION(0),
        LABS_CAPTURE_MODE(1),
        /**
         * No constant uses code 2. The codes also leave gaps between groups, for example 4 then
         * 10, and 31 then 40.
         */
        DISABLE_PREVIEW_SURFACE_UPDATING(3),
        EXTRA_SURFACE_UPDATING_RATE(4),

        BEAUTY_BRIGHTEN_LEVEL(10),
        BEAUTY_EFFECT_IGNORE(11),
        BEAUTY_EYE_ENLARGE_LEVEL(12),
        BEAUTY_FACE_COLOR_LEVEL(13),
        BEAUTY_FACE_RETOUCH_LEVEL(14),
        BEAUTY_RELIGHT_DIRECTION(15),
        BEAUTY_RELIGHT_LEVEL(16),
        BEAUTY_RESHAPE_AUTO_SUPPORT(17),
        BEAUTY_RESHAPE_CHEEK_LEVEL(18),
        BEAUTY_RESHAPE_CHIN_LEVEL(19),
        BEAUTY_RESHAPE_EYE_LEVEL(20),
        BEAUTY_RESHAPE_LIP_LEVEL(21),
        BEAUTY_RESHAPE_NOSE_LEVEL(22),
        BEAUTY_SLIM_FACE_LEVEL(23),
        BEAUTY_SMOOTHNESS_LEVEL(24),
        ENABLE_BEAUTY_BYPASS(25),
        ENABLE_BEAUTY_STR(26),
        ENABLE_RELIGHT_BEAUTY(27),
        ENABLE_SMART_BEAUTY(28),
        ENABLE_SW_FACE_DETECTION(29),
        SMART_BEAUTY_LEVEL(30),
        BEAUTY_SELFIE_TONE_MODE(31),

        FOOD_SHOT_FOCUS_POSITION(40),

        COMPOSITION_GUIDE_COMMAND(50),
        COMPOSITION_GUIDE_MODE(51),
        COMPOSITION_GUIDE_ACTIVATE(52),
        // Dual bokeh
        DUAL_BOKEH_SPECIAL_EFFECT_INFO(60),
        DUAL_BOKEH_SPECIAL_EFFECT_TYPE(61),

        // SlowMotion
        ENABLE_SLOWMOTION_EVENT_DETECT(70),
        SLOWMOTION_EVENT_DETECT_MODE(71),

        // Face Alignment
        ENABLE_FACE_ALIGNMENT(80),
        ENABLE_FACE_SHAPE_CORRECTION(81),
        FACE_ALIGNMENT_TYPE(82),

        // STICHCING
        ENABLE_MOTION_STITCHING(91),

        // Intelligent guide
        ENABLE_INTELLIGENT_GUIDE(100),

        // Palm Detection
        ENABLE_PALM_DETECTION(110),
        PALM_DETECTION_INTERVAL(111),
        PALM_DETECTION_MODE(112),

        // Facial Attribute
        ENABLE_FACIAL_ATTRIBUTE(120),
        FACIAL_ATTRIBUTE_EXPRESSION_MODE(121),
        FACIAL_ATTRIBUTE_INTERVAL(122),

        // HUMAN TRACKING
        ENABLE_HUMAN_TRACKING(140),
        HUMAN_TRACKING_MODE(141),

        // QR Code Detection
        ENABLE_QR_CODE_DETECTION(150),
        QR_CODE_DETECTION_INTERVAL(151),
        QR_CODE_DETECTION_MODE(152),
        ENABLE_CROPPED_QR_IMG_CB(153),

        // Auto Scene Detection
        SCENE_DETECTION_MODE(160),

        // Smart Filter
        SUPPORTED_SCENE_MODE(161),
        SET_SENSOR_LANDSCAPE(170),
        SINGLE_BOKEH_SPECIAL_EFFECT_INFO(171),
        SINGLE_BOKEH_RELIGHT_LEVEL(172),
        SMART_SCAN_CORNER(180),
        SMART_SCAN_INTERVAL(181),
        ENABLE_WATERMARK(190),
        WATERMARK_IMAGE(191),
        WATERMARK_PADDING_POSITION(192),
        PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR(200),
        PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR(201),
        LOCATION_CITY(210),
        LOCATION_WEATHER(211),
        ANTI_FOG_STRENGTH(220),
        SMART_FILTER_PROCESS_INTERVAL(230),

        ENABLE_FACE_LANDMARK(240),
        FACE_LANDMARK_TYPE(241),
        FACE_LANDMARK_MODE(242),
        ENABLE_MOTION_PHOTO_PPP(250),
        ENABLE_FACE_RECOGNITION(270),
        REQUEST_FR_FEATURE_DATA(271),

        FILTER_ID(280),
        FILTER_INTENSITY(281),
        /**
         * The codes shown are distinct and rise in declaration order, ending at 282. The enum does
         * not check this, so a new constant must be given an unused number by hand for the codes
         * to stay distinct.
         */
        FILTER_MODE(282);

        /**
         * Returns the code passed to the constructor, for example 282 for FILTER_MODE or 0 for
         * DEVICE_ORIENTATION.
         */
        public int getValue() {
            return value;
        }

        /**
         * In the code shown, this is assigned only by the enum constructor below.
         */
        int value;

        /**
         * Enum constructors are implicitly private, so each code comes only from the argument
         * written in the constant list above.
         */
        ID(int enumValue)
        {
            value = enumValue;
        }
    }

    /**
     * Returns the ID this key was built with. Callers that need the int code chain
     * getID().getValue().
     */
    public ID getID()
    {
        return mKeyID;
    }

    /**
     * Returns the name string, which need not match the field identifier. For example,
     * SMART_SCAN_CORNER is named "set_smart_scan_corner".
     */
    public String getName()
    {
        return mKeyName;
    }

    @Override
    public boolean equals(Object other)
    {
        // The superclass is Object, so this is a reference check. Passing the same instance
        // returns true at once, without comparing fields.
        if (super.equals(other))
        {
            return true;
        }

        // instanceof is false for null, so equals(null) falls through to false. It is true for a
        // key with any type argument.
        if (other instanceof MakerPrivateKey)
        {
            // Raw cast: after erasure there is no T to check at run time, so the comparison below
            // ignores the type argument.
            MakerPrivateKey key = (MakerPrivateKey) other;
            // Both fields must match. Two keys with the same ID but different names are unequal,
            // and so are two keys with the same name but different IDs.
            return (Objects.equals(key.mKeyName, mKeyName) && Objects.equals(key.mKeyID, mKeyID));
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal keys always produce equal
        // hashes. The order (ID, then name) changes the resulting number but not that consistency.
        return Objects.hash(mKeyID, mKeyName);
    }

    @Override
    public String toString()
    {
        // Produces the simple class name and the key name, for example
        // "MakerPrivateKey(device_orientation)" for DEVICE_ORIENTATION. The ID is not printed, so
        // keys that share a name print identically.
        return String.format(Locale.UK, "%s(%s)", getClass().getSimpleName(), mKeyName);
    }
}
