/*
 * Turns lines of text into point lists that trace each glyph outline, stacked line under line in
 * one coordinate space. The constructor measures every line at its own size to find the widest
 * line, the per-line widths, the character count and a union bounding box. Callers then pull one
 * line at a time with getNextLineContour while isNextLineAvailable is true. Each call advances the
 * shared iterator and the running vertical offset, so lines come out strictly in list order. Scale
 * and line-space settings affect only lines fetched after they are set.
 */
package com.zentetra.vig.research.doodle.textengine;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Vector3f;

public class ContourGenerator {

    private Paint mPaint;
    private Typeface mFontType;
    private TextAttributes.Alignment mAlignment;

    /**
     * The widest line as measured at unscaled size; it stays -Float.MAX_VALUE if there are no
     * lines.
     */
    private float mMaxLineWidth = -Float.MAX_VALUE;
    private float mXstart = 0.f;
    private float mYstart = 0.f;
    /**
     * Running vertical shift added to every sampled y; it only grows as lines are consumed.
     */
    private float mYoffset = 0.f;
    /**
     * Trimmed character count over all lines, used to pick the sampling density bucket.
     */
    private int mNumOfCharacters;
    private ArrayList<Pair<String, Integer>> mLineTextAndSize = new ArrayList<>();
    private Iterator<Pair<String, Integer>> mIterator;
    private boolean mIsFirstLine = true;
    ArrayList<Float> mLineWidths;
    private float mCurrentTextSize = 150;
    private float mTextSizeScaleFactor = 1.f;

    private float mLineSpace = 15.f;

    private String mCurrentString = "";
    private RectF mBoundingBox = new RectF();
    private RectF mEntireBoundingBox = new RectF();
    private String TAG = ContourGenerator.class.getSimpleName();

    public ContourGenerator(ArrayList<Pair<String, Integer>> lineTextAndSize,
                            float Xstart, float Ystart,
                            Typeface font, TextAttributes.Alignment Alignment) {
        mPaint = new Paint();
        mLineTextAndSize = lineTextAndSize;
        mIterator = lineTextAndSize.iterator();
        mXstart = Xstart;
        mYstart = Ystart;
        mFontType = font;
        mAlignment = Alignment;
        computeMaxLineWidth();
    }

    // Union of the bounding boxes of all lines, each measured at its own text size
    public RectF getFullBBox() {
        return mEntireBoundingBox;
    }

    public boolean isNextLineAvailable() {
        return mIterator.hasNext();
    }

    public float getTextSizeForCurrentLine() {
        return mCurrentTextSize;
    }

    public void setTextSizeFactor(float factor) {
        float previousFactor = mTextSizeScaleFactor;
        if (factor <= 0) {
            Log.e(TAG, "Scale Factor cannot be <= 0. Setting a default value instead");
            mTextSizeScaleFactor = 1.f;
        } else {
            mTextSizeScaleFactor = factor;
        }
        // Line space is rescaled by the ratio of the new factor to the old one, so a space of 15
        // becomes 30 when the factor goes from 1 to 2. An invalid factor resets to 1 and divides
        // the space by the old factor.
        mLineSpace *= mTextSizeScaleFactor / previousFactor;
    }

    /**
     * Replaces the space outright, so any scaling applied earlier by setTextSizeFactor is lost;
     * negative input falls back to 15.
     */
    public void setLineSpaceValue(float lineSpaceValue) {
        if(lineSpaceValue < 0){
            Log.e(TAG, "Line space should be >= 0. Setting default value 0 instead");
            mLineSpace = 15.f;
        }else {
            mLineSpace = lineSpaceValue;
        }
    }

    public int getCurrentTextLength() {
        return mCurrentString.length();
    }

    private void computeMaxLineWidth() {
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(2.f);
        mPaint.setStyle(Paint.Style.STROKE);
        if (mFontType != null) {
            mPaint.setTypeface(mFontType);
        }
        mMaxLineWidth = -Float.MAX_VALUE;
        mNumOfCharacters = 0;
        mLineWidths = new ArrayList<>();
        boolean firstEntryPassed = false;
        for (Pair<String, Integer> iter : mLineTextAndSize) {
            String line = iter.first;
            mPaint.setTextSize(iter.second);
            Path lineTextPath = new Path();
            // The path is built at origin 0,0, so its bounds are relative to the baseline and its
            // widths are unscaled; getNextLineContour multiplies them by the scale factor.
            mPaint.getTextPath(line, 0, line.length(), 0, 0, lineTextPath);
            RectF pathRect = new RectF();
            lineTextPath.computeBounds(pathRect, true);
            mMaxLineWidth = Math.max(mMaxLineWidth, pathRect.width());
            mLineWidths.add(pathRect.width());
            mNumOfCharacters += line.trim().length();
            if (!firstEntryPassed) {
                firstEntryPassed = true;
                mEntireBoundingBox = pathRect;
            } else {
                mEntireBoundingBox.left = Math.min(mEntireBoundingBox.left, pathRect.left);
                mEntireBoundingBox.top = Math.min(mEntireBoundingBox.top, pathRect.top);
                mEntireBoundingBox.bottom = Math.max(mEntireBoundingBox.bottom, pathRect.bottom);
                mEntireBoundingBox.right = Math.max(mEntireBoundingBox.right, pathRect.right);
            }
        }
    }

