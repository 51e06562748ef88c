/*
 * Holds a labelled detection box and score; toString prints the score to four decimals in English
 * formatting.
 */
package co.miveza.mgcsc.entities;

import android.graphics.RectF;

import java.util.Locale;

public class ObjectResult {
	public RectF box;
	public float score;
	public String label;

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "Label:%s, score: %.4f, box:%s", label, score, box.toShortString());
	}
}
