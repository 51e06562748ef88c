/*
 * Stand-in for libContourExtractor behind ContourExtractor (object picking). It keeps the frame it is given
 * (ARGB8888 as the bitmap's RGBA bytes, RGB888 or NV21) with a search rectangle, and works from the pixels:
 * the object is the largest region inside the rectangle that stands out from the rectangle's border colour
 * (or the white part of a segmentation mask); its contour is the traced outer boundary of that region, in
 * frame pixels, encoded as [contours, points, x0, y0, ...]; its texture is the RGB888 crop of the region's
 * box. removeHolesInContour fills a (self-crossing) closed stroke and returns its traced outer boundary.
 */
package shadows.libs;

import com.zentetra.vig.research.doodle.contourprocessor.CustomImage;
import com.zentetra.vig.research.doodle.contourprocessor.jni.ContourExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.vecmath.Vector3f;

@Implements(ContourExtractor.class)
public class ShadowContourExtractor {
    /** Least colour distance (sum over R, G, B) from the border colour for a pixel to belong to the object. */
    static final int OBJECT_THRESHOLD = 60;
    /** At most this many points are returned per contour. */
    static final int MAX_POINTS = 200;
    /** Grid size for filling a user stroke. */
    private static final int STROKE_GRID = 256;

    private static final Map<Long, Frame> frames = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    static final class Frame {
        int[] argb;
        int width;
        int height;
        int[] rect;
        int[] objectBox;
    }

    @Implementation
    protected static long processImage(byte[] data, int rows, int cols, int format) {
        Frame frame = new Frame();
        frame.width = cols;
        frame.height = rows;
        frame.argb = toArgb(data, cols, rows, format);
        frame.rect = new int[]{0, 0, cols, rows};
        long handle = nextHandle.getAndIncrement();
        frames.put(handle, frame);
        return handle;
    }

    @Implementation
    protected static void setRectValue(long handle, int x, int y, int width, int height) {
        Frame frame = frames.get(handle);
        int left = clamp(x, 0, frame.width);
        int top = clamp(y, 0, frame.height);
        frame.rect = new int[]{left, top, clamp(x + width, left, frame.width) - left, clamp(y + height, top, frame.height) - top};
    }

    @Implementation
    protected static int[] getRectValue(long handle) {
        return frames.get(handle).rect.clone();
    }

    @Implementation
    protected static void deleteEngine(long handle) {
        frames.remove(handle);
    }

    @Implementation
    protected static CustomImage getCropImage(long handle) {
        Frame frame = frames.get(handle);
        int[] r = frame.rect;
        int[] crop = new int[r[2] * r[3]];
        for (int y = 0; y < r[3]; y++) {
            System.arraycopy(frame.argb, (r[1] + y) * frame.width + r[0], crop, y * r[2], r[2]);
        }
        return new CustomImage(crop, r[2], r[3]);
    }

    @Implementation
    protected static float[] getOuterContour(long handle) {
        Frame frame = frames.get(handle);
        int[] r = frame.rect;
        if (r[2] < 3 || r[3] < 3) return null;
        int background = borderColour(frame);
        boolean[] mask = new boolean[r[2] * r[3]];
        int count = 0;
        for (int y = 0; y < r[3]; y++) {
            for (int x = 0; x < r[2]; x++) {
                int pixel = frame.argb[(r[1] + y) * frame.width + r[0] + x];
                mask[y * r[2] + x] = distance(pixel, background) >= OBJECT_THRESHOLD;
                if (mask[y * r[2] + x]) count++;
            }
        }
        // Nothing, or everything, stands out: no object to tell from its background
        if (count < mask.length / 100 || count > mask.length * 95 / 100) return null;
        return objectContour(frame, mask);
    }

    @Implementation
    protected static float[] getOuterContourWithSegMask(long handle, int[] maskPixels, int width, int height) {
        Frame frame = frames.get(handle);
        int[] r = frame.rect;
        if (width != r[2] || height != r[3]) return null;
        boolean[] mask = new boolean[width * height];
        for (int k = 0; k < mask.length; k++) mask[k] = ((maskPixels[k] >> 16) & 0xff) > 127;
        return objectContour(frame, mask);
    }

