/*
 * Base for content detector nodes. It passes id, tag and native flag to Node, declares the error
 * callback that subclasses report through, and offers a reconfigure hook that does nothing unless
 * overridden.
 */
package com.samsung.android.camera.core2.node.contentsDetector;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * ContentsDetector NodeBase class
 */
public abstract class ContDetectorNodeBase extends Node {

    public interface NodeCallback {
        void onError(int errorCode);
    }

    protected ContDetectorNodeBase(int id, CLog.Tag subNodeTag, boolean hasNativeNode) {
        super(id, subNodeTag, hasNativeNode);
    }

    public void reconfigure(CamCapability camCapability) {
        // to be overridden if required
    }
}
