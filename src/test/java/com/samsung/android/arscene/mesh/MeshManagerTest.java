/*
 * Robolectric tests of MeshManager, built for a 1080 by 1920 view with a 60 degree perspective
 * projection. One test turns a three-letter text group into per-character meshes and checks their
 * layout and buffer sizes. The others feed synthetic ARGB frames, each a dark disc on a light
 * wall, through addPickingMesh, retrying until the contour processor leaves NOT_STABLE. They then
 * check the traced contour and texture, or, on a blank frame, that picking fails.
 */
package com.samsung.android.arscene.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.Matrix;

import com.samsung.android.arscene.metadata.MetaData3DTextGroup;
import com.samsung.android.arscene.metadata.MetaDataPicking;
import com.zentetra.vig.research.doodle.contourprocessor.ContourProcessor;
import com.zentetra.vig.research.doodle.textengine.MeshAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.vecmath.Vector3f;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class MeshManagerTest {
    /**
     * Filled once by the constructor and shared with MeshManager for every call the tests make.
     */
    private final float[] projection = new float[16];
    private final MeshManager meshManager;

    /**
     * JUnit builds a new instance for each test method, so each test gets its own MeshManager and
     * contour state.
     */
    public MeshManagerTest() {
        // Vertical field of view 60 degrees, aspect 1080/1920 = 0.5625, near plane 0.1 and far
        // plane 100.
        Matrix.perspectiveM(projection, 0, 60, 1080f / 1920f, 0.1f, 100f);
        meshManager = new MeshManager(RuntimeEnvironment.getApplication(), 1080, 1920, projection, 0.06f);
    }

    @Test
    public void textBecomesOneMeshPerCharacter() {
        MetaData3DTextGroup text = new MetaData3DTextGroup.Builder()
                .setAnchorType(1)
                .setFontType(0)
                .setText("Hi!", 17, new int[]{40, 0, 3, 0})
                .setTextColor(new int[]{Color.BLUE, Color.RED})
                .setTextMode(2)
                .setTextThickness(0.2f)
                .setPenType(10, 0)
                .build();

        assertTrue(meshManager.add3DTextByLetter(text, Typeface.DEFAULT));

        // Reads the engine's meshes straight from the package-visible field, keyed by the text's
        // mesh ID.
        ArrayList<MeshAttributes> meshes = meshManager.mMeshEngineManager.getMesh(text.getTextMeshID());
        assertEquals(3, meshes.size());
        // Characters run left to right, each a closed solid: front and back faces plus sides
        assertTrue(meshes.get(0).meshOffsetX < meshes.get(1).meshOffsetX);
        assertTrue(meshes.get(1).meshOffsetX < meshes.get(2).meshOffsetX);
        for (MeshAttributes mesh : meshes) {
            // Indices come in triangles, so their count must be a multiple of 3.
            assertEquals(0, mesh.indexOrder.length % 3);
            // Three floats per vertex and four colour entries per vertex: 30 vertex floats mean 10
            // vertices and 40 colour entries.
            assertEquals(mesh.vertices.length / 3 * 4, mesh.colorBuffer.length);
            float minZ = 0;
            // minZ starts at 0 and only falls, so the assertion below needs at least one vertex
            // behind z = 0, which is the extruded back face.
            for (int v = 2; v < mesh.vertices.length; v += 3) minZ = Math.min(minZ, mesh.vertices[v]);
            assertTrue(minZ < 0);
        }
    }

    /** An ARGB frame as ARProcessorImpl hands it over: a dark disc of the given radius on a light wall. */
    private static ByteBuffer frameWithDisc(int width, int height, float radius) {
        // ARGB_8888 keeps 4 bytes per pixel, so a 240 by 240 frame is 230400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(230, 230, 220));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(30, 60, 150));
        new Canvas(bitmap).drawCircle(width / 2f, height / 2f, radius, paint);
        // Sized to the bitmap's byte count so copyPixelsToBuffer has room for every pixel.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer;
    }

    /**
     * Calls addPickingMesh with an identity pose and view up to 40 times, 50 ms apart (about 2 s),
     * and returns the first result whose status is no longer NOT_STABLE. It returns null if the
     * status never leaves NOT_STABLE.
     */
    private MetaDataPicking pickWhenSteady(ByteBuffer frame, int width, int height) throws InterruptedException {
        float[] pose = new float[16];
        Matrix.setIdentityM(pose, 0);
        float[] view = pose.clone();
        for (int attempt = 0; attempt < 40; attempt++) {
            MetaDataPicking picking = meshManager.addPickingMesh(frame, width, height, 0, pose, view);
            if (meshManager.getPickingStatus() != ContourProcessor.PickingStatus.NOT_STABLE.ordinal()) return picking;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void pickedRegionGivesItsContour() throws InterruptedException {
        // The same search rectangle is used by all three picking tests.
        meshManager.setRect(40, 40, 160, 160);

        MetaDataPicking picking = pickWhenSteady(frameWithDisc(240, 240, 50), 240, 240);

        assertNotNull(picking);
        ArrayList<ArrayList<ArrayList<Vector3f>>> contours = meshManager.mContourProcessor.getContour();
        // The first contour group must hold exactly one outline.
        assertEquals(1, contours.get(0).size());
        // The traced outline runs round the disc: every point near radius 50 from the frame centre
        for (Vector3f point : contours.get(0).get(0)) {
            // The disc is centred at (120, 120) with radius 50, and each point may be off by up to
            // 4 pixels.
            assertEquals(50, Math.hypot(point.x - 120, point.y - 120), 4);
        }
        // The texture is the disc's box
        assertEquals(101, meshManager.mContourProcessor.getTexture().cols, 2);
    }

    @Test
    public void tooSmallForTheFirstPassIsFoundBySegmentingAtTheCentre() throws InterruptedException {
        meshManager.setRect(40, 40, 160, 160);

        // Under 1% of the search rectangle: the contour comes from the segmentation mask
        MetaDataPicking picking = pickWhenSteady(frameWithDisc(240, 240, 7), 240, 240);

        assertNotNull(picking);
        for (Vector3f point : meshManager.mContourProcessor.getContour().get(0).get(0)) {
            // For the small disc the tolerance is 3 pixels around radius 7.
            assertEquals(7, Math.hypot(point.x - 120, point.y - 120), 3);
        }
    }

    @Test
    public void plainTableGivesNoPicking() throws InterruptedException {
        meshManager.setRect(40, 40, 160, 160);

        // Nothing stands out for the first pass, and segmenting at the centre must not take the whole rectangle
        MetaDataPicking picking = pickWhenSteady(frameWithDisc(240, 240, 0), 240, 240);

        // The status must end at -1, so pickWhenSteady stopped retrying on a non-NOT_STABLE status
        // and the null result came from addPickingMesh itself.
        assertEquals(-1 /* FAILED */, meshManager.getPickingStatus());
        assertNull(picking);
    }
}
