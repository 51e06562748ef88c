/*
 * Stand-in for the Samsung HEIF encoder (com.samsung.android.media.heif), which is not served and
 * which no served package replaces on this host. convert reports failure (0), so the node takes its
 * encoding-error path; the other members only take their arguments.
 */
package com.samsung.android.media.heif;

import java.nio.ByteBuffer;

public class SemInputImage {
    public SemInputImage(ByteBuffer buffer, int width, int height, int colorFormat) {
    }

    public void setStride(int stride) {
    }

    public void setSliceHeight(int sliceHeight) {
    }

    public void setRotationDegree(int rotationDegree) {
    }
}
