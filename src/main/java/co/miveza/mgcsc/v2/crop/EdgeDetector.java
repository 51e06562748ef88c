/*
 * Turns a packed-RGB pixel array into a binary edge map, with 1 marking an edge pixel and 0
 * everywhere else. It runs a Canny-style pipeline of fixed stages, in order, inside one static
 * method. Pixels are converted to gray, smoothed with a 5x5 weighted kernel, differentiated in x
 * and y with a 3x3 Sobel kernel and reduced to a gradient magnitude. The result is then
 * thresholded and thinned by keeping only local maxima along the gradient direction. Every array
 * is indexed i + j * width, where i is the column and j the row.
 */
package co.miveza.mgcsc.v2.crop;

public class EdgeDetector {
    private static final int templateSize = 3;
    private static final int gaussSize = 5;
    /**
     * Sobel weights stored row by row. Read as [y*3+x] they measure change along a row; read as
     * [x*3+y], the transpose, they measure change down the columns.
     */
    private static final float[] sobelKernel = {-1, 0, 1, -2, 0, 2, -1, 0, 1};
    /**
     * 5x5 smoothing weights stored row-major and read as [y*5+x].
     */
    private static final double[] gaussKernel = new double[]{0.01257862, 0.02515723, 0.03144654, 0.02515723, 0.01257862, 0.02515723, 0.05660377, 0.07547170, 0.05660377, 0.02515723, 0.03144654, 0.07547170, 0.09433962, 0.07547170, 0.03144654, 0.02515723, 0.05660377, 0.07547170, 0.05660377, 0.02515723, 0.01257862, 0.02515723, 0.03144654, 0.02515723, 0.01257862};


