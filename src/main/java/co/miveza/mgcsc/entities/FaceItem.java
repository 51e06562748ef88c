/*
 * Pairs a region-of-interest rectangle with the untyped list lmFaces.
 */
package co.miveza.mgcsc.entities;

import android.graphics.Rect;

import java.util.List;

public class FaceItem {
	public Rect roi;
	public List lmFaces;
}
