/*
 * Defines the abstract contract for single-bokeh nodes built on Node2, together with two parameter
 * holders and a callback interface. Subclasses must implement paired getters and setters for
 * retouch levels, orientation, face detection and similar settings, plus setAfRegion,
 * setPreviewHwFaceInfo and prepareTakePicture, while reconfigure and setTest have empty defaults.
 * SingleBokehInitParam bundles preview and depth sizes with capability and enable flags, and
 * SingleBokehCaptureParam bundles image layout, face, color and exposure data for one picture.
 * NodeCallback declares what a listener must implement to receive errors, bokeh state, SEF data,
 * faces, landmarks and preview color.
 */
package com.samsung.android.camera.core2.node.singleBokeh;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node2;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.List;
import java.util.Locale;

public abstract class SingleBokehNodeBase extends Node2 {
    public interface NodeCallback {
        void onError(int err);
        void onSingleBokehInfoChanged(int state, Rect[] deviceObjects);
        void onSefData(List<byte[]> sefInfo);
        void onSwFaceDetection(Face[] faces);
        void onPreviewLandmark(int[][] faceLandmarkX, int[][] faceLandmarkY);
        void onPreviewColor(byte[] previewColor, int previewColorFormat);
    }

    /**
     * Stores the caller's arrays and rectangles by reference, with no element copied, so later
     * changes to those arrays are visible through this object.
     */
    public static class SingleBokehCaptureParam {
        public ImageInfo.StrideInfo inputStrideInfo;
        public ImageInfo.StrideInfo strideInfo;
        public Size pictureSize;
        /**
         * These seven fields stay at 0, Java's default, when the shorter constructor is used.
         */
        private int bv, ev, iso, exposureTimeMillis, gyroState, lensFocusDistanceX1000, dsMode;
        private Face[] faces;
        private Rect focusedRects;
        private int[][] landmarkX, landmarkY;
        private byte[] previewColor;
        private int previewColorFormat;

        /**
         * Maps inputStride to inputStrideInfo, outputStrideInfo to strideInfo and focusedRegion to
         * focusedRects.
         */
        public SingleBokehCaptureParam(Size pictureSize, ImageInfo.StrideInfo inputStride, ImageInfo.StrideInfo outputStrideInfo,
                                       Face[] faces, Rect focusedRegion,
                                       int[][] faceLandmarkX, int[][] faceLandmarkY,
                                       byte[] previewColor, int previewColorFormat) {
            this.inputStrideInfo = inputStride;
            this.pictureSize = pictureSize;
            this.strideInfo = outputStrideInfo;
            this.faces = faces;
            this.focusedRects = focusedRegion;
            this.landmarkX = faceLandmarkX;
            this.landmarkY = faceLandmarkY;
            this.previewColor = previewColor;
            this.previewColorFormat = previewColorFormat;
        }

        /**
         * Makes the same assignments as the shorter constructor, then stores the seven exposure
         * and sensor values exactly as passed, with no unit conversion or range check.
         */
        public SingleBokehCaptureParam(Size pictureSize, ImageInfo.StrideInfo inputStride, ImageInfo.StrideInfo outputStrideInfo,
                                       Face[] faces, Rect focusedRegion,
                                       int[][] faceLandmarkX, int[][] faceLandmarkY,
                                       byte[] previewColor, int previewColorFormat,
                                       int bv, int ev, int iso, int exposureTimeMillis, int gyroState, int lensFocusDistanceX1000, int dsMode) {
            this.inputStrideInfo = inputStride;
            this.pictureSize = pictureSize;
            this.strideInfo = outputStrideInfo;
            this.faces = faces;
            this.focusedRects = focusedRegion;
            this.landmarkX = faceLandmarkX;
            this.landmarkY = faceLandmarkY;
            this.previewColor = previewColor;
            this.previewColorFormat = previewColorFormat;

            this.bv = bv;
            this.ev = ev;
            this.iso = iso;
            this.exposureTimeMillis = exposureTimeMillis;
            this.gyroState = gyroState;
            this.lensFocusDistanceX1000 = lensFocusDistanceX1000;
            this.dsMode = dsMode;
        }
    }

    /**
     * Every overload delegates to the seven-argument constructor; omitted flags default to isLite
     * false, enablePreview true and enableCapture true.
     */
    public static class SingleBokehInitParam {
        public Size previewSize;
        public Size depthSize;
        public int sefProcessId;
        public CamCapability camCapability;
        public boolean isLite;
        public boolean enablePreview;
        public boolean enableCapture;

