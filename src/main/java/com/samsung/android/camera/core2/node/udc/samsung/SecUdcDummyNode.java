/*
 * Concrete node that passes node type -1 and no native node to the base, adding no behaviour of
 * its own.
 */
package com.samsung.android.camera.core2.node.udc.samsung;

import com.samsung.android.camera.core2.util.CLog;

public class SecUdcDummyNode extends SecUdcNodeBase {
    private static final CLog.Tag SEC_UDC_DUMMY_TAG = new CLog.Tag(SecUdcDummyNode.class.getSimpleName());

    public SecUdcDummyNode() {
        super(-1, SEC_UDC_DUMMY_TAG, false);
    }
}
