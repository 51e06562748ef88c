package com.samsung.android.spacear.camera.ui.span;

/**
 * A text size span of the 3D text: the size applied to the characters from start to end, with
 * the Spanned flags it was set with.
 */
public class SpanProperty {
    private int mSize;
    private final int mStart;
    private final int mEnd;
    private final int mFlags;

    public SpanProperty(int size, int start, int end, int flags) {
        mSize = size;
        mStart = start;
        mEnd = end;
        mFlags = flags;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    public int getFlags() {
        return mFlags;
    }
}
