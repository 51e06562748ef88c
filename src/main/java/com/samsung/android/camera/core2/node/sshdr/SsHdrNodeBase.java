package com.samsung.android.camera.core2.node.sshdr;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * A base class of nodes for single shot hdr.
 */
public abstract class SsHdrNodeBase extends MultiFrameNodeBase {

    /**
     * A callback which let users know the progress and error.
     */
    public interface NodeCallback {
        /**
         * informs user of the error of capture
         *
         * @param bundle bundle of the capture.
         */
        void onError(ExtraBundle bundle);

        /**
         * informs user of the progress of capture
         *
         * @param bundle   bundle of the capture
         * @param progress progress rate
         */
        void onProgress(ExtraBundle bundle, int progress);
    }

    /**
     * A value object that contains information regarding SingleShotHDR.
     */
    public static class SsHdrInitParam {
        /**
         * This object holds only a reference to the capability.
         */
        public CamCapability camCapability;

        /**
         * Construct an instance.
         *
         * @param camCapability camCapability for image information
         */
        public SsHdrInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Logs the capability's identity hash in hex, which tells instances apart without
            // dumping their contents. Locale.UK keeps the formatting independent of the device
            // locale.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    /**
     * Constructor for sub classes.
     *
     * @param nodeId         node id.
     * @param nodeTag        node tag.
     * @param isNativeNode   whether the node uses a native node.
     */
    protected SsHdrNodeBase(int nodeId, CLog.Tag nodeTag, boolean isNativeNode) {
        // Used by subclasses that choose whether a native node backs them.
        super(nodeId, nodeTag, isNativeNode);
    }

    /**
     * Constructor with a maximum input count.
     *
     * @param nodeId        node id.
     * @param nodeTag       node tag.
     * @param maxInputCount how many input buffers the method processPicture receives at maximum.
     */
    public SsHdrNodeBase(int nodeId, CLog.Tag nodeTag, int maxInputCount) {
        // Fixes how many inputs make up one capture. Processing of a capture completes when this
        // count is reached.
        super(nodeId, nodeTag, maxInputCount);
    }
}
