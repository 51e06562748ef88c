/*
 * Turns an ARGB bitmap into a PixelBuffer and derives line, vanishing-point and saliency features
 * from it, all in one detectLines call. detectLines passes the edge map to a Hough vote, uses the
 * lines it returns to look for a crossing, and then fills the saliency fields of the same
 * LineDetectResult. lineAngle and the point helpers work on those results afterwards. The class
 * keeps no state between calls, and the accumulator and luma arrays are allocated on each call.
 */
package co.miveza.mgcsc.v2.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import co.miveza.mgcsc.entities.PixelBuffer;
import co.miveza.mgcsc.utils.LineDetectResult;
import co.miveza.mgcsc.v2.crop.EdgeDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * CV-based features of a frame: Hough lines on the edge map, a vanishing point where two oblique
 * lines cross, and a saliency centre and box from the luma contrast to the frame's mean.
 * Lines are {rho, theta, votes}: rho in pixels from the frame centre, theta the angle of the
 * line's normal in degrees (0 vertical line, 90 horizontal line).
 */
public class CvAnalyzer {
    /**
     * Upper bound on the number of lines houghLines returns.
     */
    private static final int MAX_LINES = 10;
    /**
     * Half-widths of the window cleared around each accepted peak: 10 rho bins and 5 degrees
     * either side, so 21 bins by 11 angles.
     */
    private static final int PEAK_RHO = 10;
    private static final int PEAK_THETA = 5;

    /**
     * Reads rows with the buffer width as stride, so the rows land packed one after another with
     * no padding.
     */
    public static PixelBuffer fromBitmap(Bitmap bitmap) {
        PixelBuffer buffer = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(buffer.pixels, 0, buffer.width, 0, 0, buffer.width, buffer.height);
        return buffer;
    }

    /**
     * Performs no analysis; it only converts the bitmap.
     */
    public static PixelBuffer analyze(Bitmap bitmap) {
        return fromBitmap(bitmap);
    }

    public static LineDetectResult detectLines(PixelBuffer buffer) {
        int w = buffer.width, h = buffer.height;
        LineDetectResult result = new LineDetectResult();
        result.width = w;
        result.height = h;
        // Lines must be found before vanishingPoint runs because it reads result.lines. saliency
        // works on the raw pixels and does not depend on either.
        result.lines = houghLines(EdgeDetector.cannyEdges(buffer.pixels, w, h), w, h);
        result.vanishingPoints = vanishingPoint(result.lines, w, h);
        saliency(buffer, result);
        return result;
    }

    /** Tilt of the strongest line from the nearest axis, in degrees; 0 without lines. */
    public static double lineAngle(List<Integer[]> lines) {
        // A null or empty list counts as level and gives 0.
        if (lines == null || lines.isEmpty()) {
            return 0;
        }
        // Picks the line with the most votes. On a tie the earlier line wins, and houghLines emits
        // lines from strongest down.
        Integer[] best = lines.get(0);
        for (Integer[] line : lines) {
            if (line[2] > best[2]) {
                best = line;
            }
        }
        // Worked cases: theta 93 is a near-horizontal line tilted 3, theta 10 gives 10, and theta
        // 170 gives -10. The result always lies in [-45, 45).
        int theta = best[1];
        if (theta >= 45 && theta < 135) {
            return theta - 90;
        }
        return theta < 45 ? theta : theta - 180;
    }

    public static float distance(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * The comparison is strict, so a distance exactly equal to maxDistance is not within.
     */
    public static boolean isWithin(PointF a, PointF b, float maxDistance) {
        return distance(a, b) < maxDistance;
    }

    private static List<Integer[]> houghLines(int[] edges, int w, int h) {
        // Coordinates are centred, so rho spans ±half the diagonal. For 640x480 the diagonal is
        // 800, maxRho is 400, and there are 801 rho bins, giving an accumulator of 180 × 801.
        int maxRho = (int) Math.ceil(Math.hypot(w, h) / 2);
        int rhos = 2 * maxRho + 1;
        int[] acc = new int[180 * rhos];
        double[] cos = new double[180], sin = new double[180];
        for (int t = 0; t < 180; t++) {
            cos[t] = Math.cos(Math.toRadians(t));
            sin[t] = Math.sin(Math.toRadians(t));
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (edges[x + y * w] == 0) continue;
                // Rounded rho is shifted by maxRho so that negative values index from 0. Its
                // magnitude never exceeds the half diagonal, so the index stays in range.
                double xc = x - w / 2d, yc = y - h / 2d;
                for (int t = 0; t < 180; t++) {
                    acc[t * rhos + (int) Math.round(xc * cos[t] + yc * sin[t]) + maxRho]++;
                }
            }
        }
        // strongest peaks, each clearing its neighbourhood; a line needs half the shorter side
        List<Integer[]> lines = new ArrayList<>();
        // For 640x480 a line needs at least 240 votes.
        int minVotes = Math.min(w, h) / 2;
        while (lines.size() < MAX_LINES) {
            int best = 0;
            // Rescans the whole accumulator on each round. Cleared peaks are zero, so each round
            // finds the next strongest remaining cell.
            for (int i = 1; i < acc.length; i++) {
                if (acc[i] > acc[best]) best = i;
            }
            if (acc[best] < minVotes) break;
            // Splits the flat index back into angle and rho bin. The emitted rho is signed.
            int t0 = best / rhos, r0 = best % rhos;
            lines.add(new Integer[]{r0 - maxRho, t0, acc[best]});
            for (int dt = -PEAK_THETA; dt <= PEAK_THETA; dt++) {
                // Angles wrap modulo 180. For example, with t0=2 and dt=-5 the loop clears angle
                // 177 at the mirrored bin 2·maxRho − r0.
                int t = (t0 + dt + 180) % 180;
                // across 0/180 the same line has the opposite rho
                int rc = (t0 + dt < 0 || t0 + dt >= 180) ? 2 * maxRho - r0 : r0;
                // The rho window is clamped to valid bins at both ends.
                for (int r = Math.max(0, rc - PEAK_RHO); r <= Math.min(rhos - 1, rc + PEAK_RHO); r++) {
                    acc[t * rhos + r] = 0;
                }
            }
        }
        return lines;
    }

