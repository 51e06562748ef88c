/*
 * Counts the closed outlines (contours) in the glyph path Android builds for a string, and maps
 * each non-whitespace character to the contour index range it adds. Counting renders text into a
 * Path with a stroke-style Paint using the optional typeface, then walks the path with
 * PathMeasure. The constructor counts the full text once. The per-character map re-measures every
 * growing prefix, so its cost grows quadratically with text length.
 */
package com.zentetra.vig.research.doodle.textengine;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class TextContourAnalyzer {

    private final String TAG = getClass().getSimpleName();

    private String mText;
    private Typeface mFontType;
    private int mTotalContours = -1;

    public TextContourAnalyzer(String text, Typeface fontType) {
        this.mText = text;
        this.mFontType = fontType;
        mTotalContours = computeTotalContours(text);
    }

    /**
     * Computes the contour count of the given text string
     */
    private int computeTotalContours(String text) {
        Paint textPaint = getPaintObj();

        Path textPath = new Path();
        textPaint.getTextPath(text, 0, text.length(), 0.0f, 0.0f, textPath);

        PathMeasure pathMeasure = new PathMeasure(textPath, false);

        return (getNumContoursInPath(pathMeasure));
    }

    private Paint getPaintObj() {
        Paint p = new Paint();
        p.setColor(Color.RED);
        p.setStrokeWidth(2.0f);
        p.setStyle(Paint.Style.STROKE);
        if(mFontType != null)
            p.setTypeface(mFontType);
        return p;
    }

    /**
     * The do-while counts the current contour before asking for the next, so the result is at
     * least 1 even for an empty path. With three contours it counts 1, then 2, then 3 before
     * nextContour returns false.
     */
    private int getNumContoursInPath(PathMeasure pathMeasure) {
        int totQuads = 0;
        do {
            totQuads++;
        } while (pathMeasure.nextContour());
        return totQuads;
    }

    public int getTotalContours() {
        // The constructor always stores a count of at least 1, so this returns the cached value.
        return (mTotalContours == -1) ? computeTotalContours(mText) : mTotalContours;
    }

    public ArrayList<int []> getPerCharacterContourInfo()
    {
        ArrayList<int []> perCharContoursInfo = new ArrayList<>();

        // Whitespace is stripped so that each entry lines up with a visible character.
        String text = mText.replaceAll("\\s+","");

        Log.d(TAG, "Processing text : " + text);

        int prevTotal = 0;
        for(int i = 1; i <= text.length(); i++)
        {
            String tempText = text.substring(0, i);
            int totalContours = computeTotalContours(tempText);

            int[] info = new int[2];
            // If this prefix adds contours, the character owns [prevTotal, totalContours-1]; e.g.
            // going from 2 to 4 gives [2, 3]. Otherwise it gets [-1, -1], and the last real range
            // is stretched to end at totalContours-1.
            if(prevTotal < totalContours)
            {
                // Contour addition
                info[0] = prevTotal;
                info[1] = totalContours - 1;
            }
            else
            {
                // Contour subtraction
                info[0] = -1;
                info[1] = -1;

                // The first prefix always goes from 0 to at least 1 contour, so a real entry
                // already exists whenever this branch runs.
                int[] previousInfo = lastRealRange(perCharContoursInfo);
                previousInfo[1] = totalContours - 1;
            }

            Log.d(TAG, "Char : " + text.charAt(i - 1) + " : " + Arrays.toString(info));

            perCharContoursInfo.add(info);

            prevTotal = totalContours;
        }

        // prevTotal is the count for the stripped text, compared here with the count for the
        // original text. If they differ, the last real range is extended to the full total.
        if(prevTotal != getTotalContours()){
            Log.w(TAG, "All contours are not covered. Total contours were : " + getTotalContours()
                    + ". Covered contours : " + (prevTotal + 1));
            // Text made only of whitespace yields no entries to extend
            if(!perCharContoursInfo.isEmpty()) {
                int[] previousInfo = lastRealRange(perCharContoursInfo);
                previousInfo[1] = getTotalContours() - 1;
            }
        }

        return perCharContoursInfo;
    }

    /**
     * Returns the last entry that holds a real contour range, skipping [-1, -1] placeholders.
     */
    private static int[] lastRealRange(ArrayList<int []> infos) {
        // Walks back over [-1, -1] placeholders; entry 0 is always a real range, so the loop
        // stops.
        int idx = infos.size() - 1;
        while (infos.get(idx)[0] == -1)
            idx--;
        return infos.get(idx);
    }
}
