/*
 * Contract for controllers that add, merge and remove one kind of span in an EditText's text.
 * Every operation has two forms: one that takes an explicit Editable, and one that works on the
 * current EditText's editable text.
 */
package com.samsung.android.spacear.camera.ui.spancontroller;

import android.text.Editable;
import android.widget.EditText;

import com.samsung.android.spacear.camera.ui.span.SpanProperty;

import java.util.List;

public interface ISpanController {
    void applyAllSpans(Editable editable, List<SpanProperty> list);

    void applyAllSpans(List<SpanProperty> list);

    void applySpan(int start, int end);

    void applySpan(int start, int end, int style);

    void applySpan(Editable editable, int start, int end);

    void applySpan(Editable editable, int start, int end, int style);

    EditText getEditText();

    void removeAllSpans(int start, int end);

    void removeAllSpans(Editable editable, int start, int end);

    void removeSpan(int start, int end);

    void removeSpan(Editable editable, int start, int end);

    void setEditText(EditText editText);
}
