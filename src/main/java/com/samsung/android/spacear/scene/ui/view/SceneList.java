/*
 * Shows scenes in a bottom sheet panel and passes user actions on to a presenter and to the
 * hosting SceneListActivity. Scene lists come back from the presenter through onMySceneListDone
 * and onSceneItemDeleted, which replace the adapter's items and refresh the list. Sort clicks, and
 * filter callbacks that re-run them, save the chosen option under "preference_sort" and ask the
 * presenter to reorder the adapter's current list. mTab and mSortType are shared state between
 * these paths. setPresenter must run before any method that uses mPresenter, and the view's
 * context must be a SceneListActivity, because several methods cast it to one.
 */
package com.samsung.android.spacear.scene.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.scene.SceneListActivity;
import com.samsung.android.spacear.scene.data.SceneItem;
import com.samsung.android.spacear.scene.ui.adapter.SceneListSortAdapter;
import com.samsung.android.spacear.scene.ui.contract.SceneListContract;
import com.samsung.android.spacear.scene.ui.interfaces.SceneItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A custom view component that shows the scene list in a bottom sheet panel.
 *
 * The bottom sheet panel contains a recycler view for showing scenes. Each view
 * item represents a scene. User can click on a scene to open it.
 *
 * The header lets the user switch between My Scene and Shared Scene view
 * and open a drop down list to choose the sort order of the scenes.
 */
