package com.example.dominant_color;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Every setting below is static and so shared by all instances. A value set by any detect overload
 * stays in effect for every later call that does not set it again.
 */
public class DominantColour {
    /**
     * Number of bins per channel, so the histogram has levels³ cells. It must be at least 1,
     * because every sampled pixel is counted into a bin.
     */
    private static int mNumLevels = 10;
    private static float mSaturationCorrection = 0.2f;
    private static float mBrightnessCorrection = 0.2f;
    /**
     * Dividing by 256 rather than 255 keeps channel 255 inside the top bin. With 10 levels,
     * 255/256*10 = 9.96 floors to 9, never 10.
     */
    private static float mMaxValue = 256;
    /**
     * Caps how many tied peak bins computeMetrics records. Callers read only index 0.
     */
    private static int mMaxOutputColours = 1;

    /**
     * Finds the highest bin count, then records the bins holding it in i, j, k scan order, so ties
     * go to the lowest red, then green, then blue index. The histogram is treated as a cube of its
     * first dimension's length.
     */
    public ReturnMetrics computeMetrics(int[][][] mHistogram) {
        int[] max_i = new int[mMaxOutputColours];
        int[] max_j = new int[mMaxOutputColours];
        int[] max_k = new int[mMaxOutputColours];

        int maxValue = 0;
        for (int i = 0; i < mHistogram.length; i++) {
            for (int j = 0; j < mHistogram.length; j++) {
                for (int k = 0; k < mHistogram.length; k++) {
                    if (mHistogram[i][j][k] > maxValue) {
                        maxValue = mHistogram[i][j][k];
                    }
                }
            }
        }
        int c = 0;
        // An all-zero histogram returns count 0, with every index left at its default 0.
        if(maxValue==0)
        {
            return new ReturnMetrics(0,max_i,max_j,max_k);
        }
        boolean shouldReturn =false;
        for (int i = 0; i < mHistogram.length; i++) {
            for (int j = 0; j < mHistogram.length; j++) {
                for (int k = 0; k < mHistogram.length; k++) {
                    if (mHistogram[i][j][k] == maxValue) {
                        max_i[c] = i;
                        max_j[c] = j;
                        max_k[c] = k;
                        c++;
                        // Stop once the output arrays are full, so c never runs past their length.
                        if (c == mMaxOutputColours) {
                            shouldReturn = true;
                            break;
                        }
                    }
                }
                if(shouldReturn) break;
            }
            if(shouldReturn) break;
        }
        return new ReturnMetrics(maxValue,max_i,max_j,max_k);
    }

    /**
     * Converts h, s and l, each in [0,1], to 0–255 channels. For h=0, s=1, l=0.5: q=1, p=0, which
     * gives (255, 0, 0).
     */
    public int[] hslToRgb(float h,float s,float l)
    {
        float r, g, b;
        // Zero saturation is grey, so all three channels equal the lightness.
        if(s == 0)
        {
            r = b = g = l;
        }
        else
        {
            // q and p bound the channel range. Each channel's hue is offset by a third of the
            // circle.
            float q = (l < 0.5f) ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hueToRgb(p, q, h + 1f / 3f);
            g = hueToRgb(p, q, h);
            b = hueToRgb(p, q, h - 1f / 3f);
        }
        return new int[] {to255(r),to255(g),to255(b)} ;
    }

    public int to255(float value)
    {
        // Scaling by 256 and capping at 255 maps 1.0 to 255 and 0.5 to 128.
        return  (int) Math.min(255,value*256);
    }

