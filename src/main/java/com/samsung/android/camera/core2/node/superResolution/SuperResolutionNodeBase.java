package com.samsung.android.camera.core2.node.superResolution;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Base class of Super Resolution node
 */
public abstract class SuperResolutionNodeBase extends MultiFrameNodeBase {

    /**
     * nodeId, tag and hasNativeNode are passed unchanged to MultiFrameNodeBase.
     */
    protected SuperResolutionNodeBase(int nodeId, CLog.Tag tag, boolean hasNativeNode) {
        super(nodeId, tag, hasNativeNode);
    }

    @Override
    protected String getBaseClassName() {
        // Returns this abstract class's name rather than the runtime subclass, so every subclass
        // reports the same base name.
        return SuperResolutionNodeBase.class.getName();
    }

    /** Super Resolution initialize param */
    public static class SuperResolutionInitParam {
        public CamCapability camCapability;

        public SuperResolutionInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Logs the identity hash of the capability rather than its contents, so log lines show
            // which instance is in use.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    /** Callback interface to notify to API */
    public interface NodeCallback {
        /**
         * To inform Api of the progress of the algorithm
         *
         * @param bundle extra info bundle
         * @param progress progress rate
         */
        public void onProgress(ExtraBundle bundle, int progress);

        /**
         * To inform Api of the error of the algorithm
         *
         * @param bundle extra info bundle
         */
        public void onError(ExtraBundle bundle);

    }

}
