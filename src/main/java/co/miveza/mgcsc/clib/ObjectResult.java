/*
 * Holds one detection result: the constructor builds the box from two corner points and stores its
 * score, title and index.
 */
package co.miveza.mgcsc.clib;

import android.graphics.RectF;

public class ObjectResult {
	public RectF box;
	public float score;
	public String title;
	public int index;

	public ObjectResult(float x0, float y0, float x1, float y1, float score, String title, int index) {
		box = new RectF(x0, y0, x1, y1);
		this.score = score;
		this.title = title;
		this.index = index;
	}
}
