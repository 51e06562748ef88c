/*
 * Describes one on-screen suggestion: a direction, which defaults to noSuggestion, an angle, from
 * and to points, a zoom ratio, rule and object text, and rectangles for drawing. copy makes a new
 * item whose points and rectangles are new objects, so the two items can be edited apart.
 */
package co.miveza.mgcsc.entities;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

public class SuggestionItem {
	public Direction direction = Direction.noSuggestion;
	public float angle;
	public PointF from;
	public PointF to;
	public float zoomRatio = 0.0f;
	public boolean lineDetected = false;
	public String suggestionRuleStr;
	public String objectsStr;
	public float smartCropScore;
	public boolean isObjectDetRule = false;

	// for draw obj
	public List objectResults;
	public RectF smartCropRect;
	public RectF[] debugTrackingRects;
	public PointF origionalTo;

	public SuggestionItem copy() {
		SuggestionItem copy = new SuggestionItem();
		copy.direction = direction;
		copy.angle = angle;
		// Null points stay null in the copy; only present ones are duplicated.
		if (from != null) {
			copy.from = new PointF();
			copy.from.set(from);
		}
		if (to != null) {
			copy.to = new PointF();
			copy.to.set(to);
		}
		copy.zoomRatio = zoomRatio;
		copy.lineDetected = lineDetected;
		copy.suggestionRuleStr = suggestionRuleStr;
		copy.smartCropScore = smartCropScore;
		copy.objectsStr  = objectsStr;
		copy.isObjectDetRule = isObjectDetRule;
		// The object list is shared by reference, not copied.
		copy.objectResults = objectResults;
		// Each tracking rectangle is copied into a new array of the same length.
		if (debugTrackingRects != null) {
			copy.debugTrackingRects = new RectF[debugTrackingRects.length];
			for (int i = 0; i < debugTrackingRects.length; i++) {
				copy.debugTrackingRects[i] = new RectF();
				copy.debugTrackingRects[i].set(debugTrackingRects[i]);
			}
		}
		if (smartCropRect != null) {
			copy.smartCropRect = new RectF();
			copy.smartCropRect.set(smartCropRect);
		}
		if (origionalTo != null) {
			copy.origionalTo = new PointF();
			copy.origionalTo.set(origionalTo);
		}
		return copy;
	}
}
