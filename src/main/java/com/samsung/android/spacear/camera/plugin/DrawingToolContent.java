/*
 * Holds the ordered list of drawing tools shown to the user, each pairing an integer setting value
 * with a drawable resource. The static initializer fills it with five toolbar icons.
 * updateContentsList replaces them with the layered icon set, keeping the same five setting values
 * in the same order: 2, 4, 1, 7, 6.
 */
package com.samsung.android.spacear.camera.plugin;

import com.samsung.android.spacear.R;

import java.util.ArrayList;

public class DrawingToolContent {

    /**
     * The drawing tool items, in display order.
     */
    public static final ArrayList<DrawingToolItem> ITEMS = new ArrayList<>();

    /**
     * Immutable pair of a tool's setting value and the drawable used to draw it.
     */
    public static class DrawingToolItem {
        private final int settingValue;
        private final int toolItemResId;

        DrawingToolItem(int settingValue, int toolItemResId) {
            this.settingValue = settingValue;
            this.toolItemResId = toolItemResId;
        }

        public int getSettingValue () {
            return settingValue;
        }

        public int getToolItemResId () {
            return toolItemResId;
        }
    }

    static {
        // Display order follows insertion order, so the setting values are not sorted.
        ITEMS.add(new DrawingToolItem(2, R.drawable.ic_toolbar_01_text));
        ITEMS.add(new DrawingToolItem(4, R.drawable.ic_toolbar_02_doodle));
        ITEMS.add(new DrawingToolItem(1, R.drawable.ic_toolbar_04_pick));
        ITEMS.add(new DrawingToolItem(7, R.drawable.ic_toolbar_05_giphy));
        ITEMS.add(new DrawingToolItem(6, R.drawable.ic_toolbar_06_import));
    }

    public static void updateContentsList(int mode) {
        // Clearing first keeps the list at exactly five entries however many times this runs.
        ITEMS.clear();
            ITEMS.add(new DrawingToolItem(2, R.drawable.ic_drawing_list_tool_text_layered));
            ITEMS.add(new DrawingToolItem(4, R.drawable.ic_drawing_list_tool_doodle_layered));
            ITEMS.add(new DrawingToolItem(1, R.drawable.ic_drawing_list_tool_pick_object_layered));
            // This tool keeps the same icon as in the initial toolbar set.
            ITEMS.add(new DrawingToolItem(7, R.drawable.ic_toolbar_05_giphy));
            ITEMS.add(new DrawingToolItem(6, R.drawable.ic_drawing_list_tool_import_layered));
    }
}
