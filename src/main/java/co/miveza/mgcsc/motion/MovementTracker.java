/*
 * Follows an object through camera frames with a native CGTracker and reports its displacement as
 * a target point. Callers supply frames with setFrame or setFrameData and set the geometry with
 * setFrameSize, then call startTracking with a region centre. getTrackState runs trackFrame until
 * the tracked position holds steady over a set of historyLength samples, or at once when
 * historyLength is 0. After that, updateMovement tracks each frame, refreshes regions[0] and
 * rejects positions outside the margins. getTargetPoint adds the box's shift from the tracking
 * origin to the start origin; coordinates live in a 300-unit input space.
 */
package co.miveza.mgcsc.motion;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import co.miveza.mgcsc.entities.MovementSuggestion;
import co.miveza.mgcsc.entities.SuggestionItem;
import co.miveza.mgcsc.Logger2;
import co.miveza.tracker.CGTracker;
import co.miveza.tracker.CGTrackerResult;

public class MovementTracker {
    /**
     * Side of the square input space; the region size and the margins derive from it.
     */
    private static final float INPUT_SIZE = 300;
    private static final float SUPPOSE_NEXT_THERS = 0.5f;
    private static final int SLEEP_TIME_THRESHOLD = 5;
    public static final float MOVING_OBJECT_DEVIATION_THRESHOLD = 2.4f;
    public static final int MOVING_OBJECT_DETECTION_FRAMES = 0;

    /**
     * Region side as a fraction of INPUT_SIZE: 0.42 × 300 = 126, so the half side is 63.
     */
    public static final float TARGET_REGION_SIZE = 0.42f;

    public static final int MOVING_OBJECT_DETECTION_RUNS_LIMIT = 1;

    private int rotationAtStart;
    /**
     * The default of 0 makes startTracking treat the object as found at once.
     */
    private final static int HISTORY_COUNT = 0;

    public SuggestionItem suggestionItem;
    public MovementSuggestion suggestion;
    public PointF centerPoint = new PointF();

    private static final int SKIP_FRAMES = 0;

    private double deviationThreshold = MOVING_OBJECT_DEVIATION_THRESHOLD;
    private static int frameCounter = 0;
    private int historyLength = HISTORY_COUNT;
    private boolean objectFound = false;
    public boolean trackingPaused;

    //allow few tries until the object is found
    private int minRuns = MOVING_OBJECT_DETECTION_RUNS_LIMIT;
    private int runCount = 0;

    private int skipCounter;

    /**
     * skipCounter is reloaded from this value after each tracked frame; 0 skips no frames.
     */
    private int retrySkip = 0;

    private float regionScale = TARGET_REGION_SIZE;

    private float marginRatio = 0.1f;
    public boolean suggestionReady;

    /**
     * 10% of 300 gives margins of 30 and 270; a box centre outside them counts as lost. This
     * depends on marginRatio being initialised above.
     */
    private float marginPx = (INPUT_SIZE * marginRatio);
    private float marginMaxPx = (INPUT_SIZE - marginPx);
    private int rotation = 90;
    private float frameWidth, frameHeight;

    // Deviation check data
    private double prevMeanX = 0;
    private double prevMeanY = 0;
    private double sumX = 0;
    private double sumY = 0;
    private int sampleCount = 0;

    private CGTracker tracker;
    private byte[] frameData;
    private boolean suspended = false;
    /**
     * Holds the tracker's x and y in left and top, but its width and height in right and bottom,
     * not edge positions.
     */
    private RectF boundingBox = new RectF();
    private float[] pointsA;
    private float[] pointsB;
    private PointF basePosition;
    private PointF trackingOrigin;
    private int regionIndex;
    private RectF[] regions;
    /**
     * Half the region side. Adding it to the box's left and top gives the centre used as the
     * tracked point.
     */
    private float halfRegionX, halfRegionY;

    public RectF[] getRegions() {
        return regions;
    }

    public MovementTracker() {
        tracker = new CGTracker();
        // UnsatisfiedLinkError means the native code could not be bound; tracker becomes null and
        // isTrackerMissing reports it.
        try {
            tracker.initialiseTracking();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            tracker = null;
        }
        pointsA = new float[0];
        pointsB = new float[0];
        basePosition = new PointF();
        trackingOrigin = new PointF();
        regionIndex = 0;


        // A single region, refreshed by updateMovement from the tracked box.
        regions = new RectF[1];
        halfRegionX = halfRegionY = (regionScale * INPUT_SIZE / 2);
        for (int i = 0; i < regions.length; i++) {
            regions[i] = new RectF();
        }
    }

