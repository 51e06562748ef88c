/*
 * Immutable holder that passes three Uris and three file paths around as one value; all fields are
 * public final and set once in the constructor, with no checks.
 */
package com.samsung.android.camera.core2.container;

import android.net.Uri;

import java.nio.file.Path;

public class DraftImageFileInfo {

    public final Uri replacedUri;

    public final Uri core2Uri;

    public final Uri secMPUri;

    public final Path realDraftImageFilePath;

    public final Path fakeDraftImageFilePath;

    public final Path resultImageFilePath;

    /**
     * Any argument may be null, because none is checked.
     */
    public DraftImageFileInfo(Uri replacedUri,
                              Uri core2Uri, Uri secMPUri,
                              Path realDraftImageFilePath, Path fakeDraftImageFilePath, Path resultImageFilePath) {
        this.replacedUri = replacedUri;
        this.core2Uri = core2Uri;
        this.secMPUri = secMPUri;
        this.realDraftImageFilePath = realDraftImageFilePath;
        this.fakeDraftImageFilePath = fakeDraftImageFilePath;
        this.resultImageFilePath = resultImageFilePath;
    }
}
