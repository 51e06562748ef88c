/*
 * Drives the app's first-run path and scene list on Robolectric, and supplies the helpers the
 * other scene tests import. waitFor polls the main looper while Rx io work finishes. open and
 * closeScreens track screens so they are closed after their test. startFromNoScenes empties the
 * database and repoints SceneFiles. Tests call startFromNoScenes in @Before, open screens, then
 * call closeScreens and stop Koin in @After, because Koin and the database outlive a single test
 * in the process.
 */
package com.samsung.android.spacear.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.StartProgram;
import com.samsung.android.spacear.db.AppDatabase;
import com.samsung.android.spacear.scene.util.SceneFiles;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.koin.core.context.GlobalContext;
import org.koin.java.KoinJavaComponent;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /** Runs the main looper until the condition holds; the scene loads run on Rx's io threads. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s. If the condition never holds, the loop simply
        // ends without throwing, and the caller's own checks decide.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Idling first runs the main-thread work that the io threads have posted, before the
            // condition is read again.
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // One last idle flushes the main-thread work that was posted after the condition became
        // true.
        ShadowLooper.idleMainLooper();
    }

    /** The screens a test opened: closed after it, so no frame of theirs runs while the next test is set up. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    public static <T extends Activity> ActivityController<T> open(ActivityController<T> screen) {
        opened.add(screen);
        return screen;
    }

    public static void closeScreens() {
        // ActivityController.close takes each screen through the rest of its lifecycle. Clearing
        // the list keeps a later test from closing the same screens again.
        opened.forEach(ActivityController::close);
        opened.clear();
    }

    /**
     * Each test is a fresh install in the same process: the database (the app's singleton) is emptied, and
     * SceneFiles, which keeps the files folder of the first app it served, is pointed at this test's app.
     */
    public static void startFromNoScenes(Context context) throws Exception {
        AppDatabase database = KoinJavaComponent.get(AppDatabase.class);
        // Room rejects clearAllTables on the main thread, where the test runs, so the call runs on
        // an io thread and blockingAwait waits for it to end.
        Completable.fromAction(database::clearAllTables).subscribeOn(Schedulers.io()).blockingAwait();
        // The Kotlin lazy property FILES_DIRECTORY keeps its Lazy in a static field with the
        // $delegate suffix. Overwriting that Lazy's _value replaces the cached folder without
        // running its initialiser.
        Field delegate = SceneFiles.class.getDeclaredField("FILES_DIRECTORY$delegate");
        delegate.setAccessible(true);
        Object lazy = delegate.get(null);
        Field value = lazy.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        value.set(lazy, context.getFilesDir());
    }

    @Before
    public void freshInstall() throws Exception {
        startFromNoScenes(context);
    }

    @After
    public void stopKoin() {
        closeScreens();
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void firstRunShowsOnboardingAndSkipOpensTheSceneList() throws Exception {
        // On a fresh install with no onboarding flag stored, launch returns the onboarding screen.
        Activity shown = StartProgram.launch("", "");
        assertTrue(shown instanceof OnboardingActivity);
        shown.findViewById(R.id.skip_replay_button).performClick();
        Intent next = shadowOf(shown).getNextStartedActivity();
        assertEquals(SceneListActivity.class.getName(), next.getComponent().getClassName());
        // Skip stores false under this key. The default of true makes the check fail if nothing
        // was written. Later tests store the same false to mean that onboarding is done.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_onboarding_video_watched", true));
    }

    @Test
    public void sceneListInstallsAndListsTheSampleScenes() throws Exception {
        StartProgram.prepareDevice(context);
        // The same value that skip stores, so the list runs as it does after onboarding; commit
        // writes it before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_onboarding_video_watched", false).commit();
        Activity list = open(Robolectric.buildActivity(SceneListActivity.class).setup()).get();
        RecyclerView scenes = list.findViewById(R.id.my_scene_list_recycler_view);
        // The sample scenes are installed on io threads, so the test polls until all three reach
        // the adapter.
        waitFor(() -> scenes.getAdapter().getItemCount() == 3);
        assertEquals(3, scenes.getAdapter().getItemCount());
        // After the install, the scene's folder and its thumbnail exist, and no SampleScene01.zip
        // is left in the files folder.
        assertTrue(new File(context.getFilesDir(), "SampleScene01/thumbnail.jpg").exists());
        assertFalse(new File(context.getFilesDir(), "SampleScene01.zip").exists());
        assertEquals("3 scenes", ((TextView) list.findViewById(R.id.scene_count_text)).getText().toString());
    }

    @Test
    public void privacyConsentThenTheTips() throws Exception {
        StartProgram.prepareDevice(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_onboarding_video_watched", false).commit();
        ActivityController<SceneListActivity> controller = open(Robolectric.buildActivity(SceneListActivity.class).setup());
        SceneListActivity list = controller.get();
        // No consent is stored yet, so after one idle the consent dialog is the latest dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CharSequence message = ((TextView) dialog.findViewById(R.id.message)).getText();
        ClickableSpan[] links = ((Spanned) message).getSpans(0, message.length(), ClickableSpan.class);
        // The message must hold exactly one clickable link, and the text that link spans must be
        // the privacy statement's title.
        assertEquals(1, links.length);
        assertEquals("Microsoft Privacy Statement", message.subSequence(
                ((Spanned) message).getSpanStart(links[0]), ((Spanned) message).getSpanEnd(links[0])).toString());

        // Agree: the consent is kept and the pre-created scenes tip shows, then hides after 3 s
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Agreeing stores false under this key; the default of true makes the check fail if
        // nothing was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("microsoft_privacy_policy", true));
        View preCreated = list.findViewById(R.id.scene_list_popup_guide_pre_created_scene);
        assertEquals(View.VISIBLE, preCreated.getVisibility());
        // Idling the looper 4 s ahead runs the 3 s delayed hide without a real wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.INVISIBLE, preCreated.getVisibility());

        // Next time the list shows, the new scene tip
        controller.pause().resume();
        assertEquals(View.VISIBLE, list.findViewById(R.id.scene_list_popup_guide_new_scene).getVisibility());
    }
}
