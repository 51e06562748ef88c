/*
 * Declares what a human segmentation node needs on top of Node: an orientation property, an init
 * param holding the camera capability, a process param bundling one picture with its size, stride
 * layout, faces and active array rectangle, and a callback receiving the resulting segmentation
 * bytes or an error. The base keeps no state; subtypes hold the orientation and build process
 * params from each picture.
 */
package com.samsung.android.camera.core2.node.humanSegmentation;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Arrays;
import java.util.Locale;

/**
 * Base of the human segmentation nodes: a picture gives segmentation data through the callback.
 */
public abstract class HumanSegmentationNodeBase extends Node {

    /**
     * Passes id, tag and native-node flag straight to Node.
     */
    protected HumanSegmentationNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int deviceOrientation);

    public static class HumanSegmentationInitParam {
        public CamCapability camCapability;

        public HumanSegmentationInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Shows the capability only as a hex identity hash, enough to tell whether two params
            // share one instance.
            return String.format(Locale.UK, "%s - camCapability(%s)", getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    /**
     * One picture with its layout and faces, handed to the native process command.
     */
    public static class HumanSegmentationProcessParam {
        /**
         * Fields are public and set as given; the buffer is held by reference, so whoever owns it
         * must keep it valid while the param is in use.
         */
        public ImageBuffer image;
        public Size imageSize;
        public ImageInfo.StrideInfo strideInfo;
        public Face[] faces;
        public Rect activeArraySize;

        public HumanSegmentationProcessParam(ImageBuffer image, Size imageSize, ImageInfo.StrideInfo strideInfo,
                                             Face[] faces, Rect activeArraySize) {
            this.image = image;
            this.imageSize = imageSize;
            this.strideInfo = strideInfo;
            this.faces = faces;
            this.activeArraySize = activeArraySize;
        }

        @Override
        public String toString() {
            // Arrays.toString prints every face and prints null for a null array, so faces may be
            // null without breaking this; the image buffer itself is left out.
            return String.format(Locale.UK, "%s - imageSize %s, strideInfo %s, faces %s, activeArraySize %s",
                    getClass().getSimpleName(), imageSize, strideInfo, Arrays.toString(faces), activeArraySize);
        }
    }

    /**
     * onSegmentationData hands over the result as raw bytes; onError carries no code, unlike the
     * bokeh callback's onError(int).
     */
    public interface NodeCallback {
        void onSegmentationData(byte[] segmentationData);

        void onError();
    }
}
