/*
 * Builds, once when the class is loaded, a fixed list of text animation effects; each entry pairs
 * an effect id with a name string resource and a drawable resource. The nested data class holds
 * these values plus an indicator and exposes them through getters. Callers use the shared static
 * ITEMS list directly, and an instance of the outer class holds no state.
 */
package com.samsung.android.spacear.camera.plugin.text;

import com.samsung.android.spacear.R;

import java.util.ArrayList;

public class TextEffectsItems {
    /**
     * -1 is both the default indicator and the effect id given to the "none" entry.
     */
    public static final int NO_INDICATOR = -1;
    /**
     * An array of sample text data items.
     */
    public static final ArrayList<TextEffectsItemData> ITEMS = new ArrayList<TextEffectsItemData>();

    static {
        // Ids are neither contiguous nor sorted (-1, 0, 2, 3, 4, 5, 11, 10, 8), so list position
        // cannot stand in for an id: position 6 holds id 11, while id 8 is last at position 8.
        ITEMS.add(new TextEffectsItemData(NO_INDICATOR, R.string.text_editor_effect_none,
                R.drawable.ic_none));
        ITEMS.add(new TextEffectsItemData(0,
                R.string.text_editor_effect_bound, R.drawable.text_effect_bounce));
        ITEMS.add(new TextEffectsItemData(2,
                R.string.text_editor_effect_scale, R.drawable.text_effect_scale));
        ITEMS.add(new TextEffectsItemData(3,
                R.string.text_editor_effect_jump, R.drawable.text_effect_jump));
        ITEMS.add(new TextEffectsItemData(4,
                R.string.text_editor_effect_rotate, R.drawable.text_effect_rotate));
        ITEMS.add(new TextEffectsItemData(5,
                R.string.text_editor_effect_wave, R.drawable.text_effect_wave));
        ITEMS.add(new TextEffectsItemData(11,
                R.string.text_editor_effect_animation_happy_dance, R.drawable.text_effect_happy_dance));
        ITEMS.add(new TextEffectsItemData(10,
                R.string.text_editor_effect_animation_jump_and_flip, R.drawable.text_effect_jump_and_flip));
        ITEMS.add(new TextEffectsItemData(8,
                R.string.text_editor_effect_animation_color_change, R.drawable.text_effect_colour_change));

    }

    public TextEffectsItems() {
        // No-op
    }

    public static class TextEffectsItemData {
        private int mTextEffectNameResId;
        private int mTextEffectBackground;
        private int mTextEffectId;
        /**
         * Only the four-argument constructor replaces this default; every ITEMS entry is built
         * with three arguments, so each one reports -1.
         */
        private int mTextEffectIndicator = NO_INDICATOR;

        public TextEffectsItemData(int textEffectId, int textEffectNameResId,
                int textEffectBackground) {
            mTextEffectId = textEffectId;
            mTextEffectNameResId = textEffectNameResId;
            mTextEffectBackground = textEffectBackground;
        }

        public TextEffectsItemData(int textEffectId, int textEffectNameResId,
                int textEffectBackground, int textEffectIndicator) {
            mTextEffectId = textEffectId;
            mTextEffectNameResId = textEffectNameResId;
            mTextEffectBackground = textEffectBackground;
            mTextEffectIndicator = textEffectIndicator;
        }

        public int getTextEffectBackgroundId() {
            return mTextEffectBackground;
        }

        public int getTextEffectId() {
            return mTextEffectId;
        }

        public int getTextEffectIndicator() {
            return mTextEffectIndicator;
        }

        public int getTextEffectNameResId() {
            return mTextEffectNameResId;
        }
    }
}
