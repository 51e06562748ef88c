/*
 * Sets the shape shared by human-tracking nodes on top of the background-preview base, which
 * receives DirectBuffer frames. Each instance exposes a CUSTOM_FA output port that accepts
 * ImageBuffer frames. Subclasses supply getters and setters for device orientation and a mode bit
 * set. The init parameter holder and the callback interface carry data into and out of a concrete
 * node.
 */
package com.samsung.android.camera.core2.node.humanTracking;

import android.graphics.Rect;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.BackgroundPreviewNodeBase;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Locale;

public abstract class HumanTrackingNodeBase extends BackgroundPreviewNodeBase<DirectBuffer> {

    /**
     * An instance field, so each node builds its own port type and port.
     */
    private final Node.PortType<ImageBuffer> PORT_TYPE_CUSTOM_FA = new Node.PortType<ImageBuffer>("CUSTOM_FA") {
    };

    public final Node.OutputPort<ImageBuffer> OUTPUTPORT_CUSTOM_FA = new Node.OutputPort<>(PORT_TYPE_CUSTOM_FA);

    protected HumanTrackingNodeBase(int nodeId, CLog.Tag nodeTag, boolean useNative, Size previewSize) {
        // The 0L and DirectBuffer.class are the same for every subclass; only id, tag, native use
        // and preview size vary.
        super(nodeId, nodeTag, useNative, previewSize, 0L, DirectBuffer.class);
    }

    /**
     * Subclasses choose the value returned before any orientation has been set.
     */
    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int deviceOrientation);

    public abstract int getModeConfig();

    public abstract void setModeConfig(int modeConfig);

    public static class HumanTrackingInitParam {
        public HumanTrackingInitParam(Size previewSize, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
        }

        public Size previewSize;
        public CamCapability camCapability;

        @Override
        public String toString() {
            // Locale.UK keeps the formatting fixed; camCapability is printed as its identity hash
            // in hex, not its contents.
            return String.format(Locale.UK, "%s - previewSize %s, camCapability(%s)",
                    getClass().getSimpleName(), previewSize, Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        /**
         * Faces and bodies arrive as separate rectangle arrays next to the raw tracking bytes.
         */
        void onHumanTrackingData(byte[] humanTrackingData, Rect[] humanFaceRects, Rect[] humanBodyRects);
    }
}
