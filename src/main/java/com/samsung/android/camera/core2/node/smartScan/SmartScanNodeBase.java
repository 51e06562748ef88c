/*
 * Abstract contract for SmartScan nodes that process background preview frames held in direct
 * buffers. It exposes the detected text corners, a switch for preview scanning and a callback
 * interface for per-frame detection results.
 */
package com.samsung.android.camera.core2.node.smartScan;

import android.util.Size;

import com.samsung.android.camera.core2.node.BackgroundPreviewNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;

public abstract class SmartScanNodeBase extends BackgroundPreviewNodeBase<DirectBuffer> {
    protected SmartScanNodeBase(int nodeType, CLog.Tag tag, boolean hasNativeNode, Size previewSize) {
        // Fixes the background-preview buffer type to DirectBuffer for every SmartScan node.
        super(nodeType, tag, hasNativeNode, previewSize, 0L, DirectBuffer.class);
    }

    public abstract float[] getCorners();

    public abstract void setCorners(float[] corner);

    public abstract void enablePreviewScan(boolean enable);

    public abstract boolean isTextDetected();

    /**
     * NodeCallback
     */
    public interface NodeCallback {
        /**
         * In the SRCB implementation, region carries eight values in the same -1000..1000 scale
         * that setCorners accepts.
         */
        void onSmartScanResult(boolean textRegionDetected, float[] region);
    }
}
