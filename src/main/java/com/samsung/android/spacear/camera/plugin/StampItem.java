/*
 * Holds one stamp entry: its id, display name, resource id and selected state, each read and
 * written through plain accessors with no checks.
 */
package com.samsung.android.spacear.camera.plugin;

public class StampItem {
    private int mResourceId;
    private int mStampId;
    private String mStampName;

    private boolean isSelected;

    /**
     * Argument order is stamp id, name, resource id, then selection. Values are stored as given,
     * and selection changes afterwards only through setSelected.
     */
    public StampItem(int stampId, String stampName, int resourceId, boolean isSelected) {
        mStampId = stampId;
        mStampName = stampName;
        mResourceId = resourceId;
        this.isSelected = isSelected;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public void setResourceId(int mResourceId) {
        this.mResourceId = mResourceId;
    }

    public int getStampId() {
        return mStampId;
    }

    public void setStampId(int mStampId) {
        this.mStampId = mStampId;
    }

    public String getStampName() {
        return mStampName;
    }

    public void setStampName(String mStampName) {
        this.mStampName = mStampName;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
