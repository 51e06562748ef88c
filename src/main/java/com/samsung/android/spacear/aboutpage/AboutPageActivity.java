/*
 * Shows an about screen: the app version, an update check with a retry path, and links to
 * open-source licenses and third-party privacy pages. The activity sets up the toolbar and window
 * flags and hosts one fragment, which it swaps for a fresh instance on configuration changes. The
 * fragment reaches back to the activity for the connectivity manager and for the data-usage
 * decision. An update check runs from onResume through startUpdateCheck into
 * AppUpdateCheckManager, and results come in on a local broadcast that the fragment receives only
 * while resumed. mCheckingStatus is the shared state: onPause cancels a running check and resets
 * it, so the next onResume starts a new one.
 */
package com.samsung.android.spacear.aboutpage;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.samsung.android.camera.feature.Feature;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.manager.AppUpdateCheckManager;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.common.util.Util;

import java.util.Objects;

/**
 * Owns the toolbar, the fullscreen flag and the ConnectivityManager that the fragment reads on
 * every click; the fragment's content lives in the nested AboutCameraFragment.
 */
public class AboutPageActivity extends AppCompatActivity {
    private static final String TAG = "AboutPageActivity";

    private static final String CALLER_TYPE = "CallerType";
    private static final String DIRECT_CALL = "directcall";
    private static final String TYPE = "type";
    private static final String GUID = "GUID";
    /**
     * Bundle key that the fragment's onCreate reads to restore mCheckingStatus, falling back to -2
     * (not started) when the key is absent.
     */
    private static final String KEY_CHECKING_STATUS = "status";

    /**
     * Current fragment instance; onConfigurationChanged replaces it with a new object, so no other
     * reference to the old one should be kept.
     */
    private AboutCameraFragment mAboutCameraFragment;
    /**
     * Set in onCreate and handed to the fragment through getConnectivityManager, so it is null
     * until onCreate has run.
     */
    private ConnectivityManager mConnectivityManager;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideStatusBarForLandscape(newConfig.orientation);