    @Implementation
    protected static byte[] getTextureImage(long handle) {
        Frame frame = frames.get(handle);
        int[] box = frame.objectBox != null ? frame.objectBox : frame.rect;
        byte[] rgb = new byte[box[2] * box[3] * 3];
        for (int y = 0; y < box[3]; y++) {
            for (int x = 0; x < box[2]; x++) {
                int pixel = frame.argb[(box[1] + y) * frame.width + box[0] + x];
                int k = (y * box[2] + x) * 3;
                rgb[k] = (byte) (pixel >> 16);
                rgb[k + 1] = (byte) (pixel >> 8);
                rgb[k + 2] = (byte) pixel;
            }
        }
        return rgb;
    }

    @Implementation
    protected static int getTextureRows(long handle) {
        Frame frame = frames.get(handle);
        return (frame.objectBox != null ? frame.objectBox : frame.rect)[3];
    }

    @Implementation
    protected static int getTextureCols(long handle) {
        Frame frame = frames.get(handle);
        return (frame.objectBox != null ? frame.objectBox : frame.rect)[2];
    }

    @Implementation
    protected static float[] removeHolesInContour(ArrayList<Vector3f> stroke) {
        if (stroke.size() < 3) return null;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Vector3f p : stroke) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        float cell = Math.max(Math.max(maxX - minX, maxY - minY) / (STROKE_GRID - 3), 1e-6f);
        int w = (int) ((maxX - minX) / cell) + 3;
        int h = (int) ((maxY - minY) / cell) + 3;
        float[] xs = new float[stroke.size()];
        float[] ys = new float[stroke.size()];
        for (int k = 0; k < xs.length; k++) {
            xs[k] = (stroke.get(k).x - minX) / cell + 1;
            ys[k] = (stroke.get(k).y - minY) / cell + 1;
        }
        boolean[] mask = new boolean[w * h];
        // Inside by the even-odd rule along each grid row, plus the stroke itself
        for (int y = 0; y < h; y++) {
            List<Float> crossings = new ArrayList<>();
            for (int k = 0; k < xs.length; k++) {
                int n = (k + 1) % xs.length;
                if ((ys[k] <= y) != (ys[n] <= y)) crossings.add(xs[k] + (y - ys[k]) * (xs[n] - xs[k]) / (ys[n] - ys[k]));
            }
            crossings.sort(null);
            for (int c = 0; c + 1 < crossings.size(); c += 2) {
                for (int x = (int) Math.ceil(crossings.get(c)); x <= crossings.get(c + 1); x++) mask[y * w + x] = true;
            }
        }
        for (int k = 0; k < xs.length; k++) {
            int n = (k + 1) % xs.length;
            int steps = (int) Math.ceil(Math.max(Math.abs(xs[n] - xs[k]), Math.abs(ys[n] - ys[k]))) + 1;
            for (int s = 0; s <= steps; s++) {
                int x = Math.round(xs[k] + (xs[n] - xs[k]) * s / steps);
                int y = Math.round(ys[k] + (ys[n] - ys[k]) * s / steps);
                mask[y * w + x] = true;
            }
        }
        List<int[]> boundary = trace(largestRegion(mask, w, h), w, h);
        float[] out = new float[1 + boundary.size() * 3];
        out[0] = boundary.size();
        for (int k = 0; k < boundary.size(); k++) {
            out[1 + k * 3] = (boundary.get(k)[0] - 1) * cell + minX;
            out[2 + k * 3] = (boundary.get(k)[1] - 1) * cell + minY;
        }
        return out;
    }

    // Pixels

    private static int[] toArgb(byte[] data, int width, int height, int format) {
        int[] argb = new int[width * height];
        for (int k = 0; k < argb.length; k++) {
            if (format == 0) {
                argb[k] = rgb(data[k * 4], data[k * 4 + 1], data[k * 4 + 2]);
            } else if (format == 1) {
                argb[k] = rgb(data[k * 3], data[k * 3 + 1], data[k * 3 + 2]);
            } else {
                int x = k % width;
                int y = k / width;
                int luma = data[k] & 0xff;
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                argb[k] = rgb(luma + 1.402f * v, luma - 0.344f * u - 0.714f * v, luma + 1.772f * u);
            }
        }
        return argb;
    }

    private static int rgb(byte r, byte g, byte b) {
        return 0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
    }

    private static int rgb(float r, float g, float b) {
        return 0xff000000 | clamp(Math.round(r), 0, 255) << 16 | clamp(Math.round(g), 0, 255) << 8 | clamp(Math.round(b), 0, 255);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
    }

    /** Mean colour of the search rectangle's outermost pixels. */
    private static int borderColour(Frame frame) {
        int[] r = frame.rect;
        long red = 0, green = 0, blue = 0, n = 0;
        for (int y = 0; y < r[3]; y++) {
            for (int x = 0; x < r[2]; x++) {
                if (y != 0 && y != r[3] - 1 && x != 0 && x != r[2] - 1) continue;
                int pixel = frame.argb[(r[1] + y) * frame.width + r[0] + x];
                red += pixel >> 16 & 0xff;
                green += pixel >> 8 & 0xff;
                blue += pixel & 0xff;
                n++;
            }
        }
        return rgb((float) red / n, (float) green / n, (float) blue / n);
    }

    // Regions and boundaries

    private static float[] objectContour(Frame frame, boolean[] mask) {
        int[] r = frame.rect;
        boolean[] region = largestRegion(mask, r[2], r[3]);
        List<int[]> boundary = trace(region, r[2], r[3]);
        if (boundary.size() < 3) return null;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
        for (int[] p : boundary) {
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        frame.objectBox = new int[]{r[0] + minX, r[1] + minY, maxX - minX + 1, maxY - minY + 1};
        int step = (boundary.size() + MAX_POINTS - 1) / MAX_POINTS;
        int n = (boundary.size() + step - 1) / step;
        float[] out = new float[2 + n * 2];
        out[0] = 1;
        out[1] = n;
        for (int k = 0; k < n; k++) {
            out[2 + k * 2] = r[0] + boundary.get(k * step)[0];
            out[3 + k * 2] = r[1] + boundary.get(k * step)[1];
        }
        return out;
    }

    /** The largest 4-connected set of true cells. */
    static boolean[] largestRegion(boolean[] mask, int w, int h) {
        int[] label = new int[mask.length];
        int best = 0, bestSize = 0, next = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < mask.length; start++) {
            if (!mask[start] || label[start] != 0) continue;
            int id = ++next, size = 0;
            label[start] = id;
            queue.add(start);
            while (!queue.isEmpty()) {
                int k = queue.poll();
                size++;
                int x = k % w, y = k / w;
                int[] around = {x > 0 ? k - 1 : -1, x < w - 1 ? k + 1 : -1, y > 0 ? k - w : -1, y < h - 1 ? k + w : -1};
                for (int a : around) {
                    if (a >= 0 && mask[a] && label[a] == 0) {
                        label[a] = id;
                        queue.add(a);
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                best = id;
            }
        }
        boolean[] region = new boolean[mask.length];
        for (int k = 0; k < mask.length; k++) region[k] = best != 0 && label[k] == best;
        return region;
    }

    /** Outer boundary of the region, clockwise, by Moore-neighbour tracing from its first cell. */
    static List<int[]> trace(boolean[] region, int w, int h) {
        List<int[]> points = new ArrayList<>();
        int start = -1;
        for (int k = 0; k < region.length && start < 0; k++) if (region[k]) start = k;
        if (start < 0) return points;
        int[] dx = {1, 1, 0, -1, -1, -1, 0, 1};
        int[] dy = {0, 1, 1, 1, 0, -1, -1, -1};
        int x = start % w, y = start / w, dir = 0, firstDir = -1;
        points.add(new int[]{x, y});
        for (int guard = 0; guard < 4 * region.length; guard++) {
            int found = -1;
            for (int t = 0; t < 8; t++) {
                int d = (dir + 6 + t) % 8;
                int nx = x + dx[d], ny = y + dy[d];
                if (nx >= 0 && ny >= 0 && nx < w && ny < h && region[ny * w + nx]) {
                    found = d;
                    break;
                }
            }
            if (found < 0) break;
            if (x == start % w && y == start / w && found == firstDir) break;
            if (firstDir < 0) firstDir = found;
            dir = found;
            x += dx[found];
            y += dy[found];
            if (x == start % w && y == start / w) continue;
            points.add(new int[]{x, y});
        }
        return points;
    }
}
