/*
 * Provides a SingleBokehNodeBase in which every override only passes its own method name to
 * printDummyMethodCallingMessage. Int getters return -1, boolean getters return false, and setters
 * discard their arguments. No field is ever written, so a value passed to a setter never comes
 * back from the matching getter, and the methods may be called in any order. Because it implements
 * the whole abstract contract, it can be held through a SingleBokehNodeBase reference like any
 * other subclass.
 */
package com.samsung.android.camera.core2.node.singleBokeh;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.util.CLog;

public class SingleBokehDummyNode extends SingleBokehNodeBase {
    /**
     * The tag text is "V1/" followed by the simple class name, giving "V1/SingleBokehDummyNode";
     * it is built once per class and shared by every instance.
     */
    private static final CLog.Tag SINGLE_BOKEH_DUMMY_TAG = new CLog.Tag("V1/" + SingleBokehDummyNode.class.getSimpleName());
    public SingleBokehDummyNode() {
        // Passes -1 as the node type and false for hasNativeNode; reconfigure and setTest are not
        // overridden, so the base class's empty bodies apply to this node.
        super(-1, SINGLE_BOKEH_DUMMY_TAG, false);
    }

    @Override
    public int getBokehFaceRetouchLevel() {
        // Returns -1 regardless of any earlier setBokehFaceRetouchLevel call, since that setter
        // keeps nothing; the other int getters here follow the same pattern.
        printDummyMethodCallingMessage("getBokehFaceRetouchLevel");
        return -1;
    }

    @Override
    public void setBokehFaceRetouchLevel(int level) {
        // The level is neither checked nor stored, so any value, in range or not, is accepted
        // silently.
        printDummyMethodCallingMessage("setBokehFaceRetouchLevel");
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        return -1;
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getEyeEnlargementLevel() {
        printDummyMethodCallingMessage("getEyeEnlargementLevel");
        return -1;
    }

    @Override
    public void setEyeEnlargementLevel(int level) {
        printDummyMethodCallingMessage("setEyeEnlargementLevel");
    }

    @Override
    public int getFaceColorLevel() {
        printDummyMethodCallingMessage("getFaceColorLevel");
        return -1;
    }

    @Override
    public void setFaceColorLevel(int level) {
        printDummyMethodCallingMessage("setFaceColorLevel");
    }

    @Override
    public boolean getFaceDetectionEnable() {
        printDummyMethodCallingMessage("getFaceDetectionEnable");
        // Reports false even after setFaceDetectionEnable(true), because that setter stores
        // nothing.
        return false;
    }

    @Override
    public void setFaceDetectionEnable(boolean enable) {
        printDummyMethodCallingMessage("setFaceDetectionEnable");
    }

    @Override
    public void setAfRegion(MeteringRectangle[] afRegion, Rect cropRegion, Rect sensorActiveSize) {
        // None of the three arguments is read, so null arrays or rectangles cause no error here.
        printDummyMethodCallingMessage("setAfRegion");
    }

    @Override
    public int getPictureSkinSoftenLevel() {
        printDummyMethodCallingMessage("getPictureSkinSoftenLevel");
        return -1;
    }

    @Override
    public void setPictureSkinSoftenLevel(int level) {
        printDummyMethodCallingMessage("setPictureSkinSoftenLevel");
    }

    @Override
    public int getPreviewSkinSoftenLevel() {
        printDummyMethodCallingMessage("getPreviewSkinSoftenLevel");
        return -1;
    }

    @Override
    public void setPreviewSkinSoftenLevel(int level) {
        printDummyMethodCallingMessage("setPreviewSkinSoftenLevel");
    }

    @Override
    public int getSpecialEffectType() {
        printDummyMethodCallingMessage("getSpecialEffectType");
        return -1;
    }

    @Override
    public void setSpecialEffectInfo(Pair<Integer, Integer> info) {
        printDummyMethodCallingMessage("setSpecialEffectInfo");
    }

    @Override
    public int getRelightLevel() {
        printDummyMethodCallingMessage("getRelightLevel");
        return -1;
    }

    @Override
    public void setRelightLevel(int level) {
        printDummyMethodCallingMessage("setRelightLevel");
    }

    @Override
    public int getSkinBrightLevel() {
        printDummyMethodCallingMessage("getSkinBrightLevel");
        return -1;
    }

    @Override
    public void setSkinBrightLevel(int level) {
        printDummyMethodCallingMessage("setSkinBrightLevel");
    }

    @Override
    public int getSlimFaceLevel() {
        printDummyMethodCallingMessage("getSlimFaceLevel");
        return -1;
    }

    @Override
    public void setSlimFaceLevel(int level) {
        printDummyMethodCallingMessage("setSlimFaceLevel");
    }

    @Override
    public int getSelfieToneMode() {
        printDummyMethodCallingMessage("getSelfieToneMode");
        return -1;
    }

    @Override
    public void setSelfieToneMode(int selfieTone) {
        printDummyMethodCallingMessage("setSelfieToneMode");
    }

    @Override
    public boolean getSensorCameraLandscape() {
        printDummyMethodCallingMessage("getSensorCameraLandscape");
        return false;
    }

    @Override
    public void setSensorCameraLandscape(boolean enable) {
        printDummyMethodCallingMessage("setSensorCameraLandscape");
    }

    @Override
    public boolean getSaveAsFlipProperty() {
        printDummyMethodCallingMessage("getSaveAsFlipProperty");
        return false;
    }

    @Override
    public void setSaveAsFlipProperty(boolean flip) {
        printDummyMethodCallingMessage("setSaveAsFlipProperty");
    }

    @Override
    public void setPreviewHwFaceInfo(Face[] faces, Rect sensorActiveArraySize, Rect cropRegion) {
        printDummyMethodCallingMessage("setPreviewHwFaceInfo");
    }

    @Override
    public void prepareTakePicture(Size pictureSize, Integer captureBokehState) {
        // Nothing is prepared, and neither argument is read, so a null pictureSize or
        // captureBokehState is tolerated.
        printDummyMethodCallingMessage("prepareTakePicture");
    }
}
