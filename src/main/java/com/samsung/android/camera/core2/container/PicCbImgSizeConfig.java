package com.samsung.android.camera.core2.container;

import android.util.Size;

import java.util.Objects;

/**
 * PicCbImgSizeConfig is used to configure the picture image size.
 */

public class PicCbImgSizeConfig implements Cloneable {

    /**
     * {@link ScaleType} indicates the scaling behaviour upon a given {@link PicCbImgSizeConfig}.
     */
    public enum ScaleType {
        /**
         * Picture configuration is set to output higher than the base size.
         */
        UP_SCALE,
        /**
         * Picture configuration is set to fixed size.
         */
        ORIGINAL
    }

    private final Size mSize;
    private final String mPhysicalId;
    private final ScaleType mScaleType;

    /**
     * Creates a PicCbImgSizeConfig with the given PicCbImgSizeConfig parameters.
     */
    public PicCbImgSizeConfig(Size size, String physicalId) {
        // Scale type stays null, which equals treats as different from ORIGINAL.
        this(size, physicalId, null);
    }

    /**
     * Creates a PicCbImgSizeConfig with the given PicCbImgSizeConfig parameters and additional
     * scale type creation parameter.
     */
    public PicCbImgSizeConfig(Size size, String physicalId, ScaleType scaleType) {
        // Size is stored without a null check, and equals dereferences it, so callers must pass a
        // non-null size.
        mSize = size;
        mPhysicalId = physicalId;
        mScaleType = scaleType;
    }

    /**
     * @return {@link Size} of the picture configuration
     */
    public Size getSize() {
        return mSize;
    }


    /**
     * @return physical camera id associated with the picture configuration
     */
    public String getPhysicalId() {
        return mPhysicalId;
    }

    /**
     * @return scale type of the picture configuration
     */
    public ScaleType getScaleType() {
        return mScaleType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Size must match by value; physical id and scale type are compared through
        // Objects.equals, so nulls on both sides count as equal.
        return (o instanceof PicCbImgSizeConfig) && this.mSize.equals(((PicCbImgSizeConfig) o).getSize())
                && Objects.equals(this.mPhysicalId, ((PicCbImgSizeConfig) o).getPhysicalId())
                && Objects.equals(this.mScaleType, ((PicCbImgSizeConfig) o).getScaleType());
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSize, mPhysicalId, mScaleType);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies field references, so the clone shares the same Size and physical id
        // instances.
        return super.clone();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PicCbImgSizeConfig{");
        sb.append("size=").append(mSize);
        sb.append(", physicalId='").append(mPhysicalId).append('\'');
        sb.append(", scaleType=").append(mScaleType);
        sb.append('}');
        return sb.toString();
    }
}