        if (mAboutCameraFragment.isAdded()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(mAboutCameraFragment);
            mAboutCameraFragment = new AboutCameraFragment();
            fragmentTransaction.replace(R.id.listContainer, mAboutCameraFragment);
            fragmentTransaction.commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the app info item and asks for it to sit in the toolbar when there is room,
        // instead of in the overflow menu.
        getMenuInflater().inflate(R.menu.about_app_info, menu);
        menu.findItem(R.id.app_info_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (the Up arrow) finishes the activity and the app info item opens the system details
        // page; both cases still fall through to super, whose result is returned.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.app_info_menu:
                // The component is built from this package and from the class name exactly as
                // getLocalClassName returns it.
                startAppInfoComponent(getPackageName(), getLocalClassName());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every bar layer (collapsing toolbar, toolbar, app bar) gets the same background color
        // and a null title, so the about page shows one flat header with only the Up button.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera_setting_root);
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(null);
        collapsingToolbar.setBackgroundColor(
                getColor(R.color.about_page_background_color));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(null);
        toolbar.setBackgroundColor(
                getColor(R.color.about_page_background_color));
        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.setBackgroundColor(getColor(R.color.about_page_background_color));

        // The fragment is placed before the connectivity manager is fetched; this is fine because
        // the fragment reads the manager only on click, after creation has finished.
        mAboutCameraFragment = new AboutCameraFragment();
        getSupportFragmentManager().beginTransaction().replace(
                R.id.listContainer, mAboutCameraFragment)
                .commit();
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onConfigurationChanged covers only live rotations, so the flag is also applied here for
        // the orientation the activity starts or returns in.
        hideStatusBarForLandscape(getResources().getConfiguration().orientation);
    }

    // The data usage dialog is only needed in China until the user has allowed network access
    boolean isNeedShowDataUsageDialog(Context context) {
        boolean isNeedShow = false;
        // Feature.COUNTRY_CHINA is a build-time constant; outside that case the dialog is never
        // needed.
        boolean isChinaCountry = Feature.COUNTRY_CHINA;
        if (isChinaCountry
                && !SharedPreferencesHelper.loadPreferences(context, "pref_network_permission_enabled", false)) {
            isNeedShow = true;
        }
        Log.d(TAG, "isNeedShowDataUsageDialog = " + isNeedShow);
        return isNeedShow;
    }

    private ConnectivityManager getConnectivityManager() {
        return mConnectivityManager;
    }

    private void hideStatusBarForLandscape(int orientation) {
        // Tablets keep the status bar in every orientation.
        if (Feature.DEVICE_TABLET) {
            return;
        }
        // Same bit as WindowManager.LayoutParams.FLAG_FULLSCREEN. For example, flags 0x100 become
        // 0x500 in landscape and go back to 0x100 in portrait, and other bits are untouched.
        final int FLAG_FULLSCREEN = 0x00000400;
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {// ORIENTATION_LANDSCAPE is 2
            attrs.flags |= FLAG_FULLSCREEN;
        } else {
            attrs.flags &= (~FLAG_FULLSCREEN);
        }
        // Changing the copied attributes has no effect until they are written back with
        // setAttributes.
        getWindow().setAttributes(attrs);
    }

    private void startAppInfoComponent(String packageName, String componentName) {
        // Opens the system app-details screen for the component under the current user; if the
        // LauncherApps service is unavailable it returns and nothing happens.
        LauncherApps laMgr = (LauncherApps) this.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (laMgr == null) {
            return;
        }
        ComponentName componentNameApk = new ComponentName(packageName, componentName);
        UserHandle user = Process.myUserHandle();
        laMgr.startAppDetailsActivity(componentNameApk, user, null, null);
    }

    /**
     * Public static with a no-argument constructor so the framework can recreate it; it reaches
     * the host through mActivity, which is set in onCreate.
     */
    public static class AboutCameraFragment extends Fragment {
        /**
         * Cast from getActivity in onCreate, so the fragment works only inside AboutPageActivity;
         * views and clicks use it afterwards.
         */
        private AboutPageActivity mActivity;
        private View mFragmentView;
        private TextView mUpdateAvailableText;
        private Button mUpdateButton;
        private ProgressBar mProgressBar;
        /**
         * The last network-error toast, kept so a new one cancels it instead of queueing behind
         * it.
         */
        private Toast mToast;

        /**
         * These four link buttons are null until onCreateView assigns them.
         */
        public TextView mOpenSourceButton = null;
        public TextView mGiphyPolicyButton = null;
        public TextView mTenorPolicyButton = null;
        public TextView mMicrosoftPolicyButton = null;

        // -2: not started, -1: checking, 2: update available, 3: check failed
        private int mCheckingStatus = -2;
        /**
         * Kept so showUsingDataDialog does not stack a second dialog and so onDestroy can dismiss
         * it before the window goes away.
         */
        private AlertDialog mWarningDialog = null;

        public AboutCameraFragment() {
            Log.v(TAG, "AboutCameraFragment");
        }

        /**
         * One listener for all five buttons, dispatching on view id. Network state is read on
         * every click, even for the plain link buttons; getActiveNetworkInfo returns null when
         * there is no active network, and that case counts as offline below.
         */
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                int viewId = views.getId();
                NetworkInfo mNetInfo = mActivity.getConnectivityManager().getActiveNetworkInfo();
                switch (viewId) {
                    case R.id.about_page_button_open_source:
                        startOpenSourceActivity();
                        break;
                    case R.id.about_page_giphy_privacy_policy:
                        startGiphyPrivacyPolicy();
                        break;
                    case R.id.about_page_microsoft_privacy_policy:
                        startMicrosoftPrivacyPolicy();
                        break;
                    case R.id.about_page_update_button:
                        // Status 3 means the button is labelled retry, so a click re-runs the
                        // check instead of opening the store.
                        if (mCheckingStatus == 3) {
                            if (mNetInfo != null && mNetInfo.isConnected()) {
                                // Resetting to -2 is required because startUpdateCheck starts a
                                // task only from -2. The label returns from retry to update, the
                                // button hides, and the result text gives way to the progress bar
                                // until the next result.
                                mCheckingStatus = -2;
                                mUpdateButton.setVisibility(View.INVISIBLE);
                                mUpdateButton.setText(R.string.update);
                                resetUpdateButtonWidth();
                                updateCheckingUiVisibility(false);
                                startUpdateCheck();
                            } else {
                                showNetworkErrorToast();
                            }
                        } else {
                            // open galaxy store
                            if (mNetInfo != null && mNetInfo.isConnected()) {
                                // Any other status means an update was offered. Clearing the badge
                                // preference marks the update as seen before the store is opened.
                                Context context = requireContext();
                                SharedPreferencesHelper.savePreferences(context,
                                        "pref_update_badge_enabled", false);
                                Util.openGalaxyAppsDeepLink(context);
                            }else{
                                showNetworkErrorToast();
                                // Offline on the store path moves the page into the failed state,
                                // so the same button turns into retry.
                                onUpdateCheckCompleted(3);
                            }
                        }
                        break;
                    case R.id.about_page_tenor_privacy_policy:
                        startTenorPrivacyPolicy();
                        break;
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // If the host is not AboutPageActivity, this cast throws.
            mActivity = (AboutPageActivity) getActivity();
            if (savedInstanceState != null) {
                // A restored 2 or 3 keeps startUpdateCheck in onResume from launching another
                // check, since it starts only from -2.
                mCheckingStatus = savedInstanceState.getInt(KEY_CHECKING_STATUS, -2);
            }

        }

        @Override
        public View onCreateView(
                @NonNull LayoutInflater inflater,
                @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {
            // Sizes come from the screen: button widths are screen width times a fraction
            // resource, and spacer heights are screen height times a fraction resource.
            // getFraction with base 1 returns the plain fraction; for example, a 1080-pixel-wide
            // screen with a fraction of 0.6 gives a 648-pixel button.
            mFragmentView = inflater.inflate(R.layout.about_page_layout, container, false);
            mUpdateAvailableText = mFragmentView.findViewById(R.id.about_page_available);
            mUpdateButton = mFragmentView.findViewById(R.id.about_page_update_button);
            TextView version = mFragmentView.findViewById(R.id.about_page_version);
            mProgressBar = mFragmentView.findViewById(R.id.about_progress);

            // The version line is the formatted versionName, or the format with an empty string
            // when the package lookup fails.
            version.setText(getString(R.string.version_name, getVersionName(mActivity.getPackageName())));

            mUpdateButton.setWidth((int) (getResources().getDisplayMetrics().widthPixels
                    * getResources().getFraction(R.fraction.about_page_button_min_width, 1, 1)));
            mUpdateButton.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels
                    * getResources().getFraction(R.fraction.about_page_button_max_width, 1, 1)));

            View top_empty_view = mFragmentView.findViewById(R.id.top_empty_view);
            View mid_empty_view = mFragmentView.findViewById(R.id.mid_empty_view);
            top_empty_view.getLayoutParams().height = (int) (getResources().getDisplayMetrics().
                    heightPixels * getResources().getFraction(R.fraction.about_page_top_margin, 1, 1));
            mid_empty_view.getLayoutParams().height = (int) (getResources().getDisplayMetrics().
                    heightPixels * getResources().getFraction(R.fraction.about_page_mid_margin, 1, 1));
            View bottom_empty_view = mFragmentView.findViewById(R.id.bottom_empty_view);
            // The bottom spacer exists only in some layout variants, so it is resized only when
            // present.
            if (bottom_empty_view != null){
                bottom_empty_view.getLayoutParams().height = (int) (getResources().getDisplayMetrics().
                        heightPixels * getResources().getFraction(R.fraction.about_page_bottom_margin, 1, 1));
            }


            mOpenSourceButton = mFragmentView.findViewById(R.id.about_page_button_open_source);
            mOpenSourceButton.setWidth((int) (getResources().getDisplayMetrics().widthPixels
                    * getResources().getFraction(R.fraction.about_page_button_min_width, 1, 1)));
            mOpenSourceButton.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels
                    * getResources().getFraction(R.fraction.about_page_button_max_width, 1, 1)));
            mOpenSourceButton.setFocusable(true);
            mTenorPolicyButton = mFragmentView.findViewById(R.id.about_page_tenor_privacy_policy);
            mTenorPolicyButton.setWidth((int) (getResources().getDisplayMetrics().widthPixels
                    * getResources().getFraction(R.fraction.about_page_button_min_width, 1, 1)));
            mTenorPolicyButton.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels
                    * getResources().getFraction(R.fraction.about_page_button_max_width, 1, 1)));
            mTenorPolicyButton.setFocusable(true);
            mMicrosoftPolicyButton = mFragmentView.findViewById(R
                    .id.about_page_microsoft_privacy_policy);
            mMicrosoftPolicyButton.setWidth((int) (getResources().getDisplayMetrics().widthPixels
                    * getResources().getFraction(R.fraction.about_page_button_min_width, 1, 1)));
            mMicrosoftPolicyButton.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels
                    * getResources().getFraction(R.fraction.about_page_button_max_width, 1, 1)));
            mMicrosoftPolicyButton.setFocusable(true);
            mGiphyPolicyButton = mFragmentView.findViewById(R.id.about_page_giphy_privacy_policy);
            mGiphyPolicyButton.setWidth((int) (getResources().getDisplayMetrics().widthPixels
                    * getResources().getFraction(R.fraction.about_page_button_min_width, 1, 1)));
            mGiphyPolicyButton.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels
                    * getResources().getFraction(R.fraction.about_page_button_max_width, 1, 1)));
            mGiphyPolicyButton.setFocusable(true);
            // Listeners are attached after all buttons are found, and resetUpdateButtonWidth then
            // narrows the widths if the screen is in landscape.
            mUpdateButton.setOnClickListener(mOnClickListener);
            mOpenSourceButton.setOnClickListener(mOnClickListener);
            mGiphyPolicyButton.setOnClickListener(mOnClickListener);
            mMicrosoftPolicyButton.setOnClickListener(mOnClickListener);
            mTenorPolicyButton.setOnClickListener(mOnClickListener);
            resetUpdateButtonWidth();
            return mFragmentView;
        }

        @Override
        public void onDestroy() {
            // Cancels any pending check so no result is delivered after teardown, and dismisses
            // the dialog so its window is not left attached to a destroyed activity.
            Log.v(TAG, "onDestroy");
            AppUpdateCheckManager.getInstance(getContext()).cancelUpdateCheckTask();
            if (mWarningDialog != null) {
                mWarningDialog.dismiss();
                mWarningDialog = null;
            }
            super.onDestroy();
        }

        @Override
        public void onPause() {
            super.onPause();
            // The receiver is off while paused, so a result arriving then would be lost; that is
            // why a running check is cancelled and reset below.
            ArLocalBroadcastManager.unregister(getContext(), mLocalBroadcastReceiver);
            // A check still running is cancelled and marked not started, so onResume begins a new one.
            if (mCheckingStatus == -1) {
                AppUpdateCheckManager.getInstance(getContext()).cancelUpdateCheckTask();
                mCheckingStatus = -2;
            }
        }

        @Override
        public void onResume() {
            Log.v(TAG, "onResume");
            super.onResume();
            // Registered before startUpdateCheck so a check that finishes quickly still reaches
            // the receiver.
            ArLocalBroadcastManager.register(getContext(), mLocalBroadcastReceiver,
                    new IntentFilter("camera.action.UPDATE_CHECK_COMPLETED"));

            startUpdateCheck();
        }

        private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Log.v(TAG, "onReceive [" + action + "]");
                if ("camera.action.UPDATE_CHECK_COMPLETED".equals(action)) {
                    // A missing extra gives 0, which onUpdateCheckCompleted treats through its
                    // default branch as up to date.
                    final int update_check_result =
                            intent.getIntExtra("update_check_result", 0);
                    onUpdateCheckCompleted(update_check_result);
                }
            }
        };

        /**
         * Stores the result and swaps the progress bar for the result text. Status 2 shows the
         * button with its current label, status 3 relabels it retry, and any other value hides it
         * and reports up to date. The dialog's deny and cancel paths and the offline store click
         * also call this with 3. Widths are recomputed at the end because the button's visibility
         * may have changed.
         */
        public void onUpdateCheckCompleted(int result) {
            Log.d(TAG, "## onUpdateCheckCompleted : " + result);
            mCheckingStatus = result;
            updateCheckingUiVisibility(true);

            switch (mCheckingStatus) {
                case 2:
                    mUpdateAvailableText.setText(getString(R.string.new_version_is_available));
                    mUpdateButton.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    mUpdateAvailableText.setText(getString(R.string.unable_to_check_for_updates));
                    mUpdateButton.setText(getString(R.string.retry_button));
                    mUpdateButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    mUpdateAvailableText.setText(getString(R.string.your_application_is_up_to_date));
                    mUpdateButton.setVisibility(View.INVISIBLE);
                    break;
            }
            resetUpdateButtonWidth();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        private String getVersionName(String packageName) {
            String outString;
            PackageInfo packageInfo;
            try {
                // NameNotFoundException yields an empty string instead of propagating.
                PackageManager packageManager = mActivity.getPackageManager();
                packageInfo = packageManager.getPackageInfo(packageName, 0);
                outString = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException NameNotFound) {
                outString = "";
            }
            return outString;
        }

        private void resetUpdateButtonWidth() {
            // In landscape the width range is halved; for example, a 2400-pixel width with a
            // fraction of 0.5 gives 600 pixels. The update button is resized only while visible,
            // and only the open source button is resized alongside it. In portrait only the posted
            // step below runs.
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                if (mUpdateButton.getVisibility() == View.VISIBLE) {
                    mUpdateButton.setWidth((int) (getResources().getDisplayMetrics().widthPixels
                            * 0.5 * getResources().getFraction(
                            R.fraction.about_page_button_min_width, 1, 1)));
                    mUpdateButton.setMaxWidth((int) (getResources().
                            getDisplayMetrics().widthPixels * 0.5
                            * getResources().getFraction(R.fraction.about_page_button_max_width, 1,
                            1)));
                }
                mOpenSourceButton.setWidth((int) (getResources().getDisplayMetrics().widthPixels
                        * 0.5 * getResources().getFraction(
                        R.fraction.about_page_button_min_width, 1, 1)));
                mOpenSourceButton.setMaxWidth((int) (getResources().
                        getDisplayMetrics().widthPixels * 0.5
                        * getResources().getFraction(R.fraction.about_page_button_max_width, 1, 1)));
            }
            LinearLayout buttonsLayout = mFragmentView.findViewById(R.id.about_page_buttons_layout);

            // Fix the open source button to its laid-out width
            buttonsLayout.post(() -> {
                int width = mOpenSourceButton.getWidth();
                mOpenSourceButton.setWidth(width);
            });
        }

        private void showNetworkErrorToast() {
            // Cancels the previous toast so repeated offline clicks show one message.
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(mActivity,
                    getString(R.string.no_network_connection_error),
                    Toast.LENGTH_LONG);
            mToast.show();
        }

        private void showUsingDataDialog() {
            // startUpdateCheck runs on every onResume while permission is missing, so an
            // already-showing dialog is kept instead of opening a second one.
            if (mWarningDialog != null && mWarningDialog.isShowing()) {
                return;
            }
            mWarningDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setMessage(getString(R.string.using_data_warning_dialog_body,
                            getString(R.string.app_name)))
                    .setPositiveButton(R.string.using_data_warning_dialog_button_allow,
                            (di, i) -> {
                                // Allow stores the permission and starts the task directly, not
                                // through startUpdateCheck, so mCheckingStatus keeps its current
                                // value. The context check skips this if the fragment was detached
                                // while the dialog was open.
                                mProgressBar.setVisibility(View.VISIBLE);
                                Context context = getContext();
                                if (context != null) {
                                    SharedPreferencesHelper.savePreferences(
                                            context,
                                            "pref_network_permission_enabled",
                                            true);
                                    AppUpdateCheckManager
                                            .getInstance(Objects.requireNonNull(getContext()))
                                            .startUpdateCheckTask();
                                }
                            })
                    .setNegativeButton(R.string.using_data_warning_dialog_button_deny,
                            (di, i) -> {
                                // Deny and a cancel by back or outside tap both lead to the failed
                                // state, so the button offers retry. Retry goes through
                                // startUpdateCheck, which shows this dialog again while the
                                // permission is still false.
                                onUpdateCheckCompleted(3);

                            })
                    .setOnCancelListener(
                            (di) -> {
                                onUpdateCheckCompleted(3);

                            })
                    .create();
            mWarningDialog.show();
        }

        private void startGiphyPrivacyPolicy() {
            Log.v(TAG, "startGiphyPrivacyPolicy");
            // Opens the external privacy page with a VIEW intent; if no app can handle it, the
            // failure is only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://giphy.com/privacy"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Error while launching Giphy license url. " + e.getMessage());
            }
        }


        private void startMicrosoftPrivacyPolicy() {
            Log.v(TAG, "startMicrosoftPrivacyPolicy");
            // Same pattern as the Giphy link: a VIEW intent to the external page, with a missing
            // handler only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://privacy.microsoft.com/en-us/privacystatement"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Error while launching Microsoft license url. " + e.getMessage());
            }
        }

        // start the Open Source Page
        private void startOpenSourceActivity() {
            // Explicit intent to the license screen inside this app.
            Intent intent = new Intent();
            intent.setClass(mActivity, OpenSourceLicenseActivity.class);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
            }
        }

        private void startTenorPrivacyPolicy() {
            Log.v(TAG, "startTenorPrivacyPolicy");
            // Same VIEW-intent pattern; ActivityNotFoundException is caught and logged.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://tenor.com/legal-privacy"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Error while launching Tenor license url. " + e.getMessage());
            }
        }
        /**
         * start checking update
         */
        private synchronized void startUpdateCheck() {
            // network usage dialog
            if (mActivity.isNeedShowDataUsageDialog(getContext())) {
                // While network use is not yet allowed, the progress bar is hidden and the dialog
                // decides what happens next: Allow starts the check, and deny or cancel reports a
                // failure.
                mProgressBar.setVisibility(View.GONE);
                showUsingDataDialog();
            } else {
                Log.v(TAG, "startUpdateCheck : mCheckingStatus = " + mCheckingStatus);
                // Only the not-started state launches a task, and it is marked -1 first. Repeated
                // onResume calls or clicks during a running or finished check therefore start
                // nothing new; for example, after status 2 a later onResume leaves the result as
                // it is.
                if (mCheckingStatus == -2) {
                    mCheckingStatus = -1;
                    mProgressBar.setVisibility(View.VISIBLE);
                    AppUpdateCheckManager.getInstance(getContext()).startUpdateCheckTask();
                }
            }
        }

        private void updateCheckingUiVisibility(boolean isCompleted) {
            // The progress bar and the result text are shown one at a time; INVISIBLE keeps the
            // text's space so the layout does not jump when the two swap.
            mProgressBar.setVisibility(isCompleted ? View.GONE : View.VISIBLE);
            mUpdateAvailableText.setVisibility(isCompleted ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
