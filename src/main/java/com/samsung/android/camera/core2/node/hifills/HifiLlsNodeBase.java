/*
 * Base for the multi-frame nodes in this package. It forwards the node id, log tag and native
 * post-processor flag to MultiFrameNodeBase, wraps the capability object that a node is set up
 * from, and declares the callback through which a node reports progress and errors.
 */
package com.samsung.android.camera.core2.node.hifills;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class HifiLlsNodeBase extends MultiFrameNodeBase {
    protected HifiLlsNodeBase(int nodeId, CLog.Tag nodeTag, boolean isNativePostProcessorSupported) {
        super(nodeId, nodeTag, isNativePostProcessorSupported);
    }

    public static class HifiLlsInitParam {
        public CamCapability camCapability;

        public HifiLlsInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the capability's identity hash rather than its contents, so a log shows
            // whether two params hold the same capability object.
            return String.format(Locale.UK, "%s - camCapability(%s)", getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        void onProgress(ExtraBundle bundle, int progress);

        void onError(ExtraBundle bundle);
    }
}
