package com.samsung.android.spacear.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.arscene.vizar.VizARProcessor;
import com.samsung.android.spacear.R;

import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.presenter.PopupGuidePresenter;

import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import shadows.libs.ShadowVizARProcessor;

/** The AR canvas as the scene list's camera button opens it, previewing, and the user's hand on it. */
final class Canvas {
    private Canvas() {
    }

    static SpaceArActivity open() throws Exception {
        // A returning user: the first-use video tips of the text and pick tools have been seen
        ApplicationProvider.getApplicationContext().getSharedPreferences(PopupGuidePresenter.PREF_POPUP_GUIDE, 0).edit()
                .putBoolean("pref_key_camera_tip_text_video", false).putBoolean("pref_key_camera_tip_pick_video", false).commit();
        SpaceArActivity activity = CanvasScreen.open();
        idle(500);
        assertTrue(activity.getEngine().isCurrentState(Engine.State.PREVIEWING));
        return activity;
    }

    /** The game node IDs in the renderer's scene (the VizAR stand-in's), in the order added. */
    static Set<String> scene(SpaceArActivity activity) throws ReflectiveOperationException {
        return new LinkedHashSet<>(renderer(activity).getScene().keySet());
    }

    private static ShadowVizARProcessor renderer(SpaceArActivity activity) throws ReflectiveOperationException {
        return Shadow.extract(vizAR(activity));
    }

    private static VizARProcessor vizAR(SpaceArActivity activity) throws ReflectiveOperationException {
        Field field = activity.getEngine().getARProcessor().getClass().getDeclaredField("mVizARProcessor");
        field.setAccessible(true);
        return (VizARProcessor) field.get(activity.getEngine().getARProcessor());
    }

    /** The renderer's scene position of the node {@code id}. */
    static float[] position(SpaceArActivity activity, String id) throws ReflectiveOperationException {
        return renderer(activity).getPosition(id);
    }

    /** The node's user transform (translation, rotation, scale) as the Java side reads it from the renderer. */
    static float[] transform(SpaceArActivity activity, String id) throws ReflectiveOperationException {
        return vizAR(activity).getUserTransformMatrix(id);
    }

    /** Those of {@link #scene} whose IDs start with {@code prefix} (e.g. "GAME_NODE_DOODLE"). */
    static long count(SpaceArActivity activity, String prefix) throws ReflectiveOperationException {
        return scene(activity).stream().filter(id -> id.startsWith(prefix)).count();
    }

    /** Whether a text node in the renderer's scene has the extrusion mode {@code mode}, as the Java side reads it. */
    static boolean textInMode(SpaceArActivity activity, int mode) {
        try {
            return scene(activity).stream().anyMatch(id -> id.startsWith("GAME_NODE_TEXT")
                    && activity.getEngine().getARProcessor().getTextGameNodeExtrusionType(id) == mode);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass: the engine's threads run, the main looper and the clock move on. */
    static void idle(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 20) step();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) step();
    }

    private static void step() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Clicks the view {@code id} inside the view {@code in}. */
    static void click(SpaceArActivity activity, int in, int id) throws InterruptedException {
        View view = activity.findViewById(in).findViewById(id);
        assertTrue(activity.getResources().getResourceEntryName(id) + " shown", view.isShown());
        view.performClick();
        idle(300);
    }

    /** Taps the tool row's icon at {@code position} (text, doodle, pick, GIF, import). */
    static void tool(SpaceArActivity activity, int position) throws InterruptedException {
        RecyclerView row = activity.findViewById(R.id.drawing_tool_recycler_view);
        View icon = row.getChildAt(position).findViewById(R.id.drawing_tool_type_item);
        assertTrue(icon.isShown() && icon.isEnabled());
        icon.performClick();
        idle(500);
    }

    /** A finger drawn over the preview through the given points. */
    static void stroke(View view, float... xy) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        int last = xy.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(view, t, action, xy[2 * i], xy[2 * i + 1]);
            idle(20);
        }
        idle(200);
    }

    /** A tap at (x, y): the finger's down and up at once (a stalled thread between them would make a long press). */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger held on the preview at (x, y) for a second (a long press). */
    static void press(View view, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, x, y);
        idle(1000);
        touch(view, t, MotionEvent.ACTION_UP, x, y);
        idle(200);
    }

    /**
     * Two fingers on the preview: the first held at (x, y), the second put down at (x, y) + the first offset
     * and moved through the other offsets from (x, y); then both lift.
     */
    static void twoFingers(View view, float x, float y, float... offsets) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        int last = offsets.length / 2 - 1;
        touch(view, t, MotionEvent.ACTION_DOWN, x, y);
        idle(100);
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : i == last ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            ids[0].id = 0;
            ids[1].id = 1;
            at[0].x = x;
            at[0].y = y;
            at[1].x = x + offsets[2 * i];
            at[1].y = y + offsets[2 * i + 1];
            MotionEvent event = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            idle(20);
        }
        touch(view, t, MotionEvent.ACTION_UP, x, y);
        idle(200);
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
