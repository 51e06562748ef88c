/*
 * Converts a picture from one input port into another type and sends it to an output port chosen
 * by a mapping that setPortType must set beforehand. ImageFile input becomes a newly allocated
 * ImageBuffer that holds the file's bytes. ImageBuffer input is written into an ImageFile that
 * setOutputObj supplied earlier. The constructor gives both input ports core interfaces that call
 * the two processConvert overloads. Each failure these methods check for or catch is logged,
 * reported through NodeCallback.onError and answered with null.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConverterNode extends Node {
    private static final CLog.Tag CONVERTER_TAG = new CLog.Tag(ConverterNode.class.getSimpleName());
    /**
     * One instance is stored in both maps, so an object set through the output type in
     * setOutputObj is what processConvert finds through the input type.
     */
    private static class OutputConfiguration<T> {
        private final PortType<T> outputType;
        private T outputObj;
        private OutputConfiguration(PortType<T> outputType) {
            this.outputType = outputType;
        }

        private void setOutputObj(T obj) {
            this.outputObj = obj;
        }
    }

    /**
     * Keyed by input port type, read by processConvert; mOutputPortTypeMap is keyed by output port
     * type and read by setOutputObj.
     */
    private final Map<Node.PortType, OutputConfiguration> mInputPortTypeMap = new ConcurrentHashMap<>();
    private final Map<Node.PortType, OutputConfiguration> mOutputPortTypeMap = new ConcurrentHashMap<>();

    public ConverterNode(NodeCallback nodeCallback) {
        super(280, CONVERTER_TAG, false);

        ConditionChecker.checkNotNull(nodeCallback, "callback");
        mNodeCallback = nodeCallback;

        INPUTPORT_PICTURE_FILE.setCoreInterface(new CoreInterface<ImageFile>() {
            @Override
            public boolean needProcess() {
                return needProcessPicture();
            }

            @Override
            public Object process(ImageFile imageFile, ExtraBundle extra) {
                return processConvert(imageFile, extra);
            }
        });
        INPUTPORT_PICTURE_FILE.connectOutputPort(null);

        INPUTPORT_PICTURE.setCoreInterface(new CoreInterface<ImageBuffer>() {
            @Override
            public boolean needProcess() {
                return needProcessPicture();
            }

            @Override
            public Object process(ImageBuffer imageBuffer, ExtraBundle extra) {
                return processConvert(imageBuffer, extra);
            }
        });
        INPUTPORT_PICTURE.connectOutputPort(null);
    }

    protected Object processConvert(ImageFile picture, ExtraBundle extraBundle) {
        CLog.i(CONVERTER_TAG, "processConvert");

        // The lookup uses the fixed PORT_TYPE_PICTURE_FILE key, so setPortType must have
        // registered that input type before pictures arrive.
        OutputConfiguration outputConfiguration = mInputPortTypeMap.get(PORT_TYPE_PICTURE_FILE);
        if (outputConfiguration == null) {
            CLog.e(CONVERTER_TAG, "processConvert fail - can't find converterConfiguration for %s",
                    PORT_TYPE_PICTURE_FILE);
            mNodeCallback.onError();
            return null;
        }

        if (ImageBuffer.class.equals(outputConfiguration.outputType.getType())) {
            try {
                long fileSize = picture.length();
                // An empty file, with length 0, is rejected before any buffer is allocated.
                if (fileSize < 1) {
                    CLog.e(CONVERTER_TAG, "processConvert fail - picture file size(%d) is invalid", fileSize);
                    mNodeCallback.onError();
                    return null;
                }
                ImageBuffer convertedPicture = ImageBuffer.allocate((int)fileSize, picture.getImageInfo());
                convertedPicture.put(picture);
                // Rewound so the next node reads the copied bytes from position 0.
                convertedPicture.rewind();
                // The output port is taken from the configured output type, and the result of set
                // is returned as this node's result.
                return set(getOutputPort(outputConfiguration.outputType), convertedPicture, extraBundle);
            } catch (IllegalArgumentException | InvalidOperationException e) {
                CLog.e(CONVERTER_TAG, "processConvert fail - " + e);
                mNodeCallback.onError();
            }
        } else {
            CLog.e(CONVERTER_TAG, "processConvert fail - converting to %s is not supported yet",
                    outputConfiguration.outputType.getType());
            mNodeCallback.onError();
            return null;
        }
        // Reached only after a caught exception, which has already called onError.
        return null;
    }

    protected Object processConvert(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(CONVERTER_TAG, "processConvert");

        OutputConfiguration outputConfiguration = mInputPortTypeMap.get(PORT_TYPE_PICTURE);
        if (outputConfiguration == null) {
            CLog.e(CONVERTER_TAG, "processConvert fail - can't find converterConfiguration for %s",
                    PORT_TYPE_PICTURE);
            mNodeCallback.onError();
            return null;
        }

        if (ImageFile.class.equals(outputConfiguration.outputType.getType())) {
            // setOutputObj must have supplied an ImageFile; with no object set, outputObj is null
            // and fails this instanceof check.
            if (!(outputConfiguration.outputObj instanceof ImageFile)) {
                CLog.e(CONVERTER_TAG, "processConvert fail - outputObj(%s) is not compatible with %s",
                        outputConfiguration.outputObj, ImageFile.class);
                mNodeCallback.onError();
                return null;
            }
            try {
                ImageFile convertedImage = (ImageFile)outputConfiguration.outputObj;
                // Fills the caller-supplied file object, which is then sent on; that same object
                // is reused for every picture until setOutputObj replaces it.
                picture.getAndUpdateImageInfo(convertedImage);
                return set(getOutputPort(outputConfiguration.outputType), convertedImage, extraBundle);
            } catch (IllegalArgumentException | InvalidOperationException e) {
                CLog.e(CONVERTER_TAG, "processConvert fail - " + e);
                mNodeCallback.onError();
            }
        } else {
            CLog.e(CONVERTER_TAG, "processConvert fail - converting to %s is not supported yet",
                    outputConfiguration.outputType.getType());
            mNodeCallback.onError();
            return null;
        }
        return null;
    }

    public <T> void setPortType(PortType inputPortType, PortType<T> outputPortType) {
        CLog.v(CONVERTER_TAG, "setPortType - inputType %s, outputType %s", inputPortType, outputPortType);
        ConditionChecker.checkNotNull(inputPortType, "inputType");
        ConditionChecker.checkNotNull(outputPortType, "outputType");
        // A new configuration replaces any earlier one under either key and starts without an
        // output object, so setOutputObj must be called again after each setPortType.
        OutputConfiguration outputConfiguration = new OutputConfiguration(outputPortType);
        mInputPortTypeMap.put(inputPortType, outputConfiguration);
        mOutputPortTypeMap.put(outputPortType, outputConfiguration);
    }

    @SuppressWarnings("unchecked")
    public <T> void setOutputObj(PortType<T> portType, T outputObject) {
        CLog.v(CONVERTER_TAG, "setOutputObj - outputType %s, outputObj %s", portType, outputObject);
        ConditionChecker.checkNotNull(portType, "outputType");
        ConditionChecker.checkNotNull(outputObject, "outputObj");

        OutputConfiguration outputConfiguration = mOutputPortTypeMap.get(portType);
        if (outputConfiguration == null) {
            // Unlike processConvert, a missing configuration here throws rather than calling
            // onError.
            throw new InvalidOperationException(String.format(Locale.UK,
                    "setOutputObj fail - can't find outputConfiguration for %s", portType));
        }
        outputConfiguration.setOutputObj(outputObject);
    }

    /**
     * Set once in the constructor after a not-null check and called once for each failed
     * conversion.
     */
    private final NodeCallback mNodeCallback;

    public interface NodeCallback {
        void onError();
    }

}