    /**
     * Pulls saturation and lightness towards the middle. With a correction of 0.2, s=0.7 becomes
     * 0.5 and s=0.1 becomes 0.3. The array holds HSL values despite its name.
     */
    public int[] applyHSLRules(int r, int g, int b)
    {
        float[] hsv = rgbToHsl(r,g,b);
        if(hsv[1] >= 0.5)
            hsv[1]-=mSaturationCorrection;
        else
            hsv[1]+=mSaturationCorrection;
        if(hsv[2] >= 0.5)
            hsv[2]-=mBrightnessCorrection;
        else
            hsv[2]+=mBrightnessCorrection;
        return hslToRgb(hsv[0],hsv[1],hsv[2]);
    }
    public int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    /**
     * Reads plane 0 as full-resolution luma and planes 1 and 2 as U and V, using each plane's own
     * row and pixel strides.
     */
    Bitmap yuv420ToBitmap(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();

        // Get the Y plane buffer and the interleaved U/V plane buffer
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        yBuffer.position(0);
        ByteBuffer uvBuffer = image.getPlanes()[1].getBuffer();
        uvBuffer.position(0);
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        vBuffer.position(0);
        int yRowStride = image.getPlanes()[0].getRowStride();
        int yPixelStride = image.getPlanes()[0].getPixelStride();
        int uvRowStride = image.getPlanes()[1].getRowStride();
        int uvPixelStride = image.getPlanes()[1].getPixelStride();

        int r, g, b;
        int yValue, uValue, vValue;
        // Pixels the loop never writes keep the int default 0. That covers the last two rows and
        // columns.
        int[] colors = new int[(width)*(height)];
        int uvx, uvy;
        for (int y = 0; y < height-2; ++y) {
            for (int x = 0; x < width-2; ++x) {
                // This index addresses the output pixel; the luma byte uses the plane's strides.
                int yIndex = (y * (width) + x);

                // Y plane should have positive values belonging to [0...255]
                yValue = (yBuffer.get(y * yRowStride + x * yPixelStride) & 0xff);

                // U/V Values are subsampled i.e. each pixel in U/V chanel in a
                // YUV_420 image act as chroma value for 4 neighbouring pixels
                uvx = x / 2;
                // For example, x=5, y=3 gives uvx=2 and uvy=1, so U and V are read at
                // uvRowStride + 2 * uvPixelStride in their planes.
                uvy = y / 2;
                // U and V planes share the same row and pixel strides
                int uvIndex = uvy * uvRowStride + uvx * uvPixelStride;
                // U/V values ideally fall under [-0.5, 0.5] range. To fit them into
                // [0, 255] range they are scaled up and centered to 128.
                // Operation below brings U/V values to [-128, 127].
                uValue = (uvBuffer.get(uvIndex) & 0xff) - 128;
                // Masking with 0xff turns Java's signed bytes back into 0–255 before centring.
                vValue = (vBuffer.get(uvIndex) & 0xff) - 128;

                // Compute RGB values
                r = (int) (yValue + 1.370705f * vValue);
                // The float results can fall outside 0–255 for saturated chroma, hence the clamps
                // below.
                g = (int) (yValue - (0.698001f * vValue) - (0.337633f * uValue));
                b = (int) (yValue + 1.732446f * uValue);
                r = clamp(r, 0, 255);
                g = clamp(g, 0, 255);
                b = clamp(b, 0, 255);

                // Use 255 for alpha value, no transparency. ARGB values are
                // packed into a single int pixels[x] as 0xAARRGGBB
                colors[yIndex] = 0xff000000 | ((r << 16) & 0xff0000) | ((g << 8) & 0xff00) | (b & 0xff);

            }
        }
        // The array is laid out row by row with stride width, as createBitmap expects.
        return Bitmap.createBitmap(colors,width,height, Bitmap.Config.ARGB_8888);

    }
    /*
    *
    *   Samples every fourth pixel into a colour histogram and returns the most
    *   frequent bin, adjusted in HSL space.
    *
    * */
    public int[] getDominantColour(Bitmap input) {
        // Only pixels whose x and y are both multiples of 4 are counted, which is one pixel in
        // sixteen.
        int const_value = 4;
        int w = input.getWidth(), h = input.getHeight();
        int[] pix = new int[w * h];
        int sampled_w =(int) Math.ceil(w/(float)const_value);
        int sampled_h = (int) Math.ceil(h/(float)const_value);
        float[][] r = new float[sampled_h][sampled_w];
        float[][] g = new float[sampled_h][sampled_w];
        float[][] b = new float[sampled_h][sampled_w];
        input.getPixels(pix, 0, w, 0, 0, w, h);

        // A new histogram is built per call, sized from the current static level count.
        int[][][] mHistogram = new int[mNumLevels][mNumLevels][mNumLevels];
        for (int y = 0 ; y < h ; y++) {
            for( int x = 0 ; x < w ; x++) {
                final int position = y * w + x;
                if(x%const_value==0&&y%const_value==0) {
                    int A = (int) (y / (float) const_value);
                    int B = (int) (x / (float) const_value);
                    r[A][B] = ((pix[position] >> 16) & 0xFF) / mMaxValue;
                    g[A][B] = ((pix[position] >> 8) & 0xFF) / mMaxValue;
                    b[A][B] = (pix[position] & 0xFF) / mMaxValue;
                    // Each channel in [0,1) is floored into bin 0 to levels-1.
                    mHistogram[(int) Math.floor(r[A][B] * mNumLevels)][(int) Math.floor(g[A][B] * mNumLevels)][(int) Math.floor(b[A][B] * mNumLevels)]++;
                }
            }
        }
        int upper_left = mHistogram[0][0][0];
        int lower_right = mHistogram[mNumLevels-1][mNumLevels-1][mNumLevels-1];
        // Only the first recorded peak bin is used below.
        ReturnMetrics returnMetrics = computeMetrics(mHistogram);
        Log.d("Dominant",""+"Maximum Count Value of Dominant Colour: "+ returnMetrics.mMaxValue );
        Log.d("Dominant",""+"Red Value of Dominant Colour: "+ returnMetrics.mMax_i[0]*(1f/mNumLevels)* mMaxValue );
        Log.d("Dominant",""+"Green Value of Dominant Colour: "+ returnMetrics.mMax_j[0] *(1f/mNumLevels)* mMaxValue);
        Log.d("Dominant",""+"Blue Value of Dominant Colour: "+ returnMetrics.mMax_k[0]*(1f/mNumLevels)* mMaxValue);
        // A bin index maps to its lower edge on a 0–256 scale. With 10 levels, bin 3 gives 76.8,
        // which rounds to 77.
        return applyHSLRules(Math.round(returnMetrics.mMax_i[0]*(1f/mNumLevels)* mMaxValue),
                Math.round(returnMetrics.mMax_j[0]*(1f/mNumLevels)* mMaxValue),
                Math.round(returnMetrics.mMax_k[0]*(1f/mNumLevels)* mMaxValue));
    }
    public int[] getDominantColour(Image image){
        return getDominantColour(yuv420ToBitmap(image));
    }

