/*
 * Produces the choices for a pen: one item per solid palette color, followed by eight material
 * entries, all marked selected or not against the given pen. getSubs stores the pen, builds both
 * lists in that order and hands the combined list to the callback before it returns. The selection
 * checks read the stored pen, so they depend on getSubs having set it first.
 */
package com.samsung.android.spacear.camera.plugin.sub;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Pair;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.plugin.PenItem;
import com.samsung.android.spacear.camera.plugin.SubItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SubLocalDataSource implements SubSource {

    /**
     * Assigned by getSubs and read by getSubItems and getPenMaterialList; until getSubs has run it
     * is null, and those reads would throw a NullPointerException.
     */
    private PenItem penItem;
    public SubLocalDataSource() {
    }

    public SubItem getSubItems(String title, int color) {
        // A solid color is selected only when it equals the pen's current color exactly. It
        // carries material id 0 and the pair (13, -1), which has the same (pen type, pen property)
        // shape as the material table below.
        boolean isSelected = color == penItem.getPenColor() ? true : false;
        SubItem ret = new SubItem(title, color, 0,
                new Pair<>(13, -1),
                isSelected);
        ret.setSelected(isSelected);
        return ret;
    }

    public SubItem getSubItems(String title, int color, int materialId) {
        // This overload matches on material id instead of color, so two items with the same color
        // can still differ in selection.
        boolean isSelected = materialId == penItem.getPenMaterial() ? true : false;
        SubItem ret = new SubItem(title, color, materialId, isSelected);
        ret.setSelected(isSelected);
        return ret;
    }

    @Override
    public void getSubs(Context context, PenItem penItem,
                        LoadSubCallback loadSubCallback) {
        this.penItem = penItem;
        penItem.getType();

        // Solid colors come first, and the materials are appended after them, so a material's list
        // index is the palette size plus its position in the material table.
        ArrayList<SubItem> subItems = getNormalColorList(context);
        subItems.addAll(getPenMaterialList(context));

        if (loadSubCallback != null) {
            loadSubCallback.onSubLoaded(subItems);
        }
    }

    private ArrayList<SubItem> getNormalColorList(Context context) {
        ArrayList<SubItem> list = new ArrayList<>();

        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.color_palette_solid_color_array);
        // The resource array alternates name and color, so i steps by 2: an array of 10 entries
        // yields 5 items, with the names at 0, 2, 4, 6 and 8. 0xFFFFFFFF is returned when an entry
        // holds no color.
        for (int i = 0, len = typedArray.length(); i < len; i += 2) {
            list.add(getSubItems(typedArray.getString(i), typedArray.getColor(i + 1, 0xFFFFFFFF)));
        }
        typedArray.recycle();

        return list;
    }

    private List<SubItem> getPenMaterialList(Context context) {
        List<SubItem> list = new ArrayList<>();

        // These two arrays line up by position with the entries of penMaterialMap, so all three
        // must keep the same length and order, or materialTitleArr[index] will run past its end.
        int[] materialIconArr = new int[]{
                1001, 1002,
                1003,
                1004, 1005,
                1006, 1007,
                1008
        };
        String[] materialTitleArr = new String[]{
                context.getResources().getString(R.string.pen_pattern_rainbow_candy),
                context.getResources().getString(R.string.pen_pattern_water),
                context.getResources().getString(R.string.pen_pattern_marshmallow),
                context.getResources().getString(R.string.pen_pattern_pink_straw),
                context.getResources().getString(R.string.pen_pattern_pink_straw),
                context.getResources().getString(R.string.pen_pattern_white_straw),
                context.getResources().getString(R.string.pen_pattern_pink_straw),
                context.getResources().getString(R.string.pen_pattern_pink_straw)
        };

        // material id -> (pen type, pen property)
        Map<Integer, Pair<Integer, Integer>> penMaterialMap = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, which is what pairs each key with its array slot:
        // key 15 is visited first and gets index 0, so its icon value is 1001 and its title is
        // rainbow_candy.
        penMaterialMap.put(15, new Pair<>(2, 9));
        penMaterialMap.put(18, new Pair<>(4, -1));
        penMaterialMap.put(10, new Pair<>(7, 4));
        penMaterialMap.put(13, new Pair<>(2, 3));
        penMaterialMap.put(8, new Pair<>(2, 2));
        penMaterialMap.put(7, new Pair<>(2, 1));
        penMaterialMap.put(14, new Pair<>(2, 0));
        penMaterialMap.put(5, new Pair<>(2, 7));

        int index = 0;
        for (Map.Entry<Integer, Pair<Integer, Integer>> pairEntry : penMaterialMap.entrySet()) {
            // An entry counts as selected if either the pen's color or its material equals the
            // key; for a pen with material 10, the third entry (marshmallow) is marked.
            boolean isSelected = penItem.getPenColor() == pairEntry.getKey() || penItem.getPenMaterial() == pairEntry.getKey() ? true : false;
            SubItem colorItem = new SubItem(materialTitleArr[index], materialIconArr[index],
                        pairEntry.getKey(), pairEntry.getValue(), isSelected);
            colorItem.setSelected(isSelected);
            list.add(colorItem);
            index++;
        }

        return list;
    }
}
