/*
 * Loads the VizARProcessor native library when the class is first used and exposes native
 * initialize and release calls.
 */
package com.samsung.android.arscene.vizar;

public class VizARConfig {
    public static native void nInitialize(Object config);
    public static native void nRelease();

    static{
        System.loadLibrary("VizARProcessor");
    }


}
