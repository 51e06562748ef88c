package com.samsung.android.spacear.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.StartProgram;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.koin.core.context.GlobalContext;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /** Runs the main looper until the condition holds; the scene loads run on Rx's io threads. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopKoin() {
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void firstRunShowsOnboardingAndSkipOpensTheSceneList() throws Exception {
        Activity shown = StartProgram.launch("", "");
        assertTrue(shown instanceof OnboardingActivity);
        shown.findViewById(R.id.skip_replay_button).performClick();
        Intent next = shadowOf(shown).getNextStartedActivity();
        assertEquals(SceneListActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_onboarding_video_watched", true));
    }

    @Test
    public void sceneListInstallsAndListsTheSampleScenes() throws Exception {
        StartProgram.prepareDevice(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_onboarding_video_watched", false)
                .putBoolean("microsoft_privacy_policy", false).commit();
        Activity list = Robolectric.buildActivity(SceneListActivity.class).setup().get();
        RecyclerView scenes = list.findViewById(R.id.my_scene_list_recycler_view);
        waitFor(() -> scenes.getAdapter().getItemCount() == 3);
        assertEquals(3, scenes.getAdapter().getItemCount());
        assertTrue(new File(context.getFilesDir(), "SampleScene01/thumbnail.jpg").exists());
        assertFalse(new File(context.getFilesDir(), "SampleScene01.zip").exists());
        assertEquals("3 scenes", ((TextView) list.findViewById(R.id.scene_count_text)).getText().toString());
    }

    @Test
    public void sceneListAsksForThePrivacyConsentWithItsLink() throws Exception {
        StartProgram.prepareDevice(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_onboarding_video_watched", false).commit();
        Robolectric.buildActivity(SceneListActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CharSequence message = ((TextView) dialog.findViewById(R.id.message)).getText();
        ClickableSpan[] links = ((Spanned) message).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("Microsoft Privacy Statement", message.subSequence(
                ((Spanned) message).getSpanStart(links[0]), ((Spanned) message).getSpanEnd(links[0])).toString());
    }
}
