package com.samsung.android.spacear.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.opengl.Matrix;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.arscene.metadata.MetaData3DTextGroup;
import com.samsung.android.arscene.metadata.MetaDataDoodle;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.RecordingManager;
import com.samsung.android.spacear.camera.ui.view.ObjectPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import shadows.core2.ShadowCaptureSessionFrames;

/** The user's jobs on the AR canvas, from the camera button of the scene list . */
@RunWith(RobolectricTestRunner.class)
public class CanvasJobsTest {

    /** Tool row → doodle; a stroke in a palette colour, one with a pattern pen; undo, redo; done places them. */
    @Test
    public void drawDoodle() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        Canvas.tool(canvas, 1);
        assertEquals(4, canvas.getCameraSettings().getDrawingToolType());
        View preview = canvas.findViewById(R.id.preview_event_panel_layout);
        View palette = canvas.findViewById(R.id.pen_drawer_layout).findViewById(R.id.color_palette_view);
        palette.findViewWithTag(2).performClick();
        Canvas.stroke(preview, 100, 300, 120, 310, 140, 320, 160, 330);
        palette.findViewWithTag(8).performClick();
        Canvas.stroke(preview, 100, 400, 120, 410, 140, 420);
        assertEquals(2, Canvas.count(canvas, "GAME_NODE_DOODLE"));
        // The palette's third colour (red) on the first stroke; the first pattern (rainbow candy) is pen type 2, sub type 9
        String[] doodles = Canvas.scene(canvas).stream().filter(id -> id.startsWith("GAME_NODE_DOODLE")).toArray(String[]::new);
        MetaDataDoodle red = (MetaDataDoodle) canvas.getEngine().getARProcessor().getGameNode(doodles[0]);
        MetaDataDoodle candy = (MetaDataDoodle) canvas.getEngine().getARProcessor().getGameNode(doodles[1]);
        assertEquals(0xFFE53935, red.getPenColor());
        assertEquals(Arrays.asList(2, 9), Arrays.asList(candy.getPenType(), candy.getPenSubType()));

        Canvas.click(canvas, R.id.pen_drawer_layout, R.id.undo_button);
        assertEquals(1, Canvas.count(canvas, "GAME_NODE_DOODLE"));
        Canvas.click(canvas, R.id.pen_drawer_layout, R.id.redo_button);
        assertEquals(2, Canvas.count(canvas, "GAME_NODE_DOODLE"));

