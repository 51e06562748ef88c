/*
 * An abstract base for face alignment nodes that receive background preview frames as
 * DirectBuffer. It supplies a CUSTOM_FA output port for processed ImageBuffer frames, an init
 * parameter holder, and a callback for raw result bytes. It also declares the orientation and
 * alignment-type accessors that implementations must provide.
 */
package com.samsung.android.camera.core2.node.faceAlignment;

import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.BackgroundPreviewNodeBase;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Locale;

public abstract class FaceAlignmentNodeBase extends BackgroundPreviewNodeBase<DirectBuffer> {

    private final Node.PortType<ImageBuffer> PORT_TYPE_CUSTOM_FA = new Node.PortType<ImageBuffer>("CUSTOM_FA") {
    };
    /**
     * Implementations publish frames here with Node.set, as ArcFaceAlignmentNode does from its
     * outline callback.
     */
    public final Node.OutputPort<ImageBuffer> OUTPUTPORT_CUSTOM_FA = new Node.OutputPort<>(PORT_TYPE_CUSTOM_FA);

    public static class FaceAlignmentInitParam {
        public Size previewSize;
        public CamCapability camCapability;

        public FaceAlignmentInitParam(Size previewSize, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints camCapability only as its identity hash in hex, not its contents; Locale.UK
            // fixes the number formatting.
            return String.format(Locale.UK, "%s - previewSize %s, camCapability(%s)", getClass().getSimpleName(), previewSize, Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        /**
         * Receives the byte array an implementation gets from its alignment engine.
         */
        void onFaceAlignmentData(byte[] resultData);
    }

    protected FaceAlignmentNodeBase(int nodeType, CLog.Tag tag, boolean hasNative, Size previewSize) {
        // Frames are delivered to processBackgroundPreviewInternal as DirectBuffer.
        super(nodeType, tag, hasNative, previewSize, 0, DirectBuffer.class);
    }

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int orientation);

    public abstract int getFaceAlignmentType();

    public abstract void setFaceAlignmentType(int type);
}
