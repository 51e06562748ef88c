/*
 * Finds edge pixels in a packed-RGB image of width×height pixels, stored row by row, and returns
 * an array of the same size with 1 at edge pixels and 0 elsewhere. detectEdges turns the image to
 * gray, smooths it with a 5×5 weight table, and takes horizontal and vertical Sobel gradients. It
 * sets a cutoff from the spread of gradient magnitudes. A pixel is kept only when its magnitude is
 * above the cutoff and no smaller than its two neighbours along the gradient direction.
 */
package co.miveza.mgcsc.motion;

public class EdgeDetector {
    private static final int templateSize = 3;

    private static final int gaussSize = 5;

    /**
     * 3×3 row-major kernel. Read at yOff*3+xOff it gives right-minus-left differences for
     * gradientX. Read transposed, it gives bottom-minus-top differences for gradientY.
     */
    private static final float[] sobelKernel = {
            -1, 0, 1,
            -2, 0, 2,
            -1, 0, 1,
    };

    /**
     * 5×5 weight table in row-major order, read at index gaussSize*yOff+xOff.
     */
    private static final double[] gaussKernel = {
            0.01257862, 0.02515723, 0.03144654, 0.02515723, 0.01257862,
            0.02515723, 0.05660377, 0.0754717, 0.05660377, 0.02515723,
            0.03144654, 0.0754717, 0.09433962, 0.0754717, 0.03144654,
            0.02515723, 0.05660377, 0.0754717, 0.05660377, 0.02515723,
            0.01257862, 0.02515723, 0.03144654, 0.02515723, 0.01257862,
    };

    public static int[] detectEdges(int[] pixels, int width, int height) {
        int size = width * height;
        int[] edges = new int[size];
        float[] data = new float[size];
        float[] gradientX = new float[size];
        float[] gradientY = new float[size];
        int[] magnitude = new int[size];

        // Convert to grayscale
        for (int i = 0; i < size; i++) {
            // Only the low 24 bits feed the weighted gray value; any bits above bit 23, such as
            // alpha, are dropped by the shifts and masks.
            int color = pixels[i];
            float r = (color >> 16) & 0xFF;
            float g = (color >> 8) & 0xFF;
            float b = color & 0xFF;
            data[i] = 0.3f * r + 0.59f * g + 0.11f * b;
        }

        // The clone keeps the plain gray value in the pixels the smoothing loop skips: the first
        // two and the last three columns and rows.
        float[] smooth = data.clone();

        // Apply Gaussian smoothing
        for (int x = (gaussSize - 1) / 2; x < width - (gaussSize + 1) / 2; x++) {
            for (int y = (gaussSize - 1) / 2; y < height - (gaussSize + 1) / 2; y++) {
                float sum = 0f;
                for (int xOff = 0; xOff < gaussSize; xOff++) {
                    for (int yOff = 0; yOff < gaussSize; yOff++) {
                        int channelX = (x - (gaussSize - 1) / 2) + xOff;
                        int channelY = (y - (gaussSize - 1) / 2) + yOff;
                        sum += data[channelY * width + channelX] * (float) gaussKernel[gaussSize * yOff + xOff];
                    }
                }
                smooth[y * width + x] = sum;
            }
        }

        // Detect edges
        for (int x = (templateSize - 1) / 2; x < width - (templateSize - 1); x++) {
            for (int y = (templateSize - 1) / 2; y < height - (templateSize - 1); y++) {
                float sumX = 0f;
                float sumY = 0f;
                for (int xOff = 0; xOff < templateSize; xOff++) {
                    for (int yOff = 0; yOff < templateSize; yOff++) {
                        int channelX = x + xOff - (templateSize - 1) / 2;
                        int channelY = y + yOff - (templateSize - 1) / 2;
                        sumX += smooth[channelY * width + channelX] * sobelKernel[yOff * templateSize + xOff];
                        // transposed kernel for the vertical gradient
                        sumY += smooth[channelY * width + channelX] * sobelKernel[xOff * templateSize + yOff];
                    }
                }
                gradientX[y * width + x] = sumX;
                gradientY[y * width + x] = sumY;
            }
        }

        // Find maximum/minimum magnitudes
        double maxMagnitude = 0;
        // This start value is replaced by the first smaller magnitude found.
        double minMagnitude = 10000;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int index = y * width + x;
                double sobelMagnitude = Math.sqrt(gradientX[index] * gradientX[index] + gradientY[index] * gradientY[index]);
                // The stored magnitude is truncated to an int, while the min and max below use the
                // exact value.
                magnitude[index] = (int) sobelMagnitude;
                if (maxMagnitude < sobelMagnitude) {
                    maxMagnitude = sobelMagnitude;
                }
                if (minMagnitude > sobelMagnitude) {
                    minMagnitude = sobelMagnitude;
                }
            }
        }

        // The cutoff sits 10% of the way from the min to the max magnitude, but never below 40.
        // For example, min 0 and max 300 give 30, which is raised to 40; max 800 gives 80.
        double cutoff = 0.1 * (maxMagnitude - minMagnitude) + minMagnitude;
        cutoff = Math.max(cutoff, 40);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int index = y * width + x;
                if (magnitude[index] > cutoff) {
                    // Gradient angle in degrees, shifted into the range 0–360.
                    double angle = Math.atan2(gradientY[index], gradientX[index]) * 180d / Math.PI;
                    if (angle < 0) {
                        angle += 360;
                    }

                    // 0°, 45°, 90° 135°, etc
                    int angleIndex = (int) Math.round(angle / 45d);

                    // Check neighbours magnitudes for non-max suppression
                    int[] neighbours = new int[2];
                    // Cases 1 and 3 compare the two diagonal neighbours. Rows are indexed by y, so
                    // y-1 is the row above.
                    switch (angleIndex % 4) {
                        case 0:
                            neighbours = new int[]{magnitude[index - 1], magnitude[index + 1]};
                            break;
                        case 2:
                            neighbours = new int[]{magnitude[(y - 1) * width + x], magnitude[(y + 1) * width + x]};
                            break;
                        case 1:
                            neighbours = new int[]{magnitude[(y - 1) * width + x - 1], magnitude[(y + 1) * width + x + 1]};
                            break;
                        case 3:
                            neighbours = new int[]{magnitude[(y - 1) * width + x + 1], magnitude[(y + 1) * width + x - 1]};
                            break;
                    }

                    // Ties count as maxima, so two equal neighbouring peaks both stay marked.
                    if (magnitude[index] >= neighbours[0] && magnitude[index] >= neighbours[1]) {
                        // Mark an edge if the pixel is higher than the neighbours.
                        edges[index] = 1;
                    }
                }
            }
        }
        return edges;
    }
}
