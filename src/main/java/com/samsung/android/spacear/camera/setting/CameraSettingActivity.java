/*
 * Hosts the camera settings screen. It refuses to run in multi-window or split-screen mode, reads
 * the camera settings object passed in the launching intent, and places a
 * PreferenceSettingFragment in the list container. Location requests loop through the location
 * settings client, onActivityResult and onResume before reaching the fragment's location tag. Two
 * receivers, registered in onCreate and removed in onDestroy, close the screen when another camera
 * starts, switch storage when an SD card is mounted or removed, and refresh the about badge.
 * mIsStartSubActivity blocks a second sub screen launch until the next onResume.
 */
package com.samsung.android.spacear.camera.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.samsung.android.camera.feature.Feature;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.aboutpage.AboutPageActivity;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.util.StorageUtils;
import com.samsung.android.spacear.common.Constants;
import com.samsung.android.spacear.common.PermissionUtils;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.common.util.Util;

import java.util.HashMap;
import java.util.Map;

public class CameraSettingActivity extends AppCompatActivity {

    protected static final String TAG = "CameraSettingActivity";

    /**
     * Name of the GIF privacy policy sub screen; used both as the chooser map key and as the
     * fragment_name extra handed to that screen.
     */
    protected static final String GIF_PRIVACY_POLICY_SETTINGS = "GIF_PRIVACY_POLICY_SETTINGS";

    private PreferenceSettingFragment mPreferenceFragment;

    private LocationManager mLocationManager;

    /**
     * Set when a location permission result asks for the GPS EULA dialog; onResume shows the
     * dialog and clears the flag.
     */
    private boolean mNeedToShowLocationDialog = false;
    /**
     * True when launched with the fromApplicationSettings extra; only then does onResume re-check
     * multi-window mode.
     */
    private boolean mIsFromApplicationSettings = false;
    // prevent start sub activity again by double touch or retry
    private boolean mIsStartSubActivity = false;
    /**
     * Settings object read from the launch intent; onCreate finishes the activity when it is null,
     * so receivers and sub screens only ever see a successfully read object.
     */
    private CameraSettingsImpl mCameraSettings = null;

    /**
     * Maps a sub screen name to the activity class that hosts it; filled by initActivityChooser in
     * onCreate, so lookups before that return null.
     */
    private final Map<String, Class> mActivityChooserGetterMap = new HashMap<>();

    /**
     * Both provider checks create the LocationManager lazily on first use, so they can be called
     * before any other location code.
     */
    public boolean isNetworkProviderEnabled() {
        initializeLocationManager();
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isProviderEnabled() {
        initializeLocationManager();
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Keeps the full-screen flag in step with orientation when a configuration change is delivered
     * to the running activity instead of recreating it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        hideStatusBarForLandscape(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");

        // Multi-window is rejected before anything else is set up; the toast names split-screen
        // separately from other multi-window modes.
        if (isInMultiWindowMode()) {
            if (Util.isMultiWindowSplitScreen()) {
                Toast.makeText(this, getResources().getString(R.string.not_support_splitscreen), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.not_support_multiwindow,
                        getResources().getString(R.string.settings)), Toast.LENGTH_LONG).show();
            }
            finish();
            return;
        }

        // getCameraSettings also returns null in multi-window mode, but that case has already
        // finished above, so null here means the launch bundle or its setting was missing.
        mCameraSettings = getCameraSettings();

        if (mCameraSettings == null) {
            Log.w(TAG, "Finish. CameraSettings is null.");
            finish();
            return;
        }

        // Without the runtime permissions the method stops here with no layout, receivers or
        // fragment.
        if (!PermissionUtils.checkRuntimePermission(this, false)) {
            return;
        }

        mIsFromApplicationSettings = getIntent().getBooleanExtra("fromApplicationSettings", false);

        // Receivers are registered only after the settings object is known to be non-null, because
        // the storage receiver writes to it.
        registerIntentFilter();

        setContentView(R.layout.camera_setting_root);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Passing null with POP_BACK_STACK_INCLUSIVE removes every entry, so a restored back stack
        // cannot sit on top of the new root fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // The chooser map must be filled before any sub screen is started from this screen.
        initActivityChooser();

        mPreferenceFragment = PreferenceSettingFragment.newInstance();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.listContainer, mPreferenceFragment)
                .commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");

        // Unregistering runs even when onCreate returned early; unregisterIntentFilter catches the
        // not-registered error for that case.
        unregisterIntentFilter();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first pops one sub fragment and restores the settings title; only with an empty
        // back stack does it leave the activity.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.d(TAG, "BACK KEY PRESSED!");
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActionBar().setTitle(R.string.settings);
                    getSupportFragmentManager().popBackStack();
                    return true;
                } else {
                    // With the reverse_create extra the result is set to 0 (RESULT_CANCELED) and
                    // finishAffinity also finishes the activities below this one in the task that
                    // share its affinity.
                    if (getIntent().getBooleanExtra("reverse_create", false)) {
                        this.setResult(0, null);
                        finishAffinity();
                    } else {
                        finish();
                    }
                    // Both paths return true so the default back handling does not act on the key
                    // again.
                    return true;
                }
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        Log.v(TAG, "onMultiWindowModeChanged");

