/*
 * Decides whether the camera view has moved and then settled, by tracking the centre of a
 * 300-pixel frame with an ObjectTracker. processFrame alternates two phases: the first frame after
 * a restart seeds the tracker at the reference point, and later frames measure how far the tracked
 * point has drifted from it. A drift past distanceThreshold marks the view as changed; once
 * changed, a drift past resetDistance moves the reference and restarts. hasSettled reports true
 * only when the view has changed, tracking is running, and the last in-range frame came more than
 * keepStableTime milliseconds after tracking began.
 */
package co.miveza.mgcsc.v2.crop;

import android.graphics.PointF;

import co.miveza.mgcsc.v2.util.CvAnalyzer;

public class ImageStabilizer {
    public static final int IMAGE_STABLE_KEEP_STABLE_TIME = 400;
    public static final float IMAGE_STABLE_TRACKING_RANGE = 0.42f;
    // Distances are fractions of the 300-pixel tracking frame.
    public static final float IMAGE_STABLE_TRACKING_DISTANCE = 0.10f;
    public static final float IMAGE_STABLE_TRACKING_DISTANCE_RESET = 0.02f;
    private static final boolean DISABLE = false;

    private ObjectTracker tracker;

    private boolean started = false;
    private boolean stable;
    private long startTime;
    private long lastChangeTime;
    private PointF referencePoint;

    /**
     * Most recent drift in pixels, or Integer.MAX_VALUE after the target was lost.
     */
    public float lastDistance = Integer.MAX_VALUE;

    /**
     * With the defaults this is (int)(300 * 0.10) = 30 pixels, and resetDistance below is
     * (int)(300 * 0.02) = 6 pixels.
     */
    public int distanceThreshold = (int) (300f * IMAGE_STABLE_TRACKING_DISTANCE);
    public int resetDistance = (int) (300f * IMAGE_STABLE_TRACKING_DISTANCE_RESET);

    private float trackingRange = IMAGE_STABLE_TRACKING_RANGE;
    private long keepStableTime = IMAGE_STABLE_KEEP_STABLE_TIME;

    public ImageStabilizer(ObjectTracker tracker) {
        this.tracker = tracker;
        startTime = 0;
        referencePoint = new PointF(300 / 2, 300 / 2);
    }

    /**
     * distance and resetDistanceValue are fractions of 300 pixels; for example 0.05 gives a
     * 15-pixel threshold, and negative inputs clamp to 0.
     */
    public void configure(float targetRegionSize, float distance, float resetDistanceValue, int keepStableTime) {
        distanceThreshold = (int) (300f * distance);
        trackingRange = targetRegionSize;

        // Clamp the thresholds to non-negative values and the range to [0, 1].
        distanceThreshold = Math.max(distanceThreshold, 0);
        trackingRange = Math.max(0, trackingRange);
        trackingRange = Math.min(1, trackingRange);

        resetDistance = (int) (300f * resetDistanceValue);
        resetDistance = Math.max(resetDistance, 0);

        this.keepStableTime = Math.max(keepStableTime, 0);
    }

    public void setStable(boolean stable) {
        this.stable = stable;
    }

    public void setFrameSize(int frameWidth, int frameHeight, int sourceWidth, int sourceHeight, int rotation) {
        tracker.setFrameInfo(frameWidth, frameHeight, sourceWidth, sourceHeight, rotation);
        // A new frame geometry clears the changed state, since DISABLE is false.
        stable = DISABLE;
    }

    public void processFrame(byte[] frameData) {
        // Seeding phase for the first frame, or the first after any restart. It starts the tracker
        // with the reference point as both start and target centre and forces the target found, so
        // the next frame goes straight to isTargetInside.
        if (!started) {
            startTime = System.currentTimeMillis();
            lastChangeTime = startTime;

            tracker.setFrameData(frameData);
            tracker.startTracking(referencePoint, referencePoint);
            tracker.setTargetFound(true);
            started = true;
            return;
        }

        tracker.setFrame(frameData);

        if (tracker.isTargetInside()) {
            PointF trackedPoint = tracker.computePosition(false);
            float distance = CvAnalyzer.distance(trackedPoint, referencePoint);
            lastDistance = distance;

            if (!stable) {
                // Before any change, small drift is ignored. A drift of at least distanceThreshold
                // flags the change and reseeds around the same reference on the next frame.
                if (distance >= distanceThreshold) {
                    started = false;
                    stable = true;
                } else {
                    return;
                }
            } else if (distance >= resetDistance) {
                started = false;
                referencePoint = trackedPoint;
                return;
            }

            // Reached while changed and within resetDistance, or on the frame that first detects a
            // change (where started was just cleared). hasSettled compares this timestamp with
            // startTime.
            lastChangeTime = System.currentTimeMillis();
            return;
        }

        // Losing the target reports an unbounded distance and reseeds at the current reference on
        // the next frame.
        lastDistance = Integer.MAX_VALUE;
        started = false;
    }

    public boolean hasChanged() {
        return stable;
    }

    public boolean hasSettled() {
        return stable && started && lastChangeTime - startTime > keepStableTime;
    }

    public void stop() {
        started = false;
    }
}
