package com.samsung.android.camera.core2.node.llhdr;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Base class of LLHDR (Low Light HDR) Node.<br>
 */
public abstract class LlHdrNodeBase extends MultiFrameNodeBase {

    /**
     * Initialization parameters.
     */
    public static class LlHdrInitParam {
        /**
         * CamCapability
         */
        public CamCapability camCapability;

        /**
         * Constructor of LlHdrInitParam
         *
         * @param camCapability CamCapability
         */
        public LlHdrInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Locale.UK keeps the output independent of the device locale. The capability is
            // logged only by its identity hash, so a null capability prints as "0".
            return String.format(Locale.UK,
                    "%s - camCapability(%s)",
                    getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability))
            );
        }
    }

    /**
     * Callback interface for {@link LlHdrNodeBase}
     */
    public interface NodeCallback {
        /**
         * Called when an error occurred.<br>
         *
         * @param bundle The bundle of the LLHDR node
         */
        void onError(ExtraBundle bundle);

        /**
         * Called when to update progress.<br>
         *
         * @param bundle The bundle of the LLHDR node
         * @param progress The progress of making LLHDR
         */
        void onProgress(ExtraBundle bundle, int progress);
    }

    /**
     * Creator of LlHdrNodeBase
     *
     * @param nodeId     The id used to identify each node.
     * @param nodeTag    The tag of this node.<br>
     * @param hasNativeNode if true, create native node
     */
    protected LlHdrNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        // Subclasses that pass hasNativeNode true get a native node, which any later nativeCall
        // depends on.
        super(nodeId, nodeTag, hasNativeNode);
    }

    /**
     * Constructor of LlHdrNodeBase.<br>
     *
     * @param nodeId        The id used to identify each node.
     * @param nodeTag       The tag of this node.<br>
     * @param maxInputCount The input count.<br>
     */
    public LlHdrNodeBase(int nodeId, CLog.Tag nodeTag, int maxInputCount) {
        // This constructor only forwards the upper limit on inputs for one multi-frame capture.
        super(nodeId, nodeTag, maxInputCount);
    }
}
