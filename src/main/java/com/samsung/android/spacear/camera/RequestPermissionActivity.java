/*
 * Gates entry to the camera behind runtime permissions, or asks only for location on behalf of a
 * location dialog. onCreate chooses the mode: a "previous_intent" extra or the "ar_home_flag"
 * extra means every required permission is checked, and otherwise only fine location is checked.
 * Denied permissions are requested from the system unless they were asked for before and a
 * rationale can be shown. In that case a layout with a button to the app's system settings page is
 * shown instead. Results come back through onRequestPermissionsResult, onActivityResult or
 * onResume, which relaunch the previous intent or set a result and then finish.
 */
package com.samsung.android.spacear.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.common.Constants;
import com.samsung.android.spacear.common.PermissionUtils;
import com.samsung.android.spacear.common.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-permission requests use REQUEST_PERMISSION_CAMERA as the request code, while location-only
 * requests use the caller's dialog id so onRequestPermissionsResult can tell the two apart.
 */
public class RequestPermissionActivity extends AppCompatActivity {
    protected static final String TAG = "RequestPermission";
    protected static final int REQUEST_PERMISSION_CAMERA = 1;

    private LinearLayout mNoPermissionLayout;
    private TextView mSettingButton;

    /**
     * Activity to relaunch once all required permissions are granted; null when this activity was
     * started only for a location request.
     */
    private Intent mPreviousActivityIntent;
    /**
     * Request code for the location-only request, echoed back to the caller as the
     * "location_dialog_id" extra; -1 when the extra is absent.
     */
    private int mLocationDialogId;

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The visibility is read before setContentView replaces the views, because the new
        // inflation starts from the layout's own defaults.
        int beforeLayoutVisible = mNoPermissionLayout.getVisibility();

        setContentView(R.layout.activity_request_permission);
        mNoPermissionLayout = findViewById(R.id.no_permission);
        mSettingButton = findViewById(R.id.setting_button);

