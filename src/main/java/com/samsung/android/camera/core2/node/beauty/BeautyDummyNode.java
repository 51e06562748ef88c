/*
 * Stands in for a beauty implementation by overriding every abstract member of BeautyNodeBase with
 * a body that passes its own method name to printDummyMethodCallingMessage and then either
 * discards its argument or returns a fixed default. Int getters return 0, boolean getters return
 * false and getRelightDirection returns null. No field records a set value, so a setter followed
 * by its getter still gives the default. Since needPictureBeauty and needPreviewBeauty both report
 * false, a caller that checks them first never asks this node for beauty work.
 */
package com.samsung.android.camera.core2.node.beauty;

import android.graphics.Point;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no beauty library is configured: every override only logs that it was
 * called.
 */
public class BeautyDummyNode extends BeautyNodeBase {
    /**
     * Tag is the plain class name, so log lines from this node are told apart from a real beauty
     * node's.
     */
    private static final CLog.Tag BEAUTY_DUMMY_TAG = new CLog.Tag(BeautyDummyNode.class.getSimpleName());

    /**
     * Takes no init param or callback, unlike a real node, so it can be built before any camera
     * capability is known.
     */
    public BeautyDummyNode() {
        // Passes node id -1 and false for hasNativeNode, so no native counterpart is expected
        // behind this node.
        super(-1, BEAUTY_DUMMY_TAG, false);
    }

    @Override
    public void reconfigure(BeautyInitParam beautyInitParam) {
        // The init param is dropped, so the preview size, capability and video mode it carries are
        // not kept anywhere.
        printDummyMethodCallingMessage("reconfigure");
    }

    @Override
    public int getBeautyFaceRetouchLevel() {
        printDummyMethodCallingMessage("getBeautyFaceRetouchLevel");
        // Fixed 0; it does not reflect any level passed to setBeautyFaceRetouchLevel, because that
        // setter stores nothing.
        return 0;
    }

