/*
 * Abstract base that hands node type, log tag and native-node flag straight to Node, adding no
 * state or behavior of its own.
 */
package com.samsung.android.camera.core2.node.singleInFocus.samsung;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

public abstract class SingleInFocusNodeBase extends Node {

    protected SingleInFocusNodeBase(int nodeType, CLog.Tag tag, boolean hasNativeNode) {
        super(nodeType, tag, hasNativeNode);
    }
}
