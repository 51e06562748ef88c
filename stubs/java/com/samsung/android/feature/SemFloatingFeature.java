/* Stand-in: the Samsung framework's floating feature table (device features read by name). This machine
   declares none: every string is empty and every flag false. */
package com.samsung.android.feature;

public class SemFloatingFeature {
    private static final SemFloatingFeature INSTANCE = new SemFloatingFeature();

    public static SemFloatingFeature getInstance() {
        return INSTANCE;
    }

    public String getString(String tag) {
        return "";
    }

    public boolean getBoolean(String tag) {
        return false;
    }
}
