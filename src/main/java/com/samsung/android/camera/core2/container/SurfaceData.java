/*
 * Pairs a Surface with an int usage type, normal or dummy, as an immutable value. Two instances
 * are equal when they hold equal surfaces and the same type, and hashCode uses the same two
 * fields, so instances behave consistently as set members or map keys. clone gives a shallow copy
 * that shares the Surface.
 */
package com.samsung.android.camera.core2.container;

import android.view.Surface;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public class SurfaceData implements Cloneable {

    /**
     * Normal surface usage type.
     */
    public static final int SURFACE_USAGE_TYPE_NORMAL = 0;
    /**
     * Dummy surface usage type.
     */
    public static final int SURFACE_USAGE_TYPE_DUMMY = 1;

    /**
     * Source-only marker with no members; the compiler does not limit which ints callers pass.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SurfaceUsageType {}

    private final Surface mSurface;
    private final int mSurfaceUsageType;

    public SurfaceData(Surface surface) {
        // Defaults the usage type to SURFACE_USAGE_TYPE_NORMAL.
        this(surface, SURFACE_USAGE_TYPE_NORMAL);
    }

    public SurfaceData(Surface surface, @SurfaceUsageType int surfaceUsageType) {
        mSurface = surface;
        mSurfaceUsageType = surfaceUsageType;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public @SurfaceUsageType int getSurfaceUsageType() {
        return mSurfaceUsageType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            return other instanceof SurfaceData &&
                    Objects.equals(mSurface, ((SurfaceData)other).getSurface()) &&
                    mSurfaceUsageType == ((SurfaceData)other).getSurfaceUsageType();
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSurface, mSurfaceUsageType);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        // Prints the surface's identity hash in hex instead of calling the Surface's own toString.
        return "SurfaceData{" +
                "Surface=" + Integer.toHexString(System.identityHashCode(mSurface)) +
                ", usageType=" + mSurfaceUsageType +
                '}';
    }
}
