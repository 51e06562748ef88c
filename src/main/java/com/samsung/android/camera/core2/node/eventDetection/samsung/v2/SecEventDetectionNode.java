/*
 * Runs a slow-motion event detector over background preview frames. The constructor stores the
 * preview size, lens facing, sensor orientation and callback. initEventDetection sets up
 * EventFinder for YUV_420_888 frames at the preview size and 10 fps. mInitialized then gates both
 * frame processing (through needProcessBackgroundPreview) and result requests. Each frame is
 * tagged with an image orientation derived from the latest device orientation, and
 * requestEventDetectionResult converts the library's start/end pairs into SlowMotionEvent objects
 * for the callback; deinitialization releases the library.
 */
package com.samsung.android.camera.core2.node.eventDetection.samsung.v2;

import android.graphics.ImageFormat;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.eventDetection.EventDetectionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.srcb.eventdetector.EventFinder;

public class SecEventDetectionNode extends EventDetectionNodeBase {
    private final EventFinder mEventFinder;
    /**
     * Becomes true only after EventFinder.init succeeds and false again on release.
     */
    private boolean mInitialized;
    private final Size mPreviewSize;
    /**
     * Stays 0 until setDeviceOrientation is called, and is read on every frame.
     */
    private int mDeviceOrientation;
    private Integer mLensFacing;
    private Integer mSensorOrientation;

    private static final CLog.Tag SEC_EVENT_DETECTION_V2_TAG = new CLog.Tag("V2/" + SecEventDetectionNode.class.getSimpleName());
    private final NodeCallback mNodeCallback;
    /**
     * Passed to EventFinder.init as the running rate.
     */
    private static final int EVENT_FINDER_RUNNING_FRAME_RATE = 10;

