/*
 * Base for multi-frame nodes that merge a burst of frames. The constructor passes the node id, log
 * tag and native flag straight to MultiFrameNodeBase. The nested types carry the parameters a
 * subclass needs at configuration and at capture time, plus an error callback. getRuntimeType
 * turns a processing type into the RuntimeType whose integer id a subclass sends to native code.
 */
package com.samsung.android.camera.core2.node.allInFocus.arcsoft;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class AllInFocusNodeBase extends MultiFrameNodeBase {

    /**
     * Create {@link MultiFrameNodeBase} with the given tag.
     *
     * @param id      The node id.
     * @param nodeTag The node {@link CLog.Tag tag}.
     */
    protected AllInFocusNodeBase(int id, CLog.Tag nodeTag, boolean isNativeNode) {
        super(id, nodeTag, isNativeNode);
    }

    /**
     * Each constant carries the integer form used across the native boundary: NORMAL is 0 and LITE
     * is 1.
     */
    public enum RuntimeType {
        NORMAL(0),
        LITE(1);

        private final int typeId;

        RuntimeType(int typeId) {
            this.typeId = typeId;
        }

        public int getTypeId() {
            return typeId;
        }
    }

    /**
     * Configuration holder. toString prints the capability's identity hash in hex, so logs show
     * which instance was used without calling its own toString.
     */
    public static class AllInFocusInitParam {
        public CamCapability camCapability;

        public AllInFocusInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    this.getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    /**
     * Capture-time values sent to native code together with face rectangles. ArcAllInFocusNode
     * fills it field by field through the empty constructor.
     */
    public static class AllInFocusCaptureParam {
        public int jpegOrientation;
        public int centerDepth;
        public int planeAngle;
        public long firstTimeStamp;

        public AllInFocusCaptureParam(int jpegOrientation, int centerDepth, int planeAngle, long firstTimeStamp) {
            this.jpegOrientation = jpegOrientation;
            this.centerDepth = centerDepth;
            this.planeAngle = planeAngle;
            this.firstTimeStamp = firstTimeStamp;
        }

        public AllInFocusCaptureParam() {
        }

        @Override
        public String toString() {
            return "AllInFocusCaptureParam{" +
                    "jpegOrientation=" + jpegOrientation +
                    ", centerDepth=" + centerDepth +
                    ", planeAngle=" + planeAngle +
                    ", firstTimeStamp=" + firstTimeStamp +
                    '}';
        }
    }

    public interface NodeCallback {
        void onError(ExtraBundle errInfo);
    }

    /**
     * Only PROCESS_TYPE_POST_PROCESS gives NORMAL. Every other value gives LITE, including the
     * immediate-process default used by ArcAllInFocusNode.
     */
    protected RuntimeType getRuntimeType(int processType) {
        if (processType == ExtraBundle.PROCESS_TYPE_POST_PROCESS) {
            return RuntimeType.NORMAL;
        }
        return RuntimeType.LITE;
    }
}
