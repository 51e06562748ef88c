/*
 * Mutable data holder describing one pen: name, type, selected and unselected images, color,
 * material, stroke size, a type pair and a selection flag. The constructors set different subsets
 * of these fields; anything not set stays at its Java default, except the stroke size, which
 * starts at 1. PenItemManager creates these objects and sets their color, stroke, material and
 * selection.
 */
package com.samsung.android.spacear.camera.plugin;

import android.util.Pair;

public class PenItem {

    private String mPenName;
    private int mSelectedImgResId;
    private int mUnselectedImgResId;
    private int mPenColor;
    private int mPenMaterial;
    /**
     * Only stored and returned; nothing in this class derives it from the pen type.
     */
    private Pair<Integer, Integer> mPenTypePair;
    /**
     * Starts at 1 unless set; PenItemManager overrides it from saved preferences for type 1 pens.
     */
    private int mStrokeSize = 1;
    /**
     * Set by PenItemManager so that only the pen whose type matches the chosen type is marked
     * selected.
     */
    private boolean isSelected;
    private int mPenType;

    public PenItem() {
    }

    public PenItem(int pentype) {
        mPenType = pentype;
    }

    public PenItem(String penName, int pentype) {
        mPenName = penName;
        mPenType = pentype;
    }

    /**
     * Sets both image resource ids up front; the color, material and stroke stay at their defaults
     * until set.
     */
    public PenItem(String penName, int penType, int imgselect, int imgUnselect) {
        mPenName = penName;
        mPenType = penType;
        mSelectedImgResId = imgselect;
        mUnselectedImgResId = imgUnselect;
    }

    public int getPenColor() {
        return mPenColor;
    }

    public void setPenColor(int color) {
        this.mPenColor = color;
    }

    public int getPenMaterial() {
        return mPenMaterial;
    }

    public void setPenMaterial(int material) {
        this.mPenMaterial = material;
    }

    public String getPenName() {
        return mPenName;
    }

    public void setPenName(String name) {
        this.mPenName = name;
    }

    public Pair<Integer, Integer> getPenTypePair() {
        return mPenTypePair;
    }

    public void setPenTypePair(Pair<Integer, Integer> type) {
        this.mPenTypePair = type;
    }

    public int getSelectedPenImage() {
        return mSelectedImgResId;
    }

    public void setSelectedPenImage(int selectedPenImage) {
        this.mSelectedImgResId = selectedPenImage;
    }

    public int getStrokeSize() {
        return mStrokeSize;
    }

    public void setStrokeSize(int StrokeSize) {
        this.mStrokeSize = StrokeSize;
    }

    public int getType() {
        return mPenType;
    }

    public void setType(int penType) {
        mPenType = penType;
    }

    public int getUnSelectedPenImage() {
        return mUnselectedImgResId;
    }

    public void setUnSelectedPenImage(int unSelectedPenImage) {
        this.mUnselectedImgResId = unSelectedPenImage;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }


}
