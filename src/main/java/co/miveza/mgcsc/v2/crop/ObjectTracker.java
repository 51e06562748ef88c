/*
 * Follows a square region of a 300-pixel frame through successive camera frames with the native
 * CGTracker, and reports how far its centre has moved since tracking began. startTracking opens a
 * native session on the current frame data around a target centre. isTargetInside advances that
 * session with each frame given to setFrame and checks that the region's centre stays clear of a
 * 10% margin. computePosition turns the region's displacement into a point relative to the start
 * centre. getTrackState and trackFrame confirm a target by averaging positions over historyCount
 * samples, restarting the session when the average drifts.
 */
package co.miveza.mgcsc.v2.crop;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import co.miveza.tracker.CGTracker;
import co.miveza.tracker.CGTrackerResult;
import co.miveza.mgcsc.entities.MovementSuggestion;
import co.miveza.mgcsc.entities.SuggestionItem;

public class ObjectTracker {
    public static final float TARGET_REGION_SIZE = 0.42f; // tracking window size as a fraction of the input frame
    public static final int MOVING_OBJECT_DETECTION_FRAMES = 0;
    public static final int MOVING_OBJECT_DETECTION_RUNS_LIMIT = 1;
    public static final float MOVING_OBJECT_DEVIATION_THRESHOLD = 2.4f;
    public static final int SKIP_FRAMES = 0;

    private static final float SUPPOSE_NEXT_THERS = 0.5f;
    private static final float INPUT_SIZE = 300f;
    private static final int SLEEP_TIME_THRESHOLD = 5;
    private static final int HISTORY_COUNT = 0;
    private static int sessionCount;

    public boolean moving;
    private float inputScale;
    private float inputX;
    private float inputY;
    private float inputZ;
    private int rotation;
    private int trackingRotation;
    private byte[] frameData;

    private float marginRatio;
    private float marginPx;
    private float maxEdgePx;
    private double deviationThreshold = MOVING_OBJECT_DEVIATION_THRESHOLD;
    private float targetRegionSize;
    private int detectionFrames;
    private int historyCount;
    private int limitCounter = 0;
    private RectF trackedRegion;
    private PointF startCenter;
    private PointF targetCenter;
    public PointF offset;
    private int detectionRuns;
    private float halfTargetRegionSize;
    private int framesToSkip;
    public boolean suggestionReady;
    public MovementSuggestion suggestion;
    public SuggestionItem suggestionItem;
    private int sampleCount;
    private boolean targetFound;
    private CGTracker tracker;
    private boolean disabled;
    private RectF[] regions;
    private int currentPointIndex;
    private float[] xArray = new float[0];
    private float[] yArray = new float[0];
    private double historyX;
    private double historyY;
    private double sumX;
    private double sumY;

    public ObjectTracker() {
        historyCount = HISTORY_COUNT;
        targetFound = false;
        detectionRuns = 1;
        detectionFrames = MOVING_OBJECT_DETECTION_FRAMES;
        targetRegionSize = TARGET_REGION_SIZE;
        marginRatio = 0.10f;
        // The margin is 300 * 0.10 = 30 pixels, so a region centre counts as inside only between
        // 30 and 270 on both axes.
        marginPx = INPUT_SIZE * marginRatio;
        maxEdgePx = INPUT_SIZE - marginPx;
        rotation = 90;
        trackedRegion = new RectF();
        targetRegionSize = TARGET_REGION_SIZE;
        offset = new PointF();

        tracker = new CGTracker();

        // UnsatisfiedLinkError means the native tracker library is not available. The tracker is
        // then set to null, and every later native call checks for that first.
        try {
            tracker.initialiseTracking();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            tracker = null;
        }

        startCenter = new PointF();
        targetCenter = new PointF();
        currentPointIndex = 0;
        regions = new RectF[1];
        // Half of the square side: 300 * 0.42 / 2 = 63 pixels. It is added to the region's
        // top-left corner to get its centre.
        halfTargetRegionSize = INPUT_SIZE * targetRegionSize / 2;
        for (int i = 0; i < regions.length; i++) {
            regions[i] = new RectF();
        }
    }

    /**
     * Builds a w-by-h rectangle centred on point, truncating each edge toward zero. For example,
     * centre (150,150) with side 126 gives (87, 87, 213, 213).
     */
    private static Rect toRect(PointF point, float w, float h) {
        return new Rect((int) (point.x - w / 2), (int) (point.y - h / 2), (int) (point.x + w / 2), (int) (point.y + h / 2));
    }

    private void onFrameSkipped() {
    }

