/*
 * Drives the miveza composition guide and smart crop through MivezaSDKLoader under Robolectric.
 * Class setup creates the model directory and empty model files that the engine checks for,
 * recording only what it made, so teardown removes just those. The guide test feeds repeated NV21
 * frames while advancing the main looper's clock. The crop tests draw white blocks on grey bitmaps
 * and check the returned windows, and one test checks that a score asked before init returns
 * promptly with 0.
 */
package co.miveza.mgcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import co.miveza.mgcsc.apis.MivezaMGCInterface;
import co.miveza.mgcsc.apis.MivezaSDKLoader;
import co.miveza.mgcsc.apis.MivezaSmartCropInterface;
import co.miveza.mgcsc.entities.CropWindow;
import co.miveza.mgcsc.entities.ImageParam;
import co.miveza.mgcsc.entities.MovementSuggestion;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The miveza jobs through MivezaSDKLoader, as callers use them: the composition guide (driven as
 * MivezaCompositionGuideNode drives it) and smart crop.
 */
@RunWith(RobolectricTestRunner.class)
// the library needs no app; the app's Application starts Koin once per JVM
@Config(application = Application.class)
public class MivezaSDKLoaderTest {
    /**
     * deviceModelFiles asserts that this absolute directory exists afterwards, so the run needs
     * permission to create it.
     */
    static final File DB_DIR = new File("/system/saiv/best_composition_db");
    /**
     * This holds every path the setup created, listed from the top directory down.
     */
    static final List<File> made = new ArrayList<>();

    /** The engine checks that the device's model files exist; the stand-in libraries don't read them. */
    @BeforeClass
    public static void deviceModelFiles() throws Exception {
        // The loop walks up from DB_DIR to the first ancestor that exists, inserting each missing
        // level at the front. For example, if only /system exists, made becomes [/system/saiv,
        // /system/saiv/best_composition_db].
        for (File f = DB_DIR; !f.exists(); f = f.getParentFile()) made.add(0, f);
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        assertTrue(DB_DIR.mkdirs() || DB_DIR.isDirectory());
        for (String name : new String[]{"SmartCrop.miveza.db", "ObjDet.miveza.db"}) {
            File db = new File(DB_DIR, name);
            // createNewFile returns false for an existing file, so only new files are recorded and
            // files already there survive teardown.
            if (db.createNewFile()) made.add(db);
        }
    }

    @AfterClass
    public static void removeModelFiles() {
        // Deleting in reverse removes the files first and then the directories, deepest first,
        // because File.delete does not remove a directory that still has contents.
        for (int i = made.size() - 1; i >= 0; i--) made.get(i).delete();
    }

