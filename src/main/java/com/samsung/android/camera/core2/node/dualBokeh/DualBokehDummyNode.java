/*
 * Stands in for a dual bokeh node. Every override here passes its own method name to
 * printDummyMethodCallingMessage and does nothing more, so setters drop their argument and getters
 * return 0. Because nothing is stored, a getter never reflects an earlier setter. For example,
 * setBokehBlurLevel(5) followed by getBokehBlurLevel() still yields 0. Code that holds this object
 * in place of a real node can call any of these methods, but must not rely on any effect or
 * returned value.
 */
package com.samsung.android.camera.core2.node.dualBokeh;

import com.samsung.android.camera.core2.util.CLog;

public class DualBokehDummyNode extends DualBokehNodeBase {
    /**
     * Built once from the simple class name and shared by all instances. It goes to the base
     * constructor as the node's tag.
     */
    private static final CLog.Tag DUAL_BOKEH_DUMMY_TAG = new CLog.Tag(DualBokehDummyNode.class.getSimpleName());

    /**
     * The constructor of dual bokeh dummy node
     */
    public DualBokehDummyNode() {
        // The arguments -1 and false are fixed, so every dummy instance is built the same way.
        super(-1, DUAL_BOKEH_DUMMY_TAG, false);
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        // Zero is a fixed placeholder and is returned whatever setDeviceOrientation was given.
        return 0;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getSkinSoftenLevel() {
        printDummyMethodCallingMessage("getSkinSoftenLevel");
        return 0;
    }

    @Override
    public void setSkinSoftenLevel(int skinSoftenLevel) {
        printDummyMethodCallingMessage("setSkinSoftenLevel");
    }

    @Override
    public int getFaceColorLevel() {
        printDummyMethodCallingMessage("getFaceColorLevel");
        return 0;
    }

    @Override
    public void setFaceColorLevel(int faceColorLevel) {
        printDummyMethodCallingMessage("setFaceColorLevel");
    }

    @Override
    public int getBokehBlurLevel() {
        printDummyMethodCallingMessage("getBokehBlurLevel");
        return 0;
    }

    @Override
    public void setBokehBlurLevel(int bokehBlurLevel) {
        printDummyMethodCallingMessage("setBokehBlurLevel");
    }

    @Override
    public int getBokehRelightLevel() {
        printDummyMethodCallingMessage("getBokehRelightLevel");
        return 0;
    }

    @Override
    public void setBokehRelightLevel(int bokehRelightLevel) {
        printDummyMethodCallingMessage("setBokehRelightLevel");
    }

    @Override
    public int getBokehEffectType() {
        printDummyMethodCallingMessage("getBokehEffectType");
        return 0;
    }

    @Override
    public void setBokehEffectType(int bokehEffectType) {
        printDummyMethodCallingMessage("setBokehEffectType");
    }

    @Override
    public int getBokehEffectLevel() {
        printDummyMethodCallingMessage("getBokehEffectLevel");
        return 0;
    }

    @Override
    public void setBokehEffectLevel(int bokehEffectLevel) {
        printDummyMethodCallingMessage("setBokehEffectLevel");
    }

    @Override
    public void setBokehState(int state) {
        // The state is discarded like every other setter argument, so there is nothing here to
        // read it back.
        printDummyMethodCallingMessage("setBokehState");
    }

    @Override
    public void setFlipMode(int flipMode) {
        printDummyMethodCallingMessage("setFlipMode");
    }

    @Override
    public void setCameraId(int cameraId) {
        printDummyMethodCallingMessage("setCameraId");
    }

    @Override
    public void setPreviewResultMeta(byte[] meta) {
        // The meta array is never read, so a null or empty array is accepted like any other.
        printDummyMethodCallingMessage("setPreviewResultMeta");
    }
}
