/*
 * Defines the shared pieces for nodes that run a restoration step on frames inside the multi-frame
 * node pipeline. Subclasses get a no-op reconfigure hook to override. A callback interface reports
 * errors and progress against the ExtraBundle of a capture. An enum gives each restoration type
 * its integer code. A small parameter holder pairs a camera capability with a restoration type for
 * construction and reconfiguration.
 */
package com.samsung.android.camera.core2.node.udc.samsung;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class SecUdcNodeBase extends MultiFrameNodeBase {

    protected SecUdcNodeBase(int nodeType, CLog.Tag tag, boolean hasNativeNode) {
        super(nodeType, tag, hasNativeNode);
    }

    /**
     * Default does nothing, so a subclass that does not override it ignores new capability or type
     * settings.
     */
    public void reconfigure(SecUdcInitParam secUdcInitParam) {
    }

    public interface NodeCallback {
        void onError(ExtraBundle bundle);

        void onProgress(ExtraBundle bundle, int progress);
    }

    /**
     * Codes are grouped and not contiguous (0–2, 10, 20–21, 22), so callers must use getValue
     * rather than ordinal when passing a type on.
     */
    public enum RestorationType {
        MULTI_RAW_FRAME_RESTORATION_TYPE_1(0),
        MULTI_YUV_FRAME_RESTORATION_TYPE_2(1),
        MULTI_YUV_FRAME_RESTORATION_TYPE_3(2),
        SINGLE_YUV_FRAME_RESTORATION_TYPE_1(10),
        REALTIME_RESTORATION_TYPE_1(20),
        REALTIME_RESTORATION_TYPE_2(21),
        MAXIMAL(22);

        int value;

        RestorationType(int restorationValue) {
            value = restorationValue;
        }

        public int getValue() {
            return value;
        }
    }

    public static class SecUdcInitParam {
        public CamCapability camCapability;
        public RestorationType restorationType;

        public SecUdcInitParam(CamCapability camCapability, RestorationType restorationType) {
            this.camCapability = camCapability;
            this.restorationType = restorationType;
        }

        /**
         * Prints the capability's identity hash in hex rather than its contents; restorationType
         * must be non-null because name() is called on it.
         */
        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - camCapability(%s), restorationType(%s)",
                    getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(camCapability)),
                    restorationType.name());
        }
    }

}
