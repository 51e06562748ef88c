/*
 * Defines the contract for nodes that detect slow motion events in byte[] preview frames delivered
 * through BackgroundPreviewNodeBase. Subclasses implement init, release and result requests.
 * Results go back through NodeCallback as a SlowMotionEvent array. EventDetectionInitParam bundles
 * the values a subclass reads when it is built.
 */
package com.samsung.android.camera.core2.node.eventDetection;

import android.util.Size;

import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.node.BackgroundPreviewNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public abstract class EventDetectionNodeBase extends BackgroundPreviewNodeBase<byte[]> {

    /**
     * The constructor of EventDetectionNodeBase
     */
    protected EventDetectionNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode, Size previewSize) {
        // The 0L value and byte[].class are fixed for all subclasses, so only the id, tag, native
        // flag and preview size vary per node.
        super(nodeId, nodeTag, hasNativeNode, previewSize, 0L, byte[].class);
    }

    /**
     * init Slow Motion Event Detection
     */
    public abstract void initEventDetection();

    /**
     * release Slow Motion Event Detection
     */
    public abstract void releaseEventDetection();

    /**
     * request to return Slow Motion Event Detection result
     */
    public abstract void requestEventDetectionResult();

    /**
     * callback for the event detection
     */
    public interface NodeCallback {
        /**
         * The v1 node passes an empty array here rather than null, both when it is not initialized
         * and when native code posts null.
         */
        void onEventDetectionResult(SlowMotionEvent[] eventArray);
    }

    /**
     * init param for EventDetection library
     */
    public static class EventDetectionInitParam {
        /**
         * The fields are public and mutable. Integer lets lens facing and sensor orientation be
         * null, and the v1 node reads only mPreviewSize.
         */
        public Size mPreviewSize;
        public Integer mLensFacing;
        public Integer mSensorOrientation;

        public EventDetectionInitParam(Size previewSize, Integer lensFacing, Integer sensorOrientation) {
            mPreviewSize = previewSize;
            mLensFacing = lensFacing;
            mSensorOrientation = sensorOrientation;
        }

        @Override
        public String toString() {
            return "EventDetectionInitParam{"
                    + "mPreviewSize=" + mPreviewSize
                    + ", mLensFacing=" + mLensFacing
                    + ", mSensorOrientation=" + mSensorOrientation
                    + '}';
        }
    }
}
