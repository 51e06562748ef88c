/*
 * Base class for controllers whose spans carry an integer style such as a size. applyAllSpans
 * rebuilds each span from a SpanProperty's size. applySpan replaces every span of the controller's
 * class that touches the range, or lies one character beside it, with at most three spans. These
 * are a left remainder with the leftmost span's style, the new span, and a right remainder with
 * the rightmost span's style. A remainder whose style equals the new style is absorbed into the
 * new span instead.
 */
package com.samsung.android.spacear.camera.ui.spancontroller;

import android.text.Editable;
import android.text.Spanned;
import android.widget.EditText;

import com.samsung.android.spacear.camera.ui.span.IDynamicSpan;
import com.samsung.android.spacear.camera.ui.span.SpanProperty;

import java.util.List;

public abstract class TE_ABS_DynamicSpanController<E extends IDynamicSpan> extends TE_ABS_SpanController<E> {
    protected abstract E newSpan(int style);

    public TE_ABS_DynamicSpanController(EditText editText) {
        super(editText);
    }

    public void applyAllSpans(List<SpanProperty> properties) {
        applyAllSpans(getEditText().getEditableText(), properties);
    }

    public void applyAllSpans(Editable editable, List<SpanProperty> properties) {
        for (SpanProperty property : properties) {
            editable.setSpan(newSpan(property.getSize()), property.getStart(), property.getEnd(), property.getFlags());
        }
    }

    public void applySpan(int start, int end, int newStyle) {
        applySpan(getEditText().getEditableText(), start, end, newStyle);
    }

    public void applySpan(Editable editable, int start, int end, int newStyle) {
        // An empty or reversed range changes nothing.
        if (end > start) {
            // Look one character beyond each side so adjacent spans can be merged or split
            IDynamicSpan[] spans = editable.getSpans(start > 0 ? start - 1 : start, end < editable.length() ? end + 1 : end, this.clazzE);
            // With no span nearby, the new span is inclusive at both ends, so text typed at either
            // edge takes the style.
            if (spans == null || spans.length <= 0) {
                editable.setSpan(newSpan(newStyle), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                return;
            }
            // min and max hold the outermost extent of the found spans, paired with the styles of
            // the spans that reach furthest left and right. Because the comparisons are strict, on
            // a tie the first span found keeps its place.
            int min = editable.getSpanStart(spans[0]);
            int style_start = spans[0].getDynamicStyle();
            int max = editable.getSpanEnd(spans[0]);
            int style_end = spans[0].getDynamicStyle();
            for (IDynamicSpan tmp : spans) {
                if (editable.getSpanStart(tmp) < min) {
                    min = editable.getSpanStart(tmp);
                    style_start = tmp.getDynamicStyle();
                }
                if (editable.getSpanEnd(tmp) > max) {
                    max = editable.getSpanEnd(tmp);
                    style_end = tmp.getDynamicStyle();
                }
                // Every found span is removed here and rebuilt below from min, max and the two
                // edge styles.
                editable.removeSpan(tmp);
            }
            // For example, a size-10 span on [0,5) and a new size 10 on [3,8) give min 0, max 5
            // and matching styles, so one span covers [0,8).
            if (style_start == newStyle && style_end == newStyle) {
                start = Math.min(min, start);
                end = Math.max(max, end);
                editable.setSpan(newSpan(newStyle), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                return;
            } else if (style_start == newStyle) {
                start = Math.min(min, start);
                if (max > end) {
                    // The remainder excludes its start, so text typed at the boundary goes to the
                    // inclusive new span.
                    editable.setSpan(newSpan(style_end), end, max, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                editable.setSpan(newSpan(newStyle), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                return;
            } else if (style_end == newStyle) {
                end = Math.max(max, end);
                if (min < start) {
                    editable.setSpan(newSpan(style_start), min, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                editable.setSpan(newSpan(newStyle), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                return;
            } else {
                if (min < start) {
                    editable.setSpan(newSpan(style_start), min, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                if (max > end) {
                    editable.setSpan(newSpan(style_end), end, max, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                editable.setSpan(newSpan(newStyle), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                return;
            }
        }
    }
}