    /**
     * The int casts truncate toward zero, so centre (150,150) with side 126 gives (87, 87, 213,
     * 213).
     */
    private static Rect centerToRect(PointF center, float regionWidth, float regionHeight) {
        return new Rect(
                (int) (center.x - regionWidth / 2),
                (int) (center.y - regionHeight / 2),
                (int) (center.x + regionWidth / 2),
                (int) (center.y + regionHeight / 2)
        );
    }


    /**
     * Tracks one frame and, once a full set of samples is collected, checks whether the
     * mean tracked position deviates from the first sample of the set.
     *
     * @param threshold maximum deviation for the object to count as found
     * @return whether the object was found or tracked in this frame
     */
    private boolean trackFrame(final double threshold, final byte[] frameData, final int rotation) {
        if (tracker == null) {
            return false;
        }
        CGTrackerResult trackResult = tracker.updateTracking(frameData, rotation);

        final boolean found;
        if (trackResult.hasObject) {
            boundingBox.left = (float) trackResult.x;
            boundingBox.top = (float) trackResult.y;
            boundingBox.right = (float) trackResult.width;
            boundingBox.bottom = (float) trackResult.height;
            found = true;
        } else {
            found = false;
        }

        // Accumulate the tracked positions
        sumX += trackResult.x;
        sumY += trackResult.y;

        // Check if there is a suspected moving object
        sampleCount++;

        // With a history length of 0 every frame completes a set
        if (sampleCount >= historyLength) {
            runCount++;
            double distX = Math.abs(sumX / historyLength);
            double distY = Math.abs(sumY / historyLength);
            double prevX = Math.abs(prevMeanX);
            double prevY = Math.abs(prevMeanY);

            // Check if the object is moving.
            double deltaX = Math.abs(distX - prevX);
            double deltaY = Math.abs(distY - prevY);

            // Reset sample count for next set
            sampleCount = 0;
            sumX = 0;
            sumY = 0;

            // Check if it is a moving object
            if (deltaX < threshold && deltaY < threshold) {
                Logger2.debug("Moving object found within " + runCount + " runs.", new Object[0]);
                runCount = 0;
                objectFound = true;
                trackingOrigin.set(boundingBox.left + halfRegionX, boundingBox.top + halfRegionY);
            } else {
                // runCount was already incremented, so a retry happens only while fewer than
                // minRuns sets have completed. A retry restarts tracking around the current box
                // centre and re-runs the same frame.
                if (runCount < minRuns) {
                    PointF point = new PointF(boundingBox.left + halfRegionX, boundingBox.top + halfRegionY);
                    tracker.endTracking();
                    startTracking(point, point);
                    return trackFrame(threshold, frameData, rotation);

                } else {
                    //set it to zero and test again until we conclude its not a moving object , or found it before runs are exhausted
                    runCount = 0;
                }
            }
            // Cleared so that the next set's first sample sets them again.
            prevMeanX = 0;
            prevMeanY = 0;
            // At the end of a set this returns objectFound, which is false unless this set passed
            // or an earlier one did.
            return objectFound;
        } else if (sampleCount == 1) {
            // The first sample of each set becomes the reference for the deviation check.
            prevMeanX = trackResult.x;
            prevMeanY = trackResult.y;
        }
        return found;
    }

    public PointF getTargetPoint(boolean applyMirror) {
        // Shift of the box centre from trackingOrigin. With origin (150,150) and a box at left 90,
        // top 87, the centre is (153,150), giving (3,0).
        float targetX = boundingBox.left + halfRegionX - trackingOrigin.x;
        float targetY = boundingBox.top + halfRegionY - trackingOrigin.y;
        // Mirroring negates X for rotation 0 and 180 and Y for 90 and 270; any other rotation
        // leaves both unchanged.
        if (applyMirror) {
            switch (rotation) {
                case 0:
                    targetX *= -1;
                    break;
                case 90:
                    targetY *= -1;
                    break;
                case 180:
                    targetX *= -1;
                    break;
                case 270:
                    targetY *= -1;
                    break;
            }
        }
        return new PointF(
                basePosition.x + targetX,
                basePosition.y + targetY);
    }

    public void setRegionSize(float regionSize) {
        this.regionScale = regionSize;
        // Keeps the half size in sync; the full region size takes effect at the next
        // startTracking.
        halfRegionX = halfRegionY = (regionScale * INPUT_SIZE / 2);
    }

    private void onStateReset() {

    }

    private void onSkipped() {

    }

    public void setFrameSize(float width, float height, int rotation) {
        this.frameWidth = width;
        this.frameHeight = height;
        this.rotation = rotation;
    }

    public void setHistoryLength(int length) {
        historyLength = length;
    }

    public void setFrame(byte[] cameraFrame) {
        // While frames are being skipped, new frames are ignored and the held frame stays.
        if (skipCounter > 0) {
            return;
        }
        frameData = cameraFrame;
    }

