/*
 * Drives the permission flow between the canvas and RequestPermissionActivity under Robolectric.
 * setUp denies the four required permissions, so building the canvas makes it finish and start the
 * permission screen, and permissionScreen() builds that screen from the intent the canvas started.
 * The tests then deliver onRequestPermissionsResult or an activity result by hand. They check
 * which activity the screen starts next and what the location_tag preference holds. Shadow grants
 * are set before each result is delivered, so the permissions the screen can read agree with the
 * answer it is given.
 */
package com.samsung.android.spacear.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.StartProgram;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.setting.CameraSettingActivity;
import com.samsung.android.spacear.common.PermissionUtils;
import com.samsung.android.spacear.common.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreenTest {
    /**
     * The Robolectric application: its shadow holds the granted and denied permissions, and the
     * tests read and write its preferences.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * All four are denied in setUp; the settings-path test marks each as requested before and
     * grants all four on return.
     */
    private final String[] required = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
    private Intent canvasIntent;

    /** A device whose user has not granted the app's permissions yet; the camera button opens the canvas. */
    @Before
    public void setUp() throws Exception {
        StartProgram.prepareDevice(app);
        // Denying all four is what makes the canvas hand over to the permission screen instead of
        // previewing.
        shadowOf(app).denyPermissions(required);
        // The key_launch_back_pressed extra matches the camera button's launch;
        // locationTagFromTheSettingsAsksForLocation copies this intent and adds its own extra.
        canvasIntent = new Intent().setClassName(app, SpaceArActivity.class.getName()).putExtra("key_launch_back_pressed", true);
    }

    /** The canvas hands over to the permission screen, which it started for this intent. */
    private ActivityController<RequestPermissionActivity> permissionScreen() {
        SpaceArActivity canvas = Robolectric.buildActivity(SpaceArActivity.class, canvasIntent).setup().get();
        // Without the permissions the canvas finishes itself during setup, and the intent it
        // started is the way to reach the screen.
        assertTrue(canvas.isFinishing());
        Intent request = shadowOf(canvas).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), request.getComponent().getClassName());
        // setup() runs create through resume, so the screen has already issued its request when a
        // test reads getLastRequestedPermission.
        return Robolectric.buildActivity(RequestPermissionActivity.class, request).setup();
    }

    @Test
    public void grantingTheAskedPermissionsReopensTheCanvas() {
        RequestPermissionActivity screen = permissionScreen().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Asked, not refused for good: the screen and its settings button stay hidden
        assertFalse(screen.findViewById(R.id.setting_button).isShown());

        // The shadow grants come first, so the granted state is already in place when the screen
        // handles the result.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros and PERMISSION_GRANTED is 0, so this reports every asked
        // permission as granted.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertTrue(screen.isFinishing());
        assertEquals(SpaceArActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingLocationTurnsTheTagOffWhileRefusingTheCameraEndsTheLaunch() {
        // Location is refused first, then the camera; no grants are made here, so on each pass the
        // new canvas again hands over to a new screen.
        for (String refused : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}) {
            RequestPermissionActivity screen = permissionScreen().get();
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            int[] results = new int[asked.requestedPermissions.length];
            // Only the refused slot becomes PERMISSION_DENIED (-1) and the rest stay 0, granted;
            // if location were asked fourth, results would be {0, 0, 0, -1}.
            results[java.util.Arrays.asList(asked.requestedPermissions).indexOf(refused)] = PackageManager.PERMISSION_DENIED;
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            assertTrue(screen.isFinishing());
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Checked for null because after a camera refusal the screen is not expected to start
            // the canvas and may start nothing at all.
            boolean canvasReopened = next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(SpaceArActivity.class.getName());
            // Expected true on the location pass and false on the camera pass.
            assertEquals(!refused.equals(Manifest.permission.CAMERA), canvasReopened);
            if (canvasReopened) {
                // The default of -1 keeps a missing key apart from the 0 expected after location
                // is refused.
                assertEquals(0, SharedPreferencesHelper.loadPreferences(app, "location_tag", -1));
                // Turns the tag back on so this pass's state does not carry into the next.
                SharedPreferencesHelper.savePreferences(app, "location_tag", 1);
            }
        }
    }

    @Test
    public void deniedBeforeShowsTheScreenWhoseSettingsPathReopensTheCanvas() {
        // Asked once and refused: the system would only show the rationale now
        for (String permission : required) {
            // Together with the rationale flag below, this makes each permission read as refused
            // before rather than never asked.
            PermissionUtils.setPermissionRequested(app, permission);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ActivityController<RequestPermissionActivity> controller = permissionScreen();
        RequestPermissionActivity screen = controller.get();
        // With every permission refused before, the screen shows its no_permission layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_permission).getVisibility());

        screen.findViewById(R.id.setting_button).performClick();
        Intent appInfo = shadowOf(screen).getNextStartedActivity();
        // The action is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS and the data a
        // package: URI naming this app, so it opens the app's own details page.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", appInfo.getAction());
        assertEquals("package:" + app.getPackageName(), appInfo.getDataString());

        // The user grants them in the system settings and comes back
        shadowOf(app).grantPermissions(required);
        // Pausing first mirrors leaving for the system settings, so the result arrives as on a
        // real return.
        controller.pause();
        // RESULT_CANCELED is passed, yet the canvas must reopen, so the screen has to act on the
        // granted permissions rather than on the result code.
        shadowOf(screen).receiveResult(appInfo, Activity.RESULT_CANCELED, null);
        assertEquals(SpaceArActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void locationTagFromTheSettingsAsksForLocation() {
        // Location refused and the tag off: turning the tag on in the settings leads through its guide to the
        // location request
        SharedPreferencesHelper.savePreferences(app, "location_tag", 0);
        // Everything but location is granted, so the camera launch itself does not need the
        // permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // fromApplicationSettings makes the canvas start the settings screen; create() alone is
        // enough for that intent to be recorded.
        SpaceArActivity canvas = Robolectric.buildActivity(SpaceArActivity.class,
                new Intent(canvasIntent).putExtra("fromApplicationSettings", true)).create().get();
        CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class,
                shadowOf(canvas).getNextStartedActivity()).setup().get();
        // With the tag off and location missing, tapping its row opens the guide dialog rather
        // than switching the tag.
        CanvasScreen.row(settings, R.id.listContainer, "location_tag").performClick();
        CanvasScreen.answerDialog(settings, CameraContext.DialogId.LOCATION_TAG_GUIDE_FROM_SETTING, CanvasScreen.POSITIVE);
        // The guide's positive answer starts the permission screen for a result, so the reply
        // comes back to the settings screen.
        ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
        RequestPermissionActivity screen = Robolectric.buildActivity(RequestPermissionActivity.class, ask.intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);

        // Granted, and the device's location is on: the tag is kept on
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // new int[1] is {0}, so location reports as granted.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[1]);
        assertTrue(screen.isFinishing());
        // The device's location and its network provider are turned on before the result is
        // delivered, so they are on when the settings screen handles it.
        shadowOf(settings.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(settings.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The screen's own result code and data are handed to the settings screen as the result of
        // the request it started.
        shadowOf(settings).receiveResult(ask.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(CanvasScreen.switchOn(settings, R.id.listContainer, "location_tag"));
        // The tag is stored as 1, replacing the 0 saved at the start.
        assertEquals(1, SharedPreferencesHelper.loadPreferences(app, "location_tag", -1));
    }
}
