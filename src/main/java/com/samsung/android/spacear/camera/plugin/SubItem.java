/*
 * Describes one selectable option: a name, either one color or a color list, a material code, an
 * optional pen type pair and a selected flag. Every constructor sets the item type to
 * ITEM_TYPE_COLOR, and only setItemType changes it. Fields a constructor does not take keep Java
 * defaults.
 */
package com.samsung.android.spacear.camera.plugin;

import android.util.Pair;

public class SubItem {
    /**
     * These are the item-type values read back by getItemType; 0 is also what every constructor
     * assigns.
     */
    public static final int ITEM_TYPE_AMBIENT = 1;
    public static final int ITEM_TYPE_COLOR = 0;
    private int mColor;
    private int[] mColorList;
    private int mItemType;
    private int mMaterial;
    private String mName;
    private Pair<Integer, Integer> mPenType;

    private boolean isSelected;

    public SubItem(String name, int color, boolean isSelected) {
        mItemType = 0;
        mName = name;
        mColor = color;
        mMaterial = 0;
        this.isSelected = isSelected;
    }

    /**
     * A color-list item leaves mColor at 0 and mPenType null, so getColor returns 0 for it.
     */
    public SubItem(String name, int[] colorList, boolean isSelected) {
        mItemType = 0;
        mName = name;
        mColorList = colorList;
        mMaterial = 0;
        this.isSelected = isSelected;
    }

    public SubItem(String name, int color, int material, boolean isSelected) {
        mItemType = 0;
        mName = name;
        mColor = color;
        mMaterial = material;
        this.isSelected = isSelected;
    }

    public SubItem(String name, int color, int material, Pair<Integer, Integer> penType, boolean isSelected) {
        mItemType = 0;
        mName = name;
        mColor = color;
        mMaterial = material;
        mPenType = penType;
        this.isSelected = isSelected;
    }

    public SubItem(String name, int[] colorList, int material, Pair<Integer, Integer> penType, boolean isSelected) {
        mItemType = 0;
        mName = name;
        mColorList = colorList;
        mMaterial = material;
        mPenType = penType;
        this.isSelected = isSelected;
    }

    public int getItemType() {
        return this.mItemType;
    }

    public void setItemType(int itemType) {
        this.mItemType = itemType;
    }

    public String getName() {
        return this.mName;
    }

    public int getColor() {
        return this.mColor;
    }

    /**
     * Returns the stored array itself, or null for items built with a single color.
     */
    public int[] getColorList() {
        return this.mColorList;
    }

    public int getMaterial() {
        return this.mMaterial;
    }

    public Pair<Integer, Integer> getPenType() {
        return this.mPenType;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }
}
