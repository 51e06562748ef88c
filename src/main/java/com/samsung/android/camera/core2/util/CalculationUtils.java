/*
 * Converts rectangles and points between three coordinate bases and offers integer alignment,
 * exact decimal arithmetic, gcd/lcm and percentage helpers. The converters change the caller's
 * Rect or array in place. Each one returns without change when an input is null or when it would
 * divide by zero. The normalize pair, toNormalize and fromNormalize, are inverses apart from
 * rounding.
 */
package com.samsung.android.camera.core2.util;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.util.Size;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Arithmetic and coordinate helpers. The rect conversions change the given rect in place.
 * Coordinate bases: active array (sensor pixels), image (pixels of a buffer made from the crop
 * region), and normalized (-1000..1000 on both axes).
 */
public class CalculationUtils {
    private static final int NORMALIZE_MIN = -1000;
    private static final int NORMALIZE_RANGE = 2000;

    /**
     * maps a rect in active-array coordinates into the image made from cropRegion
     */
    public static void convertRectActiveArrayBaseToImageBase(Rect rect, Size imageSize, Rect activeArray, Rect cropRegion) {
        Rect crop = cropRegion != null ? cropRegion : activeArray;
        if (rect == null || imageSize == null || crop == null || crop.width() == 0 || crop.height() == 0) {
            return;
        }
        // Example: crop (1000,500)-(5000,3500) is 4000x3000 and the image is 2000x1500, so both
        // scales are 0.5. A rect left of 3000 becomes (3000-1000)*0.5 = 1000. When cropRegion is
        // null, the whole active array is used as the crop.
        float scaleX = (float) imageSize.getWidth() / crop.width();
        float scaleY = (float) imageSize.getHeight() / crop.height();
        rect.set(Math.round((rect.left - crop.left) * scaleX), Math.round((rect.top - crop.top) * scaleY),
                Math.round((rect.right - crop.left) * scaleX), Math.round((rect.bottom - crop.top) * scaleY));
    }

    /**
     * maps a rect in the image made from cropRegion back into active-array coordinates
     */
    public static void convertRectImageBaseToActiveArrayBase(Rect rect, Size imageSize, Rect cropRegion) {
        if (rect == null || imageSize == null || cropRegion == null || imageSize.getWidth() == 0 || imageSize.getHeight() == 0) {
            return;
        }
        // This is the inverse of the conversion above, with the same example: image left 1000
        // times 4000/2000 gives 2000, and adding crop.left 1000 gives 3000. Rounding happens
        // before the crop origin is added.
        float scaleX = (float) cropRegion.width() / imageSize.getWidth();
        float scaleY = (float) cropRegion.height() / imageSize.getHeight();
        rect.set(cropRegion.left + Math.round(rect.left * scaleX), cropRegion.top + Math.round(rect.top * scaleY),
                cropRegion.left + Math.round(rect.right * scaleX), cropRegion.top + Math.round(rect.bottom * scaleY));
    }

    /**
     * mirrors a rect left-right within an area of the given size
     */
    public static void convertRectToHorizontalFlippedRect(Rect rect, Size size) {
        if (rect == null || size == null) {
            return;
        }
        // Only x changes. In a width of 100, left 10 and right 30 become left 70 and right 90.
        // Both are computed before either is written, so right stays greater than left.
        int left = size.getWidth() - rect.right;
        int right = size.getWidth() - rect.left;
        rect.left = left;
        rect.right = right;
    }

    public static void convertRectImageBaseToNormalizeArrayBase(Rect rect, int width, int height) {
        if (rect == null || width == 0 || height == 0) {
            return;
        }
        rect.set(toNormalize(rect.left, width), toNormalize(rect.top, height),
                toNormalize(rect.right, width), toNormalize(rect.bottom, height));
    }

    /**
     * @param points x,y pairs
     */
    public static void convertRectImageBaseToNormalizeArrayBase(int[] points, int width, int height) {
        if (points == null || width == 0 || height == 0) {
            return;
        }
        // Pairs are x,y. A trailing odd element has no y partner and is left unchanged.
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = toNormalize(points[i], width);
            points[i + 1] = toNormalize(points[i + 1], height);
        }
    }

    public static void convertFaceNormalizeArrayBaseToImageBase(Face face, int width, int height) {
        if (face == null) {
            return;
        }
        Rect bounds = face.getBounds();
        // There is no zero-size check here, because fromNormalize divides only by the constant
        // range. A width of 0 just maps every x to 0.
        bounds.set(fromNormalize(bounds.left, width), fromNormalize(bounds.top, height),
                fromNormalize(bounds.right, width), fromNormalize(bounds.bottom, height));
    }

    private static int toNormalize(int value, int length) {
        // Example with length 4000: 1000 becomes 1000*2000/4000 - 1000 = -500, 0 becomes -1000,
        // and 4000 becomes 1000.
        return Math.round((float) value * NORMALIZE_RANGE / length) + NORMALIZE_MIN;
    }

    private static int fromNormalize(int value, int length) {
        // Inverse of toNormalize. With length 4000, -500 becomes (500)*4000/2000 = 1000.
        return Math.round((float) (value - NORMALIZE_MIN) * length / NORMALIZE_RANGE);
    }

    public static int alignUp(int value, int align) {
        // Example: alignUp(13, 8) gives 20/8 = 2, times 8 = 16. A value that is already aligned,
        // such as 16, stays 16.
        return ((value + align - 1) / align) * align;
    }

    public static int alignDown(int value, int align) {
        // Integer division truncates toward zero, so alignDown(13, 8) is 8, while alignDown(-13,
        // 8) is -8 and not -16.
        return (value / align) * align;
    }

    public static Number multiply(Number a, Number b) {
        // Going through toString keeps the decimal digits shown, so 0.1f becomes exactly 0.1 and
        // not its binary approximation.
        return new BigDecimal(a.toString()).multiply(new BigDecimal(b.toString()));
    }

    public static Number divide(Number a, Number b) {
        return divide(a, b, BigDecimal.ROUND_HALF_UP);
    }

    public static Number divide(Number a, Number b, int roundingMode) {
        // Scale 0 gives an integer-valued result, so 7/2 with HALF_UP is 4. A zero divisor makes
        // BigDecimal throw ArithmeticException.
        return new BigDecimal(a.toString()).divide(new BigDecimal(b.toString()), 0, roundingMode);
    }

    public static float floatDivide(Number a, Number b) {
        return b.floatValue() == 0f ? 0f : a.floatValue() / b.floatValue();
    }

    public static int gcd(int a, int b) {
        a = Math.abs(a);
        b = Math.abs(b);
        // Euclid's algorithm on absolute values: (12, 18) goes to (18, 12), then (12, 6), then (6,
        // 0), so the result is 6. gcd(0, x) is |x|.
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    public static int gcd(Collection<Integer> values) {
        // 0 is the identity for gcd, so {12, 18, 30} folds to 6. An empty collection gives 0.
        int result = 0;
        for (Integer value : values) {
            result = gcd(result, value);
        }
        return result;
    }

    public static int lcm(int a, int b) {
        // Dividing before multiplying keeps the intermediate value small: (4, 6) gives 4/2*6 = 12.
        return (a == 0 || b == 0) ? 0 : Math.abs(a / gcd(a, b) * b);
    }

    /**
     * @return cur as a whole percentage of total, 0 when total is 0
     */
    public static int percentage(int current, int total) {
        // The widening to long keeps current*100 from overflowing int for large counts. The result
        // truncates, so (1, 3) gives 33.
        return total == 0 ? 0 : (int) ((long) current * 100 / total);
    }
}
