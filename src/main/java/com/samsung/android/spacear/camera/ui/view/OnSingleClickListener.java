package com.samsung.android.spacear.camera.ui.view;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

/**
 * Use the {@link OnSingleClickListener} when multiple clicks are restricted
 * Check iff the time between before and current click within the {@link OnSingleClickListener#mMinClickInterval}
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final String TAG = OnSingleClickListener.class.getSimpleName();

    /**
     * Default gap in milliseconds. A click must come more than this long after the last accepted
     * click.
     */
    private static final long DEFAULT_MIN_CLICK_INTERVAL = 1000L;

    private final long mMinClickInterval;
    private long mLastClickTime = 0L;

    public OnSingleClickListener() {
        mMinClickInterval = DEFAULT_MIN_CLICK_INTERVAL;
    }

    /**
     * @param interval The min interval for checking multiple clicks
     */
    public OnSingleClickListener(long interval) {
        mMinClickInterval = interval;
    }

    /**
     * Calls {@link OnSingleClickListener#onSingleClick(View)},
     *  if restricted time between multiple clicks has passed
     *
     * @param view The view that was clicked.
     */
    @Override
    public final void onClick(View view) {
        // uptimeMillis is monotonic, so changes to the wall clock cannot unblock or block clicks.
        long clickTime = SystemClock.uptimeMillis();
        // The comparison is inclusive, so a click exactly one interval later is still dropped.
        // Dropped clicks do not move mLastClickTime.
        if (clickTime - mLastClickTime <= mMinClickInterval) {
            Log.d(TAG, "Return onClick event to avoid multiple clicks");
            return;
        }

        mLastClickTime = clickTime;
        onSingleClick(view);
    }

    /**
     * A call-back for the OnSingleClickListener when
     *  {@link OnSingleClickListener#onClick(View)} is called
     * @param view The view that was clicked
     */
    public abstract void onSingleClick(View view);
}