    /** Crossing of the two strongest oblique lines, in pixels of the frame; null if none. */
    private static PointF[] vanishingPoint(List<Integer[]> lines, int w, int h) {
        Integer[] first = null;
        for (Integer[] line : lines) {
            int theta = line[1];
            // Skips lines within 10 degrees of vertical or horizontal. For example, theta 85 is
            // skipped because |85−90| = 5.
            if (Math.min(Math.min(theta, Math.abs(theta - 90)), 180 - theta) < 10) continue;
            if (first == null) {
                first = line;
            } else if (Math.abs(line[1] - first[1]) >= 10) {
                double t1 = Math.toRadians(first[1]), t2 = Math.toRadians(line[1]);
                // Solves x·cosθ + y·sinθ = rho for both lines by Cramer's rule. det equals
                // sin(θ2−θ1), and the angle checks above keep it away from 0.
                double det = Math.cos(t1) * Math.sin(t2) - Math.sin(t1) * Math.cos(t2);
                double x = (first[0] * Math.sin(t2) - line[0] * Math.sin(t1)) / det;
                double y = (line[0] * Math.cos(t1) - first[0] * Math.cos(t2)) / det;
                // Adds half the frame size back to leave the centred system. The point may fall
                // outside the frame.
                return new PointF[]{new PointF((float) (x + w / 2d), (float) (y + h / 2d))};
            }
        }
        // Reached when fewer than two usable oblique lines exist.
        return null;
    }

    /** Saliency is each pixel's luma distance to the mean luma. */
    private static void saliency(PixelBuffer buffer, LineDetectResult result) {
        int n = buffer.pixels.length;
        float[] luma = new float[n];
        double mean = 0;
        for (int i = 0; i < n; i++) {
            int p = buffer.pixels[i];
            // Weights R, G and B by 0.3, 0.59 and 0.11. The alpha byte is ignored.
            luma[i] = ((p >> 16) & 0xff) * 0.3f + ((p >> 8) & 0xff) * 0.59f + (p & 0xff) * 0.11f;
            mean += luma[i];
        }
        mean /= n;
        double sum = 0, sx = 0, sy = 0;
        for (int i = 0; i < n; i++) {
            // Each luma is replaced by its absolute deviation, and the deviation weights the
            // centroid sums.
            luma[i] = (float) Math.abs(luma[i] - mean);
            sum += luma[i];
            sx += luma[i] * (i % buffer.width);
            sy += luma[i] * (i / buffer.width);
        }
        // A uniform frame has all deviations zero. The centre then defaults to the middle and the
        // box to the whole frame.
        if (sum == 0) {
            result.saliencyCenter = new PointF(0.5f, 0.5f);
            result.saliencyBox = new RectF(0, 0, buffer.width, buffer.height);
            return;
        }
        // The centre is normalised to 0..1 while the box stays in pixels. For example, all weight
        // on pixel (10,20) of a 100x50 frame gives (0.1, 0.4).
        result.saliencyCenter = new PointF((float) (sx / sum / buffer.width), (float) (sy / sum / buffer.height));
        // Bounds start inverted so the first pixel above the mean deviation sets them. right and
        // bottom are exclusive, hence the +1.
        int left = buffer.width, top = buffer.height, right = 0, bottom = 0;
        for (int i = 0; i < n; i++) {
            if (luma[i] > sum / n) {
                left = Math.min(left, i % buffer.width);
                right = Math.max(right, i % buffer.width + 1);
                top = Math.min(top, i / buffer.width);
                bottom = Math.max(bottom, i / buffer.width + 1);
            }
        }
        result.saliencyBox = new RectF(left, top, right, bottom);
    }
}
