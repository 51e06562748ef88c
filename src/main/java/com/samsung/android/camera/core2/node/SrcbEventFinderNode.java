package com.samsung.android.camera.core2.node;

import android.graphics.ImageFormat;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.srcb.highlight.EventFinder;

/**
 * A node class used to interface with the SRCB Event Finder in order to process Super Slow Motion events.
 */
public class SrcbEventFinderNode extends BackgroundPreviewNodeBase<byte[]> {
    private static final CLog.Tag SRIB_EVENTFINDER_TAG = new CLog.Tag(SrcbEventFinderNode.class.getSimpleName());
    private final EventFinder mEventFinder;
    private final NodeCallback mNodeCallback;
    private final Size mPreviewSize;
    private Integer mLensFacing;
    private Integer mSensorOrientation;

    private boolean mInitialized;
    private int mDeviceOrientation;

    /**
     * Creates the event finder node.
     */
    public SrcbEventFinderNode(Size previewSize, Integer lensFacing, Integer sensorOrientation, NodeCallback callback) {
        super(330, SRIB_EVENTFINDER_TAG, false,
                previewSize, 0L, byte[].class);

        CLog.v(SRIB_EVENTFINDER_TAG, "SrcbEventFinderNode - previewSize: %s, callback: %s", previewSize, callback);
        // Only previewSize and callback are checked here. lensFacing and sensorOrientation pass
        // through unchecked to the orientation calculation.
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");

        // Initialize EventFinder
        mEventFinder = new EventFinder();

        mNodeCallback = callback;
        mPreviewSize = previewSize;
        mLensFacing = lensFacing;
        mSensorOrientation = sensorOrientation;
    }

    /**
     * Initializes the EventFinder library.
     */
    public synchronized void initEventFinderNode() {
        CLog.v(SRIB_EVENTFINDER_TAG, "initEventFinderNode");

        // Init is idempotent: once it succeeds, repeated calls return without touching the library
        // until releaseEventFinder clears the flag.
        if (mInitialized) {
            // Already initialized
            return;
        }

        try {
            // The library is set up with the same preview width and height that processFrame later
            // passes for every frame, so the two must stay in step.
            mEventFinder.init(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888);
        } catch (InvalidOperationException e) {
            CLog.e(SRIB_EVENTFINDER_TAG, "initEventFinderNode is failed : " + e);
            // On failure the flag stays false, so frames are ignored and a later call retries
            // init.
            return;
        }
        mInitialized = true;
    }

    /**
     * Check whether EventFinder is initialized
     * @return Whether the EventFinder library is considered to be initialized or not
     */
    public synchronized boolean isEventFinderNodeInitialized() {
        return mInitialized;
    }

    /**
     * Set the current device orientation
     * @param orientation Device orientation
     */
    public void setDeviceOrientation(int orientation) {
        mDeviceOrientation = orientation;
    }

    /**
     * Release the resources used by the EventFinder library.
     */
    public synchronized void releaseEventFinder() {
        CLog.v(SRIB_EVENTFINDER_TAG, "releaseEventFinder");

        if (!mInitialized) {
            return;
        }
        // The flag is cleared even if release throws, so the next initEventFinderNode calls init
        // again instead of treating the old handle as live.
        try {
            mEventFinder.release();
        } catch (InvalidOperationException e) {
            CLog.e(SRIB_EVENTFINDER_TAG, "releaseEventFinder is failed : " + e);
        }
        mInitialized = false;
    }

    /**
     * Requests a copy of the list of events based on the frames that have been processed.
     */
    public synchronized void requestEventFinderResult() {
        CLog.v(SRIB_EVENTFINDER_TAG, "requestEventFinderResult");

        // The callback still fires with an empty array when not initialized, so a caller waiting
        // on the result always gets a reply.
        if (!mInitialized) {
            CLog.e(SRIB_EVENTFINDER_TAG, "requestEventFinderResult is failed : library is not initialized");
            mNodeCallback.onEventFinderResult(new SlowMotionEvent[0]);
            return;
        }

        // Retrieve result data - EventFinder
        EventFinder.EventResult[] results = mEventFinder.getEventList();

        // One SlowMotionEvent per library result, in the same order. An empty list gives an empty
        // array.
        SlowMotionEvent[] resultEvents = new SlowMotionEvent[results.length];
        for (int i = 0; i < resultEvents.length; ++i) {
            resultEvents[i] = new SlowMotionEvent(results[i].startTime, results[i].endTime);
        }

        mNodeCallback.onEventFinderResult(resultEvents);
    }

    @Override
    protected synchronized void processBackgroundPreviewInternal(byte[] buffer, ImageInfo info, ExtraBundle bundle) {
        // Frames that arrive before init or after release are dropped.
        if (!mInitialized) {
            return;
        }

        try {
            // Computed per frame, so an orientation set with setDeviceOrientation applies from the
            // next frame on.
            int jpegOrientation = ImageUtils.getImageOrientation(mDeviceOrientation, mLensFacing, mSensorOrientation);
            // The timestamp is scaled down by 1000 before it reaches the library, e.g. 33,000,000
            // becomes 33,000.
            ExtraPreviewInfo extraPreviewInfo = new ExtraPreviewInfo(
                    info.getTimestamp() / 1000L,
                    info.getStrideInfo().getRowStride(),
                    info.getStrideInfo().getHeightSlice());

            CLog.v(SRIB_EVENTFINDER_TAG,
                    "processBackgroundPreviewInternal: PreviewSize(%s), ExtraPreviewInfo(%s), mJpegOrientation(%d)",
                    mPreviewSize.toString(), extraPreviewInfo.toString(), jpegOrientation);

            // Ask the EventFinder to process the frame
            mEventFinder.processFrame(buffer, mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                    extraPreviewInfo.rowStride, extraPreviewInfo.heightSlice, jpegOrientation,
                    extraPreviewInfo.timeStamp);

        } catch (Exception e) {
            // Any failure only skips this frame and is logged as a warning, so the preview stream
            // keeps running.
            CLog.w(SRIB_EVENTFINDER_TAG, "processBackgroundPreviewInternal is failed : " + e);
        }
    }

    @Override
    synchronized protected void onDeinitialized() {
        // Synchronized like init, release and result requests, so teardown cannot interleave with
        // them.
        super.onDeinitialized();
        CLog.v(SRIB_EVENTFINDER_TAG, "onDeinitialized");

        // Release the resources used by the EventFinder handle
        releaseEventFinder();
    }

    /**
     * A callback class to get the data created by the Event Finder Node.
     */
    public interface NodeCallback {
        /**
         * Get the result from EventFinder.
         * @param events List of events obtained
         */
        void onEventFinderResult(SlowMotionEvent[] events);
    }
}
