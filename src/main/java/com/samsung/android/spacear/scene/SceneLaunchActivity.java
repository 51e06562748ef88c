/*
 * Shows the launch screen for one saved scene. onCreate reads the scene's fields from the
 * launching intent into a SceneItem, measures the scene folder on disk for a size label, and
 * registers a list presenter and a map presenter, each keyed by its class. Pause and resume are
 * passed on to both presenters. Back and home presses first let the map presenter handle the press
 * before the screen is left. The share menu appears only after the list presenter's share-support
 * value turns true, and onLaunchSceneLoading hands the scene id, anchor, shown name, expiry flag
 * and type to SpaceArActivity in a new task.
 */
package com.samsung.android.spacear.scene;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.scene.data.SceneItem;
import com.samsung.android.spacear.scene.ui.contract.SceneLaunchContract;
import com.samsung.android.spacear.scene.ui.contract.SceneLaunchMapContract;
import com.samsung.android.spacear.scene.ui.presenter.AbstractPresenter;
import com.samsung.android.spacear.scene.ui.presenter.SceneLaunchMapPresenter;
import com.samsung.android.spacear.scene.ui.presenter.SceneLaunchPresenter;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class SceneLaunchActivity extends AppCompatActivity
        implements View.OnApplyWindowInsetsListener {

    private static String TAG = "SceneLaunchActivity";
    /**
     * Cutout bounding rectangles from the latest insets pass, or null when the display reports no
     * cutout.
     */
    private List<Rect> mBoundingRects;
    /**
     * Presenters keyed by their own class, filled in onCreate and read through getPresenter, which
     * throws for any class not put here.
     */
    private HashMap<Class, AbstractPresenter> mPresenterMap;
    private Double mLatitude;
    private Double mLongitude;
    /**
     * Days left as passed in remainingDays (0 when absent); zero or less marks the preload as
     * expired in onLaunchSceneLoading.
     */
    private long mRemaining;
    private int mSceneType;

    private String mSceneId;
    private String mAnchorId;
    private String mSceneName;
    private String mSceneLocation;
    private String mAddress;
    private Window mWindow;
    private SceneItem mSceneItem;
    /**
     * Boxed flag that starts false and is changed only by the share-support observer;
     * onCreateOptionsMenu reads it to decide whether to inflate the share menu.
     */
    private Boolean shareSupported = false;
    /**
     * Set from outside through setIsSceneRenamed and reset in onCreate; while true, back finishes
     * the activity instead of running the default back handling.
     */
    private boolean mIsSceneRenamed = false;

    public SceneLaunchActivity() {
        mPresenterMap = new HashMap<>();
    }

    public SceneItem getSceneItem() {
        return mSceneItem;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
        Log.i(TAG, "onApplyWindowInsets");
        DisplayCutout cutout_cutout = windowInsets.getDisplayCutout();

        if (cutout_cutout != null) {
            mBoundingRects = cutout_cutout.getBoundingRects();
            for (Rect rect : mBoundingRects) {
                Log.d(TAG, "Bound rect : " + rect);
            }
        } else {
            mBoundingRects = null;
        }
        return windowInsets;
    }

    @Override
    public void onBackPressed() {
        // The map presenter gets the first chance: if onMapBackPressed returns true, the press is
        // consumed and the action bar hidden by showMap is shown again. Otherwise a renamed scene
        // finishes the activity directly, and any other case uses the default behaviour.
        SceneLaunchMapPresenter presenter = getPresenter(SceneLaunchMapPresenter.class);
        if ((presenter != null) && (presenter.onMapBackPressed())) {
            showList();
        } else {
            if (mIsSceneRenamed){
                finish();
            }else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only while shareSupported is true; invalidateOptionsMenu in the
        // observer makes this run again when the value changes.
        if (shareSupported) {
            getMenuInflater().inflate(R.menu.scene_launch_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onLaunchSceneLoading() {
        Log.v(TAG, "onLaunchCoCreation");
        // Starts the activity through the application context, which needs FLAG_ACTIVITY_NEW_TASK;
        // CLEAR_TOP closes any activities above an existing instance in that task.
        Intent startMainActivityIntent = new Intent(Intent.ACTION_MAIN);
        startMainActivityIntent.setClassName("com.samsung.android.spacear", "com.samsung.android.spacear.camera.SpaceArActivity");
        // The two flags are separate bits, so adding them gives the same value as OR-ing them.
        startMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startMainActivityIntent.putExtra("key_launch_scene_loading", true);
        startMainActivityIntent.putExtra("key_scene_id", mSceneId);
        startMainActivityIntent.putExtra("anchor_id", mAnchorId);
        // The name shown: a rename on this screen changes it, not mSceneName.
        startMainActivityIntent.putExtra("key_scene_name", ((TextView) findViewById(R.id.scene_name)).getText().toString());
        // True when remaining days are zero or negative: remainingDays 0 gives true and 3 gives
        // false.
        startMainActivityIntent.putExtra("key_preload_expiry", mRemaining > 0 ? false : true);
        startMainActivityIntent.putExtra("key_scene_type", mSceneType);
        try {
            getApplicationContext().startActivity(startMainActivityIntent);
            // Zero animations, so the switch skips the default transition.
            this.overridePendingTransition(0, 0);
        } catch (ActivityNotFoundException ex) {
            // A missing target is only logged, and this screen stays open.
            Log.e(TAG, "SpaceArActivity not found");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SceneLaunchPresenter presenter = getPresenter(SceneLaunchPresenter.class);

        switch (item.getItemId()) {
            // Home is consumed and does nothing while the name editor is visible. Otherwise it
            // goes through onBackPressed, so the map and rename rules there still apply.
            case android.R.id.home:
                if ((null != presenter) && (presenter.isEditNameVisible())) {
                    return true;
                } else {
                    onBackPressed();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public void setIsSceneRenamed(boolean isRenamed){
        mIsSceneRenamed = isRenamed;
    }

    /**
     * Re-shows the action bar hidden by showMap; it does not call the map presenter.
     */
    public void showList() {
        getSupportActionBar().show();
    }

    /**
     * Hides the action bar before asking the map presenter to show the map; showList reverses only
     * the bar change.
     */
    public void showMap() {
        getSupportActionBar().hide();
        getPresenter(SceneLaunchMapPresenter.class).showMap();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWindow = getWindow();

        // The status and navigation bar backgrounds are excluded, so only the content fades on
        // enter and exit.
        Fade fade = new Fade();
        fade.excludeTarget(android.R.id.statusBarBackground, true);
        fade.excludeTarget(android.R.id.navigationBarBackground, true);

        mWindow.setEnterTransition(fade);
        mWindow.setExitTransition(fade);
        mWindow.getDecorView().setOnApplyWindowInsetsListener(this);

        // Missing extras fall back to null strings, 0 for the coordinates and remaining days, and
        // LOCAL_SCENE for the type.
        mSceneLocation = getIntent().getStringExtra("sceneLocation");
        mSceneId = getIntent().getStringExtra("sceneID");
        mSceneName = getIntent().getStringExtra("sceneName");
        mAnchorId = getIntent().getStringExtra("anchorId");
        mLatitude = getIntent().getDoubleExtra("latitude", 0);
        mLongitude = getIntent().getDoubleExtra("longitude", 0);
        mAddress = getIntent().getStringExtra("address");
        mRemaining = getIntent().getLongExtra("remainingDays", 0);
        mSceneType = getIntent().getIntExtra("sceneType", SceneItem.LOCAL_SCENE);

        // A null scene id makes the path end in "/null". A missing folder is not a directory and
        // has length 0, so it gives "0.0 MB".
        mSceneItem = new SceneItem(mSceneId, mSceneName, mSceneLocation, mAnchorId, mLatitude, mLongitude, mAddress, mRemaining, mSceneType,
                getFolderSizeLabel(getFilesDir().getAbsolutePath() + "/" + mSceneId));

        // The layout must be set before the presenters are built, because they are handed views
        // found in it. The enter fade is held until startPostponedEnterTransition is called.
        setContentView(R.layout.scene_launch_activity);
        postponeEnterTransition();

        mPresenterMap.put(SceneLaunchPresenter.class,
                new SceneLaunchPresenter(this, (SceneLaunchContract.View) findViewById(R.id.scene_launch), getIntent()));

        mPresenterMap.put(SceneLaunchMapPresenter.class,
                new SceneLaunchMapPresenter(this,
                        (SceneLaunchMapContract.View) findViewById(R.id.scene_launch_map), getSupportFragmentManager()));

        // setDisplayHomeAsUpEnabled adds the home button that onOptionsItemSelected handles.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only a change of value invalidates the menu, so repeated equal emissions do not rebuild
        // it.
        getPresenter(SceneLaunchPresenter.class).isShareSupported().observe(this,
                (isShareSupported)-> {
                    if (!shareSupported.equals(isShareSupported)) {
                        shareSupported = isShareSupported;
                        invalidateOptionsMenu();
                    }
                }
        );
        mIsSceneRenamed = false;
        // Registers this screen's id with the analytics log util.
        SamsungAnalyticsLogUtil.setSAScreenId("002");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each presenter is paused and resumed along with the activity, in HashMap iteration
        // order, which is not fixed.
        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.resume();
        }
    }

    /**
     * Sums file lengths recursively. A null listFiles result counts as 0 bytes, and a missing path
     * has length 0.
     */
    private long getFolderSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File file : files) {
                    size += getFolderSize(file);
                }
            }
        } else {
            size = f.length();
        }
        return size;
    }

    private String getFolderSizeLabel(String path) {
        double size = getFolderSize(new File(path));
        // Bytes become MB through two divisions by 1024 and are then rounded to three decimals:
        // 1,000,000 bytes is 0.95367... MB, times 1000 rounds to 954, giving "0.954 MB".
        size = (size / 1024.0) / 1024.0;
        size = ((int) Math.round(size * 1000)) / 1000.0;
        return (size + " MB");
    }

    /**
     * Looks up a presenter by class and casts it. An unknown class, or any call before onCreate
     * fills the map, throws IllegalArgumentException rather than returning null.
     */
    private <T extends AbstractPresenter> T getPresenter(Class<T> key) throws IllegalArgumentException {

        AbstractPresenter presenter = key.cast(mPresenterMap.get(key));

        if (null == presenter) {
            throw new IllegalArgumentException("There is no presenter class");
        }

        return (T) presenter;
    }

}
