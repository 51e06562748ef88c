/*
 * Estimates a representative colour for an Android Bitmap or a YUV420 camera Image by counting
 * sampled pixels into a three-dimensional RGB histogram. An Image is first converted to an ARGB
 * Bitmap. getDominantColour then samples one pixel per 4×4 block and counts it into a
 * levels×levels×levels grid of bins, and computeMetrics picks the fullest bin. That bin's lower
 * edge is mapped back to 0–255 RGB, shifted in HSL space by applyHSLRules and returned as {r, g,
 * b}. The bin count and both correction amounts are static fields shared by every instance, so the
 * static detect helpers change them for all later calls.
 */
package com.example.dominantcolor;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

    // Calculates the dominant colour of a bitmap image
    public class DominantColour {

        /**
         * Read when the histogram is built and must be at least 1. A channel value v lands in bin
         * floor(v/256 * levels), so with 10 levels v=255 goes to bin 9.
         */
        private static int mNumLevels = 10; // Number of colour levels per channel (R,G,B)
        /**
         * Divisor that maps 0–255 channels into [0, 1); dividing by 256 rather than 255 keeps 255
         * below 1, so no bin index reaches mNumLevels.
         */
        private static float mMaxValue = 256; // Maximum colour intensity
        /**
         * Amount applyHSLRules adds to or subtracts from HSL saturation, on the 0–1 scale.
         */
        private static float mSaturationCorrection = 0.2f;
        private static float mBrightnessCorrection = 0.2f;
        /**
         * Sizes the index arrays in computeMetrics and caps how many tied bins it records; at 1,
         * only the first bin with the top count is reported.
         */
        private static int mMaxOutputColours = 1;

        // Finds the most populated colour bin and the indices of the bins holding that count
        public ReturnMetrics computeMetrics(int[][][] imageColourLevels) {

            // One slot per reported bin; the three arrays are parallel, holding the red, green and
            // blue axis index of the same bin.
            int[] mMax_i = new int[mMaxOutputColours];
            int[] mMax_j = new int[mMaxOutputColours];
            int[] mMax_k = new int[mMaxOutputColours];
            // Holds a pixel count and shadows the static mMaxValue intensity field only inside
            // this method.
            int mMaxValue = 0;

            // Compute maximum value before iterating over to find indices
            for (int i = 0; i < imageColourLevels.length; i++) {
                // All three axes loop to the outer length, so the histogram must be a cube, as
                // getDominantColour builds it.
                for (int j = 0; j < imageColourLevels.length; j++) {
                    for (int k = 0; k < imageColourLevels.length; k++) {
                        if (imageColourLevels[i][j][k] > mMaxValue) {
                            mMaxValue = imageColourLevels[i][j][k];
                        }
                    }
                }
            }

            // A zero maximum means no pixel was counted; the index arrays go back untouched,
            // holding zeros.
            if (mMaxValue == 0) {
                return new ReturnMetrics(0, mMax_i, mMax_j, mMax_k);
            }

            // Find indices where matching colour levels match dominant colour
            int nOutputs = 0;
            // The second pass scans red, then green, then blue index order, so a tie goes to the
            // lowest red index, then green, then blue.
            for (int i = 0; i < imageColourLevels.length; i++) {
                for (int j = 0; j < imageColourLevels.length; j++) {
                    for (int k = 0; k < imageColourLevels.length; k++) {
                        if (imageColourLevels[i][j][k] == mMaxValue) {
                            mMax_i[nOutputs] = i;
                            mMax_j[nOutputs] = j;
                            mMax_k[nOutputs] = k;

                            ++nOutputs;
                            // Stops once mMaxOutputColours bins are recorded, which also keeps
                            // nOutputs inside the arrays.
                            if (nOutputs == mMaxOutputColours) {
                                return new ReturnMetrics(mMaxValue, mMax_i, mMax_j, mMax_k);
                            }
                        }
                    }
                }
            }
            // Reached only when fewer bins than mMaxOutputColours share the top count; unfilled
            // slots stay 0.
            return new ReturnMetrics(mMaxValue, mMax_i, mMax_j, mMax_k);
        }

        // Convert hsl to rgb for 0->1 range of h,s,l
        public int[] hslToRgb(float h, float s, float l){

            float r, g, b;

            if (s == 0f) {
                r = g = b = l; // achromatic
            } else {
                // q and p are the upper and lower channel bounds, and each channel samples
                // hueToRgb at a hue shifted by a third of a turn. Example: h=0, s=1, l=0.5 gives
                // q=1 and p=0, so red=1, green=0, blue=0, which to255 maps to 255, 0, 0.
                float q = (l < 0.5f) ? l * (1 + s) : l + s - l * s;
                float p = 2 * l - q;
                r = hueToRgb(p, q, h + 1f/3f);
                g = hueToRgb(p, q, h);
                b = hueToRgb(p, q, h - 1f/3f);
            }

            return new int[]{to255(r), to255(g), to255(b)};
        }

        public int to255(float v) {
            // Scales by 256 and caps at 255, so 0.5 becomes 128 and 1.0 becomes 255; the int cast
            // truncates toward zero.
            return (int)Math.min(255,256*v);
        }

        // Apply custom HSL rules
        public int[] applyHSLRules(int red, int green, int blue) {
            // Returns {h, s, l}, each on a 0–1 scale; only s and l are changed below, and hue
            // passes through.
            float[] hsl_data = rgbToHsl(red, green, blue);

            // Force saturation to be either darker or lighter
            if (hsl_data[1] >= 0.5) {
                // With the default 0.2, saturation 0.8 becomes 0.6, 0.5 becomes 0.3 and 0.1
                // becomes 0.3; lightness below follows the same rule.
                hsl_data[1] -= mSaturationCorrection;
            } else {
                hsl_data[1] += mSaturationCorrection;
            }
            // Force brightness to be either darker or lighter
            if (hsl_data[2] >= 0.5) {
                hsl_data[2] -= mBrightnessCorrection;
            } else {
                hsl_data[2] += mBrightnessCorrection;
            }

            return  hslToRgb(hsl_data[0], hsl_data[1], hsl_data[2]);
        }

        public int clamp(int v, int min, int max) {
            // Bounds v to [min, max]; here it keeps each converted YUV channel within a byte.
            return Math.max(min, Math.min(max, v));
        }

        // Convert YUV420 format to Bitmap
        Bitmap yuv420ToBitmap(Image image) {
            int W = image.getWidth();
            int H = image.getHeight();
            int ARGB[] = new int[W * H];
            ByteBuffer yData = image.getPlanes()[0].getBuffer();
            // Absolute get(int) calls below ignore the buffer position.
            yData.position(0);
            ByteBuffer cData = image.getPlanes()[1].getBuffer();
            cData.position(0);
            ByteBuffer vData = image.getPlanes()[2].getBuffer();
            vData.position(0);
            // Luma uses its own row stride, but both chroma planes are indexed with plane 1's row
            // and pixel stride, so plane 2 must share that layout.
            int yRowStride = image.getPlanes()[0].getRowStride();
            int cRowStride = image.getPlanes()[1].getRowStride();
            int cPixelStride = image.getPlanes()[1].getPixelStride();
            int YValue, Uvalue, Vvalue;
            int y;
            int x;
            for (y = 0; y < H - 2; y++) {
                for (x = 0; x < W - 2; x++) {
                    int index = y * W + x;
                        YValue = yData.get(y * yRowStride + x) & 0xff;
                        // Chroma is subsampled 2×2, so pixel (x, y) reads chroma sample (x/2,
                        // y/2); for example x=5, y=3 with pixel stride 2 and row stride 320 gives
                        // 2*2 + 1*320 = 324.
                        int cIndex = (x/2) * cPixelStride + (y/2) * cRowStride;
                        // The & 0xff reads bytes as unsigned, and subtracting 128 centres chroma
                        // so U and V span -128..127.
                        Uvalue = ((cData.get(cIndex)) & 0xff) - 128;
                        Vvalue = ((vData.get(cIndex)) & 0xff) - 128;
                        // Packs opaque alpha with R = Y+1.37V, G = Y-0.698V-0.338U and B =
                        // Y+1.732U, each clamped to 0–255 before shifting into place.
                        ARGB[index] = (0xff << 24) | (clamp((int) (YValue+(1.370705f * Vvalue)),0,255) << 16)  | (clamp((int) (YValue-(0.698001f * Vvalue)-(0.337633f * Uvalue)), 0,255)<<8 )| (clamp((int) (YValue+(1.732446f * Uvalue)),0,255));
                    }
            }

            // ARGB is row-major with stride W, matching the y*W+x index above.
            return Bitmap.createBitmap(ARGB, W, H, Bitmap.Config.ARGB_8888);
        }

        public int[] getDominantColour(Bitmap image) {

            // Collect bitmap metrics
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int[] pixels = new int[imageWidth*imageHeight];
            // Only pixels whose x and y are both multiples of 4 are sampled, one per 4×4 block.
            int p_width = 4;
            int p_height = 4;
            // Round up so that every sampled pixel has a slot
            int subsampledHeight = (imageWidth + p_width - 1) / p_width;
            int subsampledWidth = (imageHeight + p_height - 1) / p_height;

            // Collect pixels from bitmap
            image.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            // subsampledWidth counts sampled rows and subsampledHeight counts sampled columns, so
            // these arrays are indexed [row][column]. For example, a bitmap 10 wide and 7 high
            // gives 2 rows and 3 columns.
            float[][] imageRedData = new float[subsampledWidth][subsampledHeight];
            float[][] imageGreenData = new float[subsampledWidth][subsampledHeight];
            float[][] imageBlueData = new float[subsampledWidth][subsampledHeight];

            // Assign intensity of array to binned histogram
            int[][][] imageColourLevels = new int[mNumLevels][mNumLevels][mNumLevels];

            int indexX = 0;
            int indexY = 0;

            for (int y = 0; y < imageHeight; y++) {
                for (int x = 0; x < imageWidth; x++) {
                    int index = y * imageWidth + x;

                    if (x % p_width == 0
                    && y % p_height == 0) {
                        // indexX is the sampled row and indexY the sampled column; the float cast
                        // leaves the integer quotient unchanged.
                        indexX = (int)(float) (y/p_height);
                        indexY = (int)(float) (x/p_width);
                        // Each channel is scaled into [0, 1) by dividing by 256.
                        imageRedData[indexX][indexY] = (float) ((pixels[index] >> 16) & 0xff) / mMaxValue;
                        imageGreenData[indexX][indexY] = (float) ((pixels[index] >> 8) & 0xff) / mMaxValue;
                        imageBlueData[indexX][indexY] = (float) (pixels[index] & 0xff) / mMaxValue;

                        // Each channel's bin is floor(channel * levels). With 10 levels, RGB (200,
                        // 30, 255) scales to 0.78, 0.117 and 0.996 and lands in bin [7][1][9].
                        imageColourLevels[(int) Math.floor(imageRedData[indexX][indexY] * mNumLevels)][(int) Math.floor(imageGreenData[indexX][indexY] * mNumLevels)][(int) Math.floor(imageBlueData[indexX][indexY] * mNumLevels)]++;
                    }
                }
            }

            // Counts of the pure black and pure white bins
            int numBlack = imageColourLevels[0][0][0];
            // Both counts are only logged, in the fallback branch.
            int numWhite = imageColourLevels[mNumLevels - 1][mNumLevels - 1][mNumLevels - 1];

            ReturnMetrics metrics = computeMetrics(imageColourLevels);

            int[] output = new int[3];

            // Every sampled pixel adds to a bin and pixel (0, 0) is always sampled, so the count
            // is zero only for an image with no pixels.
            if (metrics.mMaxValue != 0) {
                Log.d("Dominant", "Maximum Count Value of Dominant Colour: " + metrics.mMaxValue);
                Log.d("Dominant", "Red Value of Dominant Colour: " + ((float) metrics.mMax_i[0] * (1f / mNumLevels) * mMaxValue));
                Log.d("Dominant", "Green Value of Dominant Colour: " + ((float) metrics.mMax_j[0] * (1f / mNumLevels) * mMaxValue));
                Log.d("Dominant", "Blue Value of Dominant Colour: " + ((float) metrics.mMax_k[0] * (1f / mNumLevels) * mMaxValue));
                // The bin's lower edge is mapped back to 0–255: bin 7 with 10 levels gives 7 * 0.1
                // * 256 = 179.2, rounded to 179, before the HSL rules run.
                output = applyHSLRules(Math.round((float) metrics.mMax_i[0] * (1f / mNumLevels) * mMaxValue),
                                    Math.round((float) metrics.mMax_j[0] * (1f / mNumLevels) * mMaxValue),
                                    Math.round((float) metrics.mMax_k[0] * (1f / mNumLevels) * mMaxValue));
            }
            else {
                Log.d("Dominant", "Count Value of Black Colour: " + numBlack);
                Log.d("Dominant", "Count Value of White Colour: " + numWhite);
                // Mid-grey, 128 in every channel, is returned when no pixel was counted.
                Arrays.fill(output, 0, 3, 128);
            }
            return output;
        }

        public int[] getDominantColour(Image image) {
            // The Image is converted first, so the plane layout that yuv420ToBitmap expects
            // applies here.
            Bitmap bitmap = yuv420ToBitmap(image);
            return getDominantColour(bitmap);
        }

        // Static helpers; parameters not given keep their current static value
        public static int[] detectDominantColour(Image image,
                                                 int levels,
                                                 float brightnessCorrection,
                                                 float saturationCorrection) {
            // Writes shared static settings before the instance is made; they stay in force for
            // every later call, from any instance, until changed.
            mNumLevels = levels;
            mSaturationCorrection = saturationCorrection;
            mBrightnessCorrection = brightnessCorrection;
            DominantColour extract = new DominantColour();
            return extract.getDominantColour(image);
        }

        public static int[] detectDominantColour(Image image,
                                                 int levels,
                                                 float brightnessCorrection) {
            mNumLevels = levels;
            mBrightnessCorrection = brightnessCorrection;
            DominantColour extract = new DominantColour();
            return extract.getDominantColour(image);
        }

        public static int[] detectDominantColour(Image image,
                                                 int levels) {
            mNumLevels = levels;
            DominantColour extract = new DominantColour();
            return extract.getDominantColour(image);
        }

        /**
         * Runs with whatever settings the last configuring call left, or the initial defaults.
         */
        public static int[] detectDominantColour(Image image) {
            DominantColour extract = new DominantColour();
            return extract.getDominantColour(image);
        }

        public static int[] detectDominantColour(Bitmap image,
                                                 int levels,
                                                 float brightnessCorrection,
                                                 float saturationCorrection) {
            mNumLevels = levels;
            mSaturationCorrection = saturationCorrection;
            mBrightnessCorrection = brightnessCorrection;
            DominantColour extract = new DominantColour();
            return extract.getDominantColour(image);
        }

        public static int[] detectDominantColour(Bitmap image,
                                                 int levels,
                                                 float brightnessCorrection) {
            mNumLevels = levels;
            mBrightnessCorrection = brightnessCorrection;
            DominantColour extract = new DominantColour();
            return extract.getDominantColour(image);
        }

        public static int[] detectDominantColour(Bitmap image,
                                                 int levels) {
            mNumLevels = levels;
            DominantColour extract = new DominantColour();
            return extract.getDominantColour(image);
        }

        public static int[] detectDominantColour(Bitmap image) {
            DominantColour extract = new DominantColour();
            return extract.getDominantColour(image);
        }

        public int[][][] getDominantColourSegmented(Bitmap image, int hSegments, int wSegments) {
            // Splits the bitmap into an hSegments×wSegments grid and runs getDominantColour on
            // each cell, filling [row][column][rgb].
            int[][][] dominantColourData = new int[hSegments][wSegments][3];

            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            for (int i = 0; i < hSegments; i++) {
                for (int j = 0; j < wSegments; j++) {
                    // Cell origins are the index times the fractional cell size, and sizes
                    // truncate. For example, a width of 100 in 3 segments gives columns starting
                    // at 0, 33 and 66, each 33 wide.
                    Bitmap segmentImage = Bitmap.createBitmap(image,
                            (int) (imageWidth * j / (float) wSegments),
                            (int) (imageHeight * i / (float) hSegments),
                            (int) (imageWidth / (float) wSegments),
                            (int) (imageHeight / (float) hSegments));
                    dominantColourData[i][j] = getDominantColour(segmentImage);
                }
            }
            return dominantColourData;
        }

        public int[][][] getDominantColourSegmented(Image image, int hSegments, int wSegments) {
            int[][][] dominantColourData = new int[hSegments][wSegments][3];

            // The whole Image is converted once, then cut into cells the same way as the Bitmap
            // overload does.
            Bitmap bitmap = yuv420ToBitmap(image);
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            for (int i = 0; i < hSegments; i++) {
                for (int j = 0; j < wSegments; j++) {
                    Bitmap segmentImage = Bitmap.createBitmap(bitmap,
                            (int) (imageWidth * j / (float) wSegments),
                            (int) (imageHeight * i / (float) hSegments),
                            (int) (imageWidth / (float) wSegments),
                            (int) (imageHeight / (float) hSegments));
                    dominantColourData[i][j] = getDominantColour(segmentImage);
                }
            }
            return dominantColourData;
        }

        public static int[][][] detectDominantColourSegmented(Bitmap image, int hSegments, int wSegments) {
            DominantColour extract = new DominantColour();
            return extract.getDominantColourSegmented(image, hSegments, wSegments);
        }

        public static int[][][] detectDominantColourSegmented(Bitmap image, int hSegments, int wSegments, int levels) {
            DominantColour extract = new DominantColour();
            // The static fields are read when getDominantColour runs, so setting them after the
            // instance is created still takes effect.
            mNumLevels = levels;
            return extract.getDominantColourSegmented(image, hSegments, wSegments);
        }

        public static int[][][] detectDominantColourSegmented(Bitmap image, int hSegments, int wSegments, int levels, float brightnessCorrection) {
            DominantColour extract = new DominantColour();
            mNumLevels = levels;
            mBrightnessCorrection = brightnessCorrection;
            return extract.getDominantColourSegmented(image, hSegments, wSegments);
        }

        public static int[][][] detectDominantColourSegmented(Bitmap image, int hSegments, int wSegments, int levels, float brightnessCorrection, float saturationCorrection) {
            DominantColour extract = new DominantColour();
            mNumLevels = levels;
            mSaturationCorrection = saturationCorrection;
            mBrightnessCorrection = brightnessCorrection;
            return extract.getDominantColourSegmented(image, hSegments, wSegments);
        }

        public static int[][][] detectDominantColourSegmented(Image image, int hSegments, int wSegments) {
            DominantColour extract = new DominantColour();
            return extract.getDominantColourSegmented(image, hSegments, wSegments);
        }

        public static int[][][] detectDominantColourSegmented(Image image, int hSegments, int wSegments, int levels) {
            DominantColour extract = new DominantColour();
            mNumLevels = levels;
            return extract.getDominantColourSegmented(image, hSegments, wSegments);
        }

        public static int[][][] detectDominantColourSegmented(Image image, int hSegments, int wSegments, int levels, float brightnessCorrection) {
            DominantColour extract = new DominantColour();
            mNumLevels = levels;
            mBrightnessCorrection = brightnessCorrection;
            return extract.getDominantColourSegmented(image, hSegments, wSegments);
        }

        public static int[][][] detectDominantColourSegmented(Image image, int hSegments, int wSegments, int levels, float brightnessCorrection, float saturationCorrection) {
            DominantColour extract = new DominantColour();
            mNumLevels = levels;
            mSaturationCorrection = saturationCorrection;
            mBrightnessCorrection = brightnessCorrection;
            return extract.getDominantColourSegmented(image, hSegments, wSegments);
        }

        public float hueToRgb(float p, float q, float t)
        {
            // Wraps t into [0, 1] once, which covers the ±1/3 offsets that hslToRgb adds to an h
            // in [0, 1].
            if (t < 0.0f) { t += 1.0f; }
            if (t > 1.0f) { t -= 1.0f; }
            // Piecewise ramp: rises from p to q over the first sixth, holds q until one half,
            // falls back to p by two thirds, and stays at p after that.
            if (t < 1f / 6f) { return p + (q - p) * 6f * t; }
            if (t < 1f / 2f) { return q; }
            if (t < 2f / 3f) { return p + (q - p) * (2f / 3f - t) * 6f; }
                return p;
        }

        // Simple Java implementation of RGB to HSL colour model
        public float[] rgbToHsl(int r, int g, int b) {
            // Normalise for 0->1 range
            float rNorm = (float) r / 255f;
            float gNorm = (float) g / 255f;
            float bNorm = (float) b / 255f;

            // Strict comparisons send ties to the green/blue choice, which still yields the
            // correct largest value; the minimum works the same way.
            float maxColourBrightness = rNorm > gNorm && rNorm > bNorm ? rNorm : (gNorm > bNorm ? gNorm : bNorm);
            float minColourBrightness = rNorm < gNorm && rNorm < bNorm ? rNorm : (gNorm < bNorm ? gNorm :bNorm);

            float h = 0;
            float s;
            float l = (maxColourBrightness + minColourBrightness) / 2;

            if (maxColourBrightness == minColourBrightness) {
                h = s = 0; // achromatic
            }
            else {
                float d = maxColourBrightness - minColourBrightness;
                // Saturation divides the spread by max+min, or by 2 minus that sum when lightness
                // is above one half.
                s = l > 0.5 ? d / (2 - maxColourBrightness - minColourBrightness) : d / (maxColourBrightness + minColourBrightness);
                // Hue comes from whichever channel leads, offset by 0, 2 or 4 sixths; when red
                // leads and blue exceeds green, the +6 keeps h positive. Example: RGB (255, 0,
                // 128) gives d=1 and h = (0 - 0.502) + 6 = 5.498, which becomes 0.916 after the
                // division below.
                if (rNorm > gNorm && rNorm > bNorm) {
                    h = (gNorm - bNorm) / d + (gNorm < bNorm ? 6 : 0);
                }
                else if (gNorm > bNorm) {
                    h = (bNorm - rNorm) / d + 2;
                }
                else {
                    h = (rNorm - gNorm) / d + 4;
                }
                // Converts sixths of a turn into the 0–1 hue range that hslToRgb expects.
                h /= 6f;
            }
            return new float[] {h, s, l};
        }

    }
