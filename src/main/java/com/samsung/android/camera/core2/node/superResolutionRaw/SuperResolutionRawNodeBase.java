/*
 * Abstract base for raw super-resolution nodes that passes node id, log tag and native flag
 * straight to MultiFrameNodeBase. It also declares the init parameter holder and the progress and
 * error callback contract for subclasses.
 */
package com.samsung.android.camera.core2.node.superResolutionRaw;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class SuperResolutionRawNodeBase extends MultiFrameNodeBase {
    protected SuperResolutionRawNodeBase(int nodeId, CLog.Tag tag, boolean useNative) {
        super(nodeId, tag, useNative);
    }

    public static class SuperResolutionRawInitParam {
        public CamCapability camCapability;

        public SuperResolutionRawInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the capability's identity hash in hex rather than its contents, which shows
            // which instance is held; a null capability prints as 0, because
            // identityHashCode(null) is 0.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    this.getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        void onProgress(ExtraBundle extraBundle, int progress);

        void onError(ExtraBundle extraBundle);
    }
}
