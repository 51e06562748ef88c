/*
 * Checks that the canvas picks up images from the device media store. A helper writes a small JPEG
 * to external storage and inserts a matching MediaStore row, and the canvas is sent away and back
 * so that it sees files added after it opened. One test places an album photo through the import
 * media panel and compares scene object counts before and after the tap. The other checks the
 * quick view button: it shows a toast while the canvas folder holds nothing, and once that folder
 * holds photos it launches a gallery activity for the newest one.
 */
package com.samsung.android.spacear.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.spacear.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

// Real JPEG files (Bitmap.compress writes one only with native graphics)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class DeviceMediaTest {
    @After
    public void tearDown() {
        // close() acts only when a canvas was shown and clears it, so each test opens its own.
        CanvasScreen.close();
    }

    /** A JPEG written to the device's storage and listed in its media store (after the device is prepared); returns its path. */
    private static String photo(String folder, String name, long dateTaken) throws Exception {
        // The path is relative to the external storage root: folder DCIM/Camera and name beach.jpg
        // give root/DCIM/Camera/beach.jpg. The parent folders are made first because
        // FileOutputStream does not create them.
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x6 bitmap compressed as JPEG at quality 90; the tests never look at its pixels,
            // only that the file exists and is listed.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        // DATA holds the absolute path, which the quick view test compares with the gallery
        // intent's filepath extra.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        // The bucket name is the folder's last segment, e.g. Camera for DCIM/Camera, which is the
        // name the import panel's gallery label must show.
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        ApplicationProvider.getApplicationContext().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    @Test
    public void photoFromTheDeviceAlbumIsPlaced() throws Exception {
        SpaceArActivity activity = CanvasScreen.open();
        // A photo taken with another app
        photo("DCIM/Camera", "beach.jpg", System.currentTimeMillis() - 1000);
        // The photo was added after the canvas opened, so the canvas is left and reopened before
        // the tool is picked.
        CanvasScreen.leaveAndReturn();
        // Tool setting 6 is the one whose pick shows the import media panel checked below.
        CanvasScreen.pickTool(activity, 6);
        View panel = activity.findViewById(R.id.import_media_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Camera", ((android.widget.TextView) panel.findViewById(R.id.gallery_type_text_view)).getText().toString());

        RecyclerView grid = panel.findViewById(R.id.import_media_recycler_view);
        // Exactly one cell is expected, for the one inserted image; idleUntil returns the final
        // check, so a timeout fails this assertion.
        assertTrue(CanvasScreen.idleUntil(() -> grid.getChildCount() == 1));
        // Counted before the tap so the test checks a rise by one, not an absolute number, for the
        // same list 14, 17 used after placing.
        int before = activity.getEngine().getARProcessor().getSceneObjectCount(Arrays.asList(14, 17));
        long now = SystemClock.uptimeMillis();
        // A down then an up at (5, 5) with the same event time make a tap through the cell's own
        // touch handling rather than performClick.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            grid.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
        }
        // The wait's result is not asserted here; the enabled state is asserted after the count.
        CanvasScreen.idleUntil(() -> panel.findViewById(R.id.import_screen_placing_button).isEnabled());
        assertEquals(before + 1, activity.getEngine().getARProcessor().getSceneObjectCount(Arrays.asList(14, 17)));
        assertTrue(panel.findViewById(R.id.import_screen_placing_button).isEnabled());
    }

    @Test
    public void quickViewShowsTheLastPictureInTheGallery() throws Exception {
        SpaceArActivity activity = CanvasScreen.open();
        long now = System.currentTimeMillis();
        // Nothing taken yet, a photo in another app's folder: the camera folder is empty, so no gallery, a toast
        photo("DCIM/Camera", "other.jpg", now - 500);
        // The only image lies outside the canvas folder: getLatestMedia turns non-null, yet the
        // quick view starts nothing and shows the no-images toast.
        assertTrue(CanvasScreen.idleUntil(() -> activity.getLatestMedia() != null));
        activity.findViewById(R.id.shutter_panel_quick_view_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_images_in_gallery), ShadowToast.getTextOfLatestToast());

        // Both photos go in the canvas folder; older is dated 60 s before now and last 1 s before,
        // so last is the one the gallery must open.
        photo("DCIM/AR Canvas", "older.jpg", now - 60000);
        String last = photo("DCIM/AR Canvas", "last.jpg", now - 1000);
        CanvasScreen.leaveAndReturn();
        // The URI is awaited separately because the intent's data is compared with it.
        assertTrue(CanvasScreen.idleUntil(() -> activity.getLatestMedia() != null && activity.getLatestMedia().getUri() != null));

        activity.findViewById(R.id.shutter_panel_quick_view_button).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // The intent names the gallery activity by class, carries the latest media's URI as data
        // and the file path as the filepath extra.
        assertEquals("com.sec.android.gallery3d.app.GalleryActivity", gallery.getComponent().getClassName());
        assertEquals(activity.getLatestMedia().getUri(), gallery.getData());
        assertEquals(last, gallery.getStringExtra("filepath"));
    }
}
