/*
 * Keeps one face from lists of detections in a 300-pixel frame. update selects the face nearest
 * the centre (150, 150) and records a position. trackMovement then finds that same face by faceId
 * in a later list and stores how far its centre moved. predictPosition adds that offset to the
 * recorded position. update must run before trackMovement, which otherwise returns false.
 */
package co.miveza.mgcsc.v2.crop;

import android.graphics.PointF;

import co.miveza.mgcsc.entities.FaceDetected;
import co.miveza.mgcsc.v2.util.CvAnalyzer;

import java.util.List;

public class FaceTracker {
    /**
     * Margin in pixels. A face whose centre lies within 30 of any side of the 300 frame (for
     * example x below 30 or above 270) stops movement tracking.
     */
    private static final float EDGE_THRES = 30F;
    private static final PointF center = new PointF(150, 150);
    private FaceDetected trackedFace;
    private PointF lastPosition = new PointF();
    private float offsetX, offsetY;

    private PointF centerOf(FaceDetected f) {
        return new PointF(f.rect.centerX(), f.rect.centerY());
    }

    private float distanceToCenter(PointF c) {
        return CvAnalyzer.distance(c, center);
    }

    public PointF predictPosition() {
        return new PointF(lastPosition.x + offsetX, lastPosition.y + offsetY);
    }

    public void update(List<FaceDetected> faces, PointF pos) {
        if (faces == null || faces.isEmpty()) return;
        // Starts above any real distance, so the first face always becomes the candidate. Ties
        // keep the earlier face because the comparison is strict.
        float minD = Integer.MAX_VALUE;
        for (FaceDetected f : faces) {
            float d = distanceToCenter(centerOf(f));
            if (d < minD) {
                minD = d;
                trackedFace = f;
            }
        }
        lastPosition.set(pos);
    }

    public boolean trackMovement(List<FaceDetected> faces) {
        if (trackedFace == null) return false;
        for (FaceDetected f : faces) {
            if (f.faceId == trackedFace.faceId) {
                if (isNearEdge(f)) return false;
                PointF curr = centerOf(f);
                PointF last = centerOf(trackedFace);
                // The offset is measured against the face stored by update, not against the
                // previous call, so repeated calls without update keep measuring from the same
                // origin.
                offsetX = curr.x - last.x;
                offsetY = curr.y - last.y;
                return true;
            }
        }
        return false;
    }

    private boolean isNearEdge(FaceDetected f) {
        PointF c = centerOf(f);
        return c.x < EDGE_THRES || c.x > 300 - EDGE_THRES ||
               c.y < EDGE_THRES || c.y > 300 - EDGE_THRES;
    }

    public void reset() {
    }
}
