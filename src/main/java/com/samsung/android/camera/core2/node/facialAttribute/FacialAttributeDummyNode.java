/*
 * Facial attribute node with id -1, no native algorithm and a 0x0 preview size, which logs a
 * warning when built. Each getter and setter only logs the dummy-method call: the mode getters
 * report false, getInterval returns -1, and setters store nothing. Custom preview frames are only
 * logged and produce no result.
 */
package com.samsung.android.camera.core2.node.facialAttribute;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

public class FacialAttributeDummyNode extends FacialAttributeNodeBase {
    private static final CLog.Tag FACIAL_ATTRIBUTE_DUMMY_TAG =
            new CLog.Tag(FacialAttributeDummyNode.class.getSimpleName());

    public FacialAttributeDummyNode() {
        super(-1, FACIAL_ATTRIBUTE_DUMMY_TAG, false, new Size(0, 0));
        CLog.w(FACIAL_ATTRIBUTE_DUMMY_TAG, "FacialAttributeDummyNode");
    }

    @Override
    public boolean getFacialAgeMode() {
        printDummyMethodCallingMessage("getFacialAgeMode");
        return false;
    }

    @Override
    public void setFacialAgeMode(boolean ageMode) {
        printDummyMethodCallingMessage("setFacialAgeMode");
    }

    @Override
    public boolean getFacialExpressionMode() {
        printDummyMethodCallingMessage("getFacialExpressionMode");
        return false;
    }

    @Override
    public void setFacialExpressionMode(boolean expressionMode) {
        printDummyMethodCallingMessage("setFacialExpressionMode");
    }

    @Override
    public boolean getFacialGenderMode() {
        printDummyMethodCallingMessage("getFacialGenderMode");
        return false;
    }

    @Override
    public void setFacialGenderMode(boolean genderMode) {
        printDummyMethodCallingMessage("setFacialGenderMode");
    }

    /**
     * Always -1, because setInterval keeps no value.
     */
    @Override
    public long getInterval() {
        printDummyMethodCallingMessage("getInterval");
        return -1;
    }

    @Override
    public void setInterval(long interval) {
        printDummyMethodCallingMessage("setInterval");
    }

    /**
     * The frame is not read, and no result or error callback is made.
     */
    @Override
    protected void processCustomPreviewInternal(ImageBuffer preview, ExtraBundle extraBundle) {
        printDummyMethodCallingMessage("processCustomPreviewInternal");

    }

}
