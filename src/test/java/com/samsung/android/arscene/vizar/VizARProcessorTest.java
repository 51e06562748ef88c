/*
 * Drives VizARProcessor on a Robolectric activity, using the main looper for its posted work.
 * Tests draw doodle strokes through onDoodling and check the stored doodle, the active node, the
 * start info and the undo/redo reports. Further tests round-trip a doodle and a 3D text group
 * through saveScene/loadScene and through the pose-taking serialize/deserialize, expecting anchors
 * to shift with the pose. The last test reads the ground plane's private vertex and index buffers
 * by reflection. A recording listener collects info events and undo/redo reports for the
 * assertions.
 */
package com.samsung.android.arscene.vizar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.ar.core.Pose;
import com.samsung.android.arscene.metadata.MetaData;
import com.samsung.android.arscene.metadata.MetaData3DTextGroup;
import com.samsung.android.arscene.metadata.MetaDataDoodle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

/**
 * Native graphics mode gives real drawing for the renderer and bitmaps; a plain Application stands
 * in for the app class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class VizARProcessorTest {
    private VizARProcessor processor;
    /**
     * Each entry is the event and status of one onInfo call, in arrival order.
     */
    private final List<int[]> infos = new ArrayList<>();
    /**
     * Each entry is "event:keyName:status" from onUndoRedoProcessed, for example "16:MAIN:1".
     */
    private final List<String> undoStates = new ArrayList<>();

    /**
     * Each test gets a fresh processor. The output size is set before initialize and initializeGL,
     * and the listener is set last, so only events after setup are recorded.
     */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same activity is passed twice, together with the main looper that the tests idle to
        // run posted work.
        processor = new VizARProcessor(activity, activity, Looper.getMainLooper());
        processor.setOutputSurfaceSize(1080, 1920);
        processor.initialize();
        processor.initializeGL();
        processor.setProcessorListener(new VizARProcessor.VizARProcessorListener() {
            @Override public void onInfo(int event, int status, String msg) { infos.add(new int[]{event, status}); }
            @Override public void onPictureTaken(int event, ByteBuffer data, int imageFormat) { }
            @Override public void onUndoRedoProcessed(int event, String keyName, int status) { undoStates.add(event + ":" + keyName + ":" + status); }
            @Override public void onHostCompleted(int info) { }
            @Override public void onResolveCompleted(int info) { }
            @Override public void onPlaneAvailable() { }
            @Override public void onAmbientColorRequirementChanged(boolean isEnabled) { }
        });
    }

    /**
     * Feeds the points as one touch stroke: the first is ACTION_DOWN, the last ACTION_UP and any
     * in between ACTION_MOVE. A single point would send only ACTION_DOWN. Each call must return
     * true, and idling the main looper afterwards runs the listener callbacks that the processor
     * posted.
     */
    private MetaDataDoodle drawStroke(float[][] points) {
        MetaDataDoodle doodle = new MetaDataDoodle.Builder().setPenType(0, 0).setPenColor(Color.RED).setPenSize(10).build();
        for (int k = 0; k < points.length; k++) {
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            assertTrue(processor.onDoodling(action, points[k], doodle));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return doodle;
    }

    @Test
    public void doodleStrokeBecomesDoodleObject() {
        MetaDataDoodle doodle = drawStroke(new float[][]{{100, 100}, {300, 120}, {500, 400}, {600, 900}});

        String id = doodle.getGameNodeID();
        // The doodle object the test built is the one the metadata map stores under its node ID,
        // not a copy.
        assertSame(doodle, processor.getVizARMetaData().mMetaDataMap.get(id));
        assertSame(doodle, processor.getVizARMetaData().getLastAddedDoodle());
        assertEquals(id, processor.getActiveGameNodeID());
        // 11 is the node type a doodle gets, the same value the load test checks.
        assertEquals(11, processor.getActiveGameNodeType());
        assertEquals(Color.RED, doodle.getPenColor());
        ArrayList<Vector3f> stroke = doodle.getPoint3DList();
        assertEquals(4, stroke.size());
        // Each touch lands on its own point of the stroke, in the order drawn
        assertNotEquals(stroke.get(0), stroke.get(3));
        assertTrue(stroke.get(0).x < stroke.get(1).x && stroke.get(1).x < stroke.get(3).x);
        // The renderer reported the stroke start (info 7) and the undo stack now holds it
        assertTrue(infos.stream().anyMatch(info -> info[0] == 7));
        assertTrue(undoStates.contains("16:MAIN:1"));
    }

    @Test
    public void undoRemovesTheStrokeAndRedoBringsItBack() {
        MetaDataDoodle doodle = drawStroke(new float[][]{{100, 100}, {200, 200}, {300, 100}});
        undoStates.clear();

        // After the undo, event 16 reports status 0 for MAIN and event 17 reports status 1.
        processor.undo("MAIN");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(undoStates.contains("16:MAIN:0"));
        assertTrue(undoStates.contains("17:MAIN:1"));

        // Redo brings event 16 back to status 1, and the restored stroke is active again.
        processor.redo("MAIN");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(undoStates.contains("16:MAIN:1"));
        assertEquals(doodle.getGameNodeID(), processor.getActiveGameNodeID());
    }

    @Test
    public void sceneSavedToJsonLoadsBackWithTheSameObjects() {
        MetaDataDoodle doodle = drawStroke(new float[][]{{100, 100}, {300, 120}, {500, 400}});
        MetaData3DTextGroup text = new MetaData3DTextGroup.Builder()
                .setAnchorType(1)
                .setFontType(0)
                .setText("Hi", 17, new int[]{40, 0, 2, 0})
                .setTextColor(new int[]{Color.BLUE})
                .setTextMode(5)
                .setTextThickness(0.2f)
                .setPenType(10, 0)
                .build();
        // (540, 960) is the centre of the 1080 by 1920 output surface set in setUp.
        processor.add3DText(text, new Vector2f(540, 960));
        float[] textAnchor = text.getAnchorMatrix();
        String doodleId = doodle.getGameNodeID();
        String textId = text.getGameNodeID();
        String dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scene1").getAbsolutePath();

        Pose savedAt = Pose.makeTranslation(1, 0, -2);
        // The scene is saved relative to a pose one metre along x and two along negative z.
        processor.saveScene(dir, savedAt, false);
        // Emptying the metadata proves that the objects checked later come from the files, not
        // from memory.
        processor.clearMetaData();
        assertEquals(0, processor.getVizARMetaData().getNoOfObjects());

        // The anchor has moved by one metre along y since the save; the objects follow it
        processor.loadScene(dir, Pose.makeTranslation(1, 1, -2), false);

        VizARMetaData loaded = processor.getVizARMetaData();
        // Both saved objects, the doodle and the text, must pass through the load map.
        assertEquals(2, loaded.mMetaDataLoadMap.size());
        MetaData loadedDoodle = loaded.mMetaDataMap.get(doodleId);
        MetaData3DTextGroup loadedText = (MetaData3DTextGroup) loaded.mMetaDataMap.get(textId);
        assertEquals(11, loadedDoodle.getGameNodeType());
        assertEquals(3, ((MetaDataDoodle) loadedDoodle).getPoint3DList().size());
        assertEquals("Hi", loadedText.getText());
        assertEquals(16, loadedText.getGameNodeType());
        float[] expected = textAnchor.clone();
        // The matrices are column-major 4 by 4, so index 13 is the y translation; the pose moved
        // up by 1, so the anchor's y grows by 1.
        expected[13] += 1;
        assertArrayEquals(expected, loadedText.getAnchorMatrix(), 1e-4f);
    }

    /** Read back through the pose-taking deserialize, a saved object follows the anchor's new pose. */
    @Test
    public void deserializeWithPosePlacesTheSavedAnchorAtThePose() {
        MetaDataDoodle doodle = drawStroke(new float[][]{{100, 100}, {300, 120}, {500, 400}});
        float[] doodleAnchor = doodle.getAnchorMatrix();
        String dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scene2").getAbsolutePath();
        float[] savedAt = new float[16];
        // Pose.toMatrix writes the pose as a column-major 4 by 4 matrix at offset 0.
        Pose.makeTranslation(1, 0, -2).toMatrix(savedAt, 0);
        doodle.serialize(dir, savedAt);

        float[] movedTo = new float[16];
        Pose.makeTranslation(1, 1, -2).toMatrix(movedTo, 0);
        // The file name is the node ID plus ".json", the name serialize is expected to have
        // written.
        doodle.deserialize(dir, doodle.getGameNodeID() + ".json", movedTo);

        float[] expected = doodleAnchor.clone();
        // Index 13 is again the y translation, raised by the one-metre move between savedAt and
        // movedTo.
        expected[13] += 1;
        assertArrayEquals(expected, doodle.getAnchorMatrix(), 1e-4f);
    }

    /** The ground plane's mesh holds an outer and an inner ring (4 corners, 8 vertices) and indexes all of them. */
    @Test
    public void groundPlaneMeshHasBothRingsIndexed() throws Exception {
        // The renderer is built directly, with null for the other references, so addGroundPlane
        // can be called without a running render loop.
        VizARRendererThread renderer = new VizARRendererThread(RuntimeEnvironment.getApplication(), null, processor, null, true);
        renderer.addGroundPlane();

        // The buffers handed to the renderer: x, z, alpha per vertex, and a triangle strip
        Field vertexField = VizARRendererThread.class.getDeclaredField("vertexBuffer");
        Field indexField = VizARRendererThread.class.getDeclaredField("indexBuffer");
        vertexField.setAccessible(true);
        indexField.setAccessible(true);
        // duplicate gives independent position and limit, so the clear and get calls below do not
        // move the renderer's own buffers.
        FloatBuffer vertexBuffer = ((FloatBuffer) vertexField.get(renderer)).duplicate();
        ShortBuffer indexBuffer = ((ShortBuffer) indexField.get(renderer)).duplicate();
        // 4 corners times 2 rings is 8 vertices of 3 floats, 24 floats; the strip has 12 indices.
        float[] v = new float[4 * 2 * 3];
        short[] strip = new short[4 * 3];
        // clear resets position to 0 and limit to capacity, so reading starts at the first element
        // whatever position the renderer left.
        vertexBuffer.clear();
        vertexBuffer.get(v);
        indexBuffer.clear();
        indexBuffer.get(strip);

        Set<Short> used = new HashSet<>();
        for (short index : strip) {
            // v.length / 3 is 8, so every index must address one of the 8 vertices.
            assertTrue("index " + index + " in the mesh", index >= 0 && index < v.length / 3);
            used.add(index);
        }
        // All 8 vertices must appear in the strip; a ring left out would leave fewer distinct
        // indices.
        assertEquals(8, used.size());
        // The outer ring fades out, the inner ring is opaque
        assertEquals(0.0f, v[2], 0f);
        assertEquals(1.0f, v[5], 0f);
    }
}
