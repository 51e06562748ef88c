/*
 * Declares an abstract MultiFrameNodeBase subclass with an initialization holder that wraps a
 * capability and a callback interface for reporting progress and errors together with an
 * ExtraBundle.
 */
package com.samsung.android.camera.core2.node.mfhdr;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class MfHdrNodeBase extends MultiFrameNodeBase {
    protected MfHdrNodeBase(int nodeId, CLog.Tag nodeTag, boolean isNativeNodeSupported) {
        super(nodeId, nodeTag, isNativeNodeSupported);
    }

    public static class MfHdrInitParam {
        public CamCapability camCapability;

        public MfHdrInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the capability's identity hash in hex, not its contents, with a fixed
            // Locale.UK. For example: "MfHdrInitParam - camCapability(1b6d3586)". A null
            // capability prints 0.
            return String
                .format(Locale.UK, "%s - camCapability(%s)", getClass().getSimpleName(),
                        Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        void onProgress(ExtraBundle extraBundle, int progress);

        void onError(ExtraBundle extraBundle);
    }
}
