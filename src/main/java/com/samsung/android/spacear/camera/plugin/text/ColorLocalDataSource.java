/*
 * Builds the color choice lists for text. getColors returns the solid palette, while getTextColors
 * returns the palette plus eight material entries with an ambient entry inserted in front. Both
 * mark as selected the item at the index stored under "pref_text_color_0", falling back to 1, and
 * pass the list to the callback before returning. The saved index is counted against whichever
 * list is being built, so the same number points at different items in the two methods.
 */
package com.samsung.android.spacear.camera.plugin.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Pair;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.plugin.SubItem;
import com.samsung.android.spacear.common.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class ColorLocalDataSource implements ColorSource {

    public ColorLocalDataSource() {
    }

    @Override
    public void getColors(Context context, int type, LoadColorCallback loadColorCallback) {
        ArrayList<SubItem> colors = getTextColorList(context);
        // If no index is saved, 1 selects the second palette color here. A saved index at or
        // beyond the list size makes get throw an IndexOutOfBoundsException.
        int colorIndex = SharedPreferencesHelper.loadPreferences(context, "pref_text_color_0", 1);

        colors.get(colorIndex).setSelected(true);

        if (loadColorCallback != null) {
            loadColorCallback.onColorLoaded(colors);
        }
    }

    public SubItem getTextColorItems(String title, int color) {
        int[] value = {color};
        // A single color is wrapped in a one-element array so that solid and multi-color items
        // share the int[] form; it also gets material id 0 and the pair (13, -1).
        SubItem ret = new SubItem(title, value, 0,
                new Pair<>(13, -1),
                false);
        return ret;
    }

    public SubItem getTextColorItems(String title, int[] color) {
        SubItem ret = new SubItem(title, color, false);
        return ret;
    }

    @Override
    public void getTextColors(Context context, int type, LoadColorCallback loadColorCallback) {
        ArrayList<SubItem> colors = getTextColorList(context);
        colors.addAll(getTextMaterialList(context));
        // Inserting this entry at position 0 shifts every other entry up by one. With the default
        // index 1, the first palette color is selected here, and an index of 0 selects the ambient
        // entry itself.
        SubItem defaultItem = new SubItem(context.getResources().getString(R.string.text_editor_effect_ambient), new int[]{0},
                0, new Pair<>(13, -1),
                false);
        // Item type 1 is what distinguishes this ambient entry from the color and material
        // entries, which keep whatever type SubItem assigns by default.
        defaultItem.setItemType(1);
        colors.add(0, defaultItem);

        int colorIndex = SharedPreferencesHelper.loadPreferences(context, "pref_text_color_0", 1);
        colors.get(colorIndex).setSelected(true);

        if (loadColorCallback != null) {
            loadColorCallback.onColorLoaded(colors);
        }
    }

    private ArrayList<SubItem> getTextColorList(Context context) {
        ArrayList<SubItem> list = new ArrayList<>();

        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.color_palette_solid_color_array);
        for (int i = 0, len = typedArray.length(); i < len; i += 2) {
            list.add(getTextColorItems(typedArray.getString(i), typedArray.getColor(i + 1, 0xFFFFFFFF)));
        }
        typedArray.recycle();

        return list;
    }

    private ArrayList<SubItem> getTextGradientList(Context context) {
        ArrayList<SubItem> list = new ArrayList<>();

        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.color_palette_gradient_color_array);

        // Gradient entries come in triples of name, start color and end color, so i steps by 3: an
        // array of 9 entries gives 3 two-color items.
        for (int i = 0, len = typedArray.length(); i < len; i += 3) {
            list.add(getTextColorItems(typedArray.getString(i), new int[]{typedArray.getColor(i + 1, 0xFFFFFFFF), typedArray.getColor(i + 2, 0xFFFFFFFF)}));
        }
        typedArray.recycle();

        return list;
    }

    private List<SubItem> getTextMaterialList(Context context) {
        List<SubItem> list = new ArrayList<>();
        int[] defaultColor = new int[]{0};

        // These eight materials use the same ids, pairs and order as the pen material table in
        // SubLocalDataSource; each carries {0} as its color.
        list.add(new SubItem(context.getResources().getString(R.string.pen_pattern_rainbow_candy), defaultColor, 15,
                new Pair<>(2, 9), false));
        list.add(new SubItem(context.getResources().getString(R.string.pen_pattern_water), defaultColor, 18,
                new Pair<>(4, -1), false));
        list.add(new SubItem(context.getResources().getString(R.string.pen_pattern_marshmallow), defaultColor, 10,
                new Pair<>(7, 4), false));
        list.add(new SubItem(context.getResources().getString(R.string.pen_pattern_pink_straw), defaultColor, 13,
                new Pair<>(2, 3), false));
        list.add(new SubItem(context.getResources().getString(R.string.pen_pattern_pink_straw), defaultColor, 8,
                new Pair<>(2, 2), false));
        list.add(new SubItem(context.getResources().getString(R.string.pen_pattern_white_straw), defaultColor, 7,
                new Pair<>(2, 1), false));
        list.add(new SubItem(context.getResources().getString(R.string.pen_pattern_pink_straw), defaultColor, 14,
                new Pair<>(2, 0), false));
        list.add(new SubItem(context.getResources().getString(R.string.pen_pattern_pink_straw), defaultColor, 5,
                new Pair<>(2, 7), false));

        return list;
    }
}
