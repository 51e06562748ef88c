/*
 * Stand-in for the highlight event finder (com.samsung.srcb.highlight), which is not served.
 * An event is a run of frames whose luma differs clearly from the frame before: motion.
 */
package com.samsung.srcb.highlight;

import java.util.ArrayList;
import java.util.List;

public class EventFinder {
    /** Mean absolute luma change, in levels, from which a frame counts as moving. */
    private static final int MOTION_THRESHOLD = 12;
    private static final int SAMPLE_STEP = 4;

    private final List<EventResult> mEvents = new ArrayList<>();
    private byte[] mPreviousLuma;
    private long mEventStart = -1;
    private long mLastTimestamp;
    private boolean mInitialized;

    public static class EventResult {
        public long startTime;
        public long endTime;

        EventResult(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    public synchronized void init(int width, int height, int format) {
        mEvents.clear();
        mPreviousLuma = null;
        mEventStart = -1;
        mInitialized = true;
    }

    public synchronized void processFrame(byte[] data, int width, int height, int rowStride, int heightSlice,
                                          int orientation, long timestamp) {
        if (!mInitialized) {
            throw new IllegalStateException("EventFinder is not initialized");
        }
        byte[] luma = new byte[(width / SAMPLE_STEP) * (height / SAMPLE_STEP)];
        int index = 0;
        for (int y = 0; y + SAMPLE_STEP <= height; y += SAMPLE_STEP) {
            for (int x = 0; x + SAMPLE_STEP <= width; x += SAMPLE_STEP) {
                luma[index++] = data[y * rowStride + x];
            }
        }
        if (mPreviousLuma != null && mPreviousLuma.length == luma.length) {
            long difference = 0;
            for (int i = 0; i < luma.length; i++) {
                difference += Math.abs((luma[i] & 0xFF) - (mPreviousLuma[i] & 0xFF));
            }
            boolean moving = luma.length > 0 && difference / luma.length >= MOTION_THRESHOLD;
            if (moving && mEventStart < 0) {
                mEventStart = mLastTimestamp;
            } else if (!moving && mEventStart >= 0) {
                mEvents.add(new EventResult(mEventStart, timestamp));
                mEventStart = -1;
            }
        }
        mPreviousLuma = luma;
        mLastTimestamp = timestamp;
    }

    /** Events found so far; one still going on ends at the last frame. */
    public synchronized EventResult[] getEventList() {
        List<EventResult> events = new ArrayList<>(mEvents);
        if (mEventStart >= 0) {
            events.add(new EventResult(mEventStart, mLastTimestamp));
        }
        return events.toArray(new EventResult[0]);
    }

    public synchronized void release() {
        mInitialized = false;
        mPreviousLuma = null;
    }
}
