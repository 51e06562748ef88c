/*
 * Stand-in for the slow-motion event detector (com.samsung.srcb.eventdetector), which is not
 * served. It finds motion the same way as the highlight event finder stand-in, which does the work.
 */
package com.samsung.srcb.eventdetector;

public class EventFinder {
    private final com.samsung.srcb.highlight.EventFinder mFinder = new com.samsung.srcb.highlight.EventFinder();

    public static class EventResult {
        public long startTime;
        public long endTime;
    }

    public void init(int width, int height, int format, int frameRate) {
        mFinder.init(width, height, format);
    }

    public void processFrame(byte[] data, int width, int height, int rowStride, int heightSlice, int orientation,
                             long timestamp) {
        mFinder.processFrame(data, width, height, rowStride, heightSlice, orientation, timestamp);
    }

    public EventResult[] getEventList() {
        com.samsung.srcb.highlight.EventFinder.EventResult[] found = mFinder.getEventList();
        EventResult[] events = new EventResult[found.length];
        for (int i = 0; i < found.length; i++) {
            events[i] = new EventResult();
            events[i].startTime = found[i].startTime;
            events[i].endTime = found[i].endTime;
        }
        return events;
    }

    public void release() {
        mFinder.release();
    }
}
