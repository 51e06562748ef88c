/*
 * Tracks a target point across camera frames by matching each new frame against a short history of
 * stored reference frames, kept both here and in a native similarity store. start and setFrameInfo
 * configure the native side. matchScene stores the first frame, and setTarget then attaches the
 * target point to the newest stored frame. Later calls search the stored frames from newest to
 * oldest, accept the first match that is confident enough and inside the central window, and
 * record its point. history and the native store must stay in the same order, because history
 * indices are passed to the native search.
 */
package co.miveza.mgcsc.v2.crop;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Size;

import co.miveza.cv.feature.CGSceneSimilarity;

import java.util.ArrayList;

public class SceneSimilarityProcessor {
    /**
     * Fraction of the input side that counts as valid; see isNearEdge.
     */
    public static final float VALID_WINDOW_AREA = 0.5f;
    private Size frameSize;
    private byte[] frameData;
    private int historySize = 500;
    private float matchThreshold = 0.15f;
    private int matchRadius = 40;
    private int searchSize = 35;
    private int inputSize = 300;
    private int maxHistory = 1;
    private float validWindowRatio = VALID_WINDOW_AREA;
    private int frameRotation;

    private Point targetPoint = new Point(0, 0);

    private ArrayList<TrackedFrame> history = new ArrayList<>();

    protected CGSceneSimilarity sceneSimilarity = new CGSceneSimilarity();

    /**
     * Returns the index of the matching history frame, or -1 on the first call or when nothing
     * matched.
     */
    public int matchScene(byte[] data) {
        frameData = data;
        if (history.isEmpty()) {
            storeFrame();
            return -1;
        }

        // Drops the oldest frame from both stores together so their indices still line up.
        if (history.size() > maxHistory) {
            history.remove(0);
            sceneSimilarity.deleteHead();
        }

        // search from latest frame
        for (int i = history.size() - 1; i >= 0; i--) {
            // search history[i]
            TrackedFrame searchFrame = history.get(i);
            if (searchFrame.getPoint() == null) {
                continue;
            }

            // Returns the target's position in the new frame as result[0] and result[1], plus a
            // status in result[2]; a status of 0 or 1 counts as a match.
            int[] result = sceneSimilarity.findPreviousTargetInNewFrame(
                    i,
                    searchFrame.getPoint().x,
                    searchFrame.getPoint().y,
                    frameData,
                    historySize,
                    matchThreshold,
                    searchSize
            );

            Point point = new Point(result[0], result[1]);
            int status = result[2];
            boolean invalid = isNearEdge(point);

            // When even the oldest stored frame fails, the current frame is stored as a new
            // reference, with no point until setTarget supplies one.
            if (status > 1 || invalid) {
                if (i <= 0) {
                    storeFrame();
                }
            }

            if (status <= 1 && !invalid) {
                targetPoint = point;
                return i;
            }
        }

        return -1;
    }

    public void start() {
        sceneSimilarity.initialise(inputSize, frameRotation);
        frameSize = new Size(0, 0);
    }

    public void setWindow(float ratio) {
        validWindowRatio = ratio;
    }

    public void setFeatureCount(int size) {
        historySize = size;
    }

    public void setFrameInfo(int width, int height, int orientation) {
        frameSize = new Size(width, height);
        frameRotation = orientation;
        sceneSimilarity.setFrameSize(width, height, inputSize, orientation);
    }

    /**
     * Only fills in a point for a newest frame that lacks one; a frame that already has a point
     * keeps it.
     */
    public void setTarget(PointF tempTargetPoint) {
        if (history.isEmpty()) {
            return;
        }

        if (history.get(history.size() - 1).getPoint() == null) {
            history.get(history.size() - 1).setPoint(new Point((int) tempTargetPoint.x, (int) tempTargetPoint.y));
        }
    }

    public boolean isNearEdge(Point point) {
        // Half of the excluded margin. With inputSize 300 and a ratio of 0.5, (300 - 150) / 2 =
        // 75, so x and y are valid from 75 to 225.
        int startBoundary = (inputSize - ((int) (inputSize * validWindowRatio))) / 2;
        return point.x < startBoundary || point.x > inputSize - startBoundary || point.y < startBoundary || point.y > inputSize - startBoundary;
    }

    public void release() {
        if (sceneSimilarity != null) {
            history.clear();
            sceneSimilarity.deleteData();
            try {
                sceneSimilarity.release();
            } catch (UnsatisfiedLinkError e) {
                // release failure is ignored
            }
            sceneSimilarity = null;
        }
    }

    public void setMatchRatio(float threshold) {
        matchThreshold = threshold;
    }

    public void setThreshold(int size) {
        searchSize = size;
    }

    public void reset() {
        // Removes the newest frame only if it never received a target. It then rebuilds the native
        // store from the remaining frames so its contents match history again.
        if (!history.isEmpty() && history.get(history.size() - 1).getPoint() == null) {
            history.remove(history.size() - 1);
            sceneSimilarity.deleteData();
            for (TrackedFrame frame : history) {
                sceneSimilarity.storeData(frame.frameData, historySize);
            }
        }
    }

    public void setCapacity(int value) {
        // a different history length clears the stored frames
        if (value != maxHistory) {
            clearHistory();
        }

        maxHistory = value;
    }

    /**
     * Stored without a point. setTarget fills it in later.
     */
    public void storeFrame() {
        history.add(new TrackedFrame());
        history.get(history.size() - 1).setFrame(frameData, null);
        // The same bytes go to the native store, which keeps its order parallel to history.
        sceneSimilarity.storeData(frameData, historySize);
    }

    public void clearHistory() {
        history.clear();
        sceneSimilarity.deleteData();
    }

    public Point getLastPoint() {
        return targetPoint;
    }

    /**
     * One stored reference frame and, once known, the target point in it.
     */
    class TrackedFrame {
        private int width = 0;
        private int height = 0;

        private Point point = null;
        private byte[] frameData = null;
        private Rect region = null;
        private float score = 0;

        public TrackedFrame() {
        }

        public Point getPoint() {
            return point;
        }

        public void setPoint(Point point) {
            this.point = point;
        }

        public void setFrame(byte[] bytes, Point point) {
            frameData = bytes;
            this.point = point;
        }
    }
}
