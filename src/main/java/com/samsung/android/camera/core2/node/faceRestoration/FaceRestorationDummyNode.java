/*
 * Face restoration node built with id -1 and no native algorithm; setDeviceOrientation only logs
 * the call through printDummyMethodCallingMessage and keeps no state.
 */
package com.samsung.android.camera.core2.node.faceRestoration;

import com.samsung.android.camera.core2.util.CLog;

public class FaceRestorationDummyNode extends FaceRestorationNodeBase {
    public static final CLog.Tag FACE_RESTORATION_DUMMY_TAG =
            new CLog.Tag(FaceRestorationDummyNode.class.getSimpleName());

    public FaceRestorationDummyNode() {
        super(-1, FACE_RESTORATION_DUMMY_TAG, false);
    }

    @Override
    public void setDeviceOrientation(int degrees) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }
}