    /**
     * Each overload writes only the settings it receives before running. Omitted ones keep
     * whatever an earlier call left.
     */
    public static int[] detectDominantColour(Image image,int levels,float brightnessCorrection,float saturationCorrection){
            mNumLevels = levels;
            mSaturationCorrection = saturationCorrection;
            mBrightnessCorrection = brightnessCorrection;
            DominantColour obj = new DominantColour();
            return obj.getDominantColour(image);
    }

    public static int[] detectDominantColour(Image image,int levels,float brightnessCorrection){
        mNumLevels = levels;
        mBrightnessCorrection = brightnessCorrection;
        DominantColour obj = new DominantColour();
        return obj.getDominantColour(image);
    }

    public static int[] detectDominantColour(Image image,int levels){
        mNumLevels = levels;
        DominantColour obj = new DominantColour();
        return obj.getDominantColour(image);
    }

    public static int[] detectDominantColour(Image image){
        DominantColour obj = new DominantColour();
        return obj.getDominantColour(image);
    }

    public static int[] detectDominantColour(Bitmap image,int levels,float brightnessCorrection,float saturationCorrection){
        mNumLevels = levels;
        mSaturationCorrection = saturationCorrection;
        mBrightnessCorrection = brightnessCorrection;
        DominantColour obj = new DominantColour();
        return obj.getDominantColour(image);
    }

    public static int[] detectDominantColour(Bitmap image,int levels,float brightnessCorrection){
        mNumLevels = levels;
        mBrightnessCorrection = brightnessCorrection;
        DominantColour obj = new DominantColour();
        return obj.getDominantColour(image);
    }

    public static int[] detectDominantColour(Bitmap image,int levels){
        mNumLevels = levels;
        DominantColour obj = new DominantColour();
        return obj.getDominantColour(image);
    }

    public static int[] detectDominantColour(Bitmap image){
        DominantColour obj = new DominantColour();
        return obj.getDominantColour(image);
    }

