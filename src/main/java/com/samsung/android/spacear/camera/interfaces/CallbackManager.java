/*
 * Groups listener types; PreviewSnapShotListener receives a preview bitmap together with its size.
 */
package com.samsung.android.spacear.camera.interfaces;

import android.graphics.Bitmap;
import android.util.Size;

public interface CallbackManager {

    interface PreviewSnapShotListener {
        void onPreviewSnapShotTaken(Bitmap previewBitmap, Size previewSize);
    }

}
