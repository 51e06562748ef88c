/*
 * Exercises the scene list against three scenes written the way the camera writes them: a
 * thumbnail file plus a repository row. Before that, the device is prepared and preferences are
 * stored so that no onboarding, consent or sample install gets in the way. Helpers open the list
 * and wait until both the adapter and the laid-out children match the expected count. Others read
 * names from the adapter in its current order, find a card by its shown name, and find and tap
 * pins on the list's map. Each test drives one job through taps, then checks the screen, the
 * repository and the files.
 */
package com.samsung.android.spacear.scene;

import static com.samsung.android.spacear.scene.SceneJobsTest.open;
import static com.samsung.android.spacear.scene.SceneJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.microsoft.maps.MapElement;
import com.microsoft.maps.MapIcon;
import com.microsoft.maps.MapView;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.StartProgram;
import com.samsung.android.spacear.db.scene.Scene;
import com.samsung.android.spacear.repository.SceneRepository;
import com.samsung.android.spacear.scene.ui.view.SceneListAdapter;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The scene list's jobs on scenes saved as the camera saves them: search, sort, delete, map, details, AR. */
@RunWith(RobolectricTestRunner.class)
public class SceneListJobsTest {
    /**
     * The scene ids are also folder names. As strings they run Kitchen, Attic, Garden, and the
     * list's default order is the reverse of that.
     */
    private static final String KITCHEN = "20260110090000";
    private static final String ATTIC = "20260111090000";
    private static final String GARDEN = "20260112090000";
    private final Context context = ApplicationProvider.getApplicationContext();
    private SceneRepository repository;

    @Before
    public void saveScenes() throws Exception {
        StartProgram.prepareDevice(context);
        // Onboarding watched, privacy agreed, sample scenes installed; the last fix was in Paris
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_onboarding_video_watched", false)
                .putBoolean("microsoft_privacy_policy", false)
                .putInt("pref_preload_scene_version", 1)
                .putFloat("pref_current_latitude", 48.85f).putFloat("pref_current_longitude", 2.35f).commit();
        // startFromNoScenes must run before the saves. It empties the database and points
        // SceneFiles at this app's files folder, which is where saveScene writes the thumbnails.
        repository = KoinJavaComponent.get(SceneRepository.class);
        SceneJobsTest.startFromNoScenes(context);
        // Kitchen and Garden differ by only 0.0005 degrees in each coordinate, so tapping
        // Kitchen's pin lists both. Attic is far from them and near the stored last position.
        saveScene(KITCHEN, "Kitchen", 37.5665, 126.9780);
        saveScene(ATTIC, "Attic", 48.8566, 2.3522);
        saveScene(GARDEN, "Garden", 37.5670, 126.9785);
    }

    @After
    public void tearDown() {
        SceneJobsTest.closeScreens();
        GlobalContext.INSTANCE.stopKoin();
    }

    /** As the camera's save does: the thumbnail in the scene's folder, then the repository row. */
    private void saveScene(String id, String name, double latitude, double longitude) throws Exception {
        File thumbnail = SceneFiles.thumbnailImageFile(context, id);
        // The thumbnail lives inside the scene's folder, and FileOutputStream does not create
        // parent folders, so mkdirs must run first.
        thumbnail.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            // A blank 64 by 64 bitmap compressed as a JPEG at quality 90 gives each card a real
            // image file to load.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The anchor id is built from the scene id as anchor- plus the id, and the AR launch check
        // expects exactly that. blockingAwait makes the row exist before any list opens.
        repository.addScene(Scene.create(id, name, "anchor-" + id, latitude, longitude, null, null, 0)).blockingAwait();
    }

    private static ActivityController<SceneListActivity> openList(int scenes) throws InterruptedException {
        ActivityController<SceneListActivity> list = open(Robolectric.buildActivity(SceneListActivity.class).setup());
        RecyclerView view = list.get().findViewById(R.id.my_scene_list_recycler_view);
        // Both counts are needed. The adapter can hold the scenes before RecyclerView has laid out
        // their cards, and card only searches the laid-out children.
        waitFor(() -> view.getAdapter().getItemCount() == scenes && view.getChildCount() == scenes);
        return list;
    }

    private static List<String> names(SceneListActivity list) {
        RecyclerView view = list.findViewById(R.id.my_scene_list_recycler_view);
        // Reads the adapter's current list, so the order reflects the active search and sort
        // rather than the order of the views.
        return ((SceneListAdapter) view.getAdapter()).getUpdateSceneList().stream()
                .map(item -> item.getSceneName()).collect(Collectors.toList());
    }

