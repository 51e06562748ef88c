/*
 * Stand-in for the Samsung HEIF encoder (com.samsung.android.media.heif), which is not served and
 * which no served package replaces on this host. convert reports failure (0), so the node takes its
 * encoding-error path; the other members only take their arguments.
 */
package com.samsung.android.media.heif;

public class SemHeifConfig {
    public SemHeifConfig(SemInputImage image) {
    }

    public void setThumbnailImage(SemInputImage thumbnailImage) {
    }

    public void setExifData(byte[] data, int offset, int length) {
    }
}
