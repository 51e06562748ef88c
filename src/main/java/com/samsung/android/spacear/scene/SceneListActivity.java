/*
 * Runs the scene list screen: a map fills the window and a draggable bottom sheet over it holds
 * the scene list, own/shared tabs, a search bar, delete controls, and floating location and camera
 * buttons. onCreate wires the views and registers three presenters in a map keyed by class.
 * Lifecycle and rotation calls go to every presenter; single calls go through getPresenter. A
 * bottom sheet callback keeps the bars and buttons in step with the sheet state and snaps drags to
 * states using offset limits reset on each state change. onResume registers the update-result
 * receiver before starting the update check, and onPause removes the registrations.
 */
package com.samsung.android.spacear.scene;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.CameraDialog;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.provider.CameraOrientationEventManager;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.camera.util.AppsStubUtil;
import com.samsung.android.spacear.common.PermissionUtils;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.StandardVersionHelper;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.manager.AppUpdateCheckManager;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.common.manager.ArLocationManager;
import com.samsung.android.spacear.common.util.DialogUtil;
import com.samsung.android.spacear.common.util.Util;
import com.samsung.android.spacear.scene.data.SceneItem;
import com.samsung.android.spacear.scene.ui.adapter.SceneListTabAdapter;
import com.samsung.android.spacear.scene.ui.contract.SceneListContract;
import com.samsung.android.spacear.scene.ui.contract.SceneListMapContract;
import com.samsung.android.spacear.scene.ui.contract.SceneListPopupGuideContract;
import com.samsung.android.spacear.scene.ui.presenter.AbstractPresenter;
import com.samsung.android.spacear.scene.ui.presenter.SceneListMapPresenter;
import com.samsung.android.spacear.scene.ui.presenter.SceneListPopupGuidePresenter;
import com.samsung.android.spacear.scene.ui.presenter.SceneListPresenter;
import com.samsung.android.spacear.scene.ui.view.SceneList;
import com.samsung.android.spacear.scene.ui.view.SceneListPopupGuide;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Scene List Activity
 * If any Popup should be showed on this page, that should be handled here.
 * This activity is separated in layers by MVP pattern
 * This part is for view
 */
