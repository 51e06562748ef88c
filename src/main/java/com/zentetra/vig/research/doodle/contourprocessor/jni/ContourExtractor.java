/*
 * Declares the Java side of a native contour-processing library, which is loaded once when the
 * class initialises. processImage is the only method here that returns a long. The other methods
 * that take a long native address read from or update whatever that address refers to, and
 * deleteEngine also takes one.
 */
package com.zentetra.vig.research.doodle.contourprocessor.jni;

import com.zentetra.vig.research.doodle.contourprocessor.CustomImage;

import java.util.ArrayList;

import javax.vecmath.Vector3f;

public class ContourExtractor {

    static {
        try {
            System.loadLibrary("ContourExtractor");
        }catch (UnsatisfiedLinkError e){
            // A load failure is only printed, so the class still loads, and any later native call
            // then throws UnsatisfiedLinkError.
            e.printStackTrace();
        }
    }

    public static native long processImage(byte[] imageData, int width, int height, int scale);

    public static native void setMaskImage(long address, byte mask_array[], int width, int height);

    public static native float[] removeHolesInContour(ArrayList<Vector3f> rawContour);

    public static native void setRectValue(long nativeAddress, int bbox_x, int bbox_y, int bbox_width, int bbox_height);

    public static native void deleteEngine(long engineAddress);

    public static native float[] getOuterContourWithSegMask(long nativeAddress, int mask_array[], int width, int height);

    public static native int[] getRectValue(long nativeAddress);

    public static native float[] getOuterContour(long nativeAddress);

    public static native CustomImage getCropImage(long nativeAddress);

    public static native int getTextureCols(long nativeAddress);

    public static native int getTextureRows(long nativeAddress);

    public static native byte[] getTextureImage(long nativeAddress);

}
