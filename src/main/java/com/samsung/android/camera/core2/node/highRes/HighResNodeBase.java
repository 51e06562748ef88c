/*
 * Base for multi-frame high-resolution nodes. Its two constructors pass straight through to the
 * multi-frame base, and its nested types carry the init parameter and the progress and error
 * callback that subclasses report through.
 */
package com.samsung.android.camera.core2.node.highRes;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class HighResNodeBase extends MultiFrameNodeBase {

    public HighResNodeBase(int nodeId, CLog.Tag nodeTag, int maxPicture) {
        super(nodeId, nodeTag, maxPicture);
    }


    protected HighResNodeBase(int nodeId, CLog.Tag nodeTag, boolean useNativeNode) {
        super(nodeId, nodeTag, useNativeNode);
    }


    public static class HighResInitParam {
        public HighResInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }
        public CamCapability camCapability;

        @Override
        public String toString() {
            // Logs the capability only by its identity hash in hex, so the line shows which
            // instance was passed without printing its contents.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        void onProgress(ExtraBundle extras, int progress);
        void onError(ExtraBundle extras);
    }
}