    /**
     * xpI must hold at least width*height pixels in 0xRRGGBB layout, and any top byte is ignored;
     * the returned array has the same length.
     */
    public static int[] cannyEdges(int[] xpI, int width, int height) {
        int i = 0, j = 0;
        float gray = 0;
        float r = 0, grayImageBlur = 0, xMultiply = 0, yMultiply = 0;
        int xKernelPos = 0, yKernelPos = 0, xPos = 0, yPos = 0;
        double gradient = 0, maxNum = 0, mixNum = 10000, highThreshold = 0;
        int[] xpO = new int[width * height];
        float[] grayImageSobelA = new float[width * height];
        float[] dxA = new float[width * height];
        float[] dyA = new float[width * height];
        int[] xpT = new int[width * height];
        for (i = 0; i < width; i++) {
            for (j = 0; j < height; j++) {
                r = (((xpI[i + j * width] >> 16) & 0xff));
                float g = (((xpI[i + j * width] >> 8) & 0xff));
                float b = ((xpI[i + j * width] & 0xff));

                // Weighted luminance: for example, 0xFF8040 gives 255*0.3 + 128*0.59 + 64*0.11 =
                // 159.06.
                gray += r * 0.3f + g * 0.59f + b * 0.11f;
                grayImageSobelA[i + j * width] = gray;
                gray = 0;
            }
        }
        // Starts as a copy so the pixels that the blur loop skips near the border keep their plain
        // gray value rather than zero.
        float[] grayImageBlurA = grayImageSobelA.clone();
        // Only positions whose whole 5x5 window fits are blurred; for a 10-pixel-wide image, i
        // runs from 2 to 6.
        for (i = 2; i < width - (gaussSize - 2); i++) {
            for (j = 2; j < height - (gaussSize - 2); j++) {
                grayImageBlur = 0;

                for (xKernelPos = 0; xKernelPos < gaussSize; xKernelPos++) {
                    for (yKernelPos = 0; yKernelPos < gaussSize; yKernelPos++) {
                        xPos = (i - gaussSize / 2 + xKernelPos);
                        yPos = (j - gaussSize / 2 + yKernelPos);
                        grayImageBlur += grayImageSobelA[xPos + yPos * width]
                                * (float) gaussKernel[yKernelPos * gaussSize + xKernelPos];
                    }
                }
                grayImageBlurA[i + j * width] = grayImageBlur;
                grayImageBlur = 0;
            }
        }
        // Covers columns 1..width-3 and rows 1..height-3; every other dxA cell stays 0.
        for (i = 1; i < width - (templateSize - 1); i++) {
            for (j = 1; j < height - (templateSize - 1); j++) {
                xMultiply = 0;

                for (xKernelPos = 0; xKernelPos < templateSize; xKernelPos++) {
                    for (yKernelPos = 0; yKernelPos < templateSize; yKernelPos++) {
                        xPos = (i - templateSize / 2 + xKernelPos);
                        yPos = (j - templateSize / 2 + yKernelPos);
                        xMultiply += grayImageBlurA[xPos + yPos * width]
                                * sobelKernel[yKernelPos * templateSize + xKernelPos];
                    }
                }
                dxA[i + j * width] = xMultiply;
                xMultiply = 0;
            }
        }
        for (i = 1; i < width - (templateSize - 1); i++) {
            for (j = 1; j < height - (templateSize - 1); j++) {
                yMultiply = 0;

                for (xKernelPos = 0; xKernelPos < templateSize; xKernelPos++) {
                    for (yKernelPos = 0; yKernelPos < templateSize; yKernelPos++) {
                        xPos = (i - templateSize / 2 + xKernelPos);
                        yPos = (j - templateSize / 2 + yKernelPos);
                        yMultiply += grayImageBlurA[xPos + yPos * width]
                                * sobelKernel[xKernelPos * templateSize + yKernelPos];
                    }
                }
                dyA[i + j * width] = yMultiply;
                yMultiply = 0;
            }
        }
        // Cells outside the Sobel-covered area still hold dx = dy = 0, so mixNum ends at 0 for any
        // non-empty image and the threshold below becomes max(0.1 * maxNum, 40).
        for (i = 0; i < width; i++) {
            for (j = 0; j < height; j++) {
                float dx = 0, dy = 0;
                dx = dxA[i + j * width];
                dy = dyA[i + j * width];
                gradient = Math.sqrt(dx * dx + dy * dy);
                if (maxNum < gradient) {
                    maxNum = gradient;
                }
                if (mixNum > gradient) {
                    mixNum = gradient;
                }
                // Truncated to int, and the threshold and neighbour tests below compare these
                // truncated values.
                xpT[i + j * width] = (int) gradient;
            }
        }
        // non-max suppress
        highThreshold = Math.max((maxNum - mixNum) * 0.1 + mixNum, 40);
        for (i = 0; i < width; i++) {
            for (j = 0; j < height; j++) {
                // Only cells with a nonzero gradient can pass, since the threshold is at least 40.
                // Those cells lie inside the Sobel-covered area, so the neighbour reads at ±1 stay
                // inside the array.
                if (xpT[i + j * width] > highThreshold) {
                    gradient = Math.atan2(dyA[i + j * width], dxA[i + j * width]) * 180 / Math.PI;
                    if (gradient < 0.0)
                        gradient = gradient + 360.0; // gradient angle in degrees, 0..360

                    // Rounds the angle to the nearest 45° step, and p % 4 folds opposite
                    // directions together. For example, 100° gives 2.22, so p = 2 and the vertical
                    // neighbours are checked; 350° gives p = 8, and 8 % 4 = 0 selects the
                    // horizontal neighbours.
                    int p = (int) (Math.round(gradient / 45));

                    int[] checkPixel = new int[2];
                    switch (p % 4) {
                        case 0:
                            checkPixel[0] = xpT[i - 1 + j * width];
                            checkPixel[1] = xpT[i + 1 + j * width];
                            break;
                        case 1:
                            checkPixel[0] = xpT[i - 1 + (j - 1) * width];
                            checkPixel[1] = xpT[i + 1 + (j + 1) * width];
                            break;
                        case 2:
                            checkPixel[0] = xpT[i + (j - 1) * width];
                            checkPixel[1] = xpT[i + (j + 1) * width];
                            break;
                        case 3:
                            checkPixel[0] = xpT[i + 1 + (j - 1) * width];
                            checkPixel[1] = xpT[i - 1 + (j + 1) * width];
                            break;
                        default:
                            break;

                    }
                    // A tie with a neighbour keeps the pixel, so a plateau of equal magnitudes can
                    // stay more than one pixel wide.
                    if (xpT[i + j * width] >= checkPixel[0] && xpT[i + j * width] >= checkPixel[1]) {
                        xpO[i + j * width] = 1;
                    }
                }
            }
        }
        return xpO;
    }
}