        // Entering multi-window while open gets the same toast and finish as in onCreate.
        if (isInMultiWindowMode) {
            if (Util.isMultiWindowSplitScreen()) {
                Toast.makeText(this, getResources().getString(R.string.not_support_splitscreen), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.not_support_multiwindow,
                        getResources().getString(R.string.settings)), Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow pops one entry from the framework fragment manager's back stack
        // when there is one, otherwise closes the screen.
        if (item.getItemId() == android.R.id.home) {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getActionBar().setTitle(R.string.settings);
                getFragmentManager().popBackStack();
                return true;
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.v(TAG, "onResume");

        // This extra-gated check covers a screen opened from the system app settings that is
        // resumed in multi-window mode.
        if (mIsFromApplicationSettings && isInMultiWindowMode()) {
            if (Util.isMultiWindowSplitScreen()) {
                Toast.makeText(this, getResources().getString(R.string.not_support_splitscreen), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.not_support_multiwindow,
                        getResources().getString(R.string.settings)), Toast.LENGTH_LONG).show();
            }
            finish();
            return;
        }

        // Coming back from any sub activity re-enables sub screen launches.
        mIsStartSubActivity = false;
        // The dialog deferred by onActivityResult is shown here, with the China variant picked by
        // the country feature flag. The flag is cleared even when the fragment is null, so the
        // dialog is dropped rather than retried.
        if (mNeedToShowLocationDialog) {
            if (mPreferenceFragment != null) {
                mPreferenceFragment.showCameraDialog(
                        Feature.COUNTRY_CHINA ? CameraContext.DialogId.GPS_EULA_CHINA_FROM_SETTING
                                : CameraContext.DialogId.GPS_EULA_FROM_SETTING);
            }
            mNeedToShowLocationDialog = false;
        }
    }

    /**
     * Turns the location tag on at once when the network provider is enabled. Otherwise it asks
     * the location settings client whether a high-accuracy request (10 s interval, 5 s fastest)
     * can be met; if the user can resolve it, the system resolution dialog is started and its
     * answer arrives in onActivityResult under REQUEST_CODE_CHECK_SETTINGS.
     */
    public void requestHighAccuracyLocationMode() {
        Log.v(TAG, "requestHighAccuracyLocationMode");

        if (isNetworkProviderEnabled()) {
            Log.v(TAG, "network provider enabled is true. Set location tag on.");
            setLocationTag(true);
        } else {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(10000)
                    .setFastestInterval(5000);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(request);

            // Marks location as required for this request, which affects how the resolution dialog
            // is presented.
            builder.setAlwaysShow(true);

            LocationServices.getSettingsClient(this)
                    .checkLocationSettings(builder.build())
                    .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                        @Override
                        public void onComplete(Task<LocationSettingsResponse> task) {
                            try {
                                LocationSettingsResponse response = task.getResult(ApiException.class);

                                if (response != null) {
                                    response.getLocationSettingsStates();
                                }
                            } catch (ApiException exception) {
                                switch (exception.getStatusCode()) {
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                        Log.v(TAG, "task onComplete RESOLUTION_REQUIRED");
                                        try {
                                            // Both the cast and the intent send can fail; either
                                            // failure leaves the location tag unchanged.
                                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                                            resolvable.startResolutionForResult(CameraSettingActivity.this, Constants.REQUEST_CODE_CHECK_SETTINGS);
                                        } catch (IntentSender.SendIntentException e) {
                                        } catch (ClassCastException ex) {
                                        }
                                        break;
                                    // When settings cannot be changed from here, only a log line
                                    // is written and the tag keeps its value.
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        Log.v(TAG, "task onComplete SETTINGS_CHANGE_UNAVAILABLE");
                                        break;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Does nothing before the fragment exists, for example when onCreate stopped at the permission
     * check.
     */
    public void setLocationTag(boolean needToSave) {
        if (mPreferenceFragment != null) {
            mPreferenceFragment.setLocationTag(needToSave);
        }
    }

    /**
     * Request code 0 makes startActivityWithFragment use plain startActivity, so no result comes
     * back.
     */
    public void showGifPrivacyPolicyFragment() {
        startActivityWithFragment(GIF_PRIVACY_POLICY_SETTINGS, null, 0);
    }

    public void startAboutCameraActivity() {
        // Shares the launch guard with startActivityWithFragment; here the flag is set only after
        // startActivity returns, so a missing activity leaves launches enabled.
        if (mIsStartSubActivity) {
            Log.w(TAG, "startAboutCameraActivity : Ignored. already sub activity was started");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(),
                AboutPageActivity.class);

        try {
            startActivity(intent);
            mIsStartSubActivity = true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Reads the CameraSettingsImpl parcelled under "setting" inside the "camera-parcel" bundle,
     * the same layout startActivityWithFragment writes for sub screens. Returns null in
     * multi-window mode or when the bundle is absent; a bundle without "setting" also yields null.
     */
    protected CameraSettingsImpl getCameraSettings() {
        if (isInMultiWindowMode()) {
            return null;
        }
        Bundle cameraSetting = getIntent().getBundleExtra("camera-parcel");
        if (cameraSetting == null) {
            Log.w(TAG, "Bundle is null.");
            return null;
        }
        CameraSettingsImpl CameraSettingsParcel = (CameraSettingsImpl) cameraSetting.getParcelable("setting");
        Log.v(TAG, "CameraSettings[Parcel] given by " + CameraSettingsParcel);
        return CameraSettingsParcel;
    }

    /**
     * Linear scan over every CameraSettings.Key, returning the first whose preference key equals
     * settingKey; keys without a preference key are skipped, and a null or unknown settingKey
     * gives null.
     */
    protected CameraSettings.Key getKeyByPreferenceKey(String settingKey) {
        CameraSettings.Key[] values = CameraSettings.Key.values().clone();
        for (CameraSettings.Key key : values) {
            if (key.getPreferenceKey() == null) continue;
            if (key.getPreferenceKey().equals(settingKey)) {
                return key;
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);

        switch (requestCode) {
            case Constants.REQUEST_CODE_LOCATION_PERMISSION:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle bundle = data.getExtras();
                    // The dialog id travels as an enum ordinal; a bundle without
                    // location_dialog_id reads as 0, the first DialogId constant.
                    CameraContext.DialogId dialogId = CameraContext.DialogId.values()[bundle.getInt("location_dialog_id")];

                    // Guide dialogs go straight to the high-accuracy request, while GPS EULA
                    // results only set a flag so onResume, which runs after this callback, can
                    // show the next dialog.
                    switch (dialogId) {
                        case LOCATION_TAG_GUIDE_FROM_SETTING:
                        case LOCATION_TAG_GUIDE_CHINA_FROM_SETTING:
                            requestHighAccuracyLocationMode();
                            break;
                        case GPS_EULA:
                        case GPS_EULA_CHINA:
                            mNeedToShowLocationDialog = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    // A refused result or one without data turns the location tag off.
                    setLocationTag(false);
                }
                break;
            case Constants.REQUEST_CODE_CHECK_SETTINGS:
                // Both an accepted and a cancelled resolution dialog turn the location tag on;
                // other result codes leave it as it is.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.v(TAG, "All required changes were successfully made");
                        setLocationTag(true);
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.v(TAG, "The user was asked to change settings, but chose not to");
                        setLocationTag(true);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Applies the flag for the orientation the activity starts in; onConfigurationChanged
        // handles later rotations.
        hideStatusBarForLandscape(getResources().getConfiguration().orientation);
    }

    /**
     * True only when mobile data or Wi-Fi is available and more than 48 hours have passed since
     * the stored check time. The stored time defaults to 0, so with no saved time diff equals the
     * current epoch time and the result is true whenever a network is available.
     */
    private boolean checkTimeForAppUpdate() {
        Context context = this.getApplicationContext();
        if (!Util.isMobileDataEnabled(context) && !Util.isWifiAvailable(context)) {
            return false;
        }

        long recentCheckTime = SharedPreferencesHelper.loadPreferences(context, "pref_recent_app_update_check_time", 0l);
        long diff = System.currentTimeMillis() - recentCheckTime;

        Log.v(TAG, "checkTimeForAppUpdate : recent = " + recentCheckTime + ", diff = " + diff);

        // 48 hours
        return (diff > 172800000L);
    }

    /**
     * Handles system and cross-app broadcasts; every action is ignored until the fragment has been
     * created.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive [" + action + "]");

            if (mPreferenceFragment == null) {
                return;
            }

            switch (action) {
                // Another camera launch closes the settings screen.
                case "com.sec.android.intent.action.ANOTHER_CAMERA_LAUNCHED":
                    finish();
                    break;
                case "android.os.storage.action.VOLUME_STATE_CHANGED": {
                    // A missing state extra reads as -1 and matches neither branch below.
                    int state = intent.getIntExtra("android.os.storage.extra.VOLUME_STATE", -1);
                    Log.v(TAG, "state [" + state + "]");
                    // 2: mounted, 0: unmounted
                    if (2 == state) {
                        // After a mount the volume is looked up first, and storage switches to
                        // STORAGE_MMC only if isExternalSdStorageMounted then returns true.
                        StorageUtils.setExternalSDStorageVolume(context);
                        if (StorageUtils.isExternalSdStorageMounted()) {
                            mCameraSettings.setStorage(CameraSettings.STORAGE_MMC);
                            mPreferenceFragment.refreshMenu();
                        }
                    } else if (state == 0) {
                        // An unmount clears the card path, always falls back to STORAGE_PHONE and
                        // then refreshes the menu.
                        StorageUtils.clearExternalSDStoragePath();
                        mCameraSettings.setStorage(CameraSettings.STORAGE_PHONE);
                        mPreferenceFragment.refreshMenu();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Registered through ArLocalBroadcastManager; on the update-check completion action it
     * refreshes the about badge.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive [" + action + "]");

            if (mPreferenceFragment == null) {
                return;
            }

            if ("camera.action.UPDATE_CHECK_COMPLETED".equals(action)) {
                mPreferenceFragment.updateAboutCameraBadge();
            }
        }
    };

    /**
     * Phones go full screen in landscape by setting FLAG_FULLSCREEN and leave it in any other
     * orientation by clearing only that bit; tablets are never changed.
     */
    private void hideStatusBarForLandscape(int currentOrientation) {
        if (Feature.DEVICE_TABLET) {
            return;
        }

        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        window.setAttributes(attrs);
    }

    /**
     * Registers GIF_PRIVACY_POLICY_SETTINGS as hosted by SubCameraSettingActivity; each sub screen
     * name must be put here before startActivityWithFragment can open it.
     */
    private void initActivityChooser() {
        mActivityChooserGetterMap.put(GIF_PRIVACY_POLICY_SETTINGS, SubCameraSettingActivity.class);
    }

    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void registerIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sec.android.intent.action.ANOTHER_CAMERA_LAUNCHED");
        intentFilter.addAction("android.os.storage.action.VOLUME_STATE_CHANGED");
        // RECEIVER_EXPORTED lets broadcasts from the system and other apps reach this receiver.
        registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        ArLocalBroadcastManager.register(getApplicationContext(), mLocalBroadcastReceiver,
                new IntentFilter("camera.action.UPDATE_CHECK_COMPLETED"));
    }

    /**
     * Looks up the host activity for fragmentName and starts it with the settings object and the
     * name inside a "camera-parcel" bundle, matching what getCameraSettings reads. The guard flag
     * is set before the lookup and cleared only by onResume. requestCode 0 starts without a
     * result; any other value uses startActivityForResult.
     */
    private void startActivityWithFragment(String fragmentName, Bundle args, int requestCode) {
        if (mIsStartSubActivity) {
            Log.v(TAG, "startActivityWithFragment : Ignored. already sub activity was started");
            return;
        }
        mIsStartSubActivity = true;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        Class clazz = mActivityChooserGetterMap.get(fragmentName);
        if (clazz == null) {
            Log.w(TAG, "fragment not found in map, name: " + fragmentName);
            return;
        }
        intent.setClass(this.getApplicationContext(), clazz);
        // SINGLE_TOP reuses the sub activity if it is already on top instead of stacking another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A caller's bundle is written into directly; null gets a fresh one.
        if (args == null) {
            args = new Bundle();
        }

        args.putParcelable("setting", mCameraSettings);
        args.putString("fragment_name", fragmentName);

        intent.putExtra("camera-parcel", args);
        if (requestCode == 0) {
            Log.v(TAG, "startActivityWithFragment: " + fragmentName);
            startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The local receiver is removed first; removing the system receiver catches
     * IllegalArgumentException because onCreate may have returned before registering it.
     */
    private void unregisterIntentFilter() {
        ArLocalBroadcastManager.unregister(getApplicationContext(), mLocalBroadcastReceiver);

        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "mBroadcastReceiver isn't registered : " + e);
        }
    }


}