public class SceneList extends ConstraintLayout implements SceneListContract.View,
        SceneItemClickListener, View.OnClickListener, SceneListSortAdapter.SortItemClickListener,
        View.OnTouchListener, SceneListAdapter.OnFilterSceneListener {

    /**
     * Tag for the log lines written in onMySceneListDone and onSortItemClicked.
     */
    private static final String TAG = SceneList.class.getSimpleName();

    /**
     * Stays null until setPresenter is called, so sort clicks, tab switches, deletes and item
     * clicks before then throw NullPointerException.
     */
    private SceneListContract.Presenter mPresenter;

    /**
     * Position of the selected sort option. It is loaded from preferences in initView (default 0),
     * then changed and saved again in onSortItemClicked.
     */
    private int mSortType;

    private float mScaleFactor = 1.f;
    private float mPreviousFactor = 0.f;
    private boolean mScaleUp = true; // defines if the scale up or down

    /**
     * One list serves both tabs; sceneTabSwitch only changes which scene list it is fed.
     */
    private RecyclerView mMySceneRecyclerView;
    /**
     * Horizontal list of sort options; it starts GONE and is toggled by the drop-down arrow.
     */
    private RecyclerView mSortView;
    private ConstraintLayout mSharedSceneLayout;
    private TextView mTextView;
    private ImageView mSceneListButton;

    private SceneListAdapter mSceneListAdapter;
    private ProgressBar mProgressBar;

    private View mHorizontalLine;
    private ImageView mDropDown;

    private ConstraintLayout mSceneListSlideLayout;
    /**
     * Decides in handleSharedSceneListVisibility whether the shared tab shows scenes or the
     * sign-in layout; starts false.
     */
    private boolean mSignInSuccess = false;

    private ConstraintLayout mSignInLayout;
    private Button mContinueSignIn;
    /**
     * 0 is the My Scene tab. setProgressBarVisible(false) checks for exactly 1 to restore the
     * shared-scene layout.
     */
    private int mTab = 0;

    /**
     * Both constructors call initView, so the view is ready whether it is built in code or
     * inflated from XML.
     */
    public SceneList(Context context) {
        super(context);
        initView();
    }

    /**
     * Same setup as the single-argument constructor, used when the view is inflated from XML.
     */
    public SceneList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Update UI when bottom sheet state changes, i.e. showing bottom sheet peek height,
     * expanded, collapsed, dragging, settling, and so on.
     *
     * @param state the given new state of bottom sheet
     */
    @Override
    public void bottomSheetState(final int state) {
        // States other than expanded and collapsed leave the rotation as it was, so the arrow
        // keeps its last direction while the sheet is dragging or settling.
        switch (state) {
            case BottomSheetBehavior.STATE_EXPANDED:
                mSceneListButton.setRotation(180);
                break;
            case BottomSheetBehavior.STATE_COLLAPSED:
                mSceneListButton.setRotation(0);
                break;
        }
    }

    /**
     * Update the UI when bottom sheet is being dragged (and released) to whether to show
     * the header line and drop down sort menu or not.
     *
     * @param slideOffset slide range is [-1, 1], slideOffset > 0 indicates sliding upward
     */
    @Override
    public void bottomSheetSlide(final float slideOffset) {
        // Only a nearly fully raised sheet shows the header line and arrow; for example 0.97 shows
        // them and 0.5 hides them. Both branches pass true, which hides the sort list.
        if (slideOffset > 0.95f) {
            mHorizontalLine.setVisibility(VISIBLE);
            mDropDown.setVisibility(VISIBLE);
            setSortViewVisible(true);
            mSceneListSlideLayout.setBackground(getResources().getDrawable(
                    R.drawable.scene_list_background_expanded));
        } else {
            mSceneListSlideLayout.setBackground(getResources().getDrawable(
                    R.drawable.scene_list_background));
            mHorizontalLine.setVisibility(INVISIBLE);
            mDropDown.setVisibility(INVISIBLE);
            setSortViewVisible(true);
        }
    }

    @Override
    public void filterSceneCallBack() {
        // Re-applies the current sort after the adapter has filtered, so filtered results keep the
        // chosen order.
        onSortItemClicked(mSortType);
    }

    @Override
    public void filterScenes(String query) {
        // The adapter is built in initView; the check guards against calls that arrive before
        // that.
        if (mSceneListAdapter != null) {
            mSceneListAdapter.setFilter(query);
        }
    }

    @Override
    public int getDeleteSelectCount() {
        // A null selection counts as 0 selected scenes.
        return (mSceneListAdapter.getSelectedScene() != null) ?
                mSceneListAdapter.getSelectedScene().size() : 0;
    }

    public int getSceneListSize() {
        return mSceneListAdapter.getItemCount();
    }

    @Override
    public int getSortType() {
        return mSortType;
    }

    @Override
    public void handleDeleteViewVisibility() {
        // The activity gets both the selection and the total count to decide how the delete UI
        // looks.
        List<SceneItem> selectedScene = mSceneListAdapter.getSelectedScene();
        int itemCounts = mSceneListAdapter.getItemCount();
        ((SceneListActivity) getContext()).handleDeleteViewVisibility(selectedScene, itemCounts);
    }

    @Override
    public void initView() {
        // Passing this as the root attaches the layout to this view, so root and this find the
        // same children.
        View root = inflate(getContext(), R.layout.scene_list_layout, this);
        // Restores the last sort option, or 0 when none was saved.
        mSortType = SharedPreferencesHelper
                .loadPreferences(getContext(), "preference_sort", 0);
        mProgressBar = findViewById(R.id.scene_list_progress_bar);
        mSceneListSlideLayout = root.findViewById(R.id.scene_list_full_layout);
        mSceneListSlideLayout.setOnTouchListener(this);
        mMySceneRecyclerView = root.findViewById(R.id.my_scene_list_recycler_view);
        mSceneListButton = root.findViewById(R.id.open_scene_list_panel);

        // sharedScenes UI
        mSharedSceneLayout = root.findViewById(R.id.shared_scenes);
        mSignInLayout = root.findViewById(R.id.signin_layout);
        mContinueSignIn = root.findViewById(R.id.continue_signin);

        SceneListSortAdapter sceneListSortAdapter
                = new SceneListSortAdapter(getContext(), mSortType);
        sceneListSortAdapter.setSortItemClickListener(this);
        mSortView = root.findViewById(R.id.sort_view);
        // Keeps the horizontal sort list from passing its scrolling to nested-scrolling parents.
        ViewCompat.setNestedScrollingEnabled(mSortView, false);
        mTextView = root.findViewById(R.id.scene_count_text);

        mHorizontalLine = root.findViewById(R.id.border_view);
        mDropDown = root.findViewById(R.id.sort_dropdown);
        mDropDown.setOnClickListener(this);
        // Rotation 0 matches the hidden sort list; setSortViewVisible uses 180 for shown.
        mDropDown.setRotation(0);

        mSortView.setAdapter(sceneListSortAdapter);
        mSortView.setHasFixedSize(true);
        mSortView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mSortView.setVisibility(GONE);

        // Starts empty; scenes arrive later through onMySceneListDone.
        mSceneListAdapter = new SceneListAdapter(getContext(), new ArrayList<>());
        mSceneListAdapter.setFilterCallbackListener(this);
        // Stable ids require the adapter's getItemId to return the same id for the same scene
        // across updates.
        mSceneListAdapter.setHasStableIds(true);
        mSceneListAdapter.setSceneItemClickListener(this);
        mMySceneRecyclerView.setAdapter(mSceneListAdapter);
        mMySceneRecyclerView.setHasFixedSize(true);
        mMySceneRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mSceneListButton.setOnClickListener(this);
        mContinueSignIn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sort_dropdown:
                // Works as a toggle: a visible list passes true and is hidden, a hidden list
                // passes false and is shown with the animation.
                boolean disable = mSortView.getVisibility() == VISIBLE;
                setSortViewVisible(disable);
                break;
            case R.id.open_scene_list_panel:
                ((SceneListActivity) getContext()).onClickBottomSheetOpenButton();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeleteSceneClicked() {
        // Nothing is sent to the presenter when no selection list exists.
        if (mSceneListAdapter != null && mSceneListAdapter.getSelectedScene() != null) {
            mPresenter.onDeleteSceneClicked(mSceneListAdapter.getSelectedScene());
        }
    }

    @Override
    public void onMySceneListDone(final List<SceneItem> sceneItems) {
        Log.v(TAG, "onMySceneListDone");
        // Replaces all items and redraws the whole list rather than diffing.
        mSceneListAdapter.updateItems(sceneItems);
        mSceneListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSceneDownloadClicked(SceneItem sceneItem) {
        Toast.makeText(getContext(), "To be implemented", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSceneItemClicked(SceneItem sceneItem, ImageView img, Bitmap sceneBitmap) {
        // The shared-element transition is keyed by the image's transition name; requireNonNull
        // throws if the image has none.
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat
                .makeSceneTransitionAnimation((Activity) getContext(), img,
                        Objects.requireNonNull(ViewCompat.getTransitionName(img)));
        mPresenter.onSceneItemClicked(sceneItem, optionsCompat, false);
        SamsungAnalyticsLogUtil.sendSALog("0004");
    }

    @Override
    public void onSceneItemDeleted(List<SceneItem> sceneList) {
        mSceneListAdapter.updateItems(sceneList);
        mSceneListAdapter.notifyDataSetChanged();
        // Deleting ends delete mode in both the adapter and the activity.
        setDeleteMode(false);
        mSceneListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSortItemClicked(int position) {
        Log.d(TAG, "onSortItemClicked, position: " + position);
        // Steps run in order: store the position, let the presenter reorder the adapter's current
        // list, save the choice, then redraw.
        mSortType = position;
        mPresenter.sceneListOrder(position, mSceneListAdapter.getUpdateSceneList());
        SharedPreferencesHelper.savePreferences(getContext(), "preference_sort", mSortType);
        mSceneListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ((SceneListActivity) getContext()).hideKeyboard();
        // Returning false lets the touch go on to other handlers after the keyboard is hidden.
        return false;
    }

    @Override
    public void sceneTabSwitch(int tab) {
        mTab = tab;
        // Tab 0 loads list 0 directly. Other tabs load list 2 through runOnUiThread, which runs at
        // once when already on the UI thread.
        if (tab == 0) {
            mSharedSceneLayout.setVisibility(GONE);
            onMySceneListDone(mPresenter.getSceneList(0));
            mMySceneRecyclerView.setVisibility(VISIBLE);
        } else {
            ((SceneListActivity) getContext()).getActivity()
                    .runOnUiThread(() -> onMySceneListDone(
                            mPresenter.getSceneList(2)));
            // While the sign-in check is running, only the progress bar shows. A later
            // setProgressBarVisible(false) with mTab 1 applies the sign-in visibility.
            if (mPresenter.getSignInStatusCheckStart()) {
                setProgressBarVisible(true);
            } else {
                mSharedSceneLayout.setVisibility(VISIBLE);
                mMySceneRecyclerView.setVisibility(GONE);
                handleSharedSceneListVisibility();
            }
        }

    }

    @Override
    public boolean selectAllForDelete() {
        // Returns the adapter's result for selecting every scene.
        return mSceneListAdapter.selectAllScene();
    }

    @Override
    public void setDeleteMode(boolean isDeleteMode) {
        // Only switching off reaches the adapter here; passing true leaves the adapter's mode as
        // it is and only tells the activity.
        if (!isDeleteMode) {
            mSceneListAdapter.setDeleteMode(isDeleteMode);
        }
        // Any change of delete mode hides the sort list.
        setSortViewVisible(true);
        ((SceneListActivity) getContext()).setDeleteMode(isDeleteMode);
    }

    @Override
    public void setPresenter(SceneListContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        // Tabs are made inactive while loading and active again when the bar is hidden.
        if (visible) {
            mMySceneRecyclerView.setVisibility(INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            ((SceneListActivity) getContext()).setActiveTab(false);
        } else {
            mProgressBar.setVisibility(GONE);
            // Tab 1 returns to the signed-in or sign-in view; any other tab just shows the list
            // again.
            if (mTab == 1) {
                handleSharedSceneListVisibility();
            } else {
                mMySceneRecyclerView.setVisibility(View.VISIBLE);
            }
            ((SceneListActivity) getContext()).setActiveTab(true);
        }
    }

    @Override
    public void setSceneTitle(String title) {
        mTextView.setText(title);
    }

    /**
     * Hides the sort view when {@code disable} is true, otherwise shows it with an animation.
     *
     * @param disable true to hide the sort view
     */
    public void setSortViewVisible(boolean disable) {
        // A true value means hide; the arrow rotation follows the list (0 hidden, 180 shown).
        if (disable) {
            mDropDown.setRotation(0);
            mSortView.setVisibility(GONE);
        } else {
            // The enter animation starts before the list becomes visible.
            Animation activityEnterAnim
                    = AnimationUtils.loadAnimation(getContext(), R.anim.activity_enter);
            mSortView.startAnimation(activityEnterAnim);
            mDropDown.setRotation(180);
            mSortView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void showView() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hideView() {
    }

    /**
     * Shows the scene list when signed in, otherwise the sign-in layout.
     */
    private void handleSharedSceneListVisibility() {
        // The same recycler view shows shared scenes once sign-in has succeeded; otherwise the
        // sign-in prompt replaces it.
        if (mSignInSuccess) {
            mMySceneRecyclerView.setVisibility(VISIBLE);
            mSignInLayout.setVisibility(GONE);
        } else {
            mMySceneRecyclerView.setVisibility(GONE);
            mSignInLayout.setVisibility(VISIBLE);
        }
    }

}
