package com.samsung.android.spacear.common;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.common.util.Util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This Class implements helper method for checking permissions required by SpacePen
 */
public class PermissionUtils {

    public static final String TAG = "PermissionUtils";

    public static final String AR_HOME_FLAG = "ar_home_flag";
    public static final String PREVIOUS_ACTIVITY_WINDOW_FLAG = "previous_window_flag";
    public static final String PREVIOUS_ACTIVITY_INTENT = "previous_intent";
    public static final String LOCATION_DIALOG_ID = "location_dialog_id";
    public static final String PACKAGE_URI_PREFIX = "package:";

    /**
     * The permission request screen is started by class name within this package.
     */
    private static final String REQUEST_PERMISSION_ACTIVITY = "com.samsung.android.spacear.camera.RequestPermissionActivity";

    /**
     * Both lists start empty and are filled only by preparePermissionArray. Until it runs,
     * getRequiredPermissions returns an empty array and hasPermissions then reports true.
     */
    private static final ArrayList<String> REQUIRED_PERMISSIONS_ARRAY = new ArrayList<>();
    private static final ArrayList<String> REQUIRED_PERMISSIONS_EXCLUDE_LOCATION_ARRAY = new ArrayList<>();

    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private static final String[] REQUIRED_PERMISSIONS_EXCLUDE_LOCATION = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private static final String[] LOCATION_PERMISSION = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private PermissionUtils() {
        preparePermissionArray(false);
    }

    /**
     * This checks if all of the permissions required by Spacepen are granted or not
     *
     * @param activity Activity from where the request is made
     * @param isARHome @true if the request is from arhome
     * @return @true if all of the permissions required are granted
     */
    public static boolean checkRuntimePermission(Activity activity, boolean isARHome) {
        Log.d(TAG, "checkRuntimePermission : isARHome = " + isARHome);
        // The lists are rebuilt before being read, because the isARHome flag changes their
        // contents.
        preparePermissionArray(isARHome);
        if (!hasPermissions(activity.getApplicationContext(), getRequiredPermissions(activity.getApplicationContext()))) {
            Intent intent = new Intent();
            intent.setClassName(activity, REQUEST_PERMISSION_ACTIVITY);
            // The caller's window flags and original intent travel with the request, together with
            // the AR home flag.
            intent.putExtra(PREVIOUS_ACTIVITY_WINDOW_FLAG, activity.getWindow().getAttributes().flags);
            intent.putExtra(PREVIOUS_ACTIVITY_INTENT, activity.getIntent());
            intent.putExtra(AR_HOME_FLAG, isARHome);
            // FORWARD_RESULT passes any result on to this activity's caller, since this activity
            // finishes right after.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Activity is not found");
            }
            // The calling activity finishes and false is returned even when the request screen
            // could not be started.
            activity.finish();
            return false;
        }

        return true;
    }


    public static String[] getLocationPermission() {
        return LOCATION_PERMISSION;
    }

    /**
     * This fetches the list of permissions that are required by the app
     *
     * @param context Application context
     * @return list of permissions that are required
     */
    public static String[] getRequiredPermissions(Context context) {
        // The location-tag preference, read with a default of 1, decides whether the list includes
        // location.
        if (Util.toBoolean(SharedPreferencesHelper.loadPreferences(context, CameraSettings.Key.LOCATION_TAG.getPreferenceKey(), 1))) {
            return REQUIRED_PERMISSIONS_ARRAY.toArray(new String[0]);
        }
        return REQUIRED_PERMISSIONS_EXCLUDE_LOCATION_ARRAY.toArray(new String[0]);
    }

    /**
     * This method checks if permissions are granted for given request
     *
     * @param context    Application context from where the request has originated
     * @param permission String array of the permissions which needs to be granted
     * @return @true if the given permissions are granted
     */
    public static boolean hasPermissions(Context context, String[] permission) {
        // Stops at the first permission not granted. An empty array yields true.
        for (String permissionValue : permission) {
            int result = context.checkSelfPermission(permissionValue);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * This method tells if the given permission was requested before
     *
     * @param context    Application context from where the request has originated
     * @param permission Permission string
     * @return @true if the permission was requested before
     */
    public static boolean isPermissionAlreadyRequested(Context context, String permission) {
        // A permission that has never been saved reads as false, meaning not requested.
        return SharedPreferencesHelper.loadPreferences(context, permission, false);
    }

    /**
     * This marks the given permission is requested by the App
     *
     * @param context    Application context from where the request has originated
     * @param permission Permission string
     */
    public static void setPermissionRequested(Context context, String permission) {
        SharedPreferencesHelper.savePreferences(context, permission, true);
    }

    /**
     * This starts App permission setting page
     *
     * @param activity    Activity instance from where request is made
     * @param requestCode request code sent by the Activity
     */
    public static void startApplicationSettingInfo(Activity activity, int requestCode) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse(PACKAGE_URI_PREFIX + activity.getPackageName()));
        Bundle bundle = new Bundle();
        bundle.putString(":settings:fragment_args_key", "permission_settings");
        intent.putExtra(":settings:show_fragment_args", bundle);
        try {
            // If no Settings activity handles the intent, the failure is only logged and no result
            // arrives.
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startApplicationSettingInfo : " + e.toString());
        }
    }

    /**
     * This checks if the location permission is granted.
     *
     * @param activity         Activity from where the request has originated
     * @param locationDialogId Dialog id for location permission dialog
     * @param requestCode      Request code
     * @return @true if the location permission was missing and a request was started
     */
    public static boolean startCheckLocationPermission(Activity activity, int locationDialogId, int requestCode) {
        Log.d(TAG, "startCheckLocationPermission");
        if (!hasPermissions(activity.getApplicationContext(), LOCATION_PERMISSION)) {
            Intent intent = new Intent();
            intent.setClassName(activity, REQUEST_PERMISSION_ACTIVITY);
            intent.putExtra(LOCATION_DIALOG_ID, locationDialogId);
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Activity is not found");
            }

            // Returns true whenever the permission is missing, even if the request screen failed
            // to start.
            return true;
        }

        return false;
    }

    /**
     * This method prepares arrays of permissions required by SpacePen app
     */
    private static void preparePermissionArray(boolean isARHome) {
        REQUIRED_PERMISSIONS_ARRAY.clear();
        REQUIRED_PERMISSIONS_EXCLUDE_LOCATION_ARRAY.clear();
        Collections.addAll(REQUIRED_PERMISSIONS_ARRAY, REQUIRED_PERMISSIONS);
        Collections.addAll(REQUIRED_PERMISSIONS_EXCLUDE_LOCATION_ARRAY, REQUIRED_PERMISSIONS_EXCLUDE_LOCATION);

        // For AR home, only CAMERA remains in both lists. remove(Object) drops the first equal
        // entry.
        if (isARHome) {
            REQUIRED_PERMISSIONS_ARRAY.remove(Manifest.permission.RECORD_AUDIO);
            REQUIRED_PERMISSIONS_ARRAY.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            REQUIRED_PERMISSIONS_ARRAY.remove(Manifest.permission.ACCESS_FINE_LOCATION);
            REQUIRED_PERMISSIONS_EXCLUDE_LOCATION_ARRAY.remove(Manifest.permission.RECORD_AUDIO);
            REQUIRED_PERMISSIONS_EXCLUDE_LOCATION_ARRAY.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
}
