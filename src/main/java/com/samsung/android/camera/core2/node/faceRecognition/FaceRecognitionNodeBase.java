/*
 * Abstract base for face-recognition nodes that take preview images through a custom port. The
 * input port passes each ImageBuffer to the inherited needProcessCustom and processCustom, and its
 * output goes to the paired output port of the same port type. Subclasses supply
 * requestFRFeatureData and report results or errors through NodeCallback.
 */
package com.samsung.android.camera.core2.node.faceRecognition;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.FRFeatureDataRequest;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.node.CustomPreviewNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

public abstract class FaceRecognitionNodeBase extends CustomPreviewNodeBase {
    /**
     * Receives extracted feature data, or an integer error code, from a subclass.
     */
    public interface NodeCallback {
        void onExtractFeatureData(FaceRecognitionFeatureData featureData[]);
        void onError(int errorCode);
    }

    /**
     * An instance field shared by both ports so that they are paired under the "CUSTOM_FR" type.
     */
    private final PortType<ImageBuffer> PORT_TYPE_CUSTOM_FR =
            new PortType<ImageBuffer>("CUSTOM_FR") {};

    /**
     * Must stay declared above INPUTPORT_CUSTOM_FR. Field initializers run in textual order, so
     * moving it below would hand the input port a null output port.
     */
    public final OutputPort<ImageBuffer> OUTPUTPORT_CUSTOM_FR =
            new OutputPort<ImageBuffer>(PORT_TYPE_CUSTOM_FR);

    public InputPort<ImageBuffer> INPUTPORT_CUSTOM_FR =
            new InputPort<ImageBuffer>(PORT_TYPE_CUSTOM_FR, new CoreInterface<ImageBuffer>() {
                // needProcess decides whether a frame reaches process. Both calls are delegated to
                // the inherited custom-preview logic.
                @Override
                public boolean needProcess() {
                    return needProcessCustom();
                }

                @Override
                public Object process(ImageBuffer data, ExtraBundle config) {
                    return processCustom(data, config);
                }

            }, OUTPUTPORT_CUSTOM_FR);

    protected FaceRecognitionNodeBase(int engineId, CLog.Tag tag, boolean useNativeNode, Size size) {
        super(engineId, tag, useNativeNode, size, 0L);
    }

    /**
     * Queues or applies a face-recognition request. Each subclass decides when it takes effect.
     */
    public abstract void requestFRFeatureData(FRFeatureDataRequest faceDataRequest);
}
