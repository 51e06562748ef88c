/*
 * Camera drawing-tool bar: a horizontal list built from DrawingToolContent.ITEMS next to undo and
 * redo buttons. Clicks and long clicks on the buttons go to the presenter. setPresenter also hands
 * the adapter over as both the model and the view, which lets the presenter drive the list.
 * Showing fades the bar in after a delay equal to the exit duration, and hiding fades it out
 * before making it invisible.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.DrawingToolListContract;
import com.samsung.android.spacear.camera.plugin.DrawingToolContent;
import com.samsung.android.spacear.camera.ui.adapter.DrawingToolListAdapter;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.common.util.Util;
import com.samsung.android.view.animation.SineInOut60;

public class DrawingToolList extends RelativeLayout
        implements DrawingToolListContract.View, View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "DrawingToolList";

    private DrawingToolListContract.Presenter mPresenter;
    private DrawingToolListAdapter mAdapter;
    private RecyclerView mDrawingToolRecyclerView;
    private View mUndoRedoLayout;
    private ImageButton mUndoButton;
    private ImageButton mRedoButton;

    public DrawingToolList(Context context) {
        this(context, null);
    }

    public DrawingToolList(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    @Override
    public void hideView() {
        // Already hidden bars skip the animation, so repeated hide calls do not replay the fade.
        if (getVisibility() == VISIBLE) {
            int duration = getResources().getInteger(R.integer.animation_duration_scene_exit);
            Animation alphaOffAnimation = AnimationUtil.getAlphaOffAnimation(duration,
                    new SineInOut60());

            alphaOffAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A view animation does not change the view's real state, so without this the
                    // bar would reappear once the fade ends. INVISIBLE keeps the bar's layout
                    // space.
                    DrawingToolList.this.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            startAnimation(alphaOffAnimation);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.undo_button:
                mPresenter.handleUndoButtonClicked();
                break;

            case R.id.redo_button:
                mPresenter.handleRedoButtonClicked();
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        boolean consume = false;
        switch (view.getId()) {
            case R.id.undo_button:
                // Returns whatever the presenter returns. Other ids return false, which lets the
                // platform treat the press as unhandled so the normal click can still fire.
                consume = mPresenter.handleUndoButtonLongClicked();
                break;

            case R.id.redo_button:
                consume = mPresenter.handleRedoButtonLongClicked();
                break;
        }
        return consume;
    }

    @Override
    public void refreshListPosition(boolean isTopOfBottomPanel) {
        // Assumes the parent is a ConstraintLayout; any other parent makes this cast throw.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) getLayoutParams();

        // Above the bottom panel, the bar is raised by an extra camera_mode_selector_height on top
        // of the two base margins.
        if (isTopOfBottomPanel) {
            layoutParams.bottomMargin = (int) (getResources().getDimension(R.dimen.camera_mode_selector_margin_bottom)
                    + getResources().getDimension(R.dimen.drawing_tool_layout_bottom_margin) + getResources().getDimension(R.dimen.camera_mode_selector_height));
        } else {
            layoutParams.bottomMargin = (int) (getResources().getDimension(R.dimen.camera_mode_selector_margin_bottom)
                    + getResources().getDimension(R.dimen.drawing_tool_layout_bottom_margin));
        }

        setLayoutParams(layoutParams);
    }

    @Override
    public void rotateView(float degree) {
        // On devices that support landscape, the items are not counter-rotated.
        if (Util.isLandscapeModeSupported(getContext())) {
            return;
        }

        mAdapter.rotateViews(degree);
    }

    @Override
    public void setPresenter(DrawingToolListContract.Presenter presenter) {
        mPresenter = presenter;
        // The adapter is created in the constructor, so it is available when the presenter is
        // attached.
        mPresenter.setAdapterModel(mAdapter);
        mPresenter.setAdapterView(mAdapter);
    }

    @Override
    public void setRedoButtonEnabled(boolean isEnabled) {
        mRedoButton.setEnabled(isEnabled);
        // A disabled button is drawn at 40% opacity, and an enabled one at full opacity.
        mRedoButton.setAlpha(isEnabled ? 1.0f : 0.4f);
    }

    @Override
    public void setUndoButtonEnabled(boolean isEnabled) {
        mUndoButton.setEnabled(isEnabled);
        mUndoButton.setAlpha(isEnabled ? 1.0f : 0.4f);
    }

    @Override
    public void showUndoRedo(boolean isUndoRedo) {
        // INVISIBLE instead of GONE keeps the surrounding layout from shifting when undo and redo
        // are hidden.
        mUndoRedoLayout.setVisibility(isUndoRedo ? VISIBLE : INVISIBLE);
    }

    @Override
    public void showView() {
        // Made visible first so the fade-in is drawn. The start offset delays the fade-in by the
        // exit duration.
        setVisibility(VISIBLE);
        Animation alphaOnAnimation = AnimationUtil.getAlphaOnAnimation(getResources().getInteger(R.integer.animation_duration_scene_enter));
        alphaOnAnimation.setInterpolator(new SineInOut60());
        alphaOnAnimation.setStartOffset(getResources().getInteger(R.integer.animation_duration_scene_exit));
        startAnimation(alphaOnAnimation);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.drawing_tool_list_view, this);
        mDrawingToolRecyclerView = view.findViewById(R.id.drawing_tool_recycler_view);
        mAdapter = new DrawingToolListAdapter(DrawingToolContent.ITEMS);

        mDrawingToolRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // A fixed size lets the list skip relayout of itself when adapter contents change.
        mDrawingToolRecyclerView.setHasFixedSize(true);
        mDrawingToolRecyclerView.setAdapter(mAdapter);
        mDrawingToolRecyclerView.addItemDecoration(new ContentsItemDecoration());

        mUndoRedoLayout = view.findViewById(R.id.undo_redo_main_screen_layout);
        mUndoButton = view.findViewById(R.id.undo_button);
        mUndoButton.setOnClickListener(this);
        mUndoButton.setOnLongClickListener(this);
        mRedoButton = view.findViewById(R.id.redo_button);
        mRedoButton.setOnClickListener(this);
        mRedoButton.setOnLongClickListener(this);
    }

    /**
     * When landscape is supported the margin goes on the top and bottom edges, otherwise on the
     * left and right edges.
     */
    private class ContentsItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            final int margin = (int) getResources().getDimension(R.dimen.drawing_tool_item_side_margin);

            if (Util.isLandscapeModeSupported(getContext())) {
                outRect.set(0, margin, 0, margin);
            } else {
                outRect.set(margin, 0, margin, 0);
            }
        }
    }
}
