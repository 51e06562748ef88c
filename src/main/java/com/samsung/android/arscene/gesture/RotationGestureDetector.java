/*
 * Turns two-finger twists into rotation calls on a VizARProcessor. Both onTouchEvent overloads
 * track two pointer IDs and store both pointers' positions as a reference axis. On each move they
 * measure the signed angle between that axis and the current line through the two pointers. The
 * change in angle since the last move, scaled by RATE_OF_CHANGE, goes to rotateActiveGameNode.
 * Lifting a finger or cancelling resets the angle.
 */
package com.samsung.android.arscene.gesture;

import android.util.Log;
import android.view.MotionEvent;

import com.samsung.android.arscene.vizar.VizARProcessor;

public class RotationGestureDetector {

    private static final String TAG = "RotationGestureDetector";
    /**
     * Reference axis: sX/sY is the first pointer and fX/fY the second pointer at capture time;
     * every later angle is measured against the line between them.
     */
    private float sX, sY, fX, fY;
    private float mCurrAngle;
    /**
     * Angle from the previous move, or UNINIT after a reset; the first move after a reset only
     * stores its angle and rotates nothing.
     */
    private float mPrevAngle = UNINIT;
    private int ptrID1, ptrID2;
    private VizARProcessor mVizARProcessor;

    /**
     * Sentinel outside the [-180, 180] range that angleBetweenLines returns, so it never matches a
     * real angle.
     */
    private static final float UNINIT = -999.0f;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Set once the three-argument overload has captured the axis, so later calls in the same
     * gesture keep it; cleared on any up or cancel.
     */
    private boolean mFirstAxisDown = false;
    /**
     * Multiplier from degrees of twist to the value passed to rotateActiveGameNode: a 1.5 degree
     * change between moves rotates by 4.5.
     */
    private static final float RATE_OF_CHANGE = 3.0f;


    public RotationGestureDetector(VizARProcessor arSystemProcessor) {
        mVizARProcessor = arSystemProcessor;
    }

