package com.samsung.android.spacear.camera.plugin;

/**
 * One text style (font) of the text editor's style list.
 */
public class TextStyles {
    private String mName;
    private boolean mSelected;

    public void setName(String name) {
        mName = name;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
