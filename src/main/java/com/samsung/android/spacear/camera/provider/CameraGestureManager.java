/*
 * Turns raw touch events into direction and tap callbacks for registered listeners. Callers pass
 * MotionEvents to onTouchEvent, which forwards them to a GestureDetector created on the main
 * thread. That detector calls back onDown, onFling, onScroll and onSingleTapConfirmed here. Each
 * gesture starts in onDown, which turns swipe handling on or off depending on whether the touch
 * starts in a band near the top or bottom edge. Once a listener consumes a fling, scroll or tap,
 * swipes stay off until the next onDown.
 */
package com.samsung.android.spacear.camera.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.util.Util;

import java.util.concurrent.CopyOnWriteArrayList;

public class CameraGestureManager extends GestureDetector.SimpleOnGestureListener {
    private static final String TAG = "CameraGestureManager";
    /**
     * A fling must travel more than 120 px along an axis and move faster than 200 px/s on that
     * same axis.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final int SCROLL_LIMITATION_TIME = 1000;
    /**
     * Direction codes passed to listeners. UNKNOWN means no direction passed the thresholds.
     */
    public static final int SWIPE_DIRECTION_DOWN = 0;
    public static final int SWIPE_DIRECTION_LEFT = 1;
    public static final int SWIPE_DIRECTION_UP = 2;
    public static final int SWIPE_DIRECTION_RIGHT = 3;
    public static final int SWIPE_DIRECTION_UNKNOWN = -1;
    /**
     * Static, so it is shared by every instance. It changes only through setLastDirection, never
     * through gesture handling here.
     */
    private static int mLastDirection = SWIPE_DIRECTION_UNKNOWN;

