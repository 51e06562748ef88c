/*
 * Runs a horizontal carousel of content items that snaps one item into place and reports which
 * item is focused and which one it settled on. A LinearSnapHelper picks the child at the snap
 * point. The scroll listener turns that child into a focus change while scrolling, restyling the
 * emoji or create item and reporting the shutter style. When scrolling goes idle, the same child
 * becomes the snapped position passed to SnapListener. Code can move the carousel with setSnap,
 * which smooth-scrolls, or with changeToScrolledPosition, which jumps and then runs one focus pass
 * on the next layout. Both listeners are invoked unconditionally, so they must be set before any
 * scrolling happens.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.util.HapticUtil;
import com.samsung.android.spacear.common.util.Util;

public class ContentsNavigator extends RecyclerView {
    private static final String TAG = ContentsNavigator.class.getSimpleName();

    /**
     * Sets the smooth-scroll speed through calculateSpeedPerPixel as 100 / densityDpi ms per
     * pixel. At 480 dpi that is about 0.21 ms per pixel, so a 1000 px scroll takes roughly 208 ms.
     */
    private static final float MILLISECONDS_PER_INCH = 100f;

    public interface SnapListener {
        void onContentsSnapped(int position);
    }

    public interface ShutterStrokeChangeListener {
        void onShutterStrokeChanged(boolean isEmojiStroke);
    }

    private SnapListener mSnapListener;
    private ShutterStrokeChangeListener mShutterStrokeChangeListener;

    private Context mContext;
    private SnapHelper mSnapHelper;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView.SmoothScroller mSmoothScroller;
    /**
     * Last position sent to SnapListener; it stays NO_POSITION until the first idle state finds a
     * snap view.
     */
    private int mSnapPosition = RecyclerView.NO_POSITION;
    /**
     * Position and view type of the child last seen at the snap point in onScrolled. Restyling
     * happens only when either of them changes.
     */
    private int mFocusPosition = RecyclerView.NO_POSITION;
    private int mFocusItemViewType = RecyclerView.NO_POSITION;

    /**
     * Set by changeToScrolledPosition and cleared by onLayout after it runs a single focus pass.
     */
    private boolean mIsScrollToPosition = false;
    /**
     * Suppresses haptic feedback for the first item that gains focus, so the initial layout does
     * not vibrate.
     */
    private boolean mIsFirstHapticFeedback = true;
    /**
     * True from a setSnap call until the idle handler settles on a different position.
     */
    private boolean mIsMovingByClicked = false;

    /**
     * Views currently drawn as focused, kept so their focused look can be undone when focus moves
     * on.
     */
    private View mSelectedEmojiItem;
    private ImageView mSelectedCreateItem;

    public ContentsNavigator(final Context context) {
        super(context);
        initView(context);
    }

    public ContentsNavigator(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    /**
     * Jumps without animation. The offset is negative so it cancels the extra
     * emoji_item_scroll_offset that updateSidePadding adds. This leaves the item's decorated start
     * at (shorter screen side − item width)/2 − side margin, which places the item itself at
     * (shorter side − item width)/2.
     */
    public void changeToScrolledPosition(final int scrolledPosition) {
        Log.d(TAG, "changeToScrolledPosition : " + scrolledPosition);

        final int paddingOffset = getResources().getDimensionPixelSize(
                R.dimen.emoji_item_scroll_offset);

        mLayoutManager.scrollToPositionWithOffset(scrolledPosition, -paddingOffset);
        // A jump does not go through the smooth-scroll path, so onLayout is asked to run the focus
        // logic once.
        mIsScrollToPosition = true;
    }

    @Override
    public boolean fling(final int velocityX, final int velocityY) {
        // Halves only the horizontal fling velocity. For example, 4000 px/s becomes 2000, so a
        // fling passes fewer items before snapping.
        return super.fling((int) (velocityX * 0.5f), velocityY);
    }

    public int getSnapPosition() {
        return mSnapPosition;
    }

    public boolean isMovingByClicked() {
        return mIsMovingByClicked;
    }

    public void setShutterStrokeChangeListener(final ShutterStrokeChangeListener
            shutterStrokeChangeListener) {
        mShutterStrokeChangeListener = shutterStrokeChangeListener;
    }

    public void setSnap(final int position, final boolean isUserClick) {
        // Ignores NO_POSITION and the position that is already snapped, so neither starts a scroll
        // nor sets the clicked flag.
        if (position != RecyclerView.NO_POSITION && position != mSnapPosition) {
            Log.d(TAG, "setSnap : " + position + ", isUserClick = " + isUserClick);
            mIsMovingByClicked = true;
            // The same scroller instance is reused, so its target is reset on every call.
            mSmoothScroller.setTargetPosition(position);
            mLayoutManager.startSmoothScroll(mSmoothScroller);
        }
    }

    public void setSnapListener(final SnapListener snapListener) {
        mSnapListener = snapListener;
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when
     * initView registers it.
     */
    private OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            Log.d(TAG, "onScrollStateChanged : " + newState);

            // The snapped position is resolved only once scrolling stops, not on every frame.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                View centerView = mSnapHelper.findSnapView(getLayoutManager());
                int position = RecyclerView.NO_POSITION;

                if (centerView != null) {
                    position = mLayoutManager.getPosition(centerView);
                }

                // Reports only real changes. If no snap view is found, for example with an empty
                // adapter, NO_POSITION is reported once.
                if (mSnapPosition != position) {
                    mSnapPosition = position;

                    if (mIsMovingByClicked) {
                        mIsMovingByClicked = false;
                    }

                    mSnapListener.onContentsSnapped(mSnapPosition);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            View view = mSnapHelper.findSnapView(getLayoutManager());
            int index = RecyclerView.NO_POSITION;
            int itemViewType = RecyclerView.NO_POSITION;

            if (view != null) {
                index = mLayoutManager.getPosition(view);
                itemViewType = mLayoutManager.getItemViewType(view);
            }

            // Comparing the view type as well as the position means a different item type at the
            // same index is also treated as a focus change.
            if (index != mFocusPosition || itemViewType != mFocusItemViewType) {
                Log.d(TAG, "FocusChanged, position : " + index + ", itemViewType : " + itemViewType);
                mFocusPosition = index;
                mFocusItemViewType = itemViewType;

                // Restores the unfocused look on the previously focused views before the new child
                // is styled.
                if (mSelectedEmojiItem != null) {
                    mSelectedEmojiItem.setBackground(
                            getResources().getDrawable(
                                    R.drawable.emoji_item_background_unfocused, null));
                    mSelectedEmojiItem.setForeground(null);
                    mSelectedEmojiItem.setSoundEffectsEnabled(true);
                }

                if (mSelectedCreateItem != null) {
                    mSelectedCreateItem.setImageResource(R.drawable.contents_add_bt);
                }

                if (view != null) {
                    // findViewById returns null when the focused child lacks that id, which
                    // decides whether the emoji branch or the create branch runs. Both fields are
                    // reassigned, so a reference held from the previous focus is dropped.
                    mSelectedEmojiItem = view.findViewById(R.id.ar_emoji_item_layout);

                    if (mSelectedEmojiItem != null) {
                        if (!mIsFirstHapticFeedback) {
                            HapticUtil.performHaptic(mContext, mSelectedEmojiItem, 49);
                        }
                        mIsFirstHapticFeedback = false;

                        mSelectedEmojiItem.setBackground(
                                getResources().getDrawable(
                                        R.drawable.emoji_item_background_focused, null));
                        mSelectedEmojiItem.setForeground(
                                getResources().getDrawable(
                                        R.drawable.ripple_circle_gray_background, null));
                        mSelectedEmojiItem.setSoundEffectsEnabled(false);
                        // true means an emoji item is focused, and the create branch below reports
                        // false.
                        mShutterStrokeChangeListener.onShutterStrokeChanged(true);
                    }

                    mSelectedCreateItem = view.findViewById(R.id.ar_emoji_create);

                    if (mSelectedCreateItem != null) {
                        if (!mIsFirstHapticFeedback) {
                            HapticUtil.performHaptic(mContext, mSelectedCreateItem, 49);
                        }
                        mIsFirstHapticFeedback = false;

                        mSelectedCreateItem.setImageResource(R.drawable.add_main_shutter);
                        mShutterStrokeChangeListener.onShutterStrokeChanged(false);
                    }
                }
            }

            // With reverse layout the vertical delta is checked, otherwise the horizontal one. A
            // zero delta, such as the call from onLayout, runs the idle handling directly so the
            // snapped position updates straight away.
            final boolean bScrollingFinished = mLayoutManager.getReverseLayout()
                    ? dy == 0 : dx == 0;
            if (bScrollingFinished) {
                onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
            }
        }
    };

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Layout after a jump is the first moment the new children exist, so the focus pass is run
        // here with zero deltas.
        if (mIsScrollToPosition) {
            mScrollListener.onScrolled(this, 0, 0);

            mIsScrollToPosition = false;
        }
    }

    /**
     * Pads both sides so one item can sit centred against the shorter screen side in either
     * orientation. Example: shorter side 1080, item width 200, margin 10, offset 30 gives
     * (1080−200)/2 − 10 + 30 = 460 px on each side.
     */
    private void updateSidePadding(boolean isTabletUX, boolean isFlexMode) {
        final int padding;
        final int screenWidthPx = Util.getScreenWidthPixels(getContext());
        final int screenHeightPx = Util.getScreenHeightPixels(getContext());
        final int standardFloat =
                screenWidthPx < screenHeightPx ? screenWidthPx : screenHeightPx;

        final int emojiItemSideMargin = getResources().getDimensionPixelSize(
                R.dimen.emoji_item_side_margin);
        final int sidePadding = getResources().getDimensionPixelSize(
                R.dimen.emoji_item_scroll_offset);

        padding = (int) ((standardFloat - getResources().getDimension(R.dimen.emoji_item_width))
                / 2)
                - emojiItemSideMargin + sidePadding;

        setPadding(padding, 0, padding, 0);
    }

    /**
     * Adds the side margin on both edges of every item, so neighbouring items end up 2 × margin
     * apart.
     */
    private class ContentsItemDecoration extends ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            final int margin = (int) getResources().getDimension(R.dimen.emoji_item_side_margin);

            outRect.set(margin, 0, margin, 0);
        }
    }

    private void initView(Context context) {
        mContext = context;
        // The snap helper attaches its own fling and scroll handling to this view. That handling
        // is what findSnapView relies on.
        mSnapHelper = new LinearSnapHelper();
        mSnapHelper.attachToRecyclerView(this);
        mLayoutManager = new CarouselLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(mLayoutManager);
        addItemDecoration(new ContentsItemDecoration());

        updateSidePadding(false, false);
        addOnScrollListener(mScrollListener);

        // One scroller is built here and reused by every setSnap call.
        mSmoothScroller = new LinearSmoothScroller(context) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }

            @Override
            protected int getHorizontalSnapPreference() {
                // Aligns the target item's start with the list's padded start edge rather than the
                // nearest edge.
                return SNAP_TO_START;
            }

            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
    }
}
