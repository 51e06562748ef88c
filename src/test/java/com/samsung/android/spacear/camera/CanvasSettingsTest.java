/*
 * Drives the canvas settings screen from start to finish under Robolectric. The canvas activity is
 * only created, with the settings extra, and the activity it then starts is captured and built as
 * the settings screen. Rows of the preference list are clicked through CanvasScreen. Each step
 * checks both the switch shown and the value stored under the preference key, so the list and
 * SharedPreferencesHelper must agree. The GIF policy sub-screen is built from the next started
 * intent while the settings controller is paused and stopped, and that controller is restarted for
 * the last step, in the lifecycle order of leaving a screen and coming back.
 */
package com.samsung.android.spacear.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.StartProgram;
import com.samsung.android.spacear.aboutpage.AboutPageActivity;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.setting.CameraSettingActivity;
import com.samsung.android.spacear.camera.setting.SubCameraSettingActivity;
import com.samsung.android.spacear.common.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CanvasSettingsTest {
    /** The scene list's settings button: the canvas opens its settings screen. */
    @Test
    public void settingsKeepTheLocationTagAcceptTheGifPolicyAndOpenAbout() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        StartProgram.prepareDevice(context);
        // The canvas is never started or resumed here: create alone is enough for it to start the
        // settings activity, whose intent is read below.
        Intent intent = new Intent().setClassName(context, SpaceArActivity.class.getName()).putExtra("fromApplicationSettings", true);
        // Receiver export-flag checks are on only around the two creations, where receivers get
        // registered, and are off again once setup returns.
        CanvasScreen.checkReceiverFlags(true);
        SpaceArActivity canvas = Robolectric.buildActivity(SpaceArActivity.class, intent).create().get();
        // setup() runs create, start, postCreate, resume and visible, so the preference list is
        // laid out before any row is looked up.
        ActivityController<CameraSettingActivity> controller =
                Robolectric.buildActivity(CameraSettingActivity.class, shadowOf(canvas).getNextStartedActivity()).setup();
        CanvasScreen.checkReceiverFlags(false);
        CameraSettingActivity settings = controller.get();
        int list = R.id.listContainer;

        // Location tag (on by default): off is kept; on needs the device's location, else its guide shows
        assertTrue(CanvasScreen.switchOn(settings, list, "location_tag"));
        // The first click turns the default-on switch off; -1 is only the fallback, so reading 0
        // proves that a value was written.
        CanvasScreen.row(settings, list, "location_tag").performClick();
        assertEquals(0, SharedPreferencesHelper.loadPreferences(context, "location_tag", -1));
        // The second click tries to turn the tag back on while the device's location is still off:
        // the switch stays off, the guide dialog is added under its DialogId ordinal tag, and the
        // stored 0 does not change.
        CanvasScreen.row(settings, list, "location_tag").performClick();
        assertFalse(CanvasScreen.switchOn(settings, list, "location_tag"));
        assertNotNull(settings.getSupportFragmentManager()
                .findFragmentByTag(Integer.toString(CameraContext.DialogId.LOCATION_TAG_GUIDE_FROM_SETTING.ordinal())));
        assertEquals(0, SharedPreferencesHelper.loadPreferences(context, "location_tag", -1));
        // The user turns the device's location on
        shadowOf(settings.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(settings.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With both the location setting and the network provider enabled, the third click turns
        // the tag on and stores 1.
        CanvasScreen.row(settings, list, "location_tag").performClick();
        assertTrue(CanvasScreen.switchOn(settings, list, "location_tag"));
        assertEquals(1, SharedPreferencesHelper.loadPreferences(context, "location_tag", -1));

        // GIF privacy policy screen: turning the switch on asks for the policy, agreeing keeps it
        CanvasScreen.row(settings, list, "gif_privacy_policy").performClick();
        // The policy row opens another activity instead of toggling in place; its intent is taken
        // before the settings screen is paused and stopped, as it would be when covered.
        Intent next = shadowOf(settings).getNextStartedActivity();
        controller.pause().stop();
        SubCameraSettingActivity policy = Robolectric.buildActivity(SubCameraSettingActivity.class, next).setup().get();
        // The sub-screen keeps its preferences in fragment_container_layout, not listContainer;
        // clicking the switch only brings up the policy dialog, so it still reads off until the
        // positive button is pressed.
        CanvasScreen.row(policy, R.id.fragment_container_layout, "gif_privacy_policy_settings").performClick();
        assertFalse(CanvasScreen.switchOn(policy, R.id.fragment_container_layout, "gif_privacy_policy_settings"));
        CanvasScreen.answerDialog(policy, CameraContext.DialogId.GIF_PRIVACY_POLICY_SETTING_DLG, CanvasScreen.POSITIVE);
        assertTrue(CanvasScreen.switchOn(policy, R.id.fragment_container_layout, "gif_privacy_policy_settings"));
        assertEquals(1, SharedPreferencesHelper.loadPreferences(context, "gif_privacy_policy_settings", -1));

        // Back on the settings list: about
        policy.finish();
        // Restarting and resuming the same controller brings the list back; row() idles the main
        // looper before looking rows up again.
        controller.restart().resume();
        CanvasScreen.row(settings, list, "about_camera").performClick();
        // Only the class name of the started intent is checked; the about activity itself is never
        // built.
        assertEquals(AboutPageActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