    public SecEventDetectionNode(EventDetectionInitParam eventDetectionInitParam, NodeCallback callback) {
        // The argument is dereferenced here, so a null eventDetectionInitParam throws before
        // either null check below runs.
        super(1800200, SEC_EVENT_DETECTION_V2_TAG, false, eventDetectionInitParam.mPreviewSize);
        CLog.v(SEC_EVENT_DETECTION_V2_TAG,"SecEventDetectionNode - previewSize: %s, callback: %s",eventDetectionInitParam.mPreviewSize, callback);
        ConditionChecker.checkNotNull(eventDetectionInitParam.mPreviewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");
        mEventFinder = new EventFinder();
        mPreviewSize = eventDetectionInitParam.mPreviewSize;
        mLensFacing = eventDetectionInitParam.mLensFacing;
        mSensorOrientation = eventDetectionInitParam.mSensorOrientation;
        mNodeCallback = callback;
    }

    @Override
    public synchronized void initEventDetection() {
        CLog.i(SEC_EVENT_DETECTION_V2_TAG, "initEventDetection E");
        // If init throws InvalidOperationException, mInitialized stays false, so no frames are
        // processed and result requests answer with an empty array.
        try {
            mEventFinder.init(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, EVENT_FINDER_RUNNING_FRAME_RATE);
        } catch (InvalidOperationException e) {
            CLog.e(SEC_EVENT_DETECTION_V2_TAG, "initEventDetection is failed : " + e);
            return;
        }
        mInitialized = true;
        CLog.i(SEC_EVENT_DETECTION_V2_TAG, "initEventDetection X");
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // Frames are taken only when the base node wants them and the library was initialized.
        return super.needProcessBackgroundPreview() && mInitialized;
    }

    public void setDeviceOrientation(int orientation) {
        mDeviceOrientation = orientation;
    }

    @Override
    public synchronized void releaseEventDetection() {
        CLog.i(SEC_EVENT_DETECTION_V2_TAG, "releaseEventDetection E");
        // Makes release a no-op when init failed or release already ran, so onDeinitialized can
        // call it unconditionally.
        if (!mInitialized) {
            return;
        }

        try {
            mEventFinder.release();
        } catch (InvalidOperationException e) {
            CLog.e(SEC_EVENT_DETECTION_V2_TAG, "releaseEventDetection is failed : " + e);
        }

        // Cleared even when release threw, so later frames and requests are not sent to the
        // library.
        mInitialized = false;
        CLog.i(SEC_EVENT_DETECTION_V2_TAG, "releaseEventDetection X");
    }

    @Override
    public synchronized void requestEventDetectionResult() {
        CLog.v(SEC_EVENT_DETECTION_V2_TAG, "requestEventDetectionResult");
        // Each branch shown reports through the callback, with an empty array on failure, so the
        // caller gets an answer instead of silence.
        if (!mInitialized) {
            CLog.e(SEC_EVENT_DETECTION_V2_TAG, "requestEventDetectionResult is failed : library is not initialized");
            mNodeCallback.onEventDetectionResult(new SlowMotionEvent[0]);
            return;
        } else {
            EventFinder.EventResult[] eventList = mEventFinder.getEventList();
            if (eventList == null) {
                CLog.e(SEC_EVENT_DETECTION_V2_TAG, "requestEventDetectionResult is failed : EventFinder's getEventList return is null");
                mNodeCallback.onEventDetectionResult(new SlowMotionEvent[0]);
                return;
            }
            SlowMotionEvent[] events = new SlowMotionEvent[eventList.length];
            for (int i = 0; i < eventList.length; i++) {
                // Times are copied one to one, e.g. a result with start 1000 and end 2500 becomes
                // SlowMotionEvent(1000, 2500).
                events[i] = new SlowMotionEvent(eventList[i].startTime, eventList[i].endTime);
            }
            mNodeCallback.onEventDetectionResult(events);
        }
    }

    @Override
    protected void processBackgroundPreviewInternal(byte[] preview, ImageInfo imageInfo, ExtraBundle extraInfo) {
        try {
            // Computed per frame, so a rotation set between frames takes effect on the next frame.
            int imageOrientation = ImageUtils.getImageOrientation(mDeviceOrientation, mLensFacing, mSensorOrientation);
            CLog.v(SEC_EVENT_DETECTION_V2_TAG, "processBackgroundPreviewInternal - mJpegOrientation : " + imageOrientation);

            // timestamp is passed in microseconds
            ExtraPreviewInfo extraPreviewInfo = new ExtraPreviewInfo(
                    imageInfo.getTimestamp() / 1000L,
                    imageInfo.getStrideInfo().getRowStride(),
                    imageInfo.getStrideInfo().getHeightSlice()
            );
            CLog.v(SEC_EVENT_DETECTION_V2_TAG, "processBackgroundPreviewInternal: PreviewSize(%s), ExtraPreviewInfo(%s)", mPreviewSize, extraPreviewInfo.toString());
            // Width and height come from imageInfo rather than mPreviewSize, and the strides let
            // padded rows be read. The timestamp above uses integer division, so 16,683,999
            // becomes 16,683.
            mEventFinder.processFrame(
                    preview,
                    imageInfo.getSize().getWidth(),
                    imageInfo.getSize().getHeight(),
                    extraPreviewInfo.rowStride,
                    extraPreviewInfo.heightSlice,
                    imageOrientation,
                    extraPreviewInfo.timeStamp);
        } catch (Exception e) {
            // Any exception, including from the orientation lookup or processFrame, is logged and
            // only that frame is skipped; nothing is rethrown.
            CLog.w(SEC_EVENT_DETECTION_V2_TAG, "processBackgroundPreviewInternal is failed : " + e);
        }
    }

    @Override
    protected synchronized void onDeinitialized() {
        super.onDeinitialized();
        CLog.v(SEC_EVENT_DETECTION_V2_TAG, "onDeinitialized");
        // Runs after the base deinit, so the library is freed whenever the node is torn down.
        releaseEventDetection();
    }

}