    /**
     * Advances the session by one frame and accumulates its x and y. Once sampleCount reaches
     * historyCount, it compares the batch average with the batch's first sample. If both axes are
     * within deviationThreshold, the target is found and targetCenter is set. Otherwise, while
     * limitCounter is below detectionRuns, it restarts tracking around the current region and
     * retries recursively on the same frame. With the default detectionRuns of 1 the counter is
     * already 1 at that check, so no retry happens.
     */
    private boolean trackFrame(double deviationThreshold, byte[] frameData, int orientation) {
        if (tracker == null) {
            return false;
        }
        CGTrackerResult value = tracker.updateTracking(frameData, orientation);

        // right/bottom hold the tracked width/height
        if (value.hasObject) {
            trackedRegion.left = (float) value.x;
            trackedRegion.top = (float) value.y;
            trackedRegion.right = (float) value.width;
            trackedRegion.bottom = (float) value.height;
        }

        // x and y are summed even when the native result has no object; only the region update
        // above depends on hasObject.
        sumX += value.x;
        sumY += value.y;
        sampleCount++;

        if (sampleCount >= this.historyCount) {
            limitCounter++;

            double averageX = sumX / (double) this.historyCount;
            double averageY = sumY / (double) this.historyCount;
            // Compares magnitudes. For example, an average of 12.0 against a first sample of 10.0
            // gives a delta of 2.0, which passes the default 2.4 threshold.
            double deltaX = Math.abs(Math.abs(averageX) - Math.abs(historyX));
            double deltaY = Math.abs(Math.abs(averageY) - Math.abs(historyY));

            sampleCount = 0;
            sumX = 0;
            sumY = 0;

            if (deltaX < deviationThreshold && deltaY < deviationThreshold) {
                limitCounter = 0;
                targetFound = true;
                targetCenter.set(trackedRegion.left + halfTargetRegionSize,
                        trackedRegion.top + halfTargetRegionSize);
            } else {
                if (limitCounter < this.detectionRuns) {
                    // restart tracking around the current position and retry
                    PointF refPoint = new PointF(trackedRegion.left + halfTargetRegionSize,
                            trackedRegion.top + halfTargetRegionSize);

                    this.tracker.endTracking();

                    startTracking(refPoint, refPoint);

                    return trackFrame(deviationThreshold, frameData, orientation);
                }
                limitCounter = 0;
            }

            historyX = 0;
            historyY = 0;

            return targetFound;
        }

        // The first sample of each batch becomes the reference that the batch average is compared
        // with.
        if (sampleCount == 1) {
            historyX = value.x;
            historyY = value.y;
        }

        return value.hasObject;
    }

    private void onTrackingUpdated() {
    }

    public PointF computePosition(boolean isMirrored) {

        // Displacement of the region's centre from targetCenter. For example, a top-left of
        // (97,82) with target centre (150,150) gives (97+63-150, 82+63-150) = (10,-5), so a start
        // centre of (150,150) becomes (160,145).
        float targetX = (trackedRegion.left + halfTargetRegionSize) - targetCenter.x;
        float targetY = (trackedRegion.top + halfTargetRegionSize) - targetCenter.y;

        // Mirrored frames flip the y offset at 90 and 270 and the x offset at 0 and 180; any other
        // rotation leaves both unchanged.
        if (isMirrored) {
            switch (rotation) {
                case 90:
                    targetY *= -1;
                    break;
                case 0:
                    targetX *= -1;
                    break;
                case 270:
                    targetY *= -1;
                    break;
                case 180:
                    targetX *= -1;
                    break;
            }
        }

        // return computed position
        return new PointF(startCenter.x + targetX, startCenter.y + targetY);
    }

    public void setTargetRegionSize(float size) {
        this.targetRegionSize = size;
        // Keeps the half size in step with the new fraction. startTracking reads targetRegionSize,
        // while isTargetInside and computePosition read the half size.
        halfTargetRegionSize = size * INPUT_SIZE / 2;
    }

    /**
     * Stored for the next startTracking, which passes them to the native setFrameSize in the order
     * inputZ, inputScale, inputX, inputY. ImageStabilizer supplies frame width, frame height,
     * source width, source height and rotation here.
     */
    public void setFrameInfo(float inputX, float inputY, float inputZ, float inputScale, int rotation) {
        this.inputX = inputX;
        this.inputY = inputY;
        this.inputZ = inputZ;
        this.inputScale = inputScale;
        this.rotation = rotation;
    }

    public void setDetectionFrames(int count) {
        this.detectionFrames = count;
    }

    public void setFrame(byte[] frameBytes) {
        // While frames are being skipped, the previous frame data stays in place.
        if (framesToSkip > 0)
            return;

        frameData = frameBytes;
    }

