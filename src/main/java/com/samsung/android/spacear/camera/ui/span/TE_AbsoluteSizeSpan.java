/*
 * Absolute text-size span whose dynamic style is its pixel size, so controllers can merge
 * neighbouring spans of equal size.
 */
package com.samsung.android.spacear.camera.ui.span;

import android.text.style.AbsoluteSizeSpan;

public class TE_AbsoluteSizeSpan extends AbsoluteSizeSpan implements IDynamicSpan {
    public TE_AbsoluteSizeSpan(int size) {
        super(size);
    }

    public int getDynamicStyle() {
        return getSize();
    }
}
