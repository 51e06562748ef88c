/*
 * Receives the mask bitmap each time it is updated or reset.
 */
package com.android.srib.is;

import android.graphics.Bitmap;

public interface SegmentationListener {
    void onMaskUpdated(Bitmap mMasterMask);
}