        public SingleBokehInitParam(Size previewSize, Size depthSize, Integer sefProcessId, CamCapability camCapability) {
            this(previewSize, depthSize, sefProcessId, camCapability, false, true, true);
        }

        /**
         * A single trailing boolean selects this overload and is taken as isLite; two trailing
         * booleans select the enablePreview and enableCapture overload instead.
         */
        public SingleBokehInitParam(Size previewSize, Size depthSize, Integer sefProcessId, CamCapability camCapability, boolean isLite) {
            this(previewSize, depthSize, sefProcessId, camCapability, isLite, true, true);
        }

        public SingleBokehInitParam(Size previewSize, Size depthSize, Integer sefProcessId, CamCapability camCapability, boolean enablePreview, boolean enableCapture) {
            this(previewSize, depthSize, sefProcessId, camCapability, false, enablePreview, enableCapture);
        }

        /**
         * sefProcessId is unboxed into an int field, so passing null throws NullPointerException
         * here.
         */
        public SingleBokehInitParam(Size previewSize, Size depthSize, Integer sefProcessId, CamCapability camCapability, boolean isLite, boolean enablePreview, boolean enableCapture) {
            this.previewSize = previewSize;
            this.depthSize = depthSize;
            this.sefProcessId = sefProcessId;
            this.camCapability = camCapability;
            this.isLite = isLite;
            this.enablePreview = enablePreview;
            this.enableCapture = enableCapture;
        }

        @Override
        public String toString() {
            // Prints camCapability only as a hex identity hash, such as camCapability(1b6d3586),
            // and omits the three flags. The fixed UK locale keeps digits the same whatever the
            // device locale, and getClass() makes a subclass print its own name.
            return String.format(Locale.UK, "%s - previewSize %s, depthSize %s, sefProcessId %d, camCapability(%s)",
                    this.getClass().getSimpleName(), previewSize, depthSize, sefProcessId, Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    /**
     * Delegates to Node2's two-argument constructor; the overload below passes hasNativeNode
     * explicitly.
     */
    protected SingleBokehNodeBase(int nodeType, CLog.Tag tag) {
        super(nodeType, tag);
    }

    protected SingleBokehNodeBase(int nodeType, CLog.Tag tag, boolean hasNativeNode) {
        super(nodeType, tag, hasNativeNode);
    }

    public abstract int getBokehFaceRetouchLevel();

    /**
     * Empty by default, so a subclass that does not override it silently ignores the new
     * parameters.
     */
    public void reconfigure(SingleBokehInitParam initParam) { }

    /**
     * Empty by default, so the image is neither read nor kept unless a subclass overrides this.
     */
    public void setTest(ImageBuffer image) { }

    public abstract void setBokehFaceRetouchLevel(int level);

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int orientation);

    public abstract int getEyeEnlargementLevel();

    public abstract void setEyeEnlargementLevel(int level);

    public abstract int getFaceColorLevel();

    public abstract void setFaceColorLevel(int level);

    public abstract boolean getFaceDetectionEnable();

    public abstract void setFaceDetectionEnable(boolean enable);

    public abstract void setAfRegion(MeteringRectangle[] afRegions, Rect cropRegion, Rect sensorActiveSize);

    public abstract int getPictureSkinSoftenLevel();

    public abstract void setPictureSkinSoftenLevel(int level);

    public abstract int getPreviewSkinSoftenLevel();

    public abstract void setPreviewSkinSoftenLevel(int level);

    public abstract int getSpecialEffectType();

    public abstract void setSpecialEffectInfo(Pair<Integer, Integer> info);

    public abstract int getRelightLevel();

    public abstract void setRelightLevel(int level);

    public abstract int getSkinBrightLevel();

    public abstract void setSkinBrightLevel(int level);

    public abstract int getSlimFaceLevel();

    public abstract void setSlimFaceLevel(int level);

    public abstract int getSelfieToneMode();

    public abstract void setSelfieToneMode(int selfieTone);

    public abstract boolean getSensorCameraLandscape();

    public abstract void setSensorCameraLandscape(boolean enable);

    public abstract boolean getSaveAsFlipProperty();

    public abstract void setSaveAsFlipProperty(boolean flip);

    /**
     * Face bounds arrive with the sensor active array size and crop region, which gives an
     * implementation the frames it needs to relate them to the image.
     */
    public abstract void setPreviewHwFaceInfo(Face[] faces, Rect sensorActiveArraySize, Rect cropRegion);

    /**
     * captureBokehState is a boxed Integer, so implementations have to handle null.
     */
    public abstract void prepareTakePicture(Size pictureSize, Integer captureBokehState);
}
