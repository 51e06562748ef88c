/*
 * Common base for ultra-wide super-resolution nodes on top of MultiFrameNodeBase. It passes the
 * node type, log tag and native flag to the base, reports its own fully qualified name as the base
 * class name, and defines the callback interface that implementations use for progress and errors.
 * It also holds the init parameter that carries the camera capability, which reconfigure casts and
 * reads.
 */
package com.samsung.android.camera.core2.node.uwSuperResolution;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class UwSuperResolutionNodeBase extends MultiFrameNodeBase {

    protected UwSuperResolutionNodeBase(int nodeType, CLog.Tag tag, boolean isNativeNeeded) {
        super(nodeType, tag, isNativeNeeded);
    }

    @Override
    protected String getBaseClassName() {
        return "com.samsung.android.camera.core2.node.uwSuperResolution.UwSuperResolutionNodeBase";
    }

    /**
     * Both methods receive the request's bundle, so the listener can tell which capture the
     * progress or error belongs to.
     */
    public interface NodeCallback {
        void onProgress(ExtraBundle extraBundle, int progress);
        void onError(ExtraBundle extraBundle);
    }

    public static class UwSuperResolutionInitParam {
        public CamCapability camCapability;

        public UwSuperResolutionInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the capability's identity hash in hex rather than its contents, for example
            // "UwSuperResolutionInitParam - camCapability(1a2b3c)". Locale.UK keeps the formatting
            // fixed.
            return String.format(Locale.UK, "%s - camCapability(%s)", getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }
}