        Canvas.click(canvas, R.id.pen_drawer_layout, R.id.pen_drawer_done_button);
        assertFalse(canvas.findViewById(R.id.pen_drawer_layout).isShown());
        assertEquals(2, Canvas.count(canvas, "GAME_NODE_DOODLE"));
    }

    /** Shutter twice: two JPEGs with EXIF in DCIM/AR Canvas, listed in the media store, each one's thumbnail on the panel; then a recording starts. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takePicture() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/AR Canvas");
        ImageView thumbnail = canvas.findViewById(R.id.shutter_panel_quick_view_button);
        for (int taken = 1; taken <= 2; taken++) {
            Drawable before = thumbnail.getDrawable();
            Canvas.click(canvas, R.id.shutter_panel_layout, R.id.shutter_panel_shutter_button);
            long count = taken;
            // The file comes with its media row, empty and named ".pending-…", until the picture is written and published
            Canvas.until(() -> dir.list() != null && Arrays.stream(dir.list()).filter(name -> !name.startsWith(".")).count() == count
                    && thumbnail.getDrawable() != before && thumbnail.getDrawable() instanceof RoundedBitmapDrawable);
            assertTrue(thumbnail.getDrawable() != before && thumbnail.getDrawable() instanceof RoundedBitmapDrawable);
        }
        File[] pictures = dir.listFiles();
        assertEquals(2, pictures.length);
        for (File picture : pictures) {
            ExifInterface exif = new ExifInterface(picture.getPath());
            assertEquals("samsung", exif.getAttribute(ExifInterface.TAG_MAKE));
            assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        }

        RecordingManager recorder = canvas.getEngine().getRecordingManager();
        canvas.findViewById(R.id.shutter_panel_shutter_button).performLongClick();
        Canvas.until(() -> recorder.getRecordingState() == RecordingManager.RecordingState.RECORDING);
        assertEquals(RecordingManager.RecordingState.RECORDING, recorder.getRecordingState());
    }

    /** Tool row → text: typed text, a font and a colour make a 3D text; done places it; a long press on it re-edits it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void place3DTextAndReedit() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        Canvas.tool(canvas, 0);
        EditText editor = canvas.findViewById(R.id.text_editor);
        editor.setText("Hi");
        Canvas.click(canvas, R.id.text_editor_layout, R.id.text_editor_toolbar_font);
        Canvas.click(canvas, R.id.text_fonts_recycler_view, R.id.text_editor_template_list_style_name_item);
        Canvas.click(canvas, R.id.text_editor_layout, R.id.text_editor_toolbar_color);
        Canvas.click(canvas, R.id.text_editor_layout, R.id.color_palette_button_view);
        Canvas.click(canvas, R.id.text_editor_layout, R.id.text_editor_toolbar_effects);
        ((RecyclerView) canvas.findViewById(R.id.text_editor_text_effect_list_recycler_view)).getChildAt(2).performClick();
        View preview = canvas.findViewById(R.id.preview_event_panel_layout);
        float x = preview.getWidth() / 2f, y = canvas.getResources().getDimension(R.dimen.text_editor_3d_text_top_margin);
        Canvas.tap(preview, x, y);
        // The renderer reports the tap as an event, which the app takes while the text is still being edited
        Canvas.until(() -> Canvas.textInMode(canvas, 2));
        Canvas.click(canvas, R.id.text_editor_layout, R.id.text_mode_done_button);
        assertFalse(canvas.findViewById(R.id.text_editor_layout).isShown());
        String text = Canvas.scene(canvas).stream().filter(id -> id.startsWith("GAME_NODE_TEXT")).findFirst().get();
        assertEquals("Hi", canvas.getEngine().getARProcessor().getTextFromTextNode(text));
        // The third effect (scale, id 2); a tap on the text steps its extrusion on from 5; the editor's size span over "Hi"
        MetaData3DTextGroup placed = (MetaData3DTextGroup) canvas.getEngine().getARProcessor().getGameNode(text);
        assertEquals(Arrays.asList(2, 2), Arrays.asList(placed.getTextAnimation(), placed.getTextMode()));
        assertEquals("Hi", placed.getStringList().get(0).first);

        Canvas.press(preview, x, y);
        // The long press, too, comes back through the engine's callback thread
        Canvas.until(() -> canvas.findViewById(R.id.text_editor_layout).isShown());
        assertTrue(canvas.findViewById(R.id.text_editor_layout).isShown());
        assertEquals("Hi", editor.getText().toString());
    }

    /** The canvas paused and resumed without being stopped (a window over it); a 3D text placed then: a long press re-edits it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reeditAfterPauseAndResume() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        CanvasScreen.pauseAndResume();
        Canvas.until(() -> canvas.getEngine().isCurrentState(Engine.State.PREVIEWING));
        Canvas.tool(canvas, 0);
        ((EditText) canvas.findViewById(R.id.text_editor)).setText("Hi");
        Canvas.click(canvas, R.id.text_editor_layout, R.id.text_mode_done_button);
        assertEquals(1, Canvas.count(canvas, "GAME_NODE_TEXT"));
        View preview = canvas.findViewById(R.id.preview_event_panel_layout);
        Canvas.press(preview, preview.getWidth() / 2f, canvas.getResources().getDimension(R.dimen.text_editor_3d_text_top_margin));
        Canvas.until(() -> canvas.findViewById(R.id.text_editor_layout).isShown());
        assertTrue(canvas.findViewById(R.id.text_editor_layout).isShown());
    }

    /** Long press on the shutter records; pause, resume, a snapshot while recording; the shutter stops: an MP4 and a JPEG. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordVideo() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        RecordingManager recorder = canvas.getEngine().getRecordingManager();
        canvas.findViewById(R.id.shutter_panel_shutter_button).performLongClick();
        Canvas.until(() -> recorder.getRecordingState() == RecordingManager.RecordingState.RECORDING);
        Canvas.idle(1000);
        // Pause and resume are requests that the engine's request thread carries out
        Canvas.click(canvas, R.id.shutter_panel_layout, R.id.shutter_panel_pause_resume_button);
        Canvas.until(() -> recorder.getRecordingState() != RecordingManager.RecordingState.RECORDING);
        assertEquals(RecordingManager.RecordingState.RECORD_PAUSING, recorder.getRecordingState());
        Canvas.click(canvas, R.id.shutter_panel_layout, R.id.shutter_panel_pause_resume_button);
        Canvas.until(() -> recorder.getRecordingState() != RecordingManager.RecordingState.RECORD_PAUSING);
        assertEquals(RecordingManager.RecordingState.RECORDING, recorder.getRecordingState());
        Canvas.click(canvas, R.id.shutter_panel_layout, R.id.shutter_panel_recording_snap_button);
        // The snapshot's file is named ".pending-…" until the picture is written and published
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/AR Canvas");
        Canvas.until(() -> dir.list() != null && Arrays.stream(dir.list()).anyMatch(name -> name.endsWith(".jpg") && !name.startsWith(".")));
        Canvas.click(canvas, R.id.shutter_panel_layout, R.id.shutter_panel_shutter_button);
        Canvas.until(() -> recorder.getRecordingState() == RecordingManager.RecordingState.IDLE);
        Canvas.until(() -> Arrays.stream(dir.listFiles()).anyMatch(CanvasJobsTest::savedVideo));

        File[] saved = dir.listFiles();
        assertEquals(1, Arrays.stream(saved).filter(f -> f.getName().endsWith(".jpg")).count());
        assertTrue(Arrays.stream(saved).anyMatch(CanvasJobsTest::savedVideo));
    }

    /** Enter held on the shutter until a long press records; releasing it leaves the recording going, as with a touch. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordByShutterKey() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        RecordingManager recorder = canvas.getEngine().getRecordingManager();
        View shutter = canvas.findViewById(R.id.shutter_panel_shutter_button);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        shutter.dispatchKeyEvent(down);
        shutter.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1, KeyEvent.FLAG_LONG_PRESS));
        Canvas.until(() -> recorder.getRecordingState() == RecordingManager.RecordingState.RECORDING);
        shutter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Canvas.idle(1000);
        assertEquals(RecordingManager.RecordingState.RECORDING, recorder.getRecordingState());
    }

    /** The action bar's Record opens the recording panel: start; once its time reads a second, pause, resume, stop: an MP4. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordFromPanel() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        RecordingManager recorder = canvas.getEngine().getRecordingManager();
        TextView time = canvas.findViewById(R.id.textview_recording_indicator_time);
        Canvas.click(canvas, R.id.preview_actionbar_layout, R.id.actionbar_button_start_recording);
        Canvas.click(canvas, R.id.recording_panel_layout, R.id.button_recording_start);
        // Pause and stop take effect from a second of recording on
        Canvas.until(() -> time.getText().toString().compareTo("00:00:01") >= 0);
        assertTrue(time.getText() + " shown", time.getText().toString().compareTo("00:00:01") >= 0);
        Canvas.click(canvas, R.id.recording_panel_layout, R.id.button_recording_pause_resume);
        Canvas.until(() -> recorder.getRecordingState() == RecordingManager.RecordingState.RECORD_PAUSING);
        assertEquals(RecordingManager.RecordingState.RECORD_PAUSING, recorder.getRecordingState());
        Canvas.click(canvas, R.id.recording_panel_layout, R.id.button_recording_pause_resume);
        Canvas.until(() -> recorder.getRecordingState() == RecordingManager.RecordingState.RECORDING);
        assertEquals(RecordingManager.RecordingState.RECORDING, recorder.getRecordingState());
        Canvas.click(canvas, R.id.recording_panel_layout, R.id.button_recording_stop);
        Canvas.until(() -> recorder.getRecordingState() == RecordingManager.RecordingState.IDLE);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/AR Canvas");
        View start = canvas.findViewById(R.id.button_recording_start);
        Canvas.until(() -> start.isShown() && dir.list() != null && Arrays.stream(dir.listFiles()).anyMatch(CanvasJobsTest::savedVideo));
        assertTrue(start.isShown());
        assertTrue(Arrays.stream(dir.listFiles()).anyMatch(CanvasJobsTest::savedVideo));
    }

    /** An MP4 saved under its own name, with frames (the recorder deletes an empty one). */
    private static boolean savedVideo(File file) {
        return !file.getName().startsWith(".") && file.getName().endsWith(".mp4") && file.length() > 0;
    }

    /** A stroke being placed: close takes it back, done places it; clear scene, confirmed, empties the scene. */
    @Test
    public void placeCancelAndClearScene() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        Canvas.tool(canvas, 1);
        View preview = canvas.findViewById(R.id.preview_event_panel_layout);
        Canvas.stroke(preview, 100, 300, 140, 320, 160, 330);
        Canvas.click(canvas, R.id.pen_drawer_layout, R.id.pen_drawer_close_button);
        assertEquals(0, Canvas.count(canvas, "GAME_NODE_DOODLE"));

        Canvas.tool(canvas, 1);
        Canvas.stroke(preview, 100, 300, 140, 320, 160, 330);
        Canvas.click(canvas, R.id.pen_drawer_layout, R.id.pen_drawer_done_button);
        assertEquals(1, Canvas.count(canvas, "GAME_NODE_DOODLE"));

        Canvas.click(canvas, R.id.preview_actionbar_layout, R.id.actionbar_button_clear_scene);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Canvas.idle(500);
        assertEquals(0, Canvas.count(canvas, "GAME_NODE_DOODLE"));
    }

    /** A placed doodle: dragged by finger it moves; main-screen undo takes it back, redo brings it again. */
    @Test
    public void moveUndoRedoPlaced() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        Canvas.tool(canvas, 1);
        View preview = canvas.findViewById(R.id.preview_event_panel_layout);
        Canvas.stroke(preview, 100, 300, 140, 320, 160, 330);
        Canvas.click(canvas, R.id.pen_drawer_layout, R.id.pen_drawer_done_button);
        String doodle = Canvas.scene(canvas).stream().filter(id -> id.startsWith("GAME_NODE_DOODLE")).findFirst().get();
        float[] before = Canvas.position(canvas, doodle);
        // A view redrawn on every frame: frames come a vsync apart, so the clock moves while the finger drags
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));

        Canvas.stroke(preview, 100, 300, 150, 350, 200, 400, 250, 450, 250, 450);
        assertFalse(Arrays.equals(before, Canvas.position(canvas, doodle)));

        Canvas.click(canvas, R.id.drawing_tool_layout, R.id.undo_button);
        assertEquals(0, Canvas.count(canvas, "GAME_NODE_DOODLE"));
        Canvas.click(canvas, R.id.drawing_tool_layout, R.id.redo_button);
        assertEquals(1, Canvas.count(canvas, "GAME_NODE_DOODLE"));
    }

    /** Tool row → pick: the camera sees an object inside the scan rectangle; it is picked, a mesh in the scene, done offered. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickRealObject() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        Canvas.tool(canvas, 2);
        // What the camera sees, laid over the preview as the app lays it out: grey, a red square in the scan rectangle
        Rect preview = canvas.calculatePreviewLayoutRect(canvas.getCameraSettings().getPreviewRatio());
        float[] r = ((ObjectPickerView) canvas.findViewById(R.id.object_picker_layout)).getScanningRect();
        Bitmap scene = Bitmap.createBitmap(preview.width(), preview.height(), Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.GRAY);
        int side = (int) r[2] / 2;
        int[] object = new int[side * side];
        Arrays.fill(object, Color.RED);
        scene.setPixels(object, 0, side, (int) (r[0] + r[2] / 4), (int) (r[1] + r[3] / 4), side, side);
        ShadowCaptureSessionFrames.setScene(scene);

        Canvas.until(() -> canvas.findViewById(R.id.object_picker_done_button).isShown());
        assertEquals(1, Canvas.count(canvas, "GAME_NODE_PICKING"));
    }

    /** A placed 3D text: two fingers turn it and spread apart (rotate, scale); dropped on the bin it is deleted. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotateScaleAndBinPlaced() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        Canvas.tool(canvas, 0);
        ((EditText) canvas.findViewById(R.id.text_editor)).setText("Hi");
        Canvas.click(canvas, R.id.text_editor_layout, R.id.text_mode_done_button);
        String text = Canvas.scene(canvas).stream().filter(id -> id.startsWith("GAME_NODE_TEXT")).findFirst().get();
        View preview = canvas.findViewById(R.id.preview_event_panel_layout);
        float x = preview.getWidth() / 2f, y = canvas.getResources().getDimension(R.dimen.text_editor_3d_text_top_margin);
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));

        // The first finger on the text, the second turning around it 3 degrees a step while moving away
        float[] offsets = new float[24];
        for (int i = 0; i < 12; i++) {
            double angle = Math.toRadians(30 + 3 * i), radius = 560 + 30 * i;
            offsets[2 * i] = (float) (radius * Math.cos(angle));
            offsets[2 * i + 1] = (float) (radius * Math.sin(angle));
        }
        Canvas.twoFingers(preview, x, y, offsets);
        float[] transform = Canvas.transform(canvas, text);
        assertTrue("turned", Math.abs(transform[2]) > 0.1f);
        assertTrue("grown", Matrix.length(transform[4], transform[5], transform[6]) > 1.1f);

        // The finger lifts just inside the action bar's delete area, the bin's drop circle
        int[] bin = new int[2], panel = new int[2];
        canvas.findViewById(R.id.action_bar_delete_area).getLocationOnScreen(bin);
        preview.getLocationOnScreen(panel);
        float binX = bin[0] - panel[0] + 20, binY = bin[1] - panel[1] + 20;
        Canvas.stroke(preview, x, y, x, y + 300, x, y + 600, binX, binY + 300, binX, binY, binX, binY);
        assertEquals(0, Canvas.count(canvas, "GAME_NODE_TEXT"));
    }
}
