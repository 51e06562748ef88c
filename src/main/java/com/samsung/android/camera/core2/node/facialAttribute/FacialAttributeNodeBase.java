/*
 * Base for facial attribute nodes that work on preview frames. It wires a CUSTOM_FA input port to
 * a matching output port, routing each frame through needProcessCustom and processCustom from
 * CustomPreviewNodeBase. Subclasses must provide on/off switches for age, expression and gender
 * detection.
 */
package com.samsung.android.camera.core2.node.facialAttribute;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.CustomPreviewNodeBase;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

public abstract class FacialAttributeNodeBase extends CustomPreviewNodeBase {
    /**
     * Distinct single bits (1, 2 and 4), so modes can be OR-ed together: age plus gender gives 6.
     */
    protected static final int FACIAL_EXPRESS = (1 << 0);
    protected static final int FACIAL_AGE = (1 << 1);
    protected static final int FACIAL_GENDER = (1 << 2);

    /**
     * An instance field, so each node has its own port type, shared by its input and output ports.
     */
    private final Node.PortType<ImageBuffer> PORT_TYPE_CUSTOM_FA =
            new Node.PortType<ImageBuffer>("CUSTOM_FA") {
            };

    public final Node.OutputPort<ImageBuffer> OUTPUTPORT_CUSTOM_FA =
            new Node.OutputPort<>(PORT_TYPE_CUSTOM_FA);

    /**
     * The input port is handed OUTPUTPORT_CUSTOM_FA as its output. That field is declared above,
     * so it is already set when this initializer runs; moving it below would pass null.
     */
    public Node.InputPort<ImageBuffer> INPUTPORT_CUSTOM_FA =
            new Node.InputPort<>(PORT_TYPE_CUSTOM_FA, new Node.CoreInterface<ImageBuffer>() {
                @Override
                public boolean needProcess() {
                    return needProcessCustom();
                }

                @Override
                public Object process(ImageBuffer image, ExtraBundle extraBundle) {
                    return processCustom(image, extraBundle);
                }
            }, OUTPUTPORT_CUSTOM_FA);


    public FacialAttributeNodeBase(int id, CLog.Tag tag, boolean hasNativeAlgorithm, Size previewSize) {
        super(id, tag, hasNativeAlgorithm, previewSize, 0);
    }

    public abstract boolean getFacialAgeMode();

    public abstract void setFacialAgeMode(boolean ageMode);

    public abstract boolean getFacialExpressionMode();

    public abstract void setFacialExpressionMode(boolean expressionMode);

    public abstract boolean getFacialGenderMode();

    public abstract void setFacialGenderMode(boolean genderMode);

    public interface NodeCallback {
        void onFacialAttributeResult(long frameNumber, byte[] result);

        void onError(int result);
    }
}
