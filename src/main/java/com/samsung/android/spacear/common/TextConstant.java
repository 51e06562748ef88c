/*
 * Holds shared text settings: a keyboard delay value, the preference key for the font type, and
 * integer codes 0 to 5 naming six typefaces.
 */
package com.samsung.android.spacear.common;

public interface TextConstant {

    int KEYBOARD_DELAY_TIME = 400;

    String PREF_KEY_FONT_TYPE = "pref_font_type";

    class TextType {

        public static final int TYPEFACE_ROBOTO_BOLD = 0;
        public static final int TYPEFACE_ROBOTO_BLACK = 1;
        public static final int TYPEFACE_SANCHEZ = 2;
        public static final int TYPEFACE_AKHAND_SOFT_EXTRA_BOLD = 3;
        public static final int TYPEFACE_SANSITA_BOLD_ITALIC = 4;
        public static final int TYPEFACE_NOTO_SANS_BOLD = 5;
    }

    /**
     * Resolves to 2, so the default typeface follows TextType.
     */
    int DEFAULT_TEXT_TYPE = TextType.TYPEFACE_SANCHEZ;
}
