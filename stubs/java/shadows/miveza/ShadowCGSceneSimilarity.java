/*
 * Stand-in for the scene matcher of libFeature.miveza (native, not served). Stored frames are kept as
 * upright luma views in the 300-pixel input space, oldest first; a stored point is found again in a new
 * frame by the least mean absolute difference of the patch around it. Status 0 = found, 2 = not found
 * (a mean difference of threshold / 4 grey levels or more).
 */
package shadows.miveza;

import co.miveza.cv.feature.CGSceneSimilarity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(CGSceneSimilarity.class)
public class ShadowCGSceneSimilarity {
    private static final int PATCH = 32;
    private static final int SEARCH = 60;
    private final List<int[]> frames = new ArrayList<>();
    private int side = 300, rotation, width, height;

    @Implementation
    protected void initialise(int inputSize, int rotation) {
        side = inputSize;
        this.rotation = rotation;
    }

    @Implementation
    protected void setFrameSize(int width, int height, int inputSize, int orientation) {
        this.width = width;
        this.height = height;
        side = inputSize;
        rotation = orientation;
    }

    @Implementation
    protected void storeData(byte[] nv21, int featureCount) {
        frames.add(Frames.upright(nv21, width, width, height, rotation, side));
    }

    @Implementation
    protected void deleteHead() {
        if (!frames.isEmpty()) frames.remove(0);
    }

    @Implementation
    protected void deleteData() {
        frames.clear();
    }

    @Implementation
    protected void release() {
        frames.clear();
    }

    @Implementation
    protected int[] findPreviousTargetInNewFrame(int index, int x, int y, byte[] nv21, int featureCount, float matchRatio, int threshold) {
        if (index < 0 || index >= frames.size() || width <= 0) {
            return new int[]{x, y, 2};
        }
        int px = Math.max(0, Math.min(side - PATCH, x - PATCH / 2));
        int py = Math.max(0, Math.min(side - PATCH, y - PATCH / 2));
        int[] frame = Frames.upright(nv21, width, width, height, rotation, side);
        int[] found = Frames.match(frames.get(index), frame, side, px, py, PATCH, SEARCH);
        return new int[]{x + found[0] - px, y + found[1] - py, found[2] < threshold / 4f ? 0 : 2};
    }
}
