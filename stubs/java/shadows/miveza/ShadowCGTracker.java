/*
 * Stand-in for libTracking.miveza (native, not served): a single-target tracker. beginTracking keeps the
 * target patch of the upright 300x300 luma view of the NV21 frame; updateTracking finds it again in a
 * new frame by the least mean absolute difference near its last place. Lost when no place differs
 * by less than LOST_DIFF grey levels.
 */
package shadows.miveza;

import co.miveza.tracker.CGTracker;
import co.miveza.tracker.CGTrackerResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CGTracker.class)
public class ShadowCGTracker {
    private static final int SEARCH = 30;
    private static final int LOST_DIFF = 24;
    private int stride, width, height, side = 300, rotation;
    private int[] target;
    private int x, y, size;

    @Implementation
    protected void initialiseTracking() {
        target = null;
    }

    /** v2 passes (stride, scanline, width, height, 300, rotation); a stride of 0 means width. */
    @Implementation
    protected void setFrameSize(double stride, double scanline, double width, double height, int side, int rotation) {
        this.stride = (int) stride;
        this.width = (int) width;
        this.height = (int) height;
        this.side = side;
        this.rotation = rotation;
    }

    @Implementation
    protected boolean beginTracking(byte[] data, double x, double y, double w, double h) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        size = (int) Math.min(Math.min(w, h), side);
        this.x = Math.max(0, Math.min(side - size, (int) x));
        this.y = Math.max(0, Math.min(side - size, (int) y));
        target = Frames.upright(data, stride, width, height, rotation, side);
        return true;
    }

    @Implementation
    protected CGTrackerResult updateTracking(byte[] data, int rotationDegree) {
        CGTrackerResult result = new CGTrackerResult();
        if (target == null) {
            return result;
        }
        int[] frame = Frames.upright(data, stride, width, height, rotationDegree, side);
        int[] found = Frames.match(target, frame, side, x, y, size, SEARCH);
        result.hasObject = found[2] < LOST_DIFF;
        if (result.hasObject) {
            // the patch follows the target
            System.arraycopy(frame, 0, target, 0, frame.length);
            x = found[0];
            y = found[1];
        }
        result.x = x;
        result.y = y;
        result.width = size;
        result.height = size;
        return result;
    }

    @Implementation
    protected void endTracking() {
        target = null;
    }

    @Implementation
    protected boolean isReleased() {
        return target == null;
    }
}