    private static View card(SceneListActivity list, String name) {
        RecyclerView view = list.findViewById(R.id.my_scene_list_recycler_view);
        for (int i = 0; i < view.getChildCount(); i++) {
            View card = view.getChildAt(i);
            // Matches on the name text shown on each card and returns that card's thumbnail view,
            // which the tests click and long-click.
            if (name.equals(((TextView) card.findViewById(R.id.scene_name)).getText().toString())) {
                return card.findViewById(R.id.scene_video_thumbnail);
            }
        }
        // Fails with the missing name here, instead of letting a null view fail later.
        throw new AssertionError("no card " + name);
    }

    private static MapView map(SceneListActivity list) {
        // The MapView is the first child of the list's map container.
        return (MapView) ((ViewGroup) list.findViewById(R.id.scene_list_map_for_entire_scene)).getChildAt(0);
    }

    private static List<MapIcon> pins(MapView map) {
        List<MapIcon> pins = new ArrayList<>();
        // Iterates over a copy of the first layer's elements. The icon whose content description
        // is user_location is excluded, so only scene pins are counted.
        for (MapElement element : new ArrayList<>(map.getLayers().get(0).getElements())) {
            if (element instanceof MapIcon && !"user_location".equals(((MapIcon) element).getContentDescription())) {
                pins.add((MapIcon) element);
            }
        }
        return pins;
    }

    /** A finger tap just above the pin's anchor. */
    private static void tapPin(MapView map, double latitude) {
        MapIcon pin = pins(map).stream()
                .filter(p -> Math.abs(p.getLocation().getPosition().getLatitude() - latitude) < 1e-9).findFirst().get();
        PointF at = map.toScreen(pin.getLocation());
        long now = SystemClock.uptimeMillis();
        // Down and up land at the same point, 4 px above the anchor, 50 ms apart, so the map reads
        // them as a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 4, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 4, 0));
        // Idling lets the result of the map's tap handler run on the main looper before the caller
        // checks it.
        ShadowLooper.idleMainLooper();
    }