    /*
         * Splits the Image into Segments and stores the Dominant Colours of all the Segments
         *
         * */
    public int[][][] getDominantColourSegmented(Bitmap bitmap,int segmentRows,int segmentCols) {
        // Each cell receives the three-channel result for one segment, indexed [row][column].
        int[][][] retArray = new int[segmentRows][segmentCols][3];
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();


        // Segment origins are floored from x*width/cols. Sizes are floored from width/cols. With
        // width 100 and 3 columns, the origins are 0, 33 and 66, each 33 wide, and column 99 is
        // left out. createBitmap rejects a zero size, so the column and row counts must not exceed
        // the bitmap's width and height.
        for (int y = 0; y < segmentRows; y++)
        {
            for (int x = 0; x < segmentCols; x++)
            {

                //Reducing Bitmap to Segment
                Bitmap reducedBitmap = Bitmap.createBitmap( bitmap
                        // Starting Pixel
                        ,   (int)((x*(float)imgWidth)/segmentCols) ,(int)((y*(float)imgHeight)/segmentRows)
                        // Segment size
                        ,   (int)(imgWidth/(float)segmentCols)  ,(int)(imgHeight/(float)segmentRows)
                );

                retArray[y][x] = getDominantColour(reducedBitmap);
            }
        }

        return retArray;
    }


    /*
     * Splits the Image into Segments and stores the Dominant Colours of all the Segments
     *
     * */
    public int[][][] getDominantColourSegmented(Image photo,int segmentRows,int segmentCols) {
        int[][][] retArray = new int[segmentRows][segmentCols][3];
        // The whole frame is converted once, then cut into segments.
        Bitmap bitmap = yuv420ToBitmap(photo);
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();


        for (int y = 0; y < segmentRows; y++)
        {
            for (int x = 0; x < segmentCols; x++)
            {

                //Reducing Bitmap to Segment
                Bitmap reducedBitmap = Bitmap.createBitmap( bitmap
                        // Starting Pixel
                        ,   (int)((x*(float)imgWidth)/segmentCols) ,(int)((y*(float)imgHeight)/segmentRows)
                        // Segment size
                        ,   (int)(imgWidth/(float)segmentCols)   ,(int)(imgHeight/(float)segmentRows)
                );

                retArray[y][x] = getDominantColour(reducedBitmap);
            }
        }

        return retArray;
    }

    /*
     * Splits the Image into Segments and stores the Dominant Colours of all the Segments
     *
     * Uses the currently set Constants for HSL
     *
     * */
    public static int[][][] detectDominantColourSegmented(Bitmap bitmap,int segmentRows,int segmentCols) {
        DominantColour obj = new DominantColour();
        return obj.getDominantColourSegmented(bitmap,segmentRows,segmentCols);
    }

    /*
     * Splits the Image into Segments and stores the Dominant Colours of all the Segments
     *
     * Uses your custom number of levels to create histogram
     *
     * */
    public static int[][][] detectDominantColourSegmented(Bitmap bitmap,int segmentRows,int segmentCols,int levels) {
        DominantColour obj = new DominantColour();
        mNumLevels = levels;
        return obj.getDominantColourSegmented(bitmap,segmentRows,segmentCols);
    }

    /*
     * Splits the Image into Segments and stores the Dominant Colours of all the Segments
     *
     * Uses your custom number of levels to create histogram
     *
     * Uses your custom HSL Constants
     *
     * */
    public static int[][][] detectDominantColourSegmented(Bitmap bitmap,int segmentRows,int segmentCols,int levels, float brightnessCorrection) {
        DominantColour obj = new DominantColour();
        mNumLevels = levels;
        mBrightnessCorrection = brightnessCorrection;
        return obj.getDominantColourSegmented(bitmap,segmentRows,segmentCols);
    }

    /*
     * Splits the Image into Segments and stores the Dominant Colours of all the Segments
     *
     * Uses your custom number of levels to create histogram
     *
     * Uses your custom HSL Constants
     *
     * */
    public static int[][][] detectDominantColourSegmented(Bitmap bitmap,int segmentRows,int segmentCols,int levels, float brightnessCorrection, float saturationCorrection) {
        DominantColour obj = new DominantColour();
        mNumLevels = levels;
        mSaturationCorrection = saturationCorrection;
        mBrightnessCorrection = brightnessCorrection;
        return obj.getDominantColourSegmented(bitmap,segmentRows,segmentCols);
    }


