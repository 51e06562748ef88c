/*
 * Stand-in for the Samsung HEIF encoder (com.samsung.android.media.heif), which is not served and
 * which no served package replaces on this host. convert reports failure (0), so the node takes its
 * encoding-error path; the other members only take their arguments.
 */
package com.samsung.android.media.heif;

import java.nio.ByteBuffer;

public class SemHeifConverter {
    public void initialize() {
    }

    /** Returns the size of the HEIF written to output; 0, as there is no encoder here. */
    public int convert(SemHeifConfig config, ByteBuffer output) {
        return 0;
    }

    public void deinitialize() {
    }

    public static class Factory {
        public static SemHeifConverter create(int colorFormat, int quality) {
            return new SemHeifConverter();
        }
    }
}
