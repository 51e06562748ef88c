/*
 * Stand-in for the Samsung camera filter engine (com.samsung.android.camera.filter), which is not
 * served. No filter package is installed here, so the lists of available filters are empty and a
 * processor with no filter returns the image unchanged.
 */
package com.samsung.android.camera.filter;

public class SemFilter {
    private final String mFilterName;
    private final String mPackageName;

    SemFilter(String filterName, String packageName) {
        mFilterName = filterName;
        mPackageName = packageName;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
