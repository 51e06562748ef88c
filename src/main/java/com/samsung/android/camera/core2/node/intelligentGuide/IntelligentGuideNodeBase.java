/*
 * Declares what an intelligent guide node must provide: a constructor taking an id, a log tag and
 * a native-node flag, and setters for the device orientation and the latest repeating capture
 * result. It also holds the init parameter type and the event callback.
 */
package com.samsung.android.camera.core2.node.intelligentGuide;

import android.content.Context;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Base of the intelligent guide nodes: preview frames and pictures give guide events through the
 * callback.
 */
public abstract class IntelligentGuideNodeBase extends Node {

    protected IntelligentGuideNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    public abstract void setDeviceOrientation(int orientation);

    public abstract void setLatestRepeatingCaptureResult(CaptureResult captureResult);

    public static class IntelligentGuideInitParam {
        public Size previewSize;
        public int lensFacing;
        public int sensorOrientation;
        public Context context;

        @Override
        public String toString() {
            // A fixed locale keeps the numbers in the same format whatever the device language;
            // context is not printed.
            return String.format(Locale.UK, "%s - previewSize %s, lensFacing %d, sensorOrientation %d",
                    getClass().getSimpleName(), previewSize, lensFacing, sensorOrientation);
        }
    }

    public interface NodeCallback {
        /**
         * Each guide event arrives as a single int.
         */
        void onEventResult(int event);
    }
}
