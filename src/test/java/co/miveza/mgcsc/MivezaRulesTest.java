/*
 * Robolectric tests of the miveza SDK's rules: settings-file parsing, smart crop init with and
 * without lite mode, lite cropping from face rectangles or from the image size alone, and line
 * detection with its tilt. Each test builds its own input (a temp XML file, a bitmap or a
 * rectangle list) and calls the loader or analyzer directly. The tests share no state.
 */
package co.miveza.mgcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.test.core.app.ApplicationProvider;

import co.miveza.mgcsc.apis.MivezaSDKLoader;
import co.miveza.mgcsc.apis.MivezaSmartCropInterface;
import co.miveza.mgcsc.entities.CropWindow;
import co.miveza.mgcsc.utils.LineDetectResult;
import co.miveza.mgcsc.v2.util.CvAnalyzer;
import co.miveza.mgcsc.v2.util.SettingsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules under the miveza jobs: settings, the model-file check, lite crops, line features. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MivezaRulesTest {

    /**
     * The Mode element of the settings XML must come through as engineMode.
     */
    @Test
    public void settingsModeSelectsTheEngineMode() throws Exception {
        // The loader takes a path, so the XML is written to a real temp file. The file is deleted
        // only if the assertion passes.
        File xml = File.createTempFile("miveza", ".xml");
        Files.write(xml.toPath(), "<Params><Mode>0</Mode></Params>".getBytes());
        assertEquals(0, SettingsLoader.loadFromFile(xml.getPath()).engineMode);
        xml.delete();
    }

    /** Without the model file the full engine refuses; the lite engine crops from the face rects. */
    @Test
    public void smartCropWithoutModelOnlyInLiteMode() {
        Context context = ApplicationProvider.getApplicationContext();
        MivezaSmartCropInterface crop = MivezaSDKLoader.LoadMivezaSmartCrop(context);
        // Plain init refuses, while init with the lite flag succeeds on the same instance.
        assertFalse(crop.init(context));
        assertTrue(crop.init(context, true));
        // The face sits near the right edge of a 4000x3000 frame. The best 1:1 crop must still
        // contain all of it.
        List<Rect> faces = new ArrayList<>(Collections.singletonList(new Rect(3000, 500, 3400, 900)));
        List<CropWindow> windows = crop.getMultipleCropsLite(4000, 3000, 1, 1, faces, null, null, 0);
        CropWindow best = windows.get(0);
        assertTrue(best.left <= 3000 && best.right >= 3400 && best.top <= 500 && best.bottom >= 900);
    }

    /** Without rectangles, lite mode crops from the image size alone and scores nothing. */
    @Test
    public void liteSmartCropTopCropsWithoutRectangles() {
        Context context = ApplicationProvider.getApplicationContext();
        MivezaSmartCropInterface crop = MivezaSDKLoader.LoadMivezaSmartCrop(context);
        assertTrue(crop.init(context, true));
        // A blank 400x300 bitmap cropped at 1:1 gives a crop whose sides equal the shorter image
        // side, 300.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        CropWindow best = crop.getTopScoreCrops(bitmap, 1, 1).get(0);
        assertEquals(300, best.right - best.left);
        assertEquals(300, best.bottom - best.top);
        // Lite mode scores the whole image as exactly 0.
        assertEquals(0f, crop.getFullImageScore(bitmap), 0f);
    }

    /** A tilted horizon gives a line whose tilt straightens crops; a flat frame gives none. */
    @Test
    public void linesAndTheirTilt() {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // A pixel is white below a line through (150, 150) tilted 10 degrees; for example,
                // at x = 250 the boundary is 150 + 100 × tan 10° ≈ 167.6.
                bitmap.setPixel(x, y, y > 150 + (x - 150) * Math.tan(Math.toRadians(10)) ? Color.WHITE : Color.BLACK);
            }
        }
        LineDetectResult lines = CvAnalyzer.detectLines(CvAnalyzer.analyze(bitmap));
        // The angle's sign is ignored, so only a magnitude of 10 degrees, give or take 2, is
        // checked.
        assertEquals(10, Math.abs(CvAnalyzer.lineAngle(lines.lines)), 2);
        // The saliency centre is expected at the horizontal middle, 0.5, give or take 0.1.
        assertEquals(0.5f, lines.saliencyCenter.x, 0.1f);

        // The same bitmap is reused as flat grey, which has no edges, so no lines should be found.
        bitmap.eraseColor(Color.GRAY);
        assertTrue(CvAnalyzer.detectLines(CvAnalyzer.analyze(bitmap)).lines.isEmpty());
    }
}