public class SceneListActivity extends AppCompatActivity implements View.OnClickListener,
        CameraOrientationEventManager.CameraOrientationEventListener, SceneListTabAdapter.TabItemClickListener {
    private static final String TAG = "SceneListActivity";

    /**
     * Slide offset above which the sheet counts as nearly fully open: the search bar fades in and
     * the delete bars switch to the expanded background colour.
     */
    public static final float SCENE_LIST_SLIDE_OFFSET_VALUE = 0.95f;

    private ConstraintLayout mSceneListActivity;
    private ImageButton mGlobalSettingsButton;
    private ImageButton mDeleteButton;
    private ConstraintLayout mSearchViewLayout;
    private ConstraintLayout mDeleteLayout;
    private ConstraintLayout mDeleteSelectAll;
    private ImageView mLocationButton;
    private ImageView mSearchIcon;
    private ImageView mLaunchCameraIcon;
    /**
     * Kept in a field so unRegisterLayoutListener can remove the exact instance added in
     * registerLayoutListener; null means none is registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private SearchView mSearchView;
    private SceneListContract.View sceneListView;

    private BottomSheetBehavior bottomSheetBehavior;
    private FrameLayout mBingMapLayout;
    private RecyclerView mTabView;
    private ImageView mSelectAllDelete;
    private TextView mDeleteCountText;
    /**
     * One presenter per class, filled once in onCreate; getPresenter looks entries up by the same
     * class key, so each presenter class must be put here before it is requested.
     */
    private HashMap<Class, AbstractPresenter> mPresenterMap = new HashMap<>();

    private SceneListTabAdapter mTabAdapter;

    /**
     * Drag snap thresholds used by onSlide, rewritten by updateSlideOffSetValues every time the
     * sheet settles in a new state.
     */
    private float mBSSlideOffSetUpperLimit = 0.0f;
    private float mBSSlideOffSetLowerLimit = 0.0f;
    /**
     * True while a keyboard-driven expansion is in progress; onSlide then skips its snapping so
     * the forced expansion is not pushed back, and reaching EXPANDED clears it.
     */
    private boolean mStateChangeCallFromLayoutResize = false;
    /**
     * Remembered so that reopening the sheet from COLLAPSED, where the delete bar is hidden, can
     * show the delete bar again only when delete mode is on.
     */
    private boolean mDeleteMode = false;
    /**
     * 0 is the own-scenes tab and any other value the shared tab; setActionBarTitle picks its
     * empty-list text from this.
     */
    private int mSceneListTabPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        // When the stored flag is true, or absent since the default is true, the onboarding
        // activity is started and this one finished.
        boolean onboardingVideoWatched = SharedPreferencesHelper.loadPreferences(this,
                "pref_onboarding_video_watched", true);
        if (onboardingVideoWatched) {
            Intent intent = new Intent();
            intent.setClassName(this, "com.samsung.android.spacear.scene.OnboardingActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        // Check for ROS version, SpaceAR cannot support lower than ROS 11
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            runOnUiThread(() -> Toast.makeText(SceneListActivity.this, getResources().getString(R.string.ros_version_check),
                    Toast.LENGTH_SHORT).show());
            finishAndRemoveTask();
        }

        // Sub view of this class
        setContentView(R.layout.scene_list_activity);
        mSceneListActivity = findViewById(R.id.scene_list_activity_layout);
        sceneListView = (SceneListContract.View) findViewById(R.id.scene_list);
        mBingMapLayout = findViewById(R.id.scene_list_map_for_entire_scene);
        mDeleteLayout = findViewById(R.id.delete_layout);
        // Raised above sibling views so the delete bar draws over the list when both overlap.
        mDeleteLayout.setZ(2.0f);
        mDeleteButton = findViewById(R.id.delete_button);
        mSearchViewLayout = findViewById(R.id.search_layout);
        mSearchView = findViewById(R.id.search_bar);
        mGlobalSettingsButton = findViewById(R.id.scene_list_setting_button);
        mLocationButton = findViewById(R.id.map_screen_location_icon);
        mLaunchCameraIcon = findViewById(R.id.map_screen_camera_launch_button);
        mDeleteSelectAll = findViewById(R.id.delete_select_all);
        mDeleteCountText = findViewById(R.id.delete_count_view);
        mSelectAllDelete = findViewById(R.id.select_all);
        mSearchIcon = findViewById(R.id.search_icon);
        // Tab view for the own and the shared scenes
        mTabAdapter = new SceneListTabAdapter(this, 0);
        mTabAdapter.setTabItemClickListener(this);
        mTabView = findViewById(R.id.tab_view);
        mTabView.setHasFixedSize(true);
        // Two columns, one for each tab.
        mTabView.setLayoutManager(new GridLayoutManager(this, 2));
        mTabView.setAdapter(mTabAdapter);
        mTabView.setVisibility(View.INVISIBLE);

        // Set listener to the select all button
        mSelectAllDelete.setOnClickListener(this);

        // Set listener to the location FAB
        mLocationButton.setOnClickListener(this);

        // Set hover pop-up type, tooltip and listener to the setting button
        mGlobalSettingsButton.semSetHoverPopupType(0);
        mGlobalSettingsButton.setTooltipText(mGlobalSettingsButton.getContentDescription());
        mGlobalSettingsButton.setOnClickListener(this);

        // Create presenters
        mPresenterMap.put(SceneListMapPresenter.class, new SceneListMapPresenter(this,
                (SceneListMapContract.View) findViewById(R.id.scene_list_map), getSupportFragmentManager()));
        mPresenterMap.put(SceneListPresenter.class, new SceneListPresenter(this, sceneListView));
        mPresenterMap.put(SceneListPopupGuidePresenter.class, new SceneListPopupGuidePresenter(this,
                (SceneListPopupGuideContract.View) findViewById(R.id.scene_list_popup_guide)));

        mSearchViewLayout.setAlpha(0.0f);
        mSearchIcon.setOnClickListener(this);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change refilters the list at once, so the submit callback has nothing
                // extra to do and returns false.
                if (sceneListView != null) {
                    SamsungAnalyticsLogUtil.sendSALog("0001");
                    sceneListView.filterScenes(newText);
                }
                return false;
            }
        });

        // Start Space AR to make new scenes
        mLaunchCameraIcon.setOnClickListener(v -> {
            launchSpaceArActivity();
            SamsungAnalyticsLogUtil.sendSALog("0006");
        });

        mDeleteButton.setOnClickListener(this);

        // Set and specify bottom sheet behavior, initial state should be HALF_EXPANDED
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.scene_list));
        // The offset limits and tab view visibility are set to match the initial state here,
        // because no state callback exists yet to set them.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        updateSlideOffSetValues(BottomSheetBehavior.STATE_HALF_EXPANDED);
        mTabView.setVisibility(View.VISIBLE);
        // Half-expanded is only honoured by the sheet when fit-to-contents is off, so this must
        // stay false for the 0.52 ratio below to apply.
        bottomSheetBehavior.setFitToContents(false);
        bottomSheetBehavior.setHalfExpandedRatio(0.52f);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Forwards the new state to the list view and the map presenter first, then
                // adjusts this activity's own views.
                sceneListView.bottomSheetState(newState);
                getPresenter(SceneListMapPresenter.class).onMapClick();

                int searchViewVisibility = View.VISIBLE;
                // The search bar is hidden only when collapsed; every other state, including
                // dragging and settling, leaves it visible.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    searchViewVisibility = View.GONE;
                }
                mSearchViewLayout.setVisibility(searchViewVisibility);

                updateSlideOffSetValues(newState);

                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        mTabView.setVisibility(View.GONE);
                        mDeleteLayout.setVisibility(View.GONE);
                        // Each button's target y is the map height minus its bottom margin and its
                        // size, so its bottom edge sits that margin above the map bottom;
                        // collapsed uses a smaller margin than the open states, letting the
                        // buttons drop lower when the sheet is out of the way.
                        mLocationButton.animate().setDuration(150).x(mLocationButton.getX()).y(
                                mBingMapLayout.getMeasuredHeight()
                                        - ((int) getResources().getDimension(R.dimen.scene_list_only_maps_current_location_margin)
                                        + (int) getResources().getDimension(R.dimen.scene_list_current_location_height)))
                                .start();
                        mLaunchCameraIcon.animate().setDuration(150).x(mLaunchCameraIcon.getX()).y(
                                mBingMapLayout.getMeasuredHeight()
                                        - ((int) getResources().getDimension(R.dimen.map_screen_camera_launch_button_bottom)
                                        + (int) getResources().getDimension(R.dimen.map_screen_camera_launch_button_width)))
                                .start();
                        break;
                    case BottomSheetBehavior.STATE_HALF_EXPANDED:
                    case BottomSheetBehavior.STATE_EXPANDED:
                        mLocationButton.animate().setDuration(150).x(mLocationButton.getX()).y(
                                mBingMapLayout.getMeasuredHeight()
                                        - ((int) getResources().getDimension(R.dimen.scene_list_current_location_margin)
                                        + (int) getResources().getDimension(R.dimen.scene_list_current_location_height)))
                                .start();
                        mLaunchCameraIcon.animate().setDuration(150).x(mLaunchCameraIcon.getX()).y(
                                mBingMapLayout.getMeasuredHeight()
                                        - ((int) getResources().getDimension(R.dimen.map_screen_camera_launch_button_margin)
                                        + (int) getResources().getDimension(R.dimen.map_screen_camera_launch_button_width)))
                                .start();
                        mTabView.setVisibility(View.VISIBLE);
                        // The delete bar is hidden when collapsing, so it is restored only if
                        // delete mode is still on.
                        if (mDeleteMode) {
                            mDeleteLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                sceneListView.bottomSheetSlide(slideOffset);
                // Alpha follows the offset only above 0.95, so at 0.97 the bar is 97% opaque and
                // at 0.9 it is fully transparent.
                mSearchViewLayout.setAlpha(slideOffset > SCENE_LIST_SLIDE_OFFSET_VALUE ? slideOffset : 0.0f);
                mDeleteSelectAll.setBackgroundColor(getResources().getColor(
                        slideOffset > SCENE_LIST_SLIDE_OFFSET_VALUE ? R.color.scene_list_bg_expanded : R.color.about_page_background_color));
                mDeleteLayout.setBackgroundColor(getResources().getColor(
                        slideOffset > SCENE_LIST_SLIDE_OFFSET_VALUE ? R.color.scene_list_bg_expanded : R.color.about_page_background_color));

                // Snaps a user drag to a state from the current limits. From HALF_EXPANDED (0.45
                // to 0.6): offset 0.7 expands, 0.5 stays half expanded, 0.4 collapses. Skipped
                // while a keyboard-driven expansion is under way.
                if (!mStateChangeCallFromLayoutResize) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_DRAGGING) {
                        if (slideOffset >= mBSSlideOffSetUpperLimit) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        } else if (slideOffset > mBSSlideOffSetLowerLimit && slideOffset < mBSSlideOffSetUpperLimit) {
                            mTabView.setVisibility(View.VISIBLE);
                            if (mDeleteMode) {
                                mDeleteLayout.setVisibility(View.VISIBLE);
                            }
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                        } else if (slideOffset <= mBSSlideOffSetLowerLimit) {
                            mTabView.setVisibility(View.GONE);
                            mDeleteLayout.setVisibility(View.GONE);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                }
            }
        });
        // Drops any focus the search view took during setup so the keyboard is not raised on
        // launch.
        mSearchView.clearFocus();

        // Get country code from Samsung Accounts
        AppsStubUtil.getCountryCodeFromSA(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult : requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Only request code 1000 with RESULT_OK reloads the list; other results and cancellations
        // are ignored.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            // Refresh the scene list
            getPresenter(SceneListPresenter.class).refreshSceneList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");

        // Without the runtime permissions none of the registrations below run; onPause still makes
        // its matching calls, and unRegisterLayoutListener does nothing when no listener is set.
        if (!PermissionUtils.checkRuntimePermission(this, false)) {
            return;
        }

        // The flag stays true until onUserMicrosoftPrivacyPolicyAgreeClicked stores false, so the
        // dialog reappears on each resume until the user agrees.
        if (SharedPreferencesHelper.loadPreferences(this,
                "microsoft_privacy_policy", true)) {
            showCameraDialog(CameraContext.DialogId.MICROSOFT_PRIVACY_POLICY);
        }

        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.resume();
        }

        // Registered before startUpdateCheck so that a completion broadcast from the check already
        // has a receiver.
        ArLocalBroadcastManager.register(this, mLocalBroadcastReceiver, new IntentFilter(
                "camera.action.UPDATE_CHECK_COMPLETED"));

        ArLocationManager.getInstance(this).setLocationRequest();
        CameraOrientationEventManager.getInstance(this).registerListener(this);

        registerLayoutListener();
        setActionBarTitle();
        startUpdateCheck();
        // Runs on every resume, comparing the installed version with the last version recorded in
        // preferences.
        checkForcedUpdate();

        SamsungAnalyticsLogUtil.setSAScreenId("001");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");

        // Undoes the onResume registrations so no callbacks reach the activity while it is paused.
        ArLocalBroadcastManager.unregister(this, mLocalBroadcastReceiver);

        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.pause();
        }

        CameraOrientationEventManager.getInstance(this).unregisterListener(this);

        unRegisterLayoutListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");

        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.destroy();
        }
        // Dropped so the destroyed layout is no longer referenced from this instance.
        mSceneListActivity = null;
    }

    @Override
    public void onBackPressed() {
        // Back button in delete mode - leave delete mode
        if (mDeleteLayout.getVisibility() == View.VISIBLE) {
            ((SceneList) sceneListView).setDeleteMode(false);
            showNewSceneButton(true);
            return;
        }

        if (mSearchView.getQuery().length() > 0) {
            // Back button on search mode - clear the query
            mSearchView.setQuery("", true);
            mSearchView.clearFocus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCameraOrientationChanged(int orientation) {
        Log.d(TAG, "OrientationListener - Orientation : " + orientation);

        // The view is turned opposite to the device: 90 maps to -90 and 270 to 90; 180 and any
        // other value leave the views unchanged.
        switch (orientation) {
            case 0:
                rotateView(0);
                break;
            case 90:
                rotateView(-90);
                break;
            case 270:
                rotateView(90);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scene_list_setting_button:
                SamsungAnalyticsLogUtil.sendSALog("0002");
                handleSettingButtonClick();
                break;
            case R.id.map_screen_location_icon:
                getPresenter(SceneListMapPresenter.class).handleLocationButtonClicked();
                break;
            case R.id.search_icon:
                mSearchView.requestFocus();
                showKeyboard();
                break;
            case R.id.delete_button:
                sceneListView.onDeleteSceneClicked();
                break;
            case R.id.select_all:
                // selectAllForDelete reports whether everything is now selected, and the icon
                // shows the checked or unchecked drawable to match.
                boolean isSelectAllDeleteScene = sceneListView.selectAllForDelete();
                mSelectAllDelete.setImageDrawable(getResources().getDrawable(
                        isSelectAllDeleteScene ? R.drawable.delete_select : R.drawable.delete_default));
                break;
        }
    }

    @Override
    public void onTabItemClicked(int position) {
        // Stored before switching so a later setActionBarTitle picks the right empty-list text for
        // this tab.
        mSceneListTabPosition = position;
        sceneListView.sceneTabSwitch(mSceneListTabPosition);
    }

    public void onMapSceneItemTap(SceneItem item) {
        // A tap on a map pin is handled like a tap on the same scene in the list, passing no view
        // and true.
        getPresenter(SceneListPresenter.class).onSceneItemClicked(item, null, true);
    }

    /**
     * The delete dialog's answer: true deletes the selected scenes, false leaves delete mode.
     */
    public void deleteDialogClickListener(boolean delete) {
        getPresenter(SceneListPresenter.class).confirmDelete(delete);
    }

    /**
     * Reloads the map pins after scenes were deleted.
     */
    public void updateMapList() {
        // Posted to the UI thread so it can be called from a background thread that finished
        // deleting.
        runOnUiThread(() -> getPresenter(SceneListMapPresenter.class).init());
    }

    public void onUserMicrosoftPrivacyPolicyAgreeClicked() {
        // Storing false stops onResume from showing the privacy dialog again.
        SharedPreferencesHelper.savePreferences(this,
                "microsoft_privacy_policy", false);

        // The two guides are requested in this order: the pre-created scene guide, then the new
        // scene guide.
        getPresenter(SceneListPopupGuidePresenter.class).launchPopUp(SceneListPopupGuide.POPUP_GUIDE_PRE_CREATED_SCENE);
        getPresenter(SceneListPopupGuidePresenter.class).launchPopUp(SceneListPopupGuide.POPUP_GUIDE_NEW_SCENE);
    }

    public void registerLayoutListener() {
        // Infers the keyboard from the visible frame: keypadHeight is the root height minus the
        // visible bottom minus the margin. With, say, root 2400, visible bottom 1500 and margin 50
        // it is 850, above 50, so the keyboard is treated as shown and a half-expanded or
        // collapsed sheet is fully expanded; with visible bottom 2400 it is -50 and the search
        // view loses focus.
        mGlobalLayoutListener = () -> {
            Rect r = new Rect();
            View contentView = mSceneListActivity;
            contentView.getWindowVisibleDisplayFrame(r);
            int mainViewBottom = r.bottom;
            int keypadHeight = (int) (contentView.getRootView().getHeight() - mainViewBottom - getResources().getDimension(R.dimen.import_media_bottom_margin));
            if (keypadHeight > getResources().getDimension(R.dimen.import_media_bottom_margin)) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED
                        || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Set before setState so onSlide does not snap the sheet back while it
                    // animates to EXPANDED.
                    mStateChangeCallFromLayoutResize = true;
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            } else {
                mSearchView.clearFocus();
            }
        };
        mSceneListActivity.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    public void setActionBarTitle() {
        // The title counts the items currently in the list; zero gets a tab-specific empty text,
        // and any other count a plural string, e.g. 3 gives the quantity form for 3 with 3
        // inserted.
        int numOfItems = ((SceneList) sceneListView).getSceneListSize();
        String title;
        if (mSceneListTabPosition == 0) {
            if (numOfItems == 0) {
                title = getResources().getString(R.string.scene_no_items_title);
            } else {
                title = getResources().getQuantityString(R.plurals.scene_count, numOfItems, numOfItems);
            }
        } else {
            if (numOfItems == 0) {
                title = getResources().getString(R.string.scene_no_items_title_shared);
            } else {
                title = getResources().getQuantityString(R.plurals.scene_count, numOfItems, numOfItems);
            }
        }
        sceneListView.setSceneTitle(title);
    }

    public void setActiveTab(boolean enable) {
        mTabAdapter.setTabActive(enable);
    }

    public void showKeyboard() {
        if (mSearchView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggles the soft input only when it is not already shown, so a second call does not
            // close it.
            if (!isKeyboardOpened()) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // When the platform configuration flag reads 1 the keyboard is hidden by toggling;
        // otherwise it is hidden against the search view's window token; either way the search
        // view loses focus.
        boolean isKeyboardAvailable = isMobileKeyboardAvailable();
        if (isKeyboardOpened()) {
            if (isKeyboardAvailable) {
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,
                        0);
            } else {
                inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
            mSearchView.clearFocus();
        }
    }

    public boolean isKeyboardOpened() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing input method service counts as no keyboard shown.
        return inputMethodManager != null && inputMethodManager.semIsInputMethodShown();
    }

    public boolean isMobileKeyboardAvailable() {
        return getResources().getConfiguration().semMobileKeyboardCovered == 1;
    }

    public void setDeleteMode(boolean mode) {
        mDeleteMode = mode;

        if (mode) {
            mDeleteSelectAll.setVisibility(View.VISIBLE);
            // Leaving delete mode hides the select-all bar with GONE but the delete bar with
            // INVISIBLE.
            mDeleteLayout.setVisibility(View.VISIBLE);
        } else {
            mDeleteSelectAll.setVisibility(View.GONE);
            mDeleteLayout.setVisibility(View.INVISIBLE);
        }

        SceneListMapPresenter presenter = getPresenter(SceneListMapPresenter.class);
        if (presenter != null) {
            // The new-scene camera button is shown only outside delete mode, and the map presenter
            // gets the same mode.
            showNewSceneButton(!mode);
            presenter.setDeleteMode(mode);
        }
    }

    public void handleDeleteViewVisibility(List<SceneItem> deleteItems, int numberOfSceneListSize) {
        if (deleteItems != null) {
            // The select-all icon is checked when the selection equals the list size minus the
            // preloaded scenes: 10 items with 2 preloaded and 8 selected shows it checked, and 7
            // selected does not.
            mSelectAllDelete.setImageDrawable(getResources().getDrawable(
                    deleteItems.size() == (numberOfSceneListSize -
                            getPresenter(SceneListPresenter.class).getPreloadSceneCount())
                            ? R.drawable.delete_select : R.drawable.delete_default));
        }

        updateDeleteSceneCount();
    }

    public void updateDeleteSceneCount() {
        mDeleteCountText.setText(getResources().getString(R.string.scene_selected,
                sceneListView.getDeleteSelectCount()));
        // With nothing selected the delete button is disabled and drawn at half opacity.
        if (sceneListView.getDeleteSelectCount() > 0) {
            mDeleteButton.setEnabled(true);
            mDeleteButton.setAlpha(1.0f);
        } else {
            mDeleteButton.setEnabled(false);
            mDeleteButton.setAlpha(0.5f);
        }
    }

    public void unRegisterLayoutListener() {
        // Null-checked so repeated calls, or a call when onResume returned early, do nothing.
        if (mGlobalLayoutListener != null) {
            mSceneListActivity.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            mGlobalLayoutListener = null;
        }
    }

    public FrameLayout getMapLayout() {
        return mBingMapLayout;
    }

    public void showCameraDialog(CameraContext.DialogId dialogId, String title, String message) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The dialog id's ordinal is the fragment tag, so an earlier dialog with the same id is
        // dismissed first and at most one per id stays on screen.
        DialogFragment pre_frag = (DialogFragment)
                getSupportFragmentManager().findFragmentByTag(Integer.toString(dialogId.ordinal()));
        if (pre_frag != null) {
            pre_frag.dismissAllowingStateLoss();
        }
        DialogFragment frag = CameraDialog.newInstance(dialogId, title, message);
        // FragmentTransaction.commit throws IllegalStateException once the activity state is
        // saved; the dialog is then skipped and only logged.
        try {
            frag.show(transaction, Integer.toString(dialogId.ordinal()));
        } catch (IllegalStateException e) {
            Log.e(TAG, "showCameraDialog : " + e.toString());
        }
    }

    /**
     * Same as the three-argument form, but the dialog is built from its id alone.
     */
    public void showCameraDialog(CameraContext.DialogId dialogId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        DialogFragment prev_frag = (DialogFragment)
                getSupportFragmentManager().findFragmentByTag(Integer.toString(dialogId.ordinal()));
        if (prev_frag != null) {
            prev_frag.dismissAllowingStateLoss();
        }

        DialogFragment frag = CameraDialog.newInstance(dialogId);
        try {
            frag.show(transaction, Integer.toString(dialogId.ordinal()));
        } catch (IllegalStateException e) {
            Log.e(TAG, "showCameraDialog : " + e.toString());
        }
    }

    public AppCompatActivity getActivity() {
        return this;
    }

    private void checkForcedUpdate() {
        int currentVersionCode = Integer.parseInt(AppsStubUtil.getVersionCode(this, getPackageName()));
        // The stored version defaults to the current one, so with nothing stored the versions
        // match and the update badge preference is set to false; otherwise StandardVersionHelper
        // decides whether the update dialog is shown.
        int lastVersionCode = SharedPreferencesHelper.loadPreferences(this,
                "pref_last_app_version_from_stub", currentVersionCode);
        Log.d(TAG, "checkForcedUpdate, currentVersionCode: " + currentVersionCode + ", " + lastVersionCode);

        if (currentVersionCode == lastVersionCode) {
            SharedPreferencesHelper.savePreferences(getApplicationContext(),
                    "pref_update_badge_enabled", false);
        } else {
            if (StandardVersionHelper.isUpdateRequired(currentVersionCode, lastVersionCode)) {
                showUpdateRequiredDialog();
            }
        }
    }

    private <T extends AbstractPresenter> T getPresenter(Class<T> caller) throws IllegalArgumentException {
        // A class that was never put into mPresenterMap yields null and so an
        // IllegalArgumentException rather than a null result.
        T createdPresenter = caller.cast(mPresenterMap.get(caller));
        if (createdPresenter == null) {
            throw new IllegalArgumentException("There is no presenter class");
        }
        return createdPresenter;
    }

    private void handleSettingButtonClick() {
        Log.d(TAG, "handleSettingButtonClick");

        final Intent settings = new Intent();
        // Settings are opened through the AR camera activity with a flag telling it the request
        // came from the settings button.
        settings.setClassName(this,
                "com.samsung.android.spacear.camera.SpaceArActivity");
        settings.putExtra("fromApplicationSettings", true);
        settings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(settings);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Activity is not found");
        }
        mSearchView.clearFocus();
    }

    private void rotateView(float degree) {
        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.rotateView(degree);
        }
        // Only the settings button is rotated here; the presenters rotate their own views.
        AnimationUtil.rotationAnimation(mGlobalSettingsButton, degree);
    }

    private void showNewSceneButton(boolean show) {
        mLaunchCameraIcon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void launchSpaceArActivity() {
        Log.v(TAG, "Launch Space AR activity");

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.samsung.android.spacear",
                "com.samsung.android.spacear.camera.SpaceArActivity");
        intent.putExtra("key_launch_back_pressed", true);
        // NEW_TASK with CLEAR_TOP and a zero transition so the camera opens in its own task
        // without an animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
            overridePendingTransition(0, 0);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "SpaceArActivity not found");
        }
    }

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive [" + action + "]");

            // Only the update-completed action is handled, and the dialog appears only when the
            // broadcast carries app_update_required set to true.
            if (action.equals("camera.action.UPDATE_CHECK_COMPLETED")) {
                if (intent.getBooleanExtra("app_update_required", false)) {
                    showUpdateRequiredDialog();
                }
            }
        }
    };

    private void showUpdateRequiredDialog() {
        Log.v(TAG, "showUpdateRequiredDialog");

        // Choosing update opens the app store deep link; cancel, dismissing by outside touch, or
        // back all finish the activity, so the list cannot be used past this dialog without
        // updating.
        AlertDialog updateRequiredDialog = DialogUtil.createAlertDialog(
                this,
                getResources().getString(R.string.stub_update_dialog_title, getString(R.string.app_name)),
                getResources().getString(R.string.stub_update_dialog_available_msg, getString(R.string.app_name)),
                (d, which) -> Util.openGalaxyAppsDeepLink(this),
                (d, which) -> finish(),
                R.string.update,
                android.R.string.cancel);

        updateRequiredDialog.setOnCancelListener(d -> finish());
        updateRequiredDialog.setOnKeyListener((d, keyCode, event) -> {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                updateRequiredDialog.dismiss();
                finish();
            }
            // Returns false so the key event still reaches the dialog's default handling after
            // finish has been requested.
            return false;
        });

        updateRequiredDialog.show();
    }

    private synchronized void startUpdateCheck() {
        // Nothing is checked until network use is agreed, and even then AppUpdateCheckManager
        // decides whether enough time has passed to start a new check.
        if (!Util.isNetworkPermissionEnabled(this)) {
            Log.v(TAG, "startUpdateCheck - User has not yet agreed to use the data");
        } else {
            Log.v(TAG, "startUpdateCheck - User has agreed to use the data");
            if (AppUpdateCheckManager.getInstance(this).checkTimeForAppUpdate(this)) {
                AppUpdateCheckManager.getInstance(this).startUpdateCheckTask();
            }
        }
    }

    public long getFolderSize(File file) {
        long size = 0;
        // Recursive: directories sum their children, and a directory whose listing returns null
        // adds 0; a path that does not exist is not a directory and File.length returns 0 for it.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += getFolderSize(child);
                }
            }
        } else {
            size = file.length();
        }
        return size;
    }

    public String getFolderSizeLabel(String folderPath) {
        double size = (double) getFolderSize(new File(folderPath));
        // Rounds to three decimals in mebibytes: 1,572,864 bytes is 1.5 MB, times 1000 is 1500,
        // rounded and divided by 1000.0 gives "1.5 MB".
        return (int) Math.round(size / (1024 * 1024) * 1000) / 1000.0 + " MB";
    }

    private void updateSlideOffSetValues(int newState) {
        // Collapsed uses 0.05 to 0.55, half expanded 0.45 to 0.6, and expanded 0.45 to 0.95, so a
        // drag from the top must fall to 0.95 or lower before onSlide reacts; dragging and
        // settling leave the limits unchanged.
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            mBSSlideOffSetLowerLimit = 0.05f;
            mBSSlideOffSetUpperLimit = 0.55f;
        } else if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            mBSSlideOffSetLowerLimit = 0.45f;
            mBSSlideOffSetUpperLimit = 0.6f;
        } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
            // Reaching EXPANDED ends any keyboard-driven expansion, so onSlide snapping resumes.
            mStateChangeCallFromLayoutResize = false;
            mBSSlideOffSetLowerLimit = 0.45f;
            mBSSlideOffSetUpperLimit = 0.95f;
        }
    }

    public void onClickBottomSheetOpenButton() {
        // Cycles collapsed or expanded to half expanded and half expanded to collapsed; dragging,
        // settling or hidden states are left alone.
        switch (bottomSheetBehavior.getState()) {
            case BottomSheetBehavior.STATE_COLLAPSED:
            case BottomSheetBehavior.STATE_EXPANDED:
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                break;
            case BottomSheetBehavior.STATE_HALF_EXPANDED:
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            default:
                break;
        }
    }
}
