/*
 * Shared constants for pen settings: preference key names, default stroke, pen type and text
 * colour index, default colours for the 3D and regular pens, and integer ids for materials and pen
 * types in the nested classes.
 */
package com.samsung.android.spacear.common;

import android.graphics.Color;

public interface PenConstant {
    String PREF_KEY_PEN_TYPE = "pref_pen_type";
    String PREF_KEY_PEN_STROKE = "pref_pen_stroke";
    String PREF_KEY_PEN_SUB_ITEM = "pref_pen_subitem";
    String PREF_KEY_TEXT_COLOR = "pref_text_color";

    int DEFAULT_PEN_STROKE = 10;
    /**
     * Takes its value from PenType.PEN_3D, so the default is 1, and changing that id changes this
     * default too.
     */
    int DEFAULT_PEN_TYPE = PenType.PEN_3D;
    int DEFAULT_TEXT_COLOR_INDEX = 1;

    /**
     * Color.parseColor runs when the interface is first initialised and throws
     * IllegalArgumentException on a malformed string, so a bad literal here fails at class load.
     */
    int DEFAULT_PEN_COLOR_3D = Color.parseColor("#00A82E");
    int DEFAULT_PEN_COLOR_REGULAR = Color.parseColor("#F9423A");

    class Material {

        /**
         * Zero is also the default value of an int field, so an unset material id reads as
         * INVALID.
         */
        public static final int INVALID = 0;
        public static final int GLASS = 1;
        public static final int ONYX = 2;
        public static final int RAINBOW = 3;
        public static final int PURPLE_METAL = 4;
        public static final int WHITE_METAL = 5;
        public static final int IRON_BAR = 6;
        public static final int LOLLIPOP_1 = 7;
        public static final int LOLLIPOP_2 = 8;
        public static final int PINK_METAL = 9;
        public static final int MARSHMALLOW = 10;
        public static final int SNACK = 11;
        public static final int YELLOW_PARTICLE = 12;
        public static final int LOLLIPOP_3 = 13;
        public static final int METAL = 14;
        public static final int DYNAMIC_GRADIENT = 15;
        public static final int ROPE = 16;
        /**
         * No constant here has the value 17, so code that loops over materials cannot assume the
         * ids form one unbroken range.
         */
        public static final int WATER = 18;
    }

    class PenType {
        public static final int PEN_3D = 1;
    }
}
