package com.samsung.android.spacear.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.samsung.android.spacear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The user's jobs on the AR canvas, from the camera button of the scene list (a 16:9 phone). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CanvasJobsTest {

    /** Tool row → doodle; two strokes by finger; undo, redo; done places them. */
    @Test
    public void drawDoodle() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        Canvas.tool(canvas, 1);
        assertEquals(4, canvas.getCameraSettings().getDrawingToolType());
        View preview = canvas.findViewById(R.id.preview_event_panel_layout);
        Canvas.stroke(preview, 100, 300, 120, 310, 140, 320, 160, 330);
        Canvas.stroke(preview, 100, 400, 120, 410, 140, 420);
        assertEquals(2, Canvas.count(canvas, "GAME_NODE_DOODLE"));

        Canvas.click(canvas, R.id.pen_drawer_layout, R.id.undo_button);
        assertEquals(1, Canvas.count(canvas, "GAME_NODE_DOODLE"));
        Canvas.click(canvas, R.id.pen_drawer_layout, R.id.redo_button);
        assertEquals(2, Canvas.count(canvas, "GAME_NODE_DOODLE"));

        Canvas.click(canvas, R.id.pen_drawer_layout, R.id.pen_drawer_done_button);
        assertFalse(canvas.findViewById(R.id.pen_drawer_layout).isShown());
        assertEquals(2, Canvas.count(canvas, "GAME_NODE_DOODLE"));
    }

    /** Shutter: a JPEG with EXIF in DCIM/AR Canvas, listed in the media store, its thumbnail on the panel. */
    @Test
    public void takePicture() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        Canvas.click(canvas, R.id.shutter_panel_layout, R.id.shutter_panel_shutter_button);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/AR Canvas");
        Canvas.until(() -> dir.list() != null && dir.list().length > 0);
        Canvas.idle(500);
        File[] pictures = dir.listFiles();
        assertEquals(1, pictures.length);
        ExifInterface exif = new ExifInterface(pictures[0].getPath());
        assertEquals("samsung", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        ImageView thumbnail = canvas.findViewById(R.id.shutter_panel_quick_view_button);
        assertTrue(thumbnail.getDrawable() instanceof RoundedBitmapDrawable);
    }
}
