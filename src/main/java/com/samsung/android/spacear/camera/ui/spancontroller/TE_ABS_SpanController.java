/*
 * Base span controller bound to an EditText. It takes its span class from the subclass's generic
 * type argument and uses it for every getSpans lookup. applySpan either merges the range with
 * neighbouring spans through checkAndMergeSpan or, when one span already covers the range, hands
 * it to changeSpanInsideStyle. The style-taking overloads here ignore the style and defer to the
 * plain form.
 */
package com.samsung.android.spacear.camera.ui.spancontroller;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.util.Log;
import android.widget.EditText;

import com.samsung.android.spacear.camera.ui.span.SpanProperty;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public abstract class TE_ABS_SpanController<E> implements ISpanController {
    protected static final String TAG = TE_ABS_SpanController.class.getSimpleName();
    protected Class<E> clazzE;
    protected EditText mEditText;
    protected Context mContext;

    /**
     * Creates a span with the controller's default style, and is used wherever no style is given.
     */
    public abstract E newSpan();

    /**
     * Hook for a range that lies wholly inside one existing span. This base version only logs.
     */
    protected void changeSpanInsideStyle(int start, int end, E span) {
        Log.e(TAG, "in side a span!!");
    }

    /**
     * The direct generic superclass must be parameterized. For TE_AbsoluteSizeSpanController it is
     * TE_ABS_DynamicSpanController<TE_AbsoluteSizeSpan>, so clazzE becomes TE_AbsoluteSizeSpan.
     */
    @SuppressWarnings("unchecked")
    public TE_ABS_SpanController(EditText editText) {
        this.mEditText = editText;
        this.mContext = editText.getContext();
        // Span class is taken from the subclass's generic type argument
        this.clazzE = (Class<E>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public void applyAllSpans(List<SpanProperty> spanProperties) {
        applyAllSpans(getEditText().getEditableText(), spanProperties);
    }

    public void applyAllSpans(Editable editable, List<SpanProperty> spanProperties) {
        for (SpanProperty tmp : spanProperties) {
            editable.setSpan(newSpan(), tmp.getStart(), tmp.getEnd(), tmp.getFlags());
        }
    }

    public void applySpan(int start, int end) {
        applySpan(getEditText().getEditableText(), start, end);
    }

    @SuppressWarnings("unchecked")
    public void applySpan(Editable editable, int start, int end) {
        if (end > start) {
            // Only the first overlapping span is checked to decide whether it already covers the
            // whole range.
            Object[] spans = editable.getSpans(start, end, this.clazzE);
            Object span = null;
            if (spans.length > 0) {
                span = spans[0];
            }
            if (span == null) {
                checkAndMergeSpan(start, end);
            } else if (editable.getSpanStart(span) > start || editable.getSpanEnd(span) < end) {
                checkAndMergeSpan(start, end);
            } else {
                changeSpanInsideStyle(start, end, (E) span);
            }
        }
    }

    public void applySpan(int start, int end, int newStyle) {
        applySpan(getEditText().getEditableText(), start, end, newStyle);
    }

    /**
     * The style argument is ignored at this level.
     */
    public void applySpan(Editable editable, int start, int end, int newStyle) {
        applySpan(editable, start, end);
    }

    public EditText getEditText() {
        return this.mEditText;
    }

    public void setEditText(EditText editText) {
        this.mEditText = editText;
    }

    public void removeAllSpans(int start, int end) {
        removeAllSpans(getEditText().getEditableText(), start, end);
    }

    /**
     * Removes every span of the controller's class that getSpans returns for the range.
     */
    public void removeAllSpans(Editable editable, int start, int end) {
        for (Object tmp : editable.getSpans(start, end, this.clazzE)) {
            editable.removeSpan(tmp);
        }
    }

    public void removeSpan(int start, int end) {
        removeSpan(getEditText().getEditableText(), start, end);
    }

    public void removeSpan(Editable editable, int start, int end) {
    }

    /**
     * Works on the EditText's own editable, which matches the Editable passed to applySpan only
     * when that is the EditText's text. It finds the spans touching start and end and reads their
     * outer bounds before removal, because a removed span reports -1. It then writes one span, for
     * example spans on [0,3) and [6,9) with the range [2,7) become [0,9).
     */
    private void checkAndMergeSpan(int start, int end) {
        Editable editable = getEditText().getEditableText();
        Object[] startSpans = editable.getSpans(start, start, this.clazzE);
        Object postSpan = null;
        Object preSpan = startSpans.length > 0 ? startSpans[0] : null;
        Object[] postSpans = editable.getSpans(end, end, this.clazzE);
        if (postSpans.length > 0) {
            postSpan = postSpans[0];
        }
        int firstEnd = editable.getSpanStart(preSpan);
        int secondBegin = editable.getSpanEnd(postSpan);
        removeAllSpans(start, end);
        if (preSpan != null && postSpan != null) {
            editable.setSpan(newSpan(), firstEnd, secondBegin, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (preSpan != null && postSpan == null) {
            editable.setSpan(newSpan(), firstEnd, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (preSpan != null || postSpan == null) {
            editable.setSpan(newSpan(), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            editable.setSpan(newSpan(), start, secondBegin, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }
}
