/*
 * Sends taps to text editing on a VizARProcessor and tracks a drag state that other code reads
 * through getDragState. onDown resets the state at each new press, and onScroll updates it as the
 * finger moves.
 */
package com.samsung.android.arscene.gesture;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.samsung.android.arscene.vizar.VizARProcessor;

public class TapTextListener extends GestureDetector.SimpleOnGestureListener {
    private static final String TAG = "TapTextListener";
    private VizARProcessor mVizARProcessor;
    /**
     * -1 before any scroll, 0 on the first one-finger scroll, then the raw action of later scroll
     * events. Becomes 3 once two or more pointers are seen and stays so until the next press.
     */
    private int mDragState = -1;

    public TapTextListener(VizARProcessor arSystemProcessor) {
        mVizARProcessor = arSystemProcessor;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        Log.d(TAG, "onLongPress");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Log.d(TAG, "onSingleTapUp");
        mVizARProcessor.editTextNode(event);

        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(TAG, "onDown");
        mDragState = -1;
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        int pointerCount = e2.getPointerCount();

        if(pointerCount > 1){
            mDragState = 3;
        }else {
            if (mDragState == 3) {
                // more than one pointer was down earlier, so don't update any state
            }else if (mDragState == -1) {
                mDragState = 0;
            }else {
                // getAction keeps the pointer-index bits; with one pointer moving this is
                // ACTION_MOVE, value 2.
                mDragState = e2.getAction();
            }
        }

        return false;
    }

    public int getDragState(){
        return mDragState;
    }
}