        if (beforeLayoutVisible == View.VISIBLE) {
            // Going through showPermissionScreen, not just setVisibility, also attaches the
            // settings click listener to the newly inflated button.
            showPermissionScreen();
        } else {
            mNoPermissionLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isArHomeFlag = false;

        Log.v(TAG, "onCreate");

        Bundle bundle = getIntent().getExtras();
        // Reading the extras assumes the launching intent carries them.
        mPreviousActivityIntent = (Intent) bundle.get("previous_intent");

        if (mPreviousActivityIntent == null) {
            mLocationDialogId = bundle.getInt("location_dialog_id", -1);
        }

        setContentView(R.layout.activity_request_permission);

        mNoPermissionLayout = findViewById(R.id.no_permission);
        mSettingButton = findViewById(R.id.setting_button);
        // The rationale layout starts hidden and is shown only by showPermissionScreen.
        mNoPermissionLayout.setVisibility(View.INVISIBLE);

        isArHomeFlag = bundle.getBoolean("ar_home_flag");

        // On recreation from saved state, no new permission request is started, so the system
        // dialog is not shown a second time.
        if (savedInstanceState == null) {
            if ((mPreviousActivityIntent != null || isArHomeFlag)) {
                checkAllPermissionsAreGranted();
            } else {
                checkLocationPermissionGranted();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v(TAG, "onRequestPermissionsResult : " + requestCode);

        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // Only a denied non-location permission aborts the flow; a denied location only stores
            // 0 under the location-tag preference and the loop carries on. Example: camera granted
            // and location denied gives preference 0 and the previous intent is still relaunched.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (!permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Log.w(TAG, "At least one permission denied, can't continue: " + permissions[i]);
                        finish();
                        return;
                    }
                    SharedPreferencesHelper.savePreferences(
                            getApplicationContext(), CameraSettings.Key.LOCATION_TAG.getPreferenceKey(), 0);
                } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED
                        && permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    SharedPreferencesHelper.savePreferences(
                            getApplicationContext(), CameraSettings.Key.LOCATION_TAG.getPreferenceKey(), 1);
                }
            }
            // The previous intent is relaunched only when it is non-null and carries neither URI
            // grant flag. Otherwise this activity just finishes.
            boolean checkUriPermissionIntent = mPreviousActivityIntent == null
                    || ((mPreviousActivityIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) != 0);
            if (!checkUriPermissionIntent) {
                // setFlags replaces all existing flags, so the relaunched activity answers the
                // original caller directly and opens without a transition.
                mPreviousActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                try {
                    startActivity(mPreviousActivityIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "onRequestPermissionsResult - Activity not found");
                }
            }
            Log.d(TAG, "finish requestPermissionActivity, checkUriPermissionIntent : " + checkUriPermissionIntent);
            finish();
            overridePendingTransition(0, 0);
        }

        // These dialog ordinals are the request codes used by checkLocationPermissionGranted. Only
        // the first grant result is checked, because that request holds only the location
        // permission set.
        if ((requestCode == CameraContext.DialogId.LOCATION_TAG_GUIDE.ordinal()
                || requestCode == CameraContext.DialogId.LOCATION_TAG_GUIDE_FIRST_LAUNCH_CAMERA.ordinal()
                || requestCode == CameraContext.DialogId.LOCATION_TAG_GUIDE_CHINA_FIRST_LAUNCH_CAMERA.ordinal()
                || requestCode == CameraContext.DialogId.LOCATION_TAG_GUIDE_LAUNCH_CAMERA.ordinal()
                || requestCode == CameraContext.DialogId.LOCATION_TAG_GUIDE_FROM_SETTING.ordinal()
                || requestCode == CameraContext.DialogId.LOCATION_TAG_GUIDE_CHINA.ordinal()
                || requestCode == CameraContext.DialogId.LOCATION_TAG_GUIDE_CHINA_FROM_SETTING.ordinal()
                || requestCode == CameraContext.DialogId.GPS_EULA.ordinal()
                || requestCode == CameraContext.DialogId.GPS_EULA_CHINA.ordinal()) && grantResults.length > 0) {
            Intent intent = getIntent();
            // The request code is written back into this activity's own intent so the caller knows
            // which dialog the answer belongs to.
            intent.putExtra("location_dialog_id", requestCode);

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setResult(Activity.RESULT_OK, intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                finish();
            } else {
                setResult(Activity.RESULT_CANCELED, intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult requestCode: " + requestCode);
        // Handles the return from the app details settings screen opened by showPermissionScreen.
        // Permissions are checked again because the user may have changed none of them.
        if (requestCode == Constants.REQUEST_CODE_PERMISSION) {
            if (mPreviousActivityIntent != null
                    && PermissionUtils.hasPermissions(getApplicationContext(), PermissionUtils.getRequiredPermissions(getApplicationContext()))) {
                boolean checkUriPermissionIntent = ((mPreviousActivityIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) != 0);

                if (!checkUriPermissionIntent) {
                    mPreviousActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    try {
                        startActivity(mPreviousActivityIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Activity is not found");
                    }
                }
                Log.d(TAG, "finish requestPermissionActivity, checkUriPermissionIntent : " + checkUriPermissionIntent);
                finish();
                overridePendingTransition(0, 0);
            } else {
                // A missing previous intent or a permission still missing both end the activity
                // without relaunching anything.
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
       super.onResume();
        Log.v(TAG, "onResume");

        // onResume also runs right after onCreate, so if every required permission is already
        // granted at launch, the previous intent is forwarded at once. With a null previous intent
        // (location-only mode), nothing happens here.
        if (PermissionUtils.hasPermissions(getApplicationContext(), PermissionUtils.getRequiredPermissions(getApplicationContext()))) {
            if (mPreviousActivityIntent != null) {
                boolean checkUriPermissionIntent = ((mPreviousActivityIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) != 0);

                if (!checkUriPermissionIntent) {
                    mPreviousActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    try {
                        startActivity(mPreviousActivityIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Activity is not found");
                    }
                }
                Log.d(TAG, "finish requestPermissionActivity, checkUriPermissionIntent : " + checkUriPermissionIntent);
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    private void checkAllPermissionsAreGranted() {
        Log.v(TAG, "checkAllPermissionsAreGranted");
        // Only permissions whose self-check is PERMISSION_DENIED are collected; an empty list
        // means nothing to do.
        List<String> deniedPermissions = new ArrayList<>();

        for (String permission : PermissionUtils.getRequiredPermissions(getApplicationContext())) {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission);
            }
        }

        if (deniedPermissions.isEmpty()) {
            return;
        }
        Log.v(TAG, "checkAllPermissionsAreGranted : denied permissions = " + deniedPermissions.size());

        // Only the first denied permission's requested-before flag is checked, but the rationale
        // check looks at all of them. The settings screen is shown only when both hold, for
        // example after an earlier denial.
        if (PermissionUtils.isPermissionAlreadyRequested(getApplicationContext(), deniedPermissions.get(0))
                && needToShowPermissionRationaleDialog(deniedPermissions.toArray(new String[deniedPermissions.size()]))) {
            showPermissionScreen();
        } else {
            // Each denied permission is marked as requested before the system request, so the next
            // call can tell a first-time request from a repeated one.
            for (String permission : deniedPermissions) {
                if (!PermissionUtils.isPermissionAlreadyRequested(getApplicationContext(), permission)) {
                    PermissionUtils.setPermissionRequested(this, permission);
                }
            }
            requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), REQUEST_PERMISSION_CAMERA);
        }
    }

    /**
     * Does nothing when location is already granted; otherwise it follows the same
     * rationale-or-request choice as checkAllPermissionsAreGranted, limited to location.
     */
    private void checkLocationPermissionGranted() {
        Log.v(TAG, "checkLocationPermissionGranted");
        if (!PermissionUtils.hasPermissions(getApplicationContext(), PermissionUtils.getLocationPermission())) {
            if (PermissionUtils.isPermissionAlreadyRequested(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    && needToShowPermissionRationaleDialog(PermissionUtils.getLocationPermission())) {
                showPermissionScreen();
            } else {
                if (!PermissionUtils.isPermissionAlreadyRequested(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    PermissionUtils.setPermissionRequested(this, Manifest.permission.ACCESS_FINE_LOCATION);
                }
                requestPermissions(PermissionUtils.getLocationPermission(), mLocationDialogId);
            }
        }
    }

    /**
     * Returns true as soon as any permission in the array may show a rationale, and false for an
     * empty array.
     */
    private boolean needToShowPermissionRationaleDialog(String[] needCheckPermission) {
        for (String permission : needCheckPermission) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    private void showPermissionScreen() {
        mNoPermissionLayout.setVisibility(View.VISIBLE);
        // The listener opens this package's details page in system settings, with extras asking
        // settings to focus its permission section. The result comes back to onActivityResult
        // under REQUEST_CODE_PERMISSION.
        mSettingButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + getPackageName()));
            Bundle extras = new Bundle();
            extras.putString(":settings:fragment_args_key", "permission_settings");
            intent.putExtra(":settings:show_fragment_args", extras);
            try {
                startActivityForResult(intent, Constants.REQUEST_CODE_PERMISSION);
            } catch (ActivityNotFoundException activityException) {
                Log.e(TAG, "startApplicationSettingInfo : " + activityException.toString());
            }
        });
    }
}
