/*
 * Builds, once when the class is loaded, a fixed list of the effects offered for picking; each
 * entry pairs an effect id with a name string resource and a drawable resource. The nested data
 * class only holds these three ints plus an indicator value and exposes them through getters.
 * Callers read the shared static ITEMS list and never need an instance of the outer class.
 */
package com.samsung.android.spacear.camera.plugin.picking;

import com.samsung.android.spacear.R;

import java.util.ArrayList;

public class PickingEffectsItems {
    /**
     * -1 serves two roles: the default indicator of every entry and the effect id of the "none"
     * entry.
     */
    public static final int NO_INDICATOR = -1;
    /**
     * An array of sample Picking data items.
     */
    public static final ArrayList<PickingEffectItemsData> ITEMS = new ArrayList<PickingEffectItemsData>();

    static {
        // List position is not the effect id: the ids run -1, 0, 1, 3, 4, so float sits at
        // position 2 with id 1, and no entry carries id 2.
        ITEMS.add(new PickingEffectItemsData(NO_INDICATOR, R.string.picking_effect_none,
                R.drawable.ic_none));
        ITEMS.add(new PickingEffectItemsData(0,
                R.string.picking_effect_bounce_on_spot,
                R.drawable.picking_effect_bounce_on_spot));
        ITEMS.add(new PickingEffectItemsData(1,
                R.string.picking_effect_float, R.drawable.picking_effect_float));
        ITEMS.add(new PickingEffectItemsData(3,
                R.string.picking_effect_hop_stretched, R.drawable.picking_effect_hop));
        ITEMS.add(new PickingEffectItemsData(4,
                R.string.picking_effect_spin_rotate, R.drawable.picking_effect_rotate));

    }

    public PickingEffectsItems() {
        // No-op
    }

    public static class PickingEffectItemsData {
        private int mPickingEffectNameResId;
        private int mPickingEffectBackground;
        private int mPickingEffectId;
        /**
         * Only the four-argument constructor overrides this default; every ITEMS entry uses the
         * three-argument form, so each one reports -1.
         */
        private int mPickingEffectIndicator = NO_INDICATOR;

        public PickingEffectItemsData(int pickingEffectId, int pickingEffectNameResId,
                int pickingEffectBackground) {
            mPickingEffectId = pickingEffectId;
            mPickingEffectNameResId = pickingEffectNameResId;
            mPickingEffectBackground = pickingEffectBackground;
        }

        public PickingEffectItemsData(int pickingEffectId, int pickingEffectNameResId,
                int pickingEffectBackground, int pickingEffectIndicator) {
            mPickingEffectId = pickingEffectId;
            mPickingEffectNameResId = pickingEffectNameResId;
            mPickingEffectBackground = pickingEffectBackground;
            mPickingEffectIndicator = pickingEffectIndicator;
        }

        public int getPickingEffectBackgroundId() {
            return mPickingEffectBackground;
        }

        public int getPickingEffectId() {
            return mPickingEffectId;
        }

        public int getPickingEffectIndicator() {
            return mPickingEffectIndicator;
        }

        public int getPickingEffectNameResId() {
            return mPickingEffectNameResId;
        }
    }
}
