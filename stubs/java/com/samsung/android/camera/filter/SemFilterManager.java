/*
 * Stand-in for the Samsung camera filter engine (com.samsung.android.camera.filter), which is not
 * served. No filter package is installed here, so the lists of available filters are empty and a
 * processor with no filter returns the image unchanged.
 */
package com.samsung.android.camera.filter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SemFilterManager {
    public SemFilterManager(Context context) {
    }

    public List<SemFilter> getAvailableFilters(int filterType) {
        return new ArrayList<>();
    }
}
