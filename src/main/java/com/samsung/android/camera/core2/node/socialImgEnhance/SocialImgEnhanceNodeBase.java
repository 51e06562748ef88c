/*
 * Sets up the shared base for the social image enhancement nodes. It holds a parameter type that
 * carries the camera capability and a callback interface for progress and error reports. Its two
 * constructors pass their arguments straight to the multi-frame node base.
 */
package com.samsung.android.camera.core2.node.socialImgEnhance;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

abstract public class SocialImgEnhanceNodeBase extends MultiFrameNodeBase {
    /**
     * Parameter handed to the constructor and to reconfigure. toString prints the identity hash of
     * the capability in hex, not its contents, so log lines stay short and still tell capability
     * objects apart.
     */
    static public class SocialImgEnhanceParam {
        public CamCapability camCapability;

        public SocialImgEnhanceParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            String paramHex = Integer.toHexString(System.identityHashCode(camCapability));
            return String.format(Locale.UK, "%s - camCapability(%s)", getClass().getSimpleName(), paramHex);
        }
    }

    /**
     * Both methods receive the bundle of the frame being processed; onProgress also carries the
     * integer that the native side reports as progress.
     */
    static public interface NodeCallback {
        void onProgress(ExtraBundle extraBundle, int progress);
        void onError(ExtraBundle extraBundle);
    }

    protected SocialImgEnhanceNodeBase(int order, CLog.Tag tag, boolean isInfiniteCaptureResultNode) {
        super(order, tag, isInfiniteCaptureResultNode);
    }

    public SocialImgEnhanceNodeBase(int nodeId, CLog.Tag tag, int maxInputCount) {
        super(nodeId, tag, maxInputCount);
    }
}
