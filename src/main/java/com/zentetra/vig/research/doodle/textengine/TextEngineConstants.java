/*
 * Holds shared tuning values for the text engine; the private constructor throws, so the class is
 * never instantiated. TextAttributes takes the min/max scale and extrusion as its default clamping
 * bounds. It also uses TEXT_MIN_DELTA_SCALE as the threshold for ignoring scale and extrusion
 * factors. TEXT_DEPTH equals TextAttributes' default draw distance.
 */
package com.zentetra.vig.research.doodle.textengine;

public class TextEngineConstants {

    public static final float LOW_SAMPLING_RATE = 1.0f;
    public static final float MEDIUM_SAMPLING_RATE = 0.75f;
    public static final float HIGH_SAMPLING_RATE = 0.5f;

    public static final int SAMPLING_SLAB_1 = 33;
    public static final int SAMPLING_SLAB_2 = 66;

    public static final float SAMPLING_RATIO = 0.04f;

    public static final float EXTRUSION_PARAMETER = 8.0f;
    public static final float FLAT_EXTRUSION_PARAMETER = 200.0f;

    public static final String DIR_NAME = "_Font23D";
    public static final String DEBUG_MODE = "debug";

    public static final float DEFAULT_LINE_SPACE_VALUE = 15.0f;

    public static final float TEXT_DEPTH = 0.45f;
    public static final float TEXT_MIN_SCALE = 0.4f;
    public static final float TEXT_MAX_SCALE = 4.0f;
    public static final float TEXT_MIN_EXTRUSION = 0.4f;
    public static final float TEXT_MAX_EXTRUSION = 4.0f;
    public static final float TEXT_DEFAULT_EXTRUSION = 1.0f;
    public static final float TEXT_DEFAULT_SCALE = 1.0f;
    /**
     * Compared against the magnitude of a multiplicative factor, so it filters near-zero factors
     * rather than small changes.
     */
    public static final float TEXT_MIN_DELTA_SCALE = 0.0001f;

    public static final float DEFAULT_TEXT_SCALE_FACTOR = 1.0f;

    public static final float MODEL_TO_WORLD_ROTATION_ANGLE = -180.0f;

    public static final float TEXTURE_REPEAT_RATE_X = 1.0f;
    public static final float TEXTURE_REPEAT_RATE_Y = 3.0f;

    /**
     * Throwing blocks instantiation even when the constructor is reached through reflection.
     */
    private TextEngineConstants() {
        throw new IllegalStateException("Utility class");
    }

}