    @Override
    public void setBeautyFaceRetouchLevel(int level) {
        printDummyMethodCallingMessage("setBeautyFaceRetouchLevel");
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        // Orientation reads 0 even after setDeviceOrientation(90), since the setter only logs its
        // name.
        return 0;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getEyeEnlargementLevel() {
        printDummyMethodCallingMessage("getEyeEnlargementLevel");
        return 0;
    }

    @Override
    public void setEyeEnlargementLevel(int level) {
        printDummyMethodCallingMessage("setEyeEnlargementLevel");
    }

    @Override
    public int getFaceColorLevel() {
        printDummyMethodCallingMessage("getFaceColorLevel");
        return 0;
    }

    @Override
    public void setFaceColorLevel(int level) {
        printDummyMethodCallingMessage("setFaceColorLevel");
    }

    @Override
    public int getSmartBeautyLevel() {
        printDummyMethodCallingMessage("getSmartBeautyLevel");
        return 0;
    }

    @Override
    public void setSmartBeautyLevel(int level) {
        printDummyMethodCallingMessage("setSmartBeautyLevel");
    }

    @Override
    public boolean getSmartBeautyEnable() {
        printDummyMethodCallingMessage("getSmartBeautyEnable");
        // Smart beauty reads as disabled no matter what setSmartBeautyEnable received.
        return false;
    }

    @Override
    public void setSmartBeautyEnable(boolean enable) {
        printDummyMethodCallingMessage("setSmartBeautyEnable");
    }

    @Override
    public boolean getBeautyBypass() {
        printDummyMethodCallingMessage("getBeautyBypass");
        // Bypass reads false, so a caller checking bypass sees beauty as not bypassed even though
        // this node applies none.
        return false;
    }

    @Override
    public void setBeautyBypass(boolean enable) {
        printDummyMethodCallingMessage("setBeautyBypass");
    }

    @Override
    public boolean getBeautyEffectIgnore() {
        printDummyMethodCallingMessage("getBeautyEffectIgnore");
        return false;
    }

    @Override
    public void setBeautyEffectIgnore(boolean enable) {
        printDummyMethodCallingMessage("setBeautyEffectIgnore");
    }

    @Override
    public boolean getFaceDetectionEnable() {
        printDummyMethodCallingMessage("getFaceDetectionEnable");
        // Face detection reads as disabled; setFaceDetectionEnable(true) does not change this.
        return false;
    }

    @Override
    public void setFaceDetectionEnable(boolean enable) {
        printDummyMethodCallingMessage("setFaceDetectionEnable");
    }

    @Override
    public boolean getBeautyStrEnable() {
        printDummyMethodCallingMessage("getBeautyStrEnable");
        return false;
    }

    @Override
    public void setBeautyStrEnable(boolean beautyStrEnable) {
        printDummyMethodCallingMessage("setBeautyStrEnable");
    }

    @Override
    public int getIsoProperty() {
        printDummyMethodCallingMessage("getIsoProperty");
        return 0;
    }

    @Override
    public void setIsoProperty(int isoProperty) {
        printDummyMethodCallingMessage("setIsoProperty");
    }

    @Override
    public boolean getPreviewBeautyEnable() {
        printDummyMethodCallingMessage("getPreviewBeautyEnable");
        // Preview beauty reads false, matching needPreviewBeauty below.
        return false;
    }

    @Override
    public void setPreviewBeautyEnable(boolean enable) {
        printDummyMethodCallingMessage("setPreviewBeautyEnable");
    }

    @Override
    public Point getRelightDirection() {
        printDummyMethodCallingMessage("getRelightDirection");
        // The only getter returning null rather than a primitive default, so callers reading the
        // relight direction must handle a null Point.
        return null;
    }

    @Override
    public void setRelightDirection(Point direction) {
        printDummyMethodCallingMessage("setRelightDirection");
    }

    @Override
    public boolean getRelightEnabled() {
        printDummyMethodCallingMessage("getRelightEnabled");
        // Relight reads as off, consistent with the null direction and the 0 level returned by the
        // neighbouring getters.
        return false;
    }

    @Override
    public void setRelightEnabled(boolean enable) {
        printDummyMethodCallingMessage("setRelightEnabled");
    }

    @Override
    public int getRelightLevel() {
        printDummyMethodCallingMessage("getRelightLevel");
        return 0;
    }

    @Override
    public void setRelightLevel(int level) {
        printDummyMethodCallingMessage("setRelightLevel");
    }

    @Override
    public int getProlightingType() {
        printDummyMethodCallingMessage("getProlightingType");
        return 0;
    }

    @Override
    public void setProlightingType(int prolightingType) {
        printDummyMethodCallingMessage("setProlightingType");
    }

    @Override
    public boolean getLLSProperty() {
        printDummyMethodCallingMessage("getLLSProperty");
        // Reports LLS mode off whatever setLLSProperty was given.
        return false;
    }

    @Override
    public void setLLSProperty(boolean LLSMode) {
        printDummyMethodCallingMessage("setLLSProperty");
    }

    @Override
    public int getSkinBrightLevel() {
        printDummyMethodCallingMessage("getSkinBrightLevel");
        return 0;
    }

    @Override
    public void setSkinBrightLevel(int skinBrightness) {
        printDummyMethodCallingMessage("setSkinBrightLevel");
    }

    @Override
    public int getBeautySmoothnessLevel() {
        printDummyMethodCallingMessage("getBeautySmoothnessLevel");
        return 0;
    }

    @Override
    public void setBeautySmoothnessLevel(int skinSoftness) {
        printDummyMethodCallingMessage("setBeautySmoothnessLevel");
    }

    @Override
    public int getSlimFaceLevel() {
        printDummyMethodCallingMessage("getSlimFaceLevel");
        return 0;
    }

    @Override
    public void setSlimFaceLevel(int slimFace) {
        printDummyMethodCallingMessage("setSlimFaceLevel");
    }

    @Override
    public boolean getSaveAsFlipProperty() {
        printDummyMethodCallingMessage("getSaveAsFlipProperty");
        // Flip-on-save reads false, so a caller relying on it saves unflipped whatever
        // setSaveAsFlipProperty received.
        return false;
    }

    @Override
    public void setSaveAsFlipProperty(boolean enabled) {
        printDummyMethodCallingMessage("setSaveAsFlipProperty");
    }

    @Override
    public int getSelfieToneMode() {
        printDummyMethodCallingMessage("getSelfieToneMode");
        return 0;
    }

    @Override
    public void setSelfieToneMode(int selfieToneMode) {
        printDummyMethodCallingMessage("setSelfieToneMode");
    }

    @Override
    public boolean needPictureBeauty() {
        printDummyMethodCallingMessage("needPictureBeauty");
        // False, so a caller that checks this before handing over a picture never routes pictures
        // through this node for beauty.
        return false;
    }

    @Override
    public boolean needPreviewBeauty() {
        printDummyMethodCallingMessage("needPreviewBeauty");
        // False, so preview frames are not sent here for in-place beauty by a caller that checks
        // this first.
        return false;
    }

    @Override
    public boolean isBeautyLevelApplied() {
        printDummyMethodCallingMessage("isBeautyLevelApplied");
        // No level is ever applied, so this stays false even after every level setter has been
        // called.
        return false;
    }

    @Override
    public void setReshapeEyeLevel(int level) {
        // The reshape setters, like the others, keep nothing; each matching getter below returns
        // 0.
        printDummyMethodCallingMessage("setReshapeEyeLevel");
    }

    @Override
    public int getReshapeEyeLevel() {
        printDummyMethodCallingMessage("getReshapeEyeLevel");
        return 0;
    }

    @Override
    public void setReshapeCheekLevel(int level) {
        printDummyMethodCallingMessage("setReshapeCheekLevel");
    }

    @Override
    public int getReshapeCheekLevel() {
        printDummyMethodCallingMessage("getReshapeCheekLevel");
        return 0;
    }

    @Override
    public void setReshapeNoseLevel(int level) {
        printDummyMethodCallingMessage("setReshapeNoseLevel");
    }

    @Override
    public int getReshapeNoseLevel() {
        printDummyMethodCallingMessage("getReshapeNoseLevel");
        return 0;
    }

    @Override
    public void setReshapeLipLevel(int level) {
        printDummyMethodCallingMessage("setReshapeLipLevel");
    }

    @Override
    public int getReshapeLipLevel() {
        printDummyMethodCallingMessage("getReshapeLipLevel");
        return 0;
    }

    @Override
    public void setReshapeChinLevel(int level) {
        printDummyMethodCallingMessage("setReshapeChinLevel");
    }

    @Override
    public int getReshapeChinLevel() {
        printDummyMethodCallingMessage("getReshapeChinLevel");
        return 0;
    }

    @Override
    public void setReshapeAutoSupport(int autoSupport) {
        // The auto-support value is dropped; getReshapeAutoSupport keeps reading 0.
        printDummyMethodCallingMessage("setReshapeAutoSupport");
    }

    @Override
    public int getReshapeAutoSupport() {
        printDummyMethodCallingMessage("getReshapeAutoSupport");
        // Last reshape getter; like all int getters here it returns 0, whatever
        // setReshapeAutoSupport received.
        return 0;
    }
}
