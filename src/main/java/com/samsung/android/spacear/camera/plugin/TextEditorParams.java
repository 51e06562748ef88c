/*
 * Bundles the settings of one edited text: an id, the styled text, typeface, alignment, colors and
 * a list of span properties. A copy shares the text, typeface and colors array with its source but
 * gets its own span list. release empties that list once the params are no longer needed.
 */
package com.samsung.android.spacear.camera.plugin;

import android.graphics.Typeface;
import android.text.SpannableString;

import com.samsung.android.spacear.camera.ui.span.SpanProperty;

import java.util.ArrayList;
import java.util.List;

public class TextEditorParams {
    private int alignment;
    private int[] colors;
    private List<SpanProperty> spanPropertyList;
    private SpannableString text;
    private int textId;
    private Typeface typeFace;

    /**
     * Leaves the span list null until setSpanProperties is called.
     */
    public TextEditorParams(int id, SpannableString text, Typeface typeFace, int alignment, int[] colors) {
        this.textId = id;
        this.text = text;
        this.typeFace = typeFace;
        this.alignment = alignment;
        this.colors = colors;
    }

    /**
     * This copy is shallow except for the span list: the SpannableString, Typeface and int array
     * are the same objects as in props.
     */
    public TextEditorParams(TextEditorParams props) {
        setTextId(props.getTextId());
        setText(props.getText());
        setTypeFace(props.getTypeFace());
        setAlignment(props.getAlignment());
        setColors(props.getColors());
        setSpanProperties(props.getSpanProperties());
    }

    public int getTextId() {
        return this.textId;
    }

    public void setTextId(int id) {
        this.textId = id;
    }

    public SpannableString getText() {
        return this.text;
    }

    public void setText(SpannableString text) {
        this.text = text;
    }

    public Typeface getTypeFace() {
        return this.typeFace;
    }

    public void setTypeFace(Typeface typeFace) {
        this.typeFace = typeFace;
    }

    public int getAlignment() {
        return this.alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public int[] getColors() {
        return this.colors;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach this object; the
     * elements are shared, and null stays null.
     */
    public void setSpanProperties(List<SpanProperty> spanProperties) {
        this.spanPropertyList = spanProperties != null ? new ArrayList<>(spanProperties) : null;
    }

    public List<SpanProperty> getSpanProperties() {
        return this.spanPropertyList;
    }

    /**
     * Clears only this object's own list copy. A list obtained earlier from getSpanProperties is
     * that same list, so it becomes empty too.
     */
    public void release() {
        if (this.spanPropertyList != null) {
            this.spanPropertyList.clear();
            this.spanPropertyList = null;
        }
    }
}
