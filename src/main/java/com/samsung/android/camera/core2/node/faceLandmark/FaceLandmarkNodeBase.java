/*
 * Common contract for face-landmark nodes: a background preview node fed DirectBuffer frames, with
 * two image output ports, a callback for raw landmark bytes, an init-parameter holder and abstract
 * accessors for device orientation, mode, type and the latest repeating capture result. Subclasses
 * decide what each accessor does, from the no-op dummy to the ArcSoft node that forwards values to
 * native code. Results leave either through the output ports or through NodeCallback.
 */
package com.samsung.android.camera.core2.node.faceLandmark;

import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.BackgroundPreviewNodeBase;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Locale;

public abstract class FaceLandmarkNodeBase extends BackgroundPreviewNodeBase<DirectBuffer> {
    /**
     * The empty braces make each port type an anonymous subclass of Node.PortType; each node
     * instance builds its own pair of ports.
     */
    private final Node.PortType<ImageBuffer> PORT_TYPE_CUSTOM_FA = new Node.PortType<ImageBuffer>("CUSTOM_FA") {
    };
    /**
     * The ArcSoft node sends frames to this port along with face outline points and face
     * rectangles.
     */
    public final Node.OutputPort<ImageBuffer> OUTPUTPORT_CUSTOM_FA = new Node.OutputPort<>(PORT_TYPE_CUSTOM_FA);

    private final Node.PortType<ImageBuffer> PORT_TYPE_CUSTOM_FR = new Node.PortType<ImageBuffer>("CUSTOM_FR") {
    };
    /**
     * The ArcSoft node sends frames to this port along with face ids and outline points.
     */
    public final Node.OutputPort<ImageBuffer> OUTPUTPORT_CUSTOM_FR = new Node.OutputPort<>(PORT_TYPE_CUSTOM_FR);
    /**
     * Receives raw landmark bytes; the ArcSoft node calls it from native callback 1.
     */
    public interface NodeCallback {
        void onFaceLandmarkData(byte[] byteData);
    }

    public static class FaceLandmarkInitParam {
        public Size previewSize;
        public CamCapability camCapability;

        public FaceLandmarkInitParam(Size previewSize, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // camCapability is printed as its identity hash in hex, not its contents, so the log
            // only shows which instance was passed; Locale.UK keeps the formatting fixed.
            return String.format(Locale.UK, "%s - previewSize %s, camCapability(%s)",
                    getClass().getSimpleName(), previewSize, Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    protected FaceLandmarkNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode,
                                        Size previewSize) {
        // hasNativeNode tells the parent whether a native node backs this one: the dummy passes
        // false, the ArcSoft node true.
        super(nodeId, nodeTag, hasNativeNode, previewSize, 0L, DirectBuffer.class);
    }

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int deviceOrientation);

    public abstract int getFaceLandmarkMode();

    public abstract void setFaceLandmarkMode(int faceLandmarkMode);

    public abstract int getFaceLandmarkType();

    public abstract void setFaceLandmarkType(int faceLandmarkType);

    public abstract void setLatestRepeatingCaptureResult(CaptureResult captureResult);
}
