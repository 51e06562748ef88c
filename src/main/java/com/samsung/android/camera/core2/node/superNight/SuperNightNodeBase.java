/*
 * Defines the shared base for super-night multi-frame nodes. It passes id, tag and native flag to
 * MultiFrameNodeBase and reports its fully qualified class name through getBaseClassName. It also
 * declares a callback that reports progress percent and errors, each together with an ExtraBundle.
 */
package com.samsung.android.camera.core2.node.superNight;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

abstract public class SuperNightNodeBase extends MultiFrameNodeBase {

    protected SuperNightNodeBase(int nodeId,
                                 CLog.Tag tag,
                                 boolean isNativeUsed) {
        super(nodeId, tag, isNativeUsed);
    }

    public interface NodeCallback {
        void onProgress(ExtraBundle extraBundle, int percent);
        void onError(ExtraBundle extraBundle);
    }

    @Override
    protected String getBaseClassName() {
        return "com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase";
    }

    /**
     * Carries the camera capability used for initialization.
     */
    public static class SuperNightInitParam {
        public CamCapability camCapability;

        public SuperNightInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints only the capability's identity hash in hex, not its contents; the fixed
            // Locale.UK keeps the output the same on every device locale.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }
}
