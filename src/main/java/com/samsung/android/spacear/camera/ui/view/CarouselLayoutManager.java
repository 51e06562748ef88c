/*
 * Lays out RecyclerView items in a line and scales each visible item by how far its center is from
 * the center of the list, so the centered item is largest and items shrink toward the edges. Item
 * widths from resources fix two scale limits: the focused ratio multiplies the distance-based
 * factor, and the unfocused ratio is a floor. Scaling is reapplied after every layout and every
 * scroll along the current orientation. Scrolling along the other axis returns 0 and leaves scales
 * unchanged.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;

public class CarouselLayoutManager extends LinearLayoutManager {
    /**
     * At the shrink distance or beyond, the linear factor falls from 1 to 1 - 0.6 = 0.4, before
     * the focused ratio is applied.
     */
    private static final float SHRINK_AMOUNT = 0.6f;

    /**
     * Multiplier on half the view's width or height that gives the distance where shrinking stops;
     * with 1, items whose centers are at or past the view's edge get the smallest factor.
     */
    private static final float SHRINK_DISTANCE = 1f;

    // Smallest scale an item may shrink to, relative to the full item width.
    private final float mUnfocusedScaleSize;
    /**
     * Scale of an item exactly at the center, as the inner item width divided by the full item
     * width.
     */
    private final float mFocusedScaleSize;


    CarouselLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);

        float unfocusedSize = context.getResources()
                .getDimension(R.dimen.emoji_unfocused_item_width);

        float fullSize = context.getResources().getDimension(R.dimen.emoji_item_width);
        float focusedSize = context.getResources().getDimension(R.dimen.emoji_item_width_inner);

        mUnfocusedScaleSize = unfocusedSize / fullSize;

        mFocusedScaleSize = focusedSize / fullSize;

    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);

        // Scrolling by zero reapplies scaling right after layout, not only after a user scroll;
        // the call for the axis that does not match the orientation returns 0 at once.
        scrollHorizontallyBy(0, recycler, state);
        scrollVerticallyBy(0, recycler, state);
    }

    /**
     * It's called when the RecyclerView scrolls. This method is responsible to scale down the item
     * when item is further away from center.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler,
            RecyclerView.State state) {
        if (getOrientation() != HORIZONTAL) {
            return 0;
        }
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);

        float midpointX = getWidth() / 2.f;
        float d0 = 0.f;
        float d1 = SHRINK_DISTANCE * midpointX;
        float s0 = 1.f;
        float s1 = 1.f - SHRINK_AMOUNT;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childMidpointX =
                    (getDecoratedRight(child) + getDecoratedLeft(child)) / 2.f;
            // Distance is capped at d1, so items past the shrink distance all get the same factor.
            float d = Math.min(d1, Math.abs(midpointX - childMidpointX));
            // Linear interpolation from 1 at the center to 0.4 at d1; for example, a width of 1000
            // gives midpoint 500 and d1 500, so a child centered 250 away gets 1 - 0.6 * 0.5 =
            // 0.7.
            float scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0);
            scale = scale * mFocusedScaleSize;
            // Floors the result at the unfocused ratio, so far items never shrink below the
            // unfocused item width.
            if (scale < mUnfocusedScaleSize) {
                scale = mUnfocusedScaleSize;
            }
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getOrientation() != VERTICAL) {
            return 0;
        }

        int scrolled = super.scrollVerticallyBy(dx, recycler, state);
        float midpointY = getHeight() / 2.f;
        float d0 = 0.f;
        float d1 = SHRINK_DISTANCE * midpointY;
        float s0 = 1.f;
        float s1 = 1.f - SHRINK_AMOUNT;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childMidpointY =
                    (getDecoratedBottom(child) + getDecoratedTop(child)) / 2.f;
            float d = Math.min(d1, Math.abs(midpointY - childMidpointY));
            // Same interpolation as the horizontal case, using heights and vertical centers.
            float scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0);
            scale = scale * mFocusedScaleSize;
            if (scale < mUnfocusedScaleSize) {
                scale = mUnfocusedScaleSize;
            }
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        return scrolled;
    }
}
