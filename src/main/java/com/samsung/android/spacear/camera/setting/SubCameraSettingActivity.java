/*
 * Hosts one settings fragment, chosen by name from the "camera-parcel" bundle in the launching
 * intent, and reads the CameraSettingsImpl parcel stored in that bundle under "setting". Startup
 * finishes early in multi-window mode, when the settings parcel is absent, or when the bundle is
 * absent. Otherwise the layout is inflated, the fragment is placed into the container, and side
 * margins are sized from the screen width. Margins and landscape fullscreen are recomputed on
 * configuration changes, and Up navigation can relaunch the parent with the same bundle.
 */
package com.samsung.android.spacear.camera.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.util.Util;

public class SubCameraSettingActivity extends AppCompatActivity {
    private static final String TAG = "SubCameraSettingActivity";

    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private Toolbar mToolbar;
    private CameraSettingsImpl mCameraSettings = null;
    private PreferenceFragmentCompat mFragment;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape sets FLAG_FULLSCREEN and any other orientation clears it; margins are
        // recomputed because the screen width changes with orientation.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(attrs);
        updateListContainerMargin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Multi-window is refused before any layout work: a toast names the mode and the activity
        // finishes.
        if (isInMultiWindowMode()) {
            if (Util.isMultiWindowSplitScreen()) {
                Toast.makeText(this, getResources().getString(R.string.not_support_splitscreen),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.not_support_multiwindow,
                        getResources().getString(R.string.settings)), Toast.LENGTH_LONG).show();
            }
            finish();
            return;
        }

        Bundle bundle = getIntent().getBundleExtra("camera-parcel");
        // getCameraSettings reads the same bundle, so a missing bundle is already caught by this
        // null check before the bundle check below.
        mCameraSettings = getCameraSettings();
        if (mCameraSettings == null) {
            Log.w(TAG, "Finish. CameraSettings is null.");
            finish();
            return;
        }

        if (bundle == null) {
            Log.w(TAG, "Finish. bundle is null.");
            finish();
            return;
        }

        String fragmentName = bundle.getString("fragment_name");
        // The layout must be set before the toolbar lookups and before updateListContainerMargin,
        // which finds the container view.
        setContentView(R.layout.sub_camera_setting);
        mCollapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        mToolbar = findViewById(R.id.toolbar);

        // Only "GIF_PRIVACY_POLICY_SETTINGS" maps to a fragment; any other or missing name leaves
        // the container empty.
        if (mFragment == null && fragmentName != null) {
            mFragment = getFragment(fragmentName, bundle);
        }
        if (mFragment != null) {
            showFragment(mFragment, fragmentName);
        }
        updateListContainerMargin();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v(TAG, "BACK KEY PRESSED!");
            // Finishing on key up closes the activity in one press, instead of first popping the
            // fragment transaction that showFragment adds to the back stack.
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Entering multi-window while open shows the same kind of toast and finishes; leaving it
        // needs no action.
        if (isInMultiWindowMode) {
            if (Util.isMultiWindowSplitScreen()) {
                Toast.makeText(this, getResources().getString(R.string.not_support_splitscreen),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.not_support_multiwindow,
                        getResources().getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // With "reverse_create" set, the manifest's parent activity is started with the
                // same bundle before this one finishes; otherwise Up only finishes.
                if (getIntent().getBooleanExtra("reverse_create", false)) {
                    Bundle bundle = getIntent().getBundleExtra("camera-parcel");
                    Intent upIntent = NavUtils.getParentActivityIntent(this);
                    if (upIntent != null) {
                        upIntent.putExtra("camera-parcel", bundle);
                        startActivity(upIntent);
                    } else {
                        Log.w(TAG, "onOptionsItemSelected : the intent of parent activity is null");
                    }
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // The settings are re-read from the intent on each resume, and the activity finishes if
        // the parcel is gone.
        mCameraSettings = getCameraSettings();
        if (mCameraSettings == null) {
            Log.w(TAG, "Finish. CameraSettings is null.");
            finish();
            return;
        }
        // Keeps this screen from being shown over the lock screen.
        setShowWhenLocked(false);
    }

    public void onUserGifPrivacyPolicyAgreeClicked() {
        // Guarded because mCameraSettings stays null when startup finished early.
        if (mCameraSettings != null) {
            mCameraSettings.setGifPrivacyPolicySetting(1);
        }
    }

    protected CameraSettingsImpl getCameraSettings() {
        Bundle bundle = getIntent().getBundleExtra("camera-parcel");
        if (bundle == null) {
            Log.w(TAG, "Finish. Bundle is null.");
            return null;
        }
        // A missing "setting" entry yields null, which both callers treat as a reason to finish.
        CameraSettingsImpl cameraSettings = (CameraSettingsImpl) bundle.getParcelable("setting");
        Log.v(TAG, "CameraSettings[Parcel] given by " + cameraSettings);
        return cameraSettings;
    }

    protected void setSubCameraSettingTitle(String title) {
        // Relies on onCreate having set the layout; installing the toolbar as action bar and
        // enabling Up produces the android.R.id.home item handled in onOptionsItemSelected.
        mCollapsingToolbarLayout.setTitle(title);
        mToolbar.setTitle(title);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private PreferenceFragmentCompat getFragment(String fragmentName, Bundle bundle) {
        if ("GIF_PRIVACY_POLICY_SETTINGS".equals(fragmentName)) {
            return GifPrivacyPolicyFragment.newInstance(bundle);
        }
        return null;
    }

    private void showFragment(PreferenceFragmentCompat fragment, String fragmentTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out any fragment already in the container, tagged with the fragment name;
        // commitAllowingStateLoss lets the commit go through even after the activity state is
        // saved.
        fragmentTransaction.replace(R.id.fragment_container_layout, fragment, fragmentTag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void updateListContainerMargin() {
        FrameLayout container = findViewById(R.id.fragment_container_layout);
        // The margin is a fraction of the screen width applied to both sides and truncated to
        // whole pixels, e.g. a width of 1080 px and a fraction of 0.05 give 54 px each side; the
        // cast assumes the container sits directly in a CoordinatorLayout.
        float margin = Util.getFlexibleSpacingList(getApplicationContext());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) container.getLayoutParams();
        params.leftMargin = (int) (getResources().getDisplayMetrics().widthPixels * margin);
        params.rightMargin = (int) (getResources().getDisplayMetrics().widthPixels * margin);
        container.setLayoutParams(params);
    }
}