    public float getMaxLineWidth() {
        return mMaxLineWidth;
    }

    public ArrayList<Float> getLineWidths() {
        return mLineWidths;
    }

    private void checkLastPoint(ArrayList<Vector3f> curve) {
        if (curve.size() < 2) {
            return;
        }
        Vector3f lastPoint = curve.get(curve.size() - 1);
        Vector3f vec = new Vector3f(lastPoint.getX() - curve.get(0).getX(), lastPoint.getY() - curve.get(0).getY(), 0);
        // On a closed outline, sampling up to the full length lands back on the start, so a last
        // point within squared distance 0.00001 of the first is dropped.
        if (vec.lengthSquared() <= 0.00001f) {
            Log.w(TAG, "Last index is very close. Removing this point");
            curve.remove(curve.size() - 1);
        }
    }

    public ArrayList<ArrayList<Vector3f>> getNextLineContour() {
        ArrayList<ArrayList<Vector3f>> glyphContours = new ArrayList<>();
        if (!mIterator.hasNext()) {
            Log.e(TAG, "getNextLineContour wrongly called");
            return glyphContours;
        }
        Pair<String, Integer> stringIntegerPair = mIterator.next();
        mCurrentString = stringIntegerPair.first;
        mCurrentTextSize = stringIntegerPair.second;
        // A blank line yields no contours but still advances the offset by its scaled size plus
        // the line space; it does not clear mIsFirstLine.
        if (mCurrentString.trim().equals("")) {
            mYoffset += (mCurrentTextSize * mTextSizeScaleFactor + mLineSpace);
            return glyphContours;
        }

        float factor = 1.f;
        // Fewer characters give denser sampling: 20 characters at size 150 give 0.04*150*0.5 = 3
        // units between points, while 70 characters give 6. The unscaled size is used here.
        if (mNumOfCharacters < 33) {
            factor = 0.50f;
        } else if (mNumOfCharacters >= 33 && mNumOfCharacters < 66) {
            factor = 0.75f;
        } else {
            factor = 1.f;
        }
        // Distance between sampled points along the glyph outline
        float sampleDensity = 0.04f * mCurrentTextSize * factor;

        mPaint.setStrokeWidth(2.f);
        Path path = new Path();
        mPaint.setTextSize(mCurrentTextSize * mTextSizeScaleFactor);
        mPaint.getTextPath(mCurrentString, 0, mCurrentString.length(), mXstart, mYstart, path);
        path.computeBounds(mBoundingBox, true);
        float Yoffset = 0;
        // Later lines move down by the line space plus this line's height above its baseline; the
        // previous line's depth below its baseline was already added at the end of its own call.
        if (!mIsFirstLine) {
            Yoffset = mLineSpace + Math.abs(mBoundingBox.top - mYstart);
        }

        mYoffset += Yoffset;
        float xDiff = 0;
        // Offsets are measured against the scaled widest line: a maximum of 400 at scale 1 with a
        // width of 300 gives 100 for RIGHT and 50 for CENTER, while other alignments stay at 0.
        if (mAlignment == TextAttributes.Alignment.RIGHT) {
            xDiff = (mMaxLineWidth * mTextSizeScaleFactor - mBoundingBox.width());
        } else if (mAlignment == TextAttributes.Alignment.CENTER) {
            xDiff = (mMaxLineWidth * mTextSizeScaleFactor / 2.f - mBoundingBox.width() / 2.f);
        }
        PathMeasure pm = new PathMeasure(path, false);
        // The do-while handles the first contour before nextContour moves on, and each contour
        // becomes its own point list.
        do {
            ArrayList<Vector3f> curveList = new ArrayList<>();
            float length = pm.getLength();
            // Samples are evenly spaced and include both ends: a length of 100 at density 3 gives
            // 34 points, spaced 100/33 apart.
            int numPoints = (int) (length / sampleDensity) + 1;
            float[] x = new float[numPoints];
            float[] y = new float[numPoints];
            float[] aCoordinates = new float[2];
            for (int i = 0; i < numPoints; i++) {
                float distance = (i * length) / (numPoints - 1);
                pm.getPosTan(distance, aCoordinates, null);
                x[i] = aCoordinates[0] + xDiff;
                y[i] = aCoordinates[1] + mYoffset;
                curveList.add(new Vector3f(x[i], y[i], 0));
            }
            checkLastPoint(curveList);
            glyphContours.add(curveList);
        } while (pm.nextContour());

        // Add this line's depth below its baseline so that the next line starts beneath it.
        mYoffset += Math.abs(mBoundingBox.bottom - mYstart);
        mIsFirstLine = false;
        return glyphContours;
    }
}