    public boolean updateMovement() {
        if (suspended) {
            return false;
        }
        if (frameData == null) {
            return false;
        }

        // The post-decrement also runs at 0, leaving -1 until it is reset below. A skipped frame
        // reports success.
        if (skipCounter-- > 0) {
            onSkipped();
            return true;
        }

        // Nothing is tracked until getTrackState or startTracking marks the object found.
        if (!objectFound) {
            return false;
        }

        long trackStart = System.currentTimeMillis();

        CGTrackerResult trackResult = null;
        boolean found;
        if (tracker != null) {
            // If the rotation changed since startTracking, the track is dropped for this frame
            // without calling the tracker.
            if (rotationAtStart == rotation) {
                trackResult = tracker.updateTracking(frameData, rotation);

                Logger2.verbose("MIVEZA_TRACKING: " + (System.currentTimeMillis() - trackStart) +
                                "ms. mvX:" + trackResult.x + ", mvY:" + trackResult.y,
                        new Object[0]);
                found = trackResult.hasObject;
            } else {
                Logger2.verbose("MIVEZA_TRACKING: Tracking lost, rotation changed", new Object[0]);
                found = false;
            }
        } else {
            found = false;
        }


        if (found) {
            boundingBox.left = (float) trackResult.x;
            boundingBox.top = (float) trackResult.y;
            boundingBox.right = (float) trackResult.width;
            boundingBox.bottom = (float) trackResult.height;
            // Converts the stored width and height into right and bottom edges.
            regions[0].set(
                    boundingBox.left,
                    boundingBox.top,
                    boundingBox.left + boundingBox.right,
                    boundingBox.top + boundingBox.bottom);

            // don't use images outside of margins
            float targetX = boundingBox.left + halfRegionX;
            float targetY = boundingBox.top + halfRegionY;
            if (targetX < marginPx || targetX > marginMaxPx
                    || targetY < marginPx || targetY > marginMaxPx)
            {
                found = false;
            }
            onStateReset();
            // With the default retrySkip of 0, no frames are skipped.
            skipCounter = retrySkip;
        } else {
            skipCounter = 0;
        }

        return found;
    }

    public boolean startTracking(PointF origin, PointF tracking) {
        suspended = false;
        // A historyLength of 0 skips the steadiness check entirely.
        objectFound = false;

        if (historyLength == 0) {
            objectFound = true;
        }
        // With no frame yet, this returns true without calling the tracker and leaves basePosition
        // and trackingOrigin unchanged.
        if (frameData == null) {
            return true;
        }

        boolean result = true;

        float regionWidth = INPUT_SIZE * regionScale;
        float regionHeight = regionWidth;

        // The region is centred on tracking, while origin only becomes basePosition for
        // getTargetPoint.
        PointF center = tracking;
        Rect boundingBoxInt = centerToRect(center, regionWidth, regionHeight);
        boundingBox.set(boundingBoxInt);

        if (tracker == null) {
            result = false;
        } else {
            // The tracker is reinitialised on each start, and the region is passed as left, top,
            // width and height.
            tracker.initialiseTracking();
            tracker.setFrameSize(0, 0, frameWidth, frameHeight, 300, rotation);
            result = tracker.beginTracking(frameData, boundingBox.left, boundingBox.top, boundingBoxInt.width(), boundingBoxInt.height());
        }
        skipCounter = SKIP_FRAMES;

        Logger2.debug("Target: " + origin + " // Tracking: " + tracking, new Object[0]);
        basePosition.x = origin.x;
        basePosition.y = origin.y;

        trackingOrigin.set(tracking);

        // save rotation in case device rotation was changed
        rotationAtStart = rotation;
        return result;
    }

    public int getHistoryLength() {
        return historyLength;
    }

    public void setDeviationThreshold(float deviationThreshold) {
        this.deviationThreshold = deviationThreshold;
    }

    public void setObjectFound(boolean objectFound) {
        this.objectFound = objectFound;
    }

    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    public void stopTracking() {
        if (tracker != null) {
            tracker.endTracking();
            // objectFound is left as it is when tracker is null.
            objectFound = false;
        }
    }

    public boolean isTrackerMissing() {
        return tracker == null;
    }

    /**
     * Returns 2 once the object is found, 1 when trackFrame returned false, and 0 when trackFrame
     * returned true but the set is not yet complete.
     */
    public int getTrackState() {
        if (!objectFound) {
            final boolean moving = trackFrame(deviationThreshold, frameData, rotation);
            if (objectFound) {
                return 2;
            } else if (!moving) {
                return 1;
            }
        } else if (objectFound) {
            return 2;
        }
        return 0;
    }
}
