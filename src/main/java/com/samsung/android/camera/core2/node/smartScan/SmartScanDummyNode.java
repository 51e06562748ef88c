/*
 * SmartScan node with no effect: every override only logs the call through
 * printDummyMethodCallingMessage, getCorners yields null, and isTextDetected yields false.
 */
package com.samsung.android.camera.core2.node.smartScan;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

public class SmartScanDummyNode extends SmartScanNodeBase {
    private static final CLog.Tag SMARTSCAN_DUMMY_TAG = new CLog.Tag(SmartScanDummyNode.class.getSimpleName());

    /**
     * SmartScan Dummy Constructor
     */
    public SmartScanDummyNode() {
        // Node type -1, no native node and a 0x0 preview size; none of the overrides reads the
        // preview.
        super(-1, SMARTSCAN_DUMMY_TAG, false, new Size(0, 0));
    }

    @Override
    public float[] getCorners() {
        printDummyMethodCallingMessage("getCorners");
        // Callers must handle null corners, which the SRCB base also returns when no text is
        // detected.
        return null;
    }

    @Override
    public void setCorners(float[] corner) {
        printDummyMethodCallingMessage("setCorners");
    }

    @Override
    protected void processBackgroundPreviewInternal(DirectBuffer previewBuffer, ImageInfo previewInfo, ExtraBundle extraBundle) {
        printDummyMethodCallingMessage("processBackgroundPreviewInternal");
    }

    @Override
    public boolean isTextDetected() {
        printDummyMethodCallingMessage("isTextDetected");
        return false;
    }

    @Override
    public void enablePreviewScan(boolean enable) {
        printDummyMethodCallingMessage("enablePreviewScan");
    }
}