    public boolean isTargetInside() {
        if (disabled) {
            return false;
        }

        if (frameData == null) {
            return false;
        }

        boolean insideTarget = false;

        // Post-decrement: a count of 0 drops to -1, which acts like 0 because both this check and
        // setFrame skip only above zero. Skipped frames count as inside without calling the native
        // tracker.
        if (framesToSkip-- > 0) {
            onFrameSkipped();
            insideTarget = true;
        } else if (targetFound) {

            boolean trackingResult = false;
            CGTrackerResult retval = null;

            // the session is only valid for the rotation it was started with
            if (tracker == null || trackingRotation != rotation) {
                trackingResult = false;
            } else {
                retval = tracker.updateTracking(frameData, rotation);
                trackingResult = retval.hasObject;
            }

            if (trackingResult) {

                trackedRegion.left = (float) retval.x;
                trackedRegion.top = (float) retval.y;
                trackedRegion.right = (float) retval.width; // width
                trackedRegion.bottom = (float) retval.height; // height

                // The native width and height are stored in right and bottom, so regions[0] adds
                // them to left and top to form a real rectangle.
                regions[0].set(
                        trackedRegion.left,
                        trackedRegion.top,
                        trackedRegion.left + trackedRegion.right,
                        trackedRegion.top + trackedRegion.bottom
                );

                float centerX = trackedRegion.left + halfTargetRegionSize;
                float centerY = trackedRegion.top + halfTargetRegionSize;
                // The centre is taken as top-left plus the fixed half size, not from the tracked
                // width, and must lie within 30..270 on both axes.
                insideTarget = !(centerX < marginPx || centerX > maxEdgePx
                        || centerY < marginPx || centerY > maxEdgePx);

                this.onTrackingUpdated();

                // After a successful update, the next detectionFrames calls skip native tracking;
                // with the default of 0, every frame is tracked.
                framesToSkip = detectionFrames;
            } else {
                framesToSkip = 0;
                insideTarget = false;
            }

        }

        return insideTarget;
    }

    /**
     * Resets the found state, treating the target as found at once when historyCount is 0 (the
     * default). It then opens a native session on a square of side 300 * targetRegionSize centred
     * on targetCenterPoint. With no frame data yet, it returns true before touching the tracker,
     * leaving startCenter, targetCenter and trackingRotation unchanged.
     */
    public boolean startTracking(PointF center, PointF targetCenterPoint) {
        boolean retval;
        disabled = false;
        targetFound = false;

        if (historyCount == 0) {
            // no history to average, so the target counts as found at once
            targetFound = true;
        }

        if (frameData == null) {
            return true;
        }

        float targetSize = INPUT_SIZE * targetRegionSize;

        Rect targetRegion = toRect(targetCenterPoint, targetSize, targetSize);
        trackedRegion.set(targetRegion);

        if (this.tracker == null) {
            retval = false;
        } else {
            tracker.initialiseTracking();
            tracker.setFrameSize(inputZ, inputScale, inputX, inputY, 300, rotation);
            retval = tracker.beginTracking(
                    frameData,
                    trackedRegion.left,
                    trackedRegion.top,
                    targetRegion.width(),
                    targetRegion.height()
            );
        }
        this.framesToSkip = 0;

        startCenter.x = center.x;
        startCenter.y = center.y;

        targetCenter.set(targetCenterPoint);

        // Ties the session to this rotation: isTargetInside stops updating if rotation changes
        // afterwards.
        this.trackingRotation = rotation;

        return retval;
    }

    public int getHistoryCount() {
        return historyCount;
    }

    public void setTargetFound(boolean targetFound) {
        this.targetFound = targetFound;
    }

    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    public void setDeviationThreshold(float deviationThreshold) {
        this.deviationThreshold = deviationThreshold;
    }

    public void setHistoryCount(int historyCount) {
        this.historyCount = historyCount;
    }

    /**
     * Ends the native session; targetFound is cleared only when a native tracker exists.
     */
    public void stopTracking() {
        if (this.tracker != null) {
            this.tracker.endTracking();
            this.targetFound = false;
        }
    }

    public RectF[] getRegions() {
        return regions;
    }

    public boolean isTrackerUnavailable() {
        return this.tracker == null;
    }

    /**
     * Returns 2 when the target is found, either already or during this call's trackFrame. Returns
     * 0 when trackFrame reported an object without confirming the target, and 1 otherwise.
     */
    public int getTrackState() {
        if (!targetFound) {
            boolean result = trackFrame(deviationThreshold, frameData, rotation);

            if (targetFound) {
                // newly found result
                return 2;
            } else if (result) {
                return 0;
            } else {
                return 1;
            }
        } else {
            // tracker found.
            return 2;
        }
    }
}
