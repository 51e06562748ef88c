/*
 * Stand-in for the Samsung camera filter engine (com.samsung.android.camera.filter), which is not
 * served. No filter package is installed here, so the lists of available filters are empty and a
 * processor with no filter returns the image unchanged.
 */
package com.samsung.android.camera.filter;

import java.util.Arrays;

public class SemFilterBufferedProcessor {
    public void initialize() {
    }

    public void release() {
    }

    public void setFilter(SemFilter filter) {
    }

    public void setFilterParameter(String parameter) {
    }

    /** Applies the selected filter; with none (none is installed) the image comes back as it was. */
    public byte[] processImage(byte[] input, int width, int height, int format, int rowStride, int heightSlice,
                               boolean inPlace) {
        return Arrays.copyOf(input, input.length);
    }
}
