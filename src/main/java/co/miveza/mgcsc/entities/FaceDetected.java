/*
 * Holds one detected face: an id, an integer score, its bounding rectangle and eight landmark
 * points, all preallocated so none start as null.
 */
package co.miveza.mgcsc.entities;

import android.graphics.PointF;
import android.graphics.RectF;

public class FaceDetected {
	public int faceId;
	public int score;
	public RectF rect = new RectF();
	public PointF leftEye = new PointF();
	public PointF rightEye = new PointF();
	public PointF mouth = new PointF();
	public PointF leftEarTip = new PointF();
	public PointF rightEarTip = new PointF();
	public PointF nose = new PointF();
	public PointF leftFace = new PointF();
	public PointF rightFace = new PointF();
}
