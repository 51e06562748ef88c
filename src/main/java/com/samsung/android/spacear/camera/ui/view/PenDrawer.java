/*
 * Hosts the pen drawing drawer: a pen-type list, a color and stroke popup, a color palette, close
 * and done buttons, and undo and redo buttons. It forwards their actions to a
 * PenDrawerContract.Presenter. The constructor inflates the layout and wires the listeners.
 * setPresenter must run before any click, long click, touch or stroke change arrives, because
 * those handlers call mPresenter without a check. setPresenter also gives the pen-type and color
 * adapters to the presenter, loads the pen types and picks the pen-type layout manager. The
 * resulting item count sets the grid columns and the spacing recomputed whenever the layout
 * changes.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.PenDrawerContract;
import com.samsung.android.spacear.camera.plugin.PenItem;
import com.samsung.android.spacear.camera.plugin.SubItem;
import com.samsung.android.spacear.camera.plugin.sub.SubRepository;
import com.samsung.android.spacear.camera.ui.adapter.PenTypeAdapter;
import com.samsung.android.spacear.camera.ui.listener.ColorItemClickListener;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.util.Util;
import com.samsung.android.view.animation.SineInOut60;

import java.util.ArrayList;

public class PenDrawer extends ConstraintLayout implements
        PenDrawerContract.View,
        View.OnClickListener, View.OnLongClickListener {
    /**
     * Tag for the Log.d calls in this class.
     */
    private static final String TAG = PenDrawer.class.getSimpleName();

    /**
     * Stays null until setPresenter runs.
     */
    private PenDrawerContract.Presenter mPresenter;

    private RecyclerView mPenTypeRecyclerView;
    private ImageButton mCloseButton;
    private TextView mDoneButton;
    private ColorStrokePopup mColorStrokePopup;
    private ColorPaletteView mColorPaletteView;
    private View mUndoRedoLayout;
    private ImageButton mUndoButton;
    private ImageButton mRedoButton;
    /**
     * Number of pen types, read right after loadPenTypeItems. It is the grid column count and the
     * divisor for the gap width in refreshPenTypeRecyclerView.
     */
    private int mSpanCount;

    private PenTypeAdapter mPenTypeAdapter;

    // constructor
    public PenDrawer(Context context) {
        this(context, null);
    }

    public PenDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates and wires the children here, so every view field is set before any contract
        // method can be called.
        initView(context);
    }

    @Override
    public void enableDoneButton(boolean enable) {
        // A disabled done button is dimmed to half opacity. initView starts it disabled.
        mDoneButton.setAlpha(enable ? 1.0f : 0.5f);
        mDoneButton.setEnabled(enable);
    }

    @Override
    public int getPosition(SubItem item) {
        return mColorPaletteView.getPosition(item);
    }

    @Override
    public SubItem getSelectedColorItem() {
        return mColorPaletteView.getSelectedItem();
    }

    @Override
    public int getSelectedColorItemPosition() {
        return mColorPaletteView.getSelectedColorItemPosition();
    }

    @Override
    public void hideColorPopup() {
        Log.d(TAG, "hideColorPopup");
        // INVISIBLE, not GONE, so the popup keeps its place in the constraint layout.
        mColorStrokePopup.setVisibility(INVISIBLE);
    }

    @Override
    public void hideView() {
        // Fades out only when currently visible, so a second call does nothing. Visibility becomes
        // INVISIBLE only when the fade ends, so isVisible still returns true while the fade runs.
        if (getVisibility() == VISIBLE) {
            Animation alphaOffAnimation = AnimationUtil.getAlphaOffAnimation(
                    getResources().getInteger(R.integer.animation_duration_scene_exit),
                    new SineInOut60());
            alphaOffAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(INVISIBLE);
                }
            });

            startAnimation(alphaOffAnimation);
        }
    }

    @Override
    public boolean isColorPopupVisible() {
        return mColorStrokePopup.isVisible();
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void notifyItem(int position, boolean isChecked) {
        mColorPaletteView.notifyItem(position, isChecked);
    }

    @Override
    public void onClick(View view) {
        // Each known button id maps to one presenter handler. Any other view is ignored.
        switch (view.getId()) {
            case R.id.pen_drawer_close_button:
                mPresenter.handleCloseButtonClicked();
                break;
            case R.id.pen_drawer_done_button:
                mPresenter.handleDoneButtonClicked();
                break;
            case R.id.undo_button:
                mPresenter.handleUndoButtonClicked();
                break;
            case R.id.redo_button:
                mPresenter.handleRedoButtonClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns the presenter's answer, so the presenter decides whether a long press on undo or
        // redo is consumed. Other views return false.
        switch (view.getId()) {
            case R.id.undo_button:
                return mPresenter.handleUndoButtonLongClicked();
            case R.id.redo_button:
                return mPresenter.handleRedoButtonLongClicked();
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPenColorChanged(int position) {
        // The position argument is not used here. Only an analytics event is sent.
        SamsungAnalyticsLogUtil.sendSALog("0046");
    }

    /**
     * With true, hides the palette and pins the popup's bottom to the top of the done button using
     * the stroke-change margin. With false, shows the palette and restores the normal bottom
     * margin.
     */
    public void onStrokeChange(boolean onTouchLaunch) {
        int margin;
        int bottomAnchor;

        if (onTouchLaunch) {
            mColorPaletteView.setVisibility(INVISIBLE);
            margin = (int) getResources().getDimension(
                    R.dimen.pen_color_stroke_layout_bottom_margin_stroke_change);
            bottomAnchor = mDoneButton.getId();
        } else {
            mColorPaletteView.setVisibility(VISIBLE);
            margin = (int) getResources().getDimension(
                    R.dimen.pen_color_stroke_layout_bottom_margin);
            bottomAnchor = LayoutParams.UNSET;
        }
        // The presenter is told about the change before the popup's layout params are updated.
        mPresenter.onSeekBarTouchLayoutChange(onTouchLaunch);

        LayoutParams layoutParams = (LayoutParams) mColorStrokePopup.getLayoutParams();
        // On the false branch only the margin is reset, and bottomToTop keeps the value it was
        // last given.
        if (onTouchLaunch) {
            layoutParams.bottomToTop = bottomAnchor;
            layoutParams.bottomMargin = margin;
        } else {
            layoutParams.bottomMargin = margin;
        }
        // Reassigning the mutated params requests a new layout so the margin and anchor take
        // effect.
        mColorStrokePopup.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the drawer goes to the presenter, and its return value decides whether
        // the event is consumed.
        return mPresenter.handleTouchEvent(this, event);
    }

    @Override
    public void rotateView(float value) {
    }

    @Override
    public void scrollColorToPosition(int pos) {
        mColorStrokePopup.scrollToPosition(pos);
    }

    @Override
    public void setCameraFacing(boolean isFrontFacing) {
        mColorStrokePopup.setCameraFacing(isFrontFacing);
    }

    @Override
    public void setColorItemClickListener(ColorItemClickListener listener) {
        mColorPaletteView.setColorItemClickListener(listener);
    }

    @Override
    public void setColorItems(ArrayList<SubItem> items) {
        mColorPaletteView.addItems(items);
    }

    @Override
    public void setPresenter(PenDrawerContract.Presenter presenter) {
        // The adapter must reach the presenter before loadPenTypeItems, so the loaded items land
        // in it and getItemCount below sees them.
        this.mPresenter = presenter;

        mPresenter.setPenTypeAdapterModel(mPenTypeAdapter);
        mPresenter.setPenTypeAdapterView(mPenTypeAdapter);
        mPresenter.loadPenTypeItems();
        mSpanCount = mPenTypeAdapter.getItemCount();
        ViewGroup.LayoutParams layoutParams = mPenTypeRecyclerView.getLayoutParams();
        // When landscape mode is supported, uses a wrap-content horizontal list. Otherwise uses a
        // full-width grid with one column per pen type, so every type sits on one row and vertical
        // scrolling is turned off. The grid branch needs at least one loaded item, because
        // GridLayoutManager rejects a span count below one.
        if (Util.isLandscapeModeSupported(getContext())) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            mPenTypeRecyclerView.setLayoutParams(layoutParams);
            mPenTypeRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mPenTypeRecyclerView.setLayoutParams(layoutParams);
            mPenTypeRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), mSpanCount) {

                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }
        // Tells the list that adapter changes won't change its own size.
        mPenTypeRecyclerView.setHasFixedSize(true);

        // The color adapter belongs to the popup. The presenter gets both roles of it, then the
        // shared SubRepository instance as its color source.
        mPresenter.setColorAdapterModel(mColorStrokePopup.getColorAdapter());
        mPresenter.setColorAdapterView(mColorStrokePopup.getColorAdapter());
        mPresenter.setColorData(SubRepository.getInstance());
    }

    @Override
    public void setRedoButtonEnabled(boolean enabled) {
        mRedoButton.setEnabled(enabled);
        // Undo and redo dim to 0.4 alpha when disabled, a little lower than the done button's 0.5.
        mRedoButton.setAlpha(enabled ? 1.0f : 0.4f);
    }

    @Override
    public void setUndoButtonEnabled(boolean enabled) {
        mUndoButton.setEnabled(enabled);
        mUndoButton.setAlpha(enabled ? 1.0f : 0.4f);
    }

    @Override
    public void showColorPopup(PenItem item) {
        // Loads the colors for this pen first, then opens the popup at the pen's current stroke
        // size.
        mPresenter.loadColorItems(item);
        mColorStrokePopup.showView(item.getStrokeSize());
    }

    @Override
    public void showUndoRedoLayout(boolean visible) {
        Log.d(TAG, "showUndoRedoLayout, show: " + visible);
        mUndoRedoLayout.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    public void showView() {
        // Visible first so the fade-in can be seen. The fade starts after a delay equal to the
        // exit duration that hideView uses for its fade-out.
        setVisibility(VISIBLE);
        Animation alphaOnAnimation = AnimationUtil.getAlphaOnAnimation(
                getResources().getInteger(R.integer.animation_duration_scene_enter));
        alphaOnAnimation.setInterpolator(new SineInOut60());
        alphaOnAnimation.setStartOffset(
                getResources().getInteger(R.integer.animation_duration_scene_exit));
        startAnimation(alphaOnAnimation);

        SamsungAnalyticsLogUtil.setSAScreenId("005");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Item spacing depends on measured widths, so decorations are rebuilt only when the bounds
        // change.
        if (changed) {
            refreshPenTypeRecyclerView();
        }
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.pen_drawer_layout, this);
        mPenTypeRecyclerView = view.findViewById(R.id.pen_type_recycler_view);

        mPenTypeAdapter = new PenTypeAdapter(getContext());
        mPenTypeRecyclerView.setAdapter(mPenTypeAdapter);

        mCloseButton = view.findViewById(R.id.pen_drawer_close_button);
        mCloseButton.setOnClickListener(this);

        mDoneButton = view.findViewById(R.id.pen_drawer_done_button);
        mDoneButton.setOnClickListener(this);
        // Done, undo and redo all start disabled until the presenter enables them.
        enableDoneButton(false);

        mColorStrokePopup = view.findViewById(R.id.color_stroke_popup_layout);
        mColorStrokePopup.setPenDrawer(this);
        // Touches on the popup go to the same presenter handler as touches on the drawer itself.
        mColorStrokePopup.setOnTouchListener((touchedView, motionEvent) ->
                mPresenter.handleTouchEvent(touchedView, motionEvent));
        // Each stroke size reported by the popup is passed straight to the presenter.
        mColorStrokePopup.setEventListener(strokeSize ->
                mPresenter.handleStrokeSizeChanged(strokeSize));

        mUndoRedoLayout = view.findViewById(R.id.undo_redo_button_view_group);
        mUndoButton = view.findViewById(R.id.undo_button);
        mUndoButton.setOnClickListener(this);
        mUndoButton.setOnLongClickListener(this);

        mRedoButton = view.findViewById(R.id.redo_button);
        mRedoButton.setOnClickListener(this);
        mRedoButton.setOnLongClickListener(this);

        setUndoButtonEnabled(false);
        setRedoButtonEnabled(false);

        mColorPaletteView = view.findViewById(R.id.color_palette_view);
    }

    private void refreshPenTypeRecyclerView() {
        Log.d(TAG, "refreshPenTypeRecyclerView");
        // Clears existing decorations before adding one, so spacing is not stacked on each layout
        // pass.
        for (int i = 0; i < mPenTypeRecyclerView.getItemDecorationCount(); i++) {
            mPenTypeRecyclerView.removeItemDecorationAt(i);
        }
        // In landscape mode a fixed margin is used. In grid mode spacing is added only once the
        // first child has a measured width; otherwise this pass adds nothing and a later changed
        // layout retries.
        if (Util.isLandscapeModeSupported(getContext())) {
            mPenTypeRecyclerView.addItemDecoration(new MarginItemDecoration(
                    getResources().getDimensionPixelSize(R.dimen.pen_type_recycler_margin)));
        } else if (mPenTypeRecyclerView.getChildAt(0) != null
                && mPenTypeRecyclerView.getChildAt(0).getWidth() > 0) {
            int recyclerViewWidth = mPenTypeRecyclerView.getWidth();
            int recyclerViewChildWidth = mPenTypeRecyclerView.getChildAt(0).getWidth();
            int penTypeRecyclerViewSpace;
            if (mSpanCount > 1) {
                // Spreads the spare width over the gaps between columns. Example: width 1000,
                // child width 150, 5 columns gives (1000 - 750) / 4 = 62 (integer division drops
                // the .5). With one column there are no gaps, so the space is 0 and no division by
                // zero occurs.
                penTypeRecyclerViewSpace = (recyclerViewWidth - (recyclerViewChildWidth * mSpanCount))
                        / (mSpanCount - 1);
            } else {
                penTypeRecyclerViewSpace = 0;
            }
            mPenTypeRecyclerView.addItemDecoration(new GridSpacingItemDecoration(
                    mSpanCount,
                    penTypeRecyclerViewSpace,
                    false, false));
        }
    }
}
