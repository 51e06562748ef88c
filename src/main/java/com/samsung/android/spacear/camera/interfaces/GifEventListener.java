/*
 * Callbacks for GIF sticker selection and download. downloadGifSticker takes the version as a
 * String and reports completion through GifDownloadCallback with the path.
 */
package com.samsung.android.spacear.camera.interfaces;

public interface GifEventListener {
    void onGifClick(int version);
    void downloadGifSticker(String version, String gifDownloadPath, GifDownloadCallback downloadCallback);
    void onGifDownloaded(int version);

    interface GifDownloadCallback {
        void onGifStickersDownloaded(String gifDownloadPath);
    }
}
