/*
 * Describes one candidate crop rectangle in integer pixel edges, with a rotation angle, a score
 * and ranking data. The ratio index constants name the aspect ratios that aspectRatioIndex
 * selects. area and ratio derive size and shape from the four edges, and copy duplicates a window.
 */
package co.miveza.mgcsc.entities;

public class CropWindow {
	public static final int RATIO_INDEX_NO_SPECIFIC = 0;
	public static final int RATIO_INDEX_1_TO_1 = 1;
	public static final int RATIO_INDEX_3_TO_1 = 2;
	public static final int RATIO_INDEX_3_TO_4 = 3;
	public static final int RATIO_INDEX_3_TO_5 = 4;
	public static final int RATIO_INDEX_3_TO_7 = 5;
	public static final int RATIO_INDEX_4_TO_3 = 6;
	public static final int RATIO_INDEX_4_TO_5 = 7;
	public static final int RATIO_INDEX_5_TO_3 = 8;
	public static final int RATIO_INDEX_5_TO_4 = 9;
	public static final int RATIO_INDEX_7_TO_3 = 10;
	public static final int RATIO_INDEX_7_TO_10 = 11;
	public static final int RATIO_INDEX_9_TO_16 = 12;
	public static final int RATIO_INDEX_9_TO_17 = 13;
	public static final int RATIO_INDEX_9_TO_20 = 14;
	public static final int RATIO_INDEX_10_TO_7 = 15;
	public static final int RATIO_INDEX_15_TO_16 = 16;
	public static final int RATIO_INDEX_16_TO_9 = 17;
	public static final int RATIO_INDEX_17_TO_9 = 18;
	public static final int RATIO_INDEX_20_TO_9 = 19;

	public int left;
	public int top;
	public int right;
	public int bottom;
	public float score;
	public double angle;

	public float ratioGap = 1f;
	public int rank = 1;
	/**
	 * Defaults to 0, which is RATIO_INDEX_NO_SPECIFIC.
	 */
	public int aspectRatioIndex = 0;
	public String objectsStr = null;
	public String ruleStr = null;

	public CropWindow() {}

	public CropWindow(int l, int t, int r, int b, double angle) {
		this.left = l;
		this.top = t;
		this.right = r;
		this.bottom = b;
		this.angle = angle;
	}

	public CropWindow(int l, int t, int r, int b, double angle, float score) {
		this.left = l;
		this.top = t;
		this.right = r;
		this.bottom = b;
		this.angle = angle;
		this.score = score;
	}

	public int area() {
		// Width times height in int arithmetic, e.g. left 10, right 110, top 20, bottom 70 gives
		// 100 * 50 = 5000.
		return (right - left) * (bottom - top);
	}

	public CropWindow copy() {
		// The copy keeps the edges, angle, score, ratioGap and rank, but aspectRatioIndex,
		// objectsStr and ruleStr start again at their defaults.
		CropWindow win = new CropWindow(left, top, right, bottom, angle, score);
		win.ratioGap = ratioGap;
		win.rank = rank;
		return win;
	}

	public float ratio() {
		// Casting to float before dividing avoids integer division, so 100 by 50 gives 2.0 and 150
		// by 100 gives 1.5; zero height yields Infinity, or NaN when width is also zero.
		return (float) (right - left) * 1.0f / (float) (bottom - top);
	}
}
