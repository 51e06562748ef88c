/*
 * Runs the scene save and open journeys end to end on a Robolectric device with native graphics.
 * freshInstall prepares the device, preferences and an empty scene store. drawAndSave opens the
 * canvas through openCanvas, adds one 3D text and one doodle stroke, saves under a name and
 * returns the single repository row. The tests check that row's anchor, files and list entry,
 * reopen it through the list and details screens into the canvas, or launch the canvas with an
 * unknown anchor. stopKoin closes the screens and stops Koin after each test.
 */
package com.samsung.android.spacear.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.StartProgram;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.presenter.PopupGuidePresenter;
import com.samsung.android.spacear.db.scene.Scene;
import com.samsung.android.spacear.repository.SceneRepository;
import com.samsung.android.spacear.scene.SceneJobsTest;
import com.samsung.android.spacear.scene.SceneLaunchActivity;
import com.samsung.android.spacear.scene.SceneListActivity;
import com.samsung.android.spacear.scene.util.SceneFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Save a drawn scene (the cloud anchor is hosted), open it from the scene list (resolved), and an unknown anchor.
 * Native graphics, whose fonts give the 3D text its glyphs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneAnchorJobsTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void freshInstall() throws Exception {
        // The device is prepared before preferences are written; startFromNoScenes runs last, so
        // drawAndSave can expect exactly one row.
        StartProgram.prepareDevice(context);
        // Onboarding watched, Microsoft privacy agreed, sample scenes installed
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_onboarding_video_watched", false)
                .putBoolean("microsoft_privacy_policy", false)
                .putInt("pref_preload_scene_version", 1).commit();
        // The text tool's first-use video tip seen
        context.getSharedPreferences(PopupGuidePresenter.PREF_POPUP_GUIDE, 0).edit()
                .putBoolean("pref_key_camera_tip_text_video", false).commit();
        SceneJobsTest.startFromNoScenes(context);
    }

    @After
    public void stopKoin() {
        SceneJobsTest.closeScreens();
        // Koin's GlobalContext is process-wide, so it is stopped for the next test's application
        // to start it again.
        GlobalContext.INSTANCE.stopKoin();
    }

    /** Starts the canvas with the intent and runs it until it previews and has found a surface. */
    private static ActivityController<SpaceArActivity> openCanvas(Intent intent) throws Exception {
        // Only create() runs at first: the plane listener must be registered and the engine out of
        // IDLE before the rest of the lifecycle.
        ActivityController<SpaceArActivity> controller = Robolectric.buildActivity(SpaceArActivity.class, intent).create();
        Engine engine = controller.get().getEngine();
        // Set from the listener; the final wait needs both previewing and a detected plane.
        AtomicBoolean planeDetected = new AtomicBoolean();
        engine.getARProcessor().registerPlaneDetectListeners(new ARProcessor.PlaneDetectListener() {
            @Override
            public void onPlaneDetected() {
                planeDetected.set(true);
            }

            // Tracking changes are not needed by these tests.
            @Override
            public void onCameraModeChange(com.google.ar.core.TrackingState status,
                                           com.google.ar.core.TrackingFailureReason reason) {
            }
        });
        // Waits, up to a limit of 4000, for the engine to leave IDLE after create.
        StartProgram.runDevice(() -> !engine.isCurrentState(Engine.State.IDLE), 4000);
        controller.start().postCreate(null).resume().visible();
        // Surfaces are shown only after visible(), once the window's decor view is attached.
        StartProgram.showSurfaces(controller.get().getWindow().getDecorView());
        // The canvas counts as ready only when it is previewing and a plane has been found, with a
        // limit of 20000.
        StartProgram.runDevice(() -> engine.isCurrentState(Engine.State.PREVIEWING) && planeDetected.get(), 20000);
        assertTrue(engine.isCurrentState(Engine.State.PREVIEWING));
        return controller;
    }

    /** From the camera button: a 3D text, a doodle stroke, Save scene, then the name on the save screen. Returns the saved row. */
    private Scene drawAndSave(String name) throws Exception {
        // The same intent the scene list's camera button sends.
        Intent camera = new Intent().setClassName(context, SpaceArActivity.class.getName())
                .putExtra("key_launch_back_pressed", true);
        ActivityController<SpaceArActivity> controller = openCanvas(camera);
        SpaceArActivity activity = controller.get();
        ARProcessor processor = activity.getEngine().getARProcessor();

        Canvas.tool(activity, 0); // 3D text
        ((EditText) activity.findViewById(R.id.text_editor)).setText("Hi");
        Canvas.click(activity, R.id.text_editor_layout, R.id.text_mode_done_button);
        Canvas.tool(activity, 1); // doodle
        // The stroke goes to the preview's event panel, where the doodle tool receives touches.
        Canvas.stroke(activity.findViewById(R.id.preview_event_panel_layout), 300, 900, 360, 940, 420, 980, 600, 1100);
        Canvas.click(activity, R.id.pen_drawer_layout, R.id.pen_drawer_done_button);
        // Waits until more than one node exists, then requires exactly 2: one for the text and one
        // for the stroke.
        StartProgram.runDevice(() -> processor.getAllGameNodeCount() > 1, 30000);
        assertEquals(2, processor.getAllGameNodeCount());

        // The save screen appears asynchronously, so the name is typed only after its save button
        // shows.
        Canvas.click(activity, R.id.preview_actionbar_layout, R.id.actionbar_button_save_scene);
        View saveButton = activity.findViewById(R.id.saveScene);
        StartProgram.runDevice(saveButton::isShown, 20000);
        ((EditText) activity.findViewById(R.id.enter_scene_name_text)).setText(name);
        saveButton.performClick();
        SceneRepository repository = KoinJavaComponent.get(SceneRepository.class);
        // Saving counts as done only when the repository has a row and the canvas has started its
        // next activity.
        StartProgram.runDevice(() -> !repository.getLocalSceneList().blockingFirst().isEmpty()
                && shadowOf(activity).peekNextStartedActivity() != null, 30000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // After saving, the canvas moves on to the scene list.
        assertEquals(SceneListActivity.class.getName(), next.getComponent().getClassName());
        // The canvas is torn down before the row is read, so a test that opens another canvas
        // afterwards has no earlier one still running.
        controller.pause().stop().destroy();
        List<Scene> scenes = repository.getLocalSceneList().blockingFirst();
        // Exactly one row, because freshInstall starts with no scenes.
        assertEquals(1, scenes.size());
        return scenes.get(0);
    }

    @Test
    public void drawAndSaveSceneHostsTheAnchorAndWritesRowFilesAndThumbnail() throws Exception {
        Scene scene = drawAndSave("Desk");

        assertEquals("Desk", scene.getName());
        // A non-empty anchor id shows hosting finished and its id was stored with the row.
        assertFalse(scene.getAnchorId().isEmpty());
        // The scene's objects (the renderer's metadata) and the preview's thumbnail, in filesDir/<sceneId>
        assertTrue(new File(SceneFiles.sceneDirectory(context, scene.getId()), "VIZ_AR_META_DATA.json").length() > 0);
        assertTrue(SceneFiles.thumbnailImageFile(context, scene.getId()).length() > 0);
        // A new list screen must show that single row under its saved name.
        SceneListActivity list = SceneJobsTest.open(Robolectric.buildActivity(SceneListActivity.class).setup()).get();
        RecyclerView rows = list.findViewById(R.id.my_scene_list_recycler_view);
        SceneJobsTest.waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Desk", ((TextView) rows.getChildAt(0).findViewById(R.id.scene_name)).getText().toString());
    }

    @Test
    public void openSavedSceneFromTheListResolvesItsAnchorAndLoadsItsObjects() throws Exception {
        Scene scene = drawAndSave("Desk");
        SceneListActivity list = SceneJobsTest.open(Robolectric.buildActivity(SceneListActivity.class).setup()).get();
        RecyclerView rows = list.findViewById(R.id.my_scene_list_recycler_view);
        SceneJobsTest.waitFor(() -> rows.getChildCount() == 1);
        // Tapping the thumbnail opens the details screen, whose launch_scene button builds the
        // canvas intent.
        rows.getChildAt(0).findViewById(R.id.scene_video_thumbnail).performClick();
        SceneLaunchActivity details = SceneJobsTest.open(Robolectric.buildActivity(SceneLaunchActivity.class,
                shadowOf(list).getNextStartedActivity()).setup()).get();
        details.findViewById(R.id.launch_scene).performClick();
        Intent launch = shadowOf(details).getNextStartedActivity();
        // The launch intent carries the anchor id hosted at save time.
        assertEquals(scene.getAnchorId(), launch.getStringExtra("anchor_id"));

        // The same start-up as the camera button, but with the scene's launch intent.
        ActivityController<SpaceArActivity> controller = openCanvas(launch);
        SpaceArActivity canvas = controller.get();
        ARProcessor processor = canvas.getEngine().getARProcessor();
        // Without preload, the scene loads only once its anchor has resolved
        StartProgram.runDevice(() -> processor.getAllGameNodeCount() == 2 && !canvas.getResolveViewVisibility(), 20000);
        // The 3D text (a text group, type 16) and the doodle (type 11)
        assertEquals(Arrays.asList(1, 1), Arrays.asList(processor.getSceneObjectCount(Collections.singletonList(16)),
                processor.getSceneObjectCount(Collections.singletonList(11))));
        // Once the objects are loaded, the resolve view must be hidden.
        assertFalse(canvas.getResolveViewVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void sceneWhoseAnchorIsUnknownShowsTheResolveFailDialog() throws Exception {
        // A scene launch whose anchor id the cloud service does not know, with preload expiry off.
        Intent launch = new Intent().setClassName(context, SpaceArActivity.class.getName())
                .putExtra("key_launch_scene_loading", true).putExtra("key_scene_id", "20260101090000")
                .putExtra("anchor_id", "no-such-anchor").putExtra("key_scene_name", "Lost")
                .putExtra("key_preload_expiry", false).putExtra("key_scene_type", 0);
        ActivityController<SpaceArActivity> controller = openCanvas(launch);
        // Dialog fragments are looked up by the string of their DialogId ordinal.
        String tag = Integer.toString(CameraContext.DialogId.SCENE_RESOLVE_FAIL.ordinal());
        // Waits, up to a limit of 10000, for the resolve-fail dialog to be added.
        StartProgram.runDevice(() -> controller.get().getSupportFragmentManager().findFragmentByTag(tag) != null, 10000);
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(tag));
        controller.pause().stop().destroy();
    }
}