    /*
     * Splits the Image into Segments and stores the Dominant Colours of all the Segments
     *
     * Uses the currently set Constants for HSL
     *
     * */
    public static int[][][] detectDominantColourSegmented(Image image,int segmentRows,int segmentCols) {
        DominantColour obj = new DominantColour();
        return obj.getDominantColourSegmented(image,segmentRows,segmentCols);
    }

    /*
     * Splits the Image into Segments and stores the Dominant Colours of all the Segments
     *
     * Uses your custom number of levels to create histogram
     *
     * */
    public static int[][][] detectDominantColourSegmented(Image image,int segmentRows,int segmentCols,int levels) {
        DominantColour obj = new DominantColour();
        mNumLevels = levels;
        return obj.getDominantColourSegmented(image,segmentRows,segmentCols);
    }

    /*
     * Splits the Image into Segments and stores the Dominant Colours of all the Segments
     *
     * Uses your custom number of levels to create histogram
     *
     * Uses your custom HSL Constants
     *
     * */
    public static int[][][] detectDominantColourSegmented(Image image,int segmentRows,int segmentCols,int levels, float brightnessCorrection) {
        DominantColour obj = new DominantColour();
        mNumLevels = levels;
        mBrightnessCorrection = brightnessCorrection;
        return obj.getDominantColourSegmented(image,segmentRows,segmentCols);
    }

    /*
     * Splits the Image into Segments and stores the Dominant Colours of all the Segments
     *
     * Uses your custom number of levels to create histogram
     *
     * Uses your custom HSL Constants
     *
     * */
    public static int[][][] detectDominantColourSegmented(Image image,int segmentRows,int segmentCols,int levels, float brightnessCorrection, float saturationCorrection) {
        DominantColour obj = new DominantColour();
        mNumLevels = levels;
        mSaturationCorrection = saturationCorrection;
        mBrightnessCorrection = brightnessCorrection;
        return obj.getDominantColourSegmented(image,segmentRows,segmentCols);
    }

    /**
     * Standard hue-to-channel step for HSL. Callers pass t within [-1/3, 4/3], so a single wrap
     * brings it into [0,1].
     */
    public float hueToRgb(float p, float q, float t) {
        if (t < 0)
            t += 1;
        if (t > 1)
            t -= 1;
        if (t < 1f / 6f)
            return p + (q - p) * 6f * t;
        if (t < 1f / 2f)
            return q;
        if ( t < 2f / 3f )
            return p + (q - p) * (2f / 3f - t) * 6f;
        return p;
    }

    /**
     * Returns h, s and l in [0,1]. For (255, 0, 128): d=1, h=(0-0.502)/1+6=5.498, which divides to
     * about 0.916.
     */
    public float[] rgbToHsl(int r,int g,int b)
    {
        float rFloat = r/(float)255;
        float gFloat = g/(float)255;
        float bFloat = b/(float)255;
        // On ties the later channel is picked, but the value is still the true maximum.
        float max = (rFloat > gFloat && rFloat > bFloat) ? rFloat : (gFloat > bFloat) ? gFloat : bFloat;
        float min = (rFloat < gFloat && rFloat < bFloat) ? rFloat : (gFloat < bFloat) ? gFloat : bFloat;
        float h, s, l;
        h = s = l = (max + min) / 2f;
        if(max == min)
        {
            h = s = 0; // achromatic
        }
        else
        {
            float d = max - min;
            // The saturation formula differs above and below lightness 0.5 so that s stays within
            // [0,1].
            s = (l > 0.5) ? d / (2f - max - min) : d / (max + min);
            // Adding 6 when red is the maximum and green is below blue keeps the hue from going
            // negative.
            if(max == rFloat && gFloat < bFloat)
            {
                h = (gFloat - bFloat) / d + 6f;
            }
            else if(max == rFloat)
            {
                h = (gFloat - bFloat) / d + 0.0f;
            }
            else if(max == gFloat)
            {
                h = (bFloat - rFloat) / d + 2f;
            }
            else if(max == bFloat)
            {
                h = (rFloat - gFloat) / d + 4f;
            }

            // Maps the 0–6 sector value onto [0,1).
            h = h / 6f;
        }
        return new float[]{h,s,l};
    }
}