    private static void clickSortChoice(SceneListActivity list, int position) throws InterruptedException {
        RecyclerView sort = list.findViewById(R.id.sort_view);
        // The sort choices are items in a RecyclerView that opens with the dropdown, so the holder
        // at the position may not exist until layout has run.
        waitFor(() -> sort.findViewHolderForAdapterPosition(position) != null);
        sort.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sort_item).performClick();
    }

    @Test
    public void searchFindsScenesByNameAndTheSortChoiceIsKept() throws Exception {
        SceneListActivity list = openList(3).get();
        // The default order puts the last saved scene first.
        assertEquals(Arrays.asList("Garden", "Attic", "Kitchen"), names(list));

        ((SearchView) list.findViewById(R.id.search_bar)).setQuery("gARd", false);
        waitFor(() -> names(list).size() == 1);
        assertEquals(Arrays.asList("Garden"), names(list));
        ((SearchView) list.findViewById(R.id.search_bar)).setQuery("", false);
        waitFor(() -> names(list).size() == 3);

        list.findViewById(R.id.sort_dropdown).performClick();
        clickSortChoice(list, 1);
        // Choice 1 gives Attic, Kitchen, Garden; choice 2 sorts by name, giving Attic, Garden,
        // Kitchen.
        assertEquals(Arrays.asList("Attic", "Kitchen", "Garden"), names(list));
        clickSortChoice(list, 2);
        assertEquals(Arrays.asList("Attic", "Garden", "Kitchen"), names(list));

        // The choice is kept: the list opens sorted by name next time
        assertEquals(Arrays.asList("Attic", "Garden", "Kitchen"), names(openList(3).get()));
    }

    @Test
    public void deleteModeDeletesTheChosenSceneThroughTheDialog() throws Exception {
        SceneListActivity list = openList(3).get();
        // A long click on the card's thumbnail enters delete mode with that card chosen;
        // performLongClick returns true only if a listener handled it.
        assertTrue(card(list, "Kitchen").performLongClick());
        assertEquals(View.VISIBLE, list.findViewById(R.id.delete_layout).getVisibility());
        list.findViewById(R.id.delete_button).performClick();
        // Idling shows the confirmation dialog that the delete button opens.
        ShadowLooper.idleMainLooper();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion completes asynchronously, so the test waits until both the list and the map
        // have dropped Kitchen.
        waitFor(() -> names(list).size() == 2 && pins(map(list)).size() == 2);
        assertEquals(Arrays.asList("Garden", "Attic"), names(list));
        // The repository's first emission must hold two rows, and Kitchen's folder, named by its
        // id, must be gone: deleting removes the files as well as the row.
        assertEquals(2, repository.getLocalSceneList().blockingFirst().size());
        assertFalse(new File(context.getFilesDir(), KITCHEN).exists());
        assertEquals("2 scenes", ((TextView) list.findViewById(R.id.scene_count_text)).getText().toString());
        assertEquals(2, pins(map(list)).size());
        // Delete mode ends once the deletion is done.
        assertTrue(list.findViewById(R.id.delete_layout).getVisibility() != View.VISIBLE);
    }

    @Test
    public void mapPinsOpenTheSceneOrTheStripOfNearbyScenes() throws Exception {
        SceneListActivity list = openList(3).get();
        waitFor(() -> pins(map(list)).size() == 3);
        assertEquals(3, pins(map(list)).size());

        // Attic's pin stands alone, so one tap opens its details screen, with the scene id passed
        // as sceneID.
        tapPin(map(list), 48.8566);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(SceneLaunchActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(ATTIC, details.getStringExtra("sceneID"));

        // Kitchen's pin sits next to Garden's, so the tap opens the strip of nearby scenes holding
        // both, rather than a details screen.
        tapPin(map(list), 37.5665);
        assertEquals(View.VISIBLE, list.findViewById(R.id.scene_list_tap).getVisibility());
        RecyclerView strip = list.findViewById(R.id.map_scene_list_recycler_view);
        assertEquals(2, strip.getAdapter().getItemCount());
        // Idling lets the strip lay out its children before the first one is clicked.
        ShadowLooper.idleMainLooper();
        strip.getChildAt(0).findViewById(R.id.map_scene_item).performClick();
        assertEquals(SceneLaunchActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sceneDetailsShowItsMapRenameItAndLaunchItInAr() throws Exception {
        SceneListActivity list = openList(3).get();
        card(list, "Attic").performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Robolectric only records started activities, so the captured intent is used to build the
        // details screen by hand.
        SceneLaunchActivity details = open(Robolectric.buildActivity(SceneLaunchActivity.class, intent).setup()).get();
        assertEquals("Attic", ((TextView) details.findViewById(R.id.scene_name)).getText().toString());
        assertEquals("29 days left", ((TextView) details.findViewById(R.id.remaining_days)).getText().toString());

        details.findViewById(R.id.scene_address_icon).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.scene_launch_map).getVisibility());
        MapView sceneMap = (MapView) ((ViewGroup) details.findViewById(R.id.scene_launch_map)
                .findViewById(R.id.scene_launch_map_for_entire_scene)).getChildAt(0);
        assertEquals(1, pins(sceneMap).size());
        // Back first closes the open map and leaves the details screen running.
        details.onBackPressed();
        assertTrue(details.findViewById(R.id.scene_launch_map).getVisibility() != View.VISIBLE);
        assertFalse(details.isFinishing());

        details.findViewById(R.id.edit_name).performClick();
        EditText name = details.findViewById(R.id.edit_name_widget_edit_text);
        name.setText("Attic studio");
        // IME_ACTION_DONE commits the rename; the new name must reach both the repository and the
        // list that is still open behind.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> names(list).contains("Attic studio"));
        assertEquals("Attic studio", repository.getSceneSingle(ATTIC).blockingGet().getName());
        // The renamed scene keeps its place because the list is in its default order, not sorted
        // by name.
        assertEquals(Arrays.asList("Garden", "Attic studio", "Kitchen"), names(list));

        details.findViewById(R.id.launch_scene).performClick();
        Intent ar = shadowOf(details).getNextStartedActivity();
        // The AR screen is named by its class-name string. The intent carries the scene's id,
        // anchor id, new name and launch flags.
        assertEquals("com.samsung.android.spacear.camera.SpaceArActivity", ar.getComponent().getClassName());
        assertTrue(ar.getBooleanExtra("key_launch_scene_loading", false));
        assertEquals(ATTIC, ar.getStringExtra("key_scene_id"));
        assertEquals("anchor-" + ATTIC, ar.getStringExtra("anchor_id"));
        assertEquals("Attic studio", ar.getStringExtra("key_scene_name"));
        assertFalse(ar.getBooleanExtra("key_preload_expiry", true));
        assertEquals(0, ar.getIntExtra("key_scene_type", -1));
    }

    @Test
    public void theTabsShowWhenTheListOpens() throws Exception {
        SceneListActivity list = openList(3).get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.tab_view).getVisibility());
    }

    @Test
    public void newSceneButtonOpensTheCamera() throws Exception {
        SceneListActivity list = openList(3).get();
        list.findViewById(R.id.map_screen_camera_launch_button).performClick();
        Intent camera = shadowOf(list).getNextStartedActivity();
        assertEquals("com.samsung.android.spacear.camera.SpaceArActivity", camera.getComponent().getClassName());
        // The camera button's launch of the AR screen is marked by key_launch_back_pressed set to
        // true.
        assertTrue(camera.getBooleanExtra("key_launch_back_pressed", false));
    }
}
