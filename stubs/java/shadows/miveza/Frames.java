/* Shared image helpers of the miveza native-library stand-ins below (not a shadow). */
package shadows.miveza;

class Frames {
    /** Luma of an NV21 frame, turned upright by rotation (clockwise) and sampled to size x size. */
    static int[] upright(byte[] nv21, int stride, int width, int height, int rotation, int size) {
        int[] out = new int[size * size];
        if (stride <= 0) stride = width;
        for (int v = 0; v < size; v++) {
            for (int u = 0; u < size; u++) {
                float a = (u + 0.5f) / size, b = (v + 0.5f) / size;
                float sx, sy;
                switch (rotation) {
                    case 90: sx = b; sy = 1 - a; break;
                    case 180: sx = 1 - a; sy = 1 - b; break;
                    case 270: sx = 1 - b; sy = a; break;
                    default: sx = a; sy = b; break;
                }
                int x = Math.min(width - 1, (int) (sx * width)), y = Math.min(height - 1, (int) (sy * height));
                out[u + v * size] = nv21[x + y * stride] & 0xff;
            }
        }
        return out;
    }

    /** Each pixel's luma distance to the mean luma of an RGB888 image. */
    static float[] contrast(byte[] rgb, int width, int height) {
        float[] c = new float[width * height];
        double mean = 0;
        for (int i = 0; i < c.length; i++) {
            c[i] = (rgb[3 * i] & 0xff) * 0.3f + (rgb[3 * i + 1] & 0xff) * 0.59f + (rgb[3 * i + 2] & 0xff) * 0.11f;
            mean += c[i];
        }
        mean /= c.length;
        for (int i = 0; i < c.length; i++) {
            c[i] = (float) Math.abs(c[i] - mean);
        }
        return c;
    }

    /**
     * Top-left of the size x size patch of 'from' at (x, y) best matching 'to' within radius, with
     * its mean absolute difference: {x, y, diff}.
     */
    static int[] match(int[] from, int[] to, int side, int x, int y, int size, int radius) {
        int[] best = {x, y, Integer.MAX_VALUE};
        for (int dy = -radius; dy <= radius; dy += 2) {
            for (int dx = -radius; dx <= radius; dx += 2) {
                int nx = x + dx, ny = y + dy;
                if (nx < 0 || ny < 0 || nx + size > side || ny + size > side) continue;
                long sum = 0;
                for (int j = 0; j < size; j += 2) {
                    for (int i = 0; i < size; i += 2) {
                        sum += Math.abs(from[x + i + (y + j) * side] - to[nx + i + (ny + j) * side]);
                    }
                }
                int diff = (int) (sum / (((size + 1) / 2) * ((size + 1) / 2)));
                if (diff < best[2]) {
                    best = new int[]{nx, ny, diff};
                }
            }
        }
        return best;
    }
}