    static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }

    /** A 640x480 NV21 frame: grey, with a bright block whose top-left is at (x, y). */
    static byte[] frame(int x, int y) {
        // The NV21 size is a 640×480 luma plane (307200 bytes) plus interleaved chroma at half
        // that (153600 bytes), 460800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            int px = i % 640, py = i / 640;
            // The 120×120 block has luma 230. The background has luma 60 to 79 from a small
            // pattern; for example, px = 1, py = 2 gives 60 + 13 = 73.
            nv21[i] = (byte) (px >= x && px < x + 120 && py >= y && py < y + 120 ? 230 : 60 + (px * 7 + py * 3) % 20);
        }
        // Chroma 128 is neutral, so the frame is greyscale.
        for (int i = 640 * 480; i < nv21.length; i++) nv21[i] = (byte) 128;
        return nv21;
    }

    @Test
    public void framesGiveMovementSuggestions() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        MivezaMGCInterface mgc = MivezaSDKLoader.LoadMivezaMGC(context);
        // The loader must hand back the v2 MivezaMGC implementation.
        assertEquals(co.miveza.mgcsc.v2.apis.MivezaMGC.class, mgc.getClass());
        mgc.useGPU(true);
        assertTrue(mgc.init(context));

        ImageParam param = new ImageParam();
        // Passive-focused AF and converged AE describe a settled camera for each frame.
        param.afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        param.aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        byte[] nv21 = frame(60, 40);
        List<Integer> statuses = new ArrayList<>();
        MovementSuggestion last = null;
        // At most 200 frames are fed, and the loop stops as soon as a frame reports TARGET_FOUND.
        for (int i = 0; i < 200 && (last == null || last.status != MovementSuggestion.STATUS_TARGET_FOUND); i++) {
            last = mgc.processing(nv21, 640, 480, 640, 480, 0, false, param);
            // A status is appended only when it differs from the last one, so the list holds the
            // sequence of distinct phases.
            if (statuses.isEmpty() || statuses.get(statuses.size() - 1) != last.status) statuses.add(last.status);
            // Each iteration advances both real time and 50 ms of Robolectric looper time.
            Thread.sleep(20);
            // the engine's clock is the Robolectric one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        mgc.release();
        // focus, then hold still, then analysis: the bright block up left is the target to move to
        assertEquals(Arrays.asList(MovementSuggestion.STATUS_NOT_STABLE_AF, MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET,
                MovementSuggestion.STATUS_START_PROCESSING_NEXT_FRAME), statuses.subList(0, 3));
        assertEquals(MovementSuggestion.STATUS_TARGET_FOUND, last.status);
        assertTrue(last.moveX < 0 && last.moveY < 0);
    }

    @Test
    public void smartCropFramesTheSubject() {
        Context context = ApplicationProvider.getApplicationContext();
        MivezaSmartCropInterface crop = MivezaSDKLoader.LoadMivezaSmartCrop(context);
        // Plain init succeeds here because the setup created the model files.
        assertTrue(crop.init(context));
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        new Canvas(bitmap).drawRect(new Rect(20, 20, 140, 140), paint(Color.WHITE));
        List<CropWindow> windows = crop.getTopScoreCrops(bitmap, 1, 1);
        crop.release();
        CropWindow best = windows.get(0);
        // The 1:1 window must be square, contain the whole white block, and stop short of the
        // right edge.
        assertEquals(best.right - best.left, best.bottom - best.top);
        assertTrue(best.left <= 20 && best.top <= 20 && best.right >= 140 && best.bottom >= 140);
        assertTrue(best.right < 400);
    }

    /** A score asked before init returns at once. */
    @Test
    public void fullImageScoreBeforeInitIsZero() throws Exception {
        MivezaMGCInterface mgc = MivezaSDKLoader.LoadMivezaMGC(ApplicationProvider.getApplicationContext());
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The -1 initial value shows whether the call ever returned.
        float[] score = {-1f};
        // Running the call on a daemon thread with a 5-second join turns a hang into a failed
        // assertion instead of a stuck run.
        Thread caller = new Thread(() -> score[0] = mgc.getFullImageScore(bitmap));
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        assertFalse("the score before init never returns", caller.isAlive());
        assertEquals(0f, score[0], 0f);
    }

    /** Two faces and no person list. */
    @Test
    public void multipleCropsFrameTwoFacesWithoutPersons() {
        Context context = ApplicationProvider.getApplicationContext();
        MivezaSmartCropInterface crop = MivezaSDKLoader.LoadMivezaSmartCrop(context);
        assertTrue(crop.init(context));
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        new Canvas(bitmap).drawRect(new Rect(40, 60, 100, 120), paint(Color.WHITE));
        new Canvas(bitmap).drawRect(new Rect(260, 60, 320, 120), paint(Color.WHITE));
        // The face rectangles match the two drawn blocks. The two nulls and 0 are passed as given.
        List<Rect> faces = new ArrayList<>(Arrays.asList(new Rect(40, 60, 100, 120), new Rect(260, 60, 320, 120)));
        List<CropWindow> windows = crop.getMultipleCrops(bitmap, 1, 1, faces, null, null, 0);
        crop.release();
        // At least two windows are expected, each inside the 400x300 bitmap with a positive width.
        assertTrue(windows.size() >= 2);
        for (CropWindow w : windows) {
            assertTrue(w.left >= 0 && w.top >= 0 && w.right <= 400 && w.bottom <= 300 && w.right > w.left);
        }
    }
}
