/*
 * Forwards pinch gestures from an Android ScaleGestureDetector to a VizARProcessor. Each scale
 * event passes the detector's current factor to scaleActiveGameNode, and the end of the gesture
 * reports whether the last factor grew or shrank.
 */
package com.samsung.android.arscene.gesture;

import android.util.Log;
import android.view.ScaleGestureDetector;

import com.samsung.android.arscene.vizar.VizARProcessor;

public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private static final String TAG = "RotationGestureDetector";
    private VizARProcessor mVizARSystemProessor;
    /**
     * Last factor seen; it starts at 1, so an end with no scale event reports nothing.
     */
    float mScaleVal = 1.0f;


    public ScaleListener(VizARProcessor arSystemProcessor) {
        mVizARSystemProessor = arSystemProcessor;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        mScaleVal = detector.getScaleFactor();
        Log.d(TAG, "Scale value is " + mScaleVal);
        mVizARSystemProessor.mIsScaleOn = true;
        mVizARSystemProessor.scaleActiveGameNode(mScaleVal);

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.e(TAG, "onScaleBegin");
        return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);

        mVizARSystemProessor.mIsScaleOn = false;

        // Only the final event's factor picks the direction; a factor of exactly 1.0 skips
        // scaleCompleted.
        if(mScaleVal > 1.0f){
            mVizARSystemProessor.scaleCompleted(true);
        }
        else if(mScaleVal < 1.0f){
            mVizARSystemProessor.scaleCompleted(false);
        }

    }
}
