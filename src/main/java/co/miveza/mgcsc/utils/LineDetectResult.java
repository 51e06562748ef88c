/*
 * Plain holder of public fields: width, height, integer-array lines, vanishing points, saliency
 * center and box.
 */
package co.miveza.mgcsc.utils;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

public class LineDetectResult {
    public int width;
    public int height;
    public List<Integer[]> lines;
    public PointF[] vanishingPoints;
    public PointF saliencyCenter;
    public RectF saliencyBox;
};
