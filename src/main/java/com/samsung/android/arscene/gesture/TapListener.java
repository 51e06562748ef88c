/*
 * Maps taps and long presses to VizARProcessor calls. Each press first sets touch state 0 in
 * onDown. A tap then sets state 1 and calls nTapGameNode, and a long press sets state 3 and calls
 * nSelectGameNode, each at the point from getSurfacePointFromEvent.
 */
package com.samsung.android.arscene.gesture;

import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.samsung.android.arscene.vizar.VizARProcessor;

public class TapListener extends GestureDetector.SimpleOnGestureListener {

    private static final String TAG = "TapListener";
    private VizARProcessor mVizARProcessor;

    public TapListener(VizARProcessor arSystemProcessor) {
        mVizARProcessor = arSystemProcessor;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        Log.d(TAG, "onLongPress");

        // The state is set before the native call, so it is in place when selection runs.
        mVizARProcessor.setTouchState(3);
        PointF touchPoint = mVizARProcessor.getSurfacePointFromEvent(event);
        mVizARProcessor.nSelectGameNode(touchPoint.x,touchPoint.y);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Log.d(TAG, "onSingleTapUp");

        mVizARProcessor.setTouchState(1);
        PointF touchPoint = mVizARProcessor.getSurfacePointFromEvent(event);
        mVizARProcessor.nTapGameNode(touchPoint.x,touchPoint.y);
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(TAG, "onDown");

        mVizARProcessor.setTouchState(0);
        return false;
    }

}