    private GestureDetector mGestureDetector;
    /**
     * Gates fling and scroll handling. onDown resets it for each gesture; it is cleared when a
     * listener consumes an event or when disableSwipeEvent is called.
     */
    private boolean mSwipeEventEnabled = true;
    /**
     * A copy-on-write list lets listeners register or unregister during a dispatch loop without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<GestureEventListener> mGestureListenerLists = new CopyOnWriteArrayList<>();

    private Context mContext;

    private float mSwipeIgnoreArea;
    private float mScrollThresholdDistance;

    public CameraGestureManager(Context context) {
        mContext = context;

        // The detector is created in a posted task on the main looper. Until that task runs,
        // onTouchEvent returns false and drops events.
        new Handler(Looper.getMainLooper()).post(() -> mGestureDetector = new GestureDetector(context, CameraGestureManager.this));

        // Resource dimensions come back in pixels, the same unit as MotionEvent coordinates.
        mScrollThresholdDistance = mContext.getResources().getDimension(R.dimen.scroll_threshold_distance);

        mSwipeIgnoreArea = mContext.getResources().getDimension(R.dimen.swipe_ignore_area);
    }

    public static int getLastDirection() {
        return mLastDirection;
    }

    public static void setLastDirection(int direction) {
        mLastDirection = direction;
    }

    public void disableSwipeEvent() {
        mSwipeEventEnabled = false;
    }

    /**
     * Dispatches a direction as a scroll with no MotionEvent and a limitation time of 0. It
     * returns true if any listener consumed it. An unknown direction returns false without calling
     * listeners. Unlike onScroll, it leaves swipe handling enabled.
     */
    public boolean handleScrollEvent(int direction) {
        if (direction != SWIPE_DIRECTION_UNKNOWN) {
            boolean ret = false;
            for (GestureEventListener gestureEventListener : mGestureListenerLists) {
                ret |= gestureEventListener.onScrollDirection(direction, 0, null);
            }
            return ret;
        } else {
            return false;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // For example, with an ignore area of 100 px and a screen height of 2400 px, a touch at
        // y=50 or y=2350 disables swipes for this gesture, while y=1200 enables them.
        if (e.getY() < mSwipeIgnoreArea || e.getY() > ((float) Util.getScreenHeightPixels(mContext) - mSwipeIgnoreArea)) {
            mSwipeEventEnabled = false;
        } else {
            mSwipeEventEnabled = true;
        }
        return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!mSwipeEventEnabled) {
            return false;
        }

        boolean result = false;
        int direction = SWIPE_DIRECTION_UNKNOWN;

        // Only single-pointer gestures whose start and end events share a pointer id are
        // classified.
        if (e1 != null && e2 != null
                && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1 && e1.getPointerId(0) == e2.getPointerId(0)) {
            // Horizontal checks come first, so a diagonal fling that passes both axes reports left
            // or right. For example, e1.x−e2.x=150 with velocityX=300 gives LEFT.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // Left
                direction = SWIPE_DIRECTION_LEFT;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // Right
                direction = SWIPE_DIRECTION_RIGHT;
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) { // Up
                direction = SWIPE_DIRECTION_UP;
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) { // Down
                direction = SWIPE_DIRECTION_DOWN;
            }

            if (direction != SWIPE_DIRECTION_UNKNOWN) {
                // Every listener is called because |= does not short-circuit. The result is true
                // if any listener consumed the fling.
                for (GestureEventListener gestureEventListener : mGestureListenerLists) {
                    result |= gestureEventListener.onFlingDirection(direction, 0);
                }

                if (result) {
                    mSwipeEventEnabled = false;
                }
            }
        }
        return result;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!mSwipeEventEnabled) {
            return false;
        }

        boolean result = false;
        int direction = SWIPE_DIRECTION_UNKNOWN;

        if (e1 != null && e2 != null) {
            // Different down times mean the two events belong to different gestures.
            if (e1.getDownTime() != e2.getDownTime()) {
                Log.v(TAG, "onScroll : Ignored event because this scroll not occur in the same view");
                return false;
            }

            if (e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1 && e1.getPointerId(0) == e2.getPointerId(0)) {
                float horizontalDisplacement = (e2.getX() - e1.getX());
                float verticalDisplacement = (e2.getY() - e1.getY());

                // The dominant axis decides, and equal magnitudes leave the direction unknown. For
                // example, with a 50 px threshold, dx=80 and dy=−30 gives RIGHT, while dx=40 and
                // dy=−30 gives nothing.
                if (Math.abs(horizontalDisplacement) > Math.abs(verticalDisplacement)) {
                    if (horizontalDisplacement > mScrollThresholdDistance) { // Right
                        direction = SWIPE_DIRECTION_RIGHT;
                    } else if (horizontalDisplacement < -mScrollThresholdDistance) { // Left
                        direction = SWIPE_DIRECTION_LEFT;
                    }
                } else if (Math.abs(horizontalDisplacement) < Math.abs(verticalDisplacement)) {
                    if (verticalDisplacement > mScrollThresholdDistance) { // Down
                        direction = SWIPE_DIRECTION_DOWN;
                    } else if (verticalDisplacement < -mScrollThresholdDistance) { // Up
                        direction = SWIPE_DIRECTION_UP;
                    }
                }

                if (direction != SWIPE_DIRECTION_UNKNOWN) {
                    for (GestureEventListener gestureEventListener : mGestureListenerLists) {
                        // Passes the current event so listeners can read where the finger is now.
                        result |= gestureEventListener.onScrollDirection(direction, 0, e2);
                    }

                    // Once consumed, later onScroll calls in the same gesture return false, so one
                    // swipe fires only once.
                    if (result) {
                        mSwipeEventEnabled = false;
                    }
                }
            }
        }
        return result;
    }


    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Taps are not gated by the swipe flag. All listeners are asked, and any one consuming the
        // tap disables swipes.
        boolean ret = false;
        for (GestureEventListener gestureEventListener : mGestureListenerLists) {
            ret |= gestureEventListener.onSingleTapConfirmed(e);
        }

        if (ret) {
            mSwipeEventEnabled = false;
        }
        return ret;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector != null) {
            return mGestureDetector.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public void registerGestureEventListener(GestureEventListener listener) {
        mGestureListenerLists.add(listener);
    }

    public void unregisterGestureEventListener(GestureEventListener listener) {
        mGestureListenerLists.remove(listener);
    }

    /**
     * Implementations return true to consume an event. This class always passes 0 as
     * limitationTime.
     */
    public interface GestureEventListener {
        boolean onScrollDirection(int direction, int limitationTime, MotionEvent motionEvent);

        boolean onFlingDirection(int direction, int limitationTime);

        boolean onSingleTapConfirmed(MotionEvent motionEvent);
    }
}
