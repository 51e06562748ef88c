/*
 * Absolute-size controller. The no-argument newSpan uses the EditText's current text size rounded
 * to whole pixels, so 41.6 becomes 42.
 */
package com.samsung.android.spacear.camera.ui.spancontroller;

import android.widget.EditText;

import com.samsung.android.spacear.camera.ui.span.TE_AbsoluteSizeSpan;

public class TE_AbsoluteSizeSpanController extends TE_ABS_DynamicSpanController<TE_AbsoluteSizeSpan> {
    public TE_AbsoluteSizeSpanController(EditText editText) {
        super(editText);
    }

    public TE_AbsoluteSizeSpan newSpan() {
        return new TE_AbsoluteSizeSpan(Math.round(getEditText().getTextSize()));
    }

    protected TE_AbsoluteSizeSpan newSpan(int size) {
        return new TE_AbsoluteSizeSpan(size);
    }
}
