/*
 * A callback through which processing reports progress, completion with its temp directory, errors
 * by code, saved draft pictures, and the end or stop of request collection with the request count.
 */
package com.samsung.android.camera.core2.processor;

import android.net.Uri;

import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;

public interface ProcessCallback {
    void onProcessProgress(ProcessResult<ImageBuffer> result, int progress);

    void onProcessCompleted(ProcessResult<ImageBuffer> result, File postProcessingTempDir);

    void onProcessError(int error);

    void onDraftPictureSaved(int sequenceId, Uri uri, File imageFile);

    void onRequestCollectionCompleted(int requestCount);

    void onRequestCollectionStopped(int requestCount);
}
