/* Stand-in: the Samsung framework's CSC (country/carrier) feature table. This machine declares none. */
package com.samsung.android.feature;

public class SemCscFeature {
    private static final SemCscFeature INSTANCE = new SemCscFeature();

    public static SemCscFeature getInstance() {
        return INSTANCE;
    }
}
