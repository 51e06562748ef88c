/*
 * Integer error codes one to three: unknown, no face, and capture.
 */
package com.samsung.android.camera.core2.node.singleBokeh;

public class SingleBokehNodeMeta {
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_NO_FACE = 2;
    public static final int ERROR_CAPTURE = 3;
}