    /**
     * For callers that already know the two pointers: the given IDs overwrite ptrID1 and ptrID2 on
     * every call, and -1 for either blocks axis capture. Returns true in every case.
     */
    public boolean onTouchEvent(MotionEvent event, int pointerId1, int pointerId2) {

        ptrID1 = pointerId1;
        ptrID2 = pointerId2;

        // Runs before the action switch, so a move in the same call is already measured against
        // the newly captured axis.
        if (!mFirstAxisDown && pointerId1!=-1 && pointerId2!=-1){
            sX = event.getX(event.findPointerIndex(ptrID1));
            sY = event.getY(event.findPointerIndex(ptrID1));
            fX = event.getX(event.findPointerIndex(ptrID2));
            fY = event.getY(event.findPointerIndex(ptrID2));
            mFirstAxisDown = true;
        }

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                try {
                    ptrID1 = event.getPointerId(event.getActionIndex());
                }catch(IllegalArgumentException e){

                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                 try {

                     // When the second finger lands, the axis is rebuilt from both pointers'
                     // current positions; a failed pointer lookup throws IllegalArgumentException
                     // and the event is dropped.
                     ptrID2 = event.getPointerId(event.getActionIndex());
                     sX = event.getX(event.findPointerIndex(ptrID1));
                     sY = event.getY(event.findPointerIndex(ptrID1));
                     fX = event.getX(event.findPointerIndex(ptrID2));
                     fY = event.getY(event.findPointerIndex(ptrID2));
                 }catch(IllegalArgumentException e){

                 }
                break;

            case MotionEvent.ACTION_MOVE:

                try{
                    if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID) {
                        float nfX, nfY, nsX, nsY;
                        nsX = event.getX(event.findPointerIndex(ptrID1));
                        nsY = event.getY(event.findPointerIndex(ptrID1));
                        nfX = event.getX(event.findPointerIndex(ptrID2));
                        nfY = event.getY(event.findPointerIndex(ptrID2));
                        mCurrAngle = angleBetweenLines(fX, fY, sX, sY, nfX, nfY, nsX, nsY);
                        if(mPrevAngle != UNINIT) {
                            if((mCurrAngle - mPrevAngle) != 0) {
                                mVizARProcessor.mIsRotOn = true;
                                // ignore sudden jumps in angle between two events
                                if (Math.abs(mCurrAngle - mPrevAngle) < 5.0f) {
                                    mVizARProcessor.rotateActiveGameNode((mCurrAngle - mPrevAngle)*RATE_OF_CHANGE);
                                }
                                Log.d(TAG, "RotVal is " + (mCurrAngle - mPrevAngle));
                            }
                        }
                        // Stored even when a jump was filtered, so the next delta starts from the
                        // new angle.
                        mPrevAngle = mCurrAngle;

                    }}catch (IllegalArgumentException e){

                }
                break;

            case MotionEvent.ACTION_UP:
                ptrID1 = INVALID_POINTER_ID;
                mPrevAngle = UNINIT;
                mFirstAxisDown = false;
                break;

            // Resets the angle and the axis flag, so the next call with two valid IDs captures a
            // fresh axis.
            case MotionEvent.ACTION_POINTER_UP:
                ptrID2 = INVALID_POINTER_ID;
                mPrevAngle = UNINIT;
                mFirstAxisDown = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                ptrID1 = INVALID_POINTER_ID;
                ptrID2 = INVALID_POINTER_ID;
                mPrevAngle = UNINIT;
                mFirstAxisDown = false;
                break;
        }
        return true;
    }



    /**
     * Learns the IDs from down events itself: the first finger becomes ptrID1 and each
     * pointer-down's finger becomes ptrID2. It forwards every non-zero change with no jump filter
     * and clears mIsRotOn when a finger lifts or the gesture is cancelled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                try {
                    ptrID1 = event.getPointerId(event.getActionIndex());
                }catch(IllegalArgumentException e){

                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                try {
                    ptrID2 = event.getPointerId(event.getActionIndex());
                    sX = event.getX(event.findPointerIndex(ptrID1));
                    sY = event.getY(event.findPointerIndex(ptrID1));
                    fX = event.getX(event.findPointerIndex(ptrID2));
                    fY = event.getY(event.findPointerIndex(ptrID2));
                    // Forgetting the angle makes the first move against the new axis only prime
                    // mPrevAngle.
                    mPrevAngle = UNINIT;
                }catch(IllegalArgumentException e){

                }
                break;

            case MotionEvent.ACTION_MOVE:

                try {
                    if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID) {
                        float nfX, nfY, nsX, nsY;
                        nsX = event.getX(event.findPointerIndex(ptrID1));
                        nsY = event.getY(event.findPointerIndex(ptrID1));
                        nfX = event.getX(event.findPointerIndex(ptrID2));
                        nfY = event.getY(event.findPointerIndex(ptrID2));
                        mCurrAngle = angleBetweenLines(fX, fY, sX, sY, nfX, nfY, nsX, nsY);
                        if (mPrevAngle != UNINIT) {
                            if ((mCurrAngle - mPrevAngle) != 0) {
                                mVizARProcessor.mIsRotOn = true;
                                mVizARProcessor.rotateActiveGameNode((mCurrAngle - mPrevAngle) * RATE_OF_CHANGE);
                                Log.d(TAG, "RotVal is " + (mCurrAngle - mPrevAngle));
                            }
                        }
                        mPrevAngle = mCurrAngle;
                    }
                }catch(IllegalArgumentException e){

                }
                break;

            case MotionEvent.ACTION_UP:
                ptrID1 = INVALID_POINTER_ID;
                mPrevAngle = UNINIT;
                mVizARProcessor.mIsRotOn = false;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                ptrID2 = INVALID_POINTER_ID;
                mPrevAngle = UNINIT;
                mVizARProcessor.mIsRotOn = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                ptrID1 = INVALID_POINTER_ID;
                ptrID2 = INVALID_POINTER_ID;
                mPrevAngle = UNINIT;
                mVizARProcessor.mIsRotOn = false;
                break;
        }
        return true;
    }

    /**
     * Signed degrees between the reference line (s to f) and the current line (ns to nf). Example:
     * a reference along +x gives angle1 = 0 and a current line along +y gives angle2 = 90 degrees,
     * so the result is -90; 170 and -170 give a raw 340, which folds to -20.
     */
    private float angleBetweenLines(float fX, float fY, float sX, float sY, float nfX, float nfY, float nsX, float nsY) {
        float angle1 = (float) Math.atan2( (fY - sY), (fX - sX) );
        float angle2 = (float) Math.atan2( (nfY - nsY), (nfX - nsX) );

        // Java's % keeps the sign of the left operand, so the value is in (-360, 360) until the
        // two checks fold it.
        float angle = ((float)Math.toDegrees(angle1 - angle2)) % 360;
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;
        return angle;
    }
}
