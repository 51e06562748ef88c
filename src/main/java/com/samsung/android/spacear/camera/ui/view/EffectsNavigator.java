/*
 * Horizontal carousel list of effect items that snaps one item to the center and keeps two
 * positions: the snapped item, reported to an EffectsSnapListener once scrolling settles, and the
 * focused item, whose background is swapped to a highlighted drawable while it sits at the snap
 * point. A single scroll listener computes both from the view chosen by a LinearSnapHelper.
 * Programmatic moves come in two forms. changeToScrolledPosition jumps without animation and has
 * onLayout replay the listener afterwards. setSnap animates and marks the move as click-driven, so
 * the resulting snap is not reported back. Side padding lets the end items reach the snap point.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.util.Util;

public class EffectsNavigator extends RecyclerView {
    /**
     * Receives the adapter position of the item that settled at the snap point after a scroll not
     * started by setSnap; it can receive -1 when the snap helper finds no view.
     */
    public interface EffectsSnapListener {
        void onEffectsSnapped(int position);
    }

    private static final String TAG = EffectsNavigator.class.getSimpleName();

    /**
     * Sets the smooth-scroll pace, since dividing by the screen density gives milliseconds per
     * pixel: at 480 dpi, 100 / 480 ≈ 0.21 ms per pixel, so a 1000-pixel scroll takes about 208 ms.
     */
    private static final float MILLISECONDS_PER_INCH = 100f;
    private Context mContext;

    private LinearLayoutManager mLayoutManager;

    private RecyclerView.SmoothScroller mSmoothScroller;
    private SnapHelper mSnapHelper;

    private EffectsSnapListener mEffectsSnapListener;

    /**
     * Inner item view of the currently focused child, kept so its highlight can be removed when
     * focus moves to another item.
     */
    private View mEffectListItem;

    /**
     * Set after a jump by changeToScrolledPosition and cleared by onLayout once the new layout
     * exists.
     */
    private boolean mIsScrollToPosition = false;

    /**
     * -1 means nothing has snapped yet; it is compared against the snap view each time the scroll
     * state goes idle.
     */
    private int mSnapPosition = -1;
    /**
     * Together with mFocusItemViewType this identifies the focused item; a change in either one
     * re-runs the highlight swap.
     */
    private int mFocusPosition = -1;
    private int mFocusItemViewType = -1;

    /**
     * True from setSnap until the next idle state that changes the snapped position, and that snap
     * is then not reported.
     */
    private boolean mIsMovingByClicked = false;

    public EffectsNavigator(Context context) {
        super(context);
        init(context);
    }

    public EffectsNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EffectsNavigator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * scrollToPositionWithOffset only records the target and requests a layout, so focus and snap
     * state cannot be updated here; the flag defers that work to onLayout. The negated dimension
     * places the item's start that many pixels before the list's start edge.
     */
    public void changeToScrolledPosition(int position) {

        Log.d(TAG, "changeToScrolledPosition : " + position);

        mLayoutManager.scrollToPositionWithOffset(position, -getResources().getDimensionPixelSize(R.dimen.emoji_item_scroll_offset));
        mIsScrollToPosition = true;

    }

    public int getSnapPosition() {
        return mSnapPosition;
    }

    public boolean isMovingByClicked() {
        return mIsMovingByClicked;
    }

    public void setEffectsSnapListener(EffectsSnapListener effectsSnapListener) {
        mEffectsSnapListener = effectsSnapListener;
    }

    /**
     * Skips -1 and the already-snapped position, since neither would produce a new snap.
     * isUserClick is only logged: every call marks the move as click-driven, so the listener is
     * not told about the snap it causes. The one shared smooth scroller is retargeted and
     * restarted on each call.
     */
    public void setSnap(int position, boolean isUserClick) {
        if (position == -1 || position == mSnapPosition) {
            return;
        }

        Log.d(TAG, "setSnap : " + position + ", isUserClick = " + isUserClick);

        mIsMovingByClicked = true;
        mSmoothScroller.setTargetPosition(position);
        mLayoutManager.startSmoothScroll(mSmoothScroller);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mIsScrollToPosition) {
            mScrollListener.onScrolled(this, 0, 0);
            mIsScrollToPosition = false;
        }
    }

    /**
     * Called from every constructor after super(), by which point field initializers have run, so
     * mScrollListener is already set when it is registered.
     */
    private void init(Context context) {
        mContext = context;

        mSnapHelper = new LinearSnapHelper();
        mSnapHelper.attachToRecyclerView(this);

        // mLayoutManager and getLayoutManager() refer to this same instance, and the scroll
        // listener uses them interchangeably.
        mLayoutManager = new CarouselLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(mLayoutManager);
        addOnScrollListener(mScrollListener);

        updateSidePadding();

        // SNAP_TO_START on both axes aligns the target item's start with the list's start rather
        // than the nearest edge, and the speed override applies the MILLISECONDS_PER_INCH pace.
        mSmoothScroller = new LinearSmoothScroller(context) {
            @Override
            protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }

            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
    }

    /**
     * Shared by real scrolling and by onLayout's replay after a jump.
     */
    private final OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Log.d(TAG, "onScrollStateChanged : " + newState);

            // On settling, the snap helper's chosen view gives the snapped position, or -1 when it
            // finds none. State changes only when that position changes, so repeated idle events
            // for the same item do nothing.
            if (newState == SCROLL_STATE_IDLE) {
                View centeredView = mSnapHelper.findSnapView(getLayoutManager());
                int snapPosition = centeredView != null ? mLayoutManager.getPosition(centeredView) : -1;

                if (mSnapPosition != snapPosition) {

                    mSnapPosition = snapPosition;

                    // Snaps caused by a click are not reported back to the listener
                    if (mIsMovingByClicked) {
                        mIsMovingByClicked = false;

                    } else {
                        mEffectsSnapListener.onEffectsSnapped(snapPosition);
                    }
                }
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Focus follows the snap view on every scroll step, not just when scrolling stops.
            View centeredView = mSnapHelper.findSnapView(getLayoutManager());
            int position = -1, itemViewType = -1;

            if (centeredView != null) {
                position = mLayoutManager.getPosition(centeredView);
                itemViewType = mLayoutManager.getItemViewType(centeredView);
            }

            if ((position != mFocusPosition) || (itemViewType != mFocusItemViewType)) {
                Log.d(TAG, "FocusChanged, position : " + position + ", itemViewType : " + itemViewType);

                // Restores the previous item's unfocused background and clears any foreground
                // before moving the highlight.
                if (mEffectListItem != null) {
                    mEffectListItem.setBackground(getResources().getDrawable(R.drawable.emoji_item_background_unfocused, null));
                    mEffectListItem.setForeground(null);
                }

                mFocusPosition = position;
                mFocusItemViewType = itemViewType;

                // With no snap view, focus becomes -1 and -1 and no item stays highlighted.
                if (centeredView != null) {
                    mEffectListItem = centeredView.findViewById(R.id.placing_screen_effect_list_item_id);
                    mEffectListItem.setBackground(getResources().getDrawable(R.drawable.emoji_item_background_focused, null));
                }
            }

            // No movement along the scroll axis is handled like the scroll coming to rest
            if (mLayoutManager.getReverseLayout() ? dy == 0 : dx == 0) {
                onScrollStateChanged(recyclerView, SCROLL_STATE_IDLE);
            }
        }
    };

    // Pads both sides so that the first and last items can reach the center
    private void updateSidePadding() {
        // The cast truncates only the halved term. The shorter screen side is used so the value is
        // the same in either orientation. For example, with a 1080-pixel short side and a
        // 200-pixel item, (1080 - 200) / 2 = 440, from which the side margin is subtracted and the
        // scroll offset added.
        int sidePadding = (int) ((Math.min(Util.getScreenWidthPixels(getContext()), Util.getScreenHeightPixels(getContext()))
                - getResources().getDimension(R.dimen.text_editor_effect_list_item_size)) / 2.0f)
                - getResources().getDimensionPixelSize(R.dimen.text_editor_effect_list_side_margin)
                + getResources().getDimensionPixelSize(R.dimen.text_editor_effect_list_scroll_offset);

        setPadding(sidePadding, 0, sidePadding, 0);
    }
}
