package com.samsung.android.camera.core2.container;

import android.util.Size;

/**
 * PreviewCbImgSizeConfig is used to configure the preview data image size and format.
 */
public class PreviewCbImgSizeConfig implements Cloneable {

    private final Size mSize;
    private final int mImageFormat;

    /**
     * Creates a PreviewCbImgSizeConfig with the given {@link PreviewCbImgSizeConfig} parameters.
     * Image format is set to {@link android.graphics.ImageFormat#UNKNOWN}.
     */
    public PreviewCbImgSizeConfig(Size size) {
        // 0 is the value of ImageFormat.UNKNOWN.
        this(size, 0);
    }

    /**
     * Creates a PreviewCbImgSizeConfig with the given {@link PreviewCbImgSizeConfig} parameters.
     */
    public PreviewCbImgSizeConfig(Size size, int imageFormat) {
        // Rejecting null here lets equals call mSize.equals without a null check.
        if (size == null) {
            throw new IllegalArgumentException("size must not be null for PreviewCbImgSizeConfig");
        } else {
            mSize = size;
            mImageFormat = imageFormat;
        }
    }

    /**
     * @return {@link Size} of the preview data callback configuration
     */
    public Size getSize() {
        return mSize;
    }

    /**
     * @return {@link android.graphics.ImageFormat} of the preview data callback configuration
     */
    public int getImageFormat() {
        return mImageFormat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Both size and format must match, so a config built without a format (0) differs from one
        // with the same size and an explicit format.
        return (o instanceof PreviewCbImgSizeConfig) && this.mSize.equals(((PreviewCbImgSizeConfig) o).getSize())
                && mImageFormat == ((PreviewCbImgSizeConfig) o).getImageFormat();
    }

    @Override
    public int hashCode() {
        return 31 * mSize.hashCode() + mImageFormat;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same Size instance.
        return super.clone();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PreviewCbImgSizeConfig{");
        sb.append("size=").append(mSize);
        sb.append(", imageFormat=").append(mImageFormat);
        sb.append('}');
        return sb.toString();
    }
}
