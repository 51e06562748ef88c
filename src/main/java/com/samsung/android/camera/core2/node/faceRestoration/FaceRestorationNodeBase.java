/*
 * Abstract base for face restoration nodes. It passes the id, log tag and native-algorithm flag
 * straight to Node, requires a setDeviceOrientation implementation, and declares the callback used
 * to report progress and errors.
 */
package com.samsung.android.camera.core2.node.faceRestoration;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

public abstract class FaceRestorationNodeBase extends Node {

    protected FaceRestorationNodeBase(int id, CLog.Tag tag, boolean hasNativeAlgorithm) {
        super(id, tag, hasNativeAlgorithm);
    }

    /**
     * Does nothing here. ArcFaceRestorationNode overrides it to reload the lens facing and re-run
     * native init.
     */
    public void reconfigure(CamCapability physicalCameraCapability) {

    }

    public abstract void setDeviceOrientation(int degrees);

    public interface NodeCallback {
        void onProgress(ExtraBundle extraBundle, int progress);

        void onError(ExtraBundle extraBundle);
    }
}
