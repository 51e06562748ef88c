/*
 * Follows one face between two detection lists in a 300x300 coordinate frame. selectNearestFace
 * must come first: it picks the face nearest the frame centre and records a base position.
 * updateOffset then finds that face by id in a later list and stores how far its centre moved, and
 * getPredictedPosition adds that shift to the base position.
 */
package co.miveza.mgcsc.motion;

import android.graphics.PointF;

import co.miveza.mgcsc.entities.FaceDetected;
import co.miveza.mgcsc.utils.FeatureExtractor;

import java.util.List;

public class FaceTracker {
  private static final float EDGE_THRES = 30;
  private static final PointF center = new PointF(150, 150);
  private PointF position = new PointF();
  private float offsetX;
  private float offsetY;
  private FaceDetected trackedFace;

  private float distanceFromCenter(PointF p) {
    return FeatureExtractor.distance(p, center);
  }

  private PointF faceCenter(FaceDetected face) {
    return new PointF(face.rect.centerX(), face.rect.centerY());
  }

  /**
   * True when the centre lies within 30 of any side, i.e. outside 30..270 on either axis.
   */
  private boolean isNearEdge(FaceDetected face) {
    PointF pt = faceCenter(face);
    return pt.x < EDGE_THRES || pt.x > 300 - EDGE_THRES
        || pt.y < EDGE_THRES || pt.y > 300 - EDGE_THRES;
  }

  public PointF getPredictedPosition() {
    PointF pt = new PointF();
    pt.set(position.x + offsetX, position.y + offsetY);
    return pt;
  }

  public void selectNearestFace(List<FaceDetected> facesDoublet, PointF position) {
    if (facesDoublet == null || facesDoublet.isEmpty()) {
      return;
    }

    // Ties keep the earlier face since only strictly smaller distances replace it; the position
    // argument is stored as given and plays no part in the choice.
    float min = Integer.MAX_VALUE;
    for (FaceDetected face : facesDoublet) {
      PointF pt = faceCenter(face);
      float distance = distanceFromCenter(pt);
      if (distance < min) {
        trackedFace = face;
        min = distance;
      }
    }
    this.position.set(position);
  }

  public boolean updateOffset(List<FaceDetected> facesTriplet) {
    if (trackedFace == null) {
      return false;
    }
    for (FaceDetected f : facesTriplet) {
      if (f.faceId == trackedFace.faceId) {
        // An edge face returns false and leaves the previous offset unchanged.
        if (isNearEdge(f)) {
          return false;
        }
        PointF current = faceCenter(f);
        PointF tail = faceCenter(trackedFace);
        // The offset is the shift from the selected face's centre to its new centre, e.g. 140,150
        // to 150,145 gives 10,-5.
        offsetX = current.x - tail.x;
        offsetY = current.y - tail.y;
        return true;
      }
    }
    return false;
  }

  public void reset() {
  }
}
