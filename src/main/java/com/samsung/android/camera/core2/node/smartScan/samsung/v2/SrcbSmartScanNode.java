/*
 * Hands a fixed node id, a V2/ log tag, the preview size and the callback to the smart scan base;
 * the class adds no methods of its own.
 */
package com.samsung.android.camera.core2.node.smartScan.samsung.v2;

import android.util.Size;

import com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase;
import com.samsung.android.camera.core2.node.smartScan.samsung.SrcbSmartScanNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Version 2 of the smart scan node; the base does all the work.
 */
public class SrcbSmartScanNode extends SrcbSmartScanNodeBase {
    /**
     * The V2/ prefix marks log lines from this version of the node.
     */
    private static final CLog.Tag SRCB_SMART_SCAN_V2_TAG = new CLog.Tag("V2/" + SrcbSmartScanNode.class.getSimpleName());

    public SrcbSmartScanNode(Size previewSize, SmartScanNodeBase.NodeCallback nodeCallback) {
        super(1600200, SRCB_SMART_SCAN_V2_TAG, previewSize, nodeCallback);
    }
}
