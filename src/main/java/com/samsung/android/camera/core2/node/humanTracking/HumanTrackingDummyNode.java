/*
 * Stands in for a human-tracking node without a native library: the base is built with id -1,
 * useNative false and a 0x0 preview size. Every override reports its own name through
 * printDummyMethodCallingMessage and does nothing else. Getters return fixed values, setter
 * arguments are dropped and preview frames are not processed.
 */
package com.samsung.android.camera.core2.node.humanTracking;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

public class HumanTrackingDummyNode extends HumanTrackingNodeBase {
    private static final CLog.Tag HUMANTRACKING_DUMMY_TAG = new CLog.Tag(HumanTrackingDummyNode.class.getSimpleName());

    public HumanTrackingDummyNode() {
        super(-1, HUMANTRACKING_DUMMY_TAG, false, new Size(0, 0));
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        // Always -1, whatever was passed to setDeviceOrientation.
        return -1;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getModeConfig() {
        printDummyMethodCallingMessage("getModeConfig");
        // Always 0, so callers see no tracking modes enabled.
        return 0;
    }

    @Override
    public void setModeConfig(int modeConfig) {
        printDummyMethodCallingMessage("setModeConfig");
    }

    @Override
    protected void processBackgroundPreviewInternal(DirectBuffer preview, ImageInfo previewInfo, ExtraBundle extra) {
        printDummyMethodCallingMessage("processBackgroundPreviewInternal");
    }
}
