/*
 * Stand-in for libVizARProcessor behind VizARProcessor (a renderer, not rebuilt; it draws no scene). It keeps
 * which metadata nodes are in the scene (values in SceneNodes), places a node added by touch on the touch
 * ray, turns doodle touches into 3D stroke points, answers the active-node, transform, bounding-box and
 * shadow getters from what was set, tells the registered VizARMetaData of each node added and selected,
 * keeps undo/redo stacks of added nodes (in the session opened last), and posts the events the Java
 * side waits for through VizARProcessor.postEventFromNative: info, picture taken (2), snapshot (3),
 * undo/redo state (16/17). Each frame drawn reaches the recording surface (one plain colour), so recordings have frames.
 */
package shadows.libs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.samsung.android.arscene.vizar.VizARMetaData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import shadows.core2.ShadowCameraSurface;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.samsung.android.arscene.vizar.VizARProcessor")
public class ShadowVizARProcessor {
    /** Distance beyond the near plane, in metres, at which touches place objects and doodle strokes. */
    static final float PLACE_DISTANCE = 0.5f;
    private static final int ACTION_DOWN = 0;

    @RealObject
    private Object real;
    private Object weakThis;
    /** The Java side's metadata, told of each node added (addGameNode) and selected (selectedGameNode). */
    private VizARMetaData metaDataCallback;
    private final float[] viewMatrix = SceneNodes.identity();
    private final float[] projMatrix = SceneNodes.identity();
    /** Game node ID to handle, in the order the nodes were added. */
    private final Map<String, Long> scene = new LinkedHashMap<>();
    /** Per session, its entries: the nodes one step adds or takes back (a group is one step). */
    private final Map<String, Deque<List<String>>> undoStacks = new HashMap<>();
    private final Map<String, Deque<List<String>>> redoStacks = new HashMap<>();
    /** Node ID to the nodes grouped with it (grouping on): they move and go together. */
    private final Map<String, List<String>> groups = new HashMap<>();
    /** The dragged node's position less the touch ray's point when the drag began. */
    private final float[] dragOffset = new float[3];
    /** Undo/redo sessions, the latest opened first: nodes added are recorded in the first. */
    private final Deque<String> sessions = new ArrayDeque<>();
    /** Nodes taken out by undo, for redo. */
    private final Map<String, Long> hidden = new HashMap<>();
    private String activeGameNodeID = "";
    private boolean boundingBoxVisible;
    private int shadowBlurIntensity;
    private int backgroundTexture;
    private volatile Surface recordingSurface;

    @Implementation
    protected void nSetup(Object vizarprocessorThis) {
        weakThis = vizarprocessorThis;
        // "MAIN", the default stack, is there from the start (the app never opens it)
        undoStacks.put("MAIN", new ArrayDeque<>());
        redoStacks.put("MAIN", new ArrayDeque<>());
        setField("mNativeContext", 1L);
    }

    @Implementation
    protected void nRelease() {
        scene.clear();
        setField("mNativeContext", 0L);
    }

    @Implementation
    protected void nRegisterMetaDataCallback(Object metaDataCB) {
        metaDataCallback = (VizARMetaData) metaDataCB;
    }

    @Implementation
    protected void nSetCameraViewMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, viewMatrix, 0, 16);
    }

    @Implementation
    protected void nSetCameraProjMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, projMatrix, 0, 16);
    }

    @Implementation
    protected int nGetARCoreBackgroundTextureID() {
        if (backgroundTexture == 0) {
            int[] texture = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            backgroundTexture = texture[0] != 0 ? texture[0] : 1;
        }
        return backgroundTexture;
    }

    // Adding, selecting and removing nodes

    @Implementation
    protected void nAddObjectByTouch(int type, long handle, float[] touch, boolean forceAdd) {
        float[] anchor = SceneNodes.identity();
        float[] point = onTouchRay(touch[0], touch[1]);
        Matrix.translateM(anchor, 0, point[0], point[1], point[2]);
        SceneNodes.put(handle, "AnchorMatrix", anchor);
        add(handle, true);
    }

    @Implementation
    protected void nAddObjectByAnchor(int type, long handle, float[] mat, boolean forceAdd) {
        SceneNodes.put(handle, "AnchorMatrix", mat.clone());
        add(handle, true);
    }

    @Implementation
    protected void nAddGameNode(long handle) {
        add(handle, false);
    }

    @Implementation
    protected void nOnDoodling(long handle, int action, float[] point, boolean physics) {
        if (action == ACTION_DOWN) {
            SceneNodes.put(handle, "AnchorMatrix", SceneNodes.identity());
            add(handle, true);
            postEvent(1, 7, 0, SceneNodes.s(handle, "GameNodeID"));
        }
        float[] p = onTouchRay(point[0], point[1]);
        SceneNodes.addPoint3D(handle, p[0], p[1], p[2]);
    }

    private void add(long handle, boolean recordUndo) {
        String id = SceneNodes.s(handle, "GameNodeID");
        if (SceneNodes.i(handle, "GameNodeState") == 0) SceneNodes.put(handle, "GameNodeState", 1);
        scene.put(id, handle);
        activeGameNodeID = id;
        if (metaDataCallback != null) metaDataCallback.addGameNode(id);
        String session = sessions.peek();
        if (recordUndo && session != null) {
            undoStacks.get(session).push(Collections.singletonList(id));
            redoStacks.get(session).clear();
            postUndoRedoState(session);
        }
    }

    private void remove(String id) {
        scene.remove(id);
        if (id.equals(activeGameNodeID)) activeGameNodeID = "";
    }

    @Implementation
    protected String nGetActiveGameNodeID() {
        return activeGameNodeID;
    }

    @Implementation
    protected int nGetActiveGameNodeType() {
        Long handle = scene.get(activeGameNodeID);
        return handle != null && SceneNodes.exists(handle) ? SceneNodes.i(handle, "GameNodeType") : -1;
    }

    @Implementation
    protected void nSelectGameNode(float x, float y) {
        String id = nearestNode(x, y);
        if (id != null) {
            activeGameNodeID = id;
            if (metaDataCallback != null) metaDataCallback.selectedGameNode(id, SceneNodes.s(scene.get(id), "FaceID"));
            postEvent(1, 8, 0, id);
        }
    }

    /** A single tap on a node: tap type 1 (a long press selects, and the Java side reports touch state 3 with it). */
    @Implementation
    protected void nTapGameNode(float x, float y) {
        String id = nearestNode(x, y);
        if (id != null) postEvent(1, 54, 1, id);
    }

    /** A tap on the text being edited: tap type 1 (the app changes its extrusion). */
    @Implementation
    protected void nEditTextNode(float x, float y) {
        String id = nearestNode(x, y);
        if (id != null) postEvent(1, 54, 1, id);
    }

    @Implementation
    protected void nSetExclusiveSelectionGameNodeID(String id) {
        activeGameNodeID = id;
    }

    @Implementation
    protected void nDeleteGameNode(String id) {
        for (String member : group(id)) remove(member);
    }

    @Implementation
    protected void nRemoveGameNode(String id) {
        remove(id);
    }

    @Implementation
    protected void nReleaseGameNode(String id) {
        remove(id);
    }

    @Implementation
    protected void nDeleteActiveGameNode() {
        remove(activeGameNodeID);
    }

    @Implementation
    protected void nDeleteSelectGameNode() {
        remove(activeGameNodeID);
    }

    @Implementation
    protected void nDeleteAllGameNodes() {
        scene.clear();
        activeGameNodeID = "";
    }

    @Implementation
    protected void nDeleteAutoFillingGameNode(String doodleGameNodeID, String fillGameNodeID) {
        remove(doodleGameNodeID);
    }

    /** Grouping on: the nodes of the MAIN stack's last step (a session closed) become one group. */
    @Implementation
    protected void nGroupingOn() {
        Deque<List<String>> main = undoStacks.get("MAIN");
        List<String> group = main == null ? null : main.peek();
        if (group != null) for (String id : group) groups.put(id, group);
    }

    /** Drags the active node (and its group) along with the touch, on the touch ray. */
    @Implementation
    protected void nDragActiveGameNode(int action, float x, float y) {
        Long active = scene.get(activeGameNodeID);
        if (active == null) return;
        float[] ray = onTouchRay(x, y);
        float[] at = position(active);
        if (action == ACTION_DOWN) {
            for (int i = 0; i < 3; i++) dragOffset[i] = at[i] - ray[i];
            return;
        }
        for (String id : group(activeGameNodeID)) {
            Long handle = scene.get(id);
            if (handle == null) continue;
            float[] anchor = SceneNodes.fa(handle, "AnchorMatrix").clone();
            for (int i = 0; i < 3; i++) anchor[12 + i] += ray[i] + dragOffset[i] - at[i];
            SceneNodes.put(handle, "AnchorMatrix", anchor);
        }
    }

    private List<String> group(String id) {
        return groups.getOrDefault(id, Collections.singletonList(id));
    }

    // User transforms

    @Implementation
    protected float[] nGetUserTransformMatrix(String id) {
        Long handle = scene.get(id);
        if (handle == null) return SceneNodes.identity();
        float[] tr = new float[16];
        float[] trs = new float[16];
        Matrix.multiplyMM(tr, 0, SceneNodes.nGetUserTranslateMatrix(handle), 0, SceneNodes.nGetUserRotationMatrix(handle), 0);
        Matrix.multiplyMM(trs, 0, tr, 0, SceneNodes.nGetUserScaleMatrix(handle), 0);
        return trs;
    }

    @Implementation
    protected void nTransformGameNode(String id, float[] mat) {
        Long handle = scene.get(id);
        if (handle != null) SceneNodes.put(handle, "AnchorMatrix", mat.clone());
    }

    @Implementation
    protected void nRotateGameNode(String id, float radianAngle) {
        Long handle = scene.get(id);
        if (handle == null) return;
        float[] rotation = SceneNodes.nGetUserRotationMatrix(handle);
        Matrix.rotateM(rotation, 0, (float) Math.toDegrees(radianAngle), 0, 1, 0);
        SceneNodes.put(handle, "UserRotationMatrix", rotation);
    }

    @Implementation
    protected void nScaleGameNode(String id, float scale) {
        Long handle = scene.get(id);
        if (handle == null) return;
        float[] m = SceneNodes.nGetUserScaleMatrix(handle);
        Matrix.scaleM(m, 0, scale, scale, scale);
        SceneNodes.put(handle, "UserScaleMatrix", m);
    }

    @Implementation
    protected void nSetGameNodeUserScale(String id, float scale) {
        Long handle = scene.get(id);
        if (handle == null) return;
        float[] m = SceneNodes.identity();
        Matrix.scaleM(m, 0, scale, scale, scale);
        SceneNodes.put(handle, "UserScaleMatrix", m);
    }

    // Display state answered back

    @Implementation
    protected void nShowBoundingBox() {
        boundingBoxVisible = true;
    }

    @Implementation
    protected void nHideBoundingBox() {
        boundingBoxVisible = false;
    }

    @Implementation
    protected boolean nIsBoundingBoxVisible() {
        return boundingBoxVisible;
    }

    @Implementation
    protected void nSetShadowOnVirtualPlane(boolean enable, int blurIntensity) {
        shadowBlurIntensity = blurIntensity;
    }

    @Implementation
    protected int nGetShadowBlurIntensity() {
        return shadowBlurIntensity;
    }

    // Recording: each frame drawn reaches the recorder's surface, in one plain colour

    @Implementation
    protected void nSetRecordingSurface(Object recordSurface) {
        recordingSurface = (Surface) recordSurface;
    }

    @Implementation
    protected void nDraw() {
        // The frame's buffer swap waits for the display's next 60 Hz vsync, as on the device
        long vsync = 1000000000L / 60, wait = vsync - System.nanoTime() % vsync;
        try {
            Thread.sleep(wait / 1000000, (int) (wait % 1000000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Surface surface = recordingSurface;
        // Under native graphics the recorder's surface takes no canvas: its texture hears of the frame
        if (surface == null || ShadowCameraSurface.postFrame(surface) || !surface.isValid()) return;
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.DKGRAY);
            surface.unlockCanvasAndPost(canvas);
        } catch (IllegalStateException | IllegalArgumentException e) {
            // The recorder has let the surface go: the frame is dropped
        }
    }

    // Pictures: the stand-in renders no scene, so the picture is the surface in one plain colour

    @Implementation
    protected void nSnapShot() {
        int width = (Integer) getField("mSurfaceWidth");
        int height = (Integer) getField("mSurfaceHeight");
        ByteBuffer pixels = ByteBuffer.allocate(Math.max(width * height * 4, 0));
        surface(width, height).copyPixelsToBuffer(pixels);
        postEvent(3, 0, 0, pixels.array());
    }

    @Implementation
    protected void nSnapCapture() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        surface((Integer) getField("mSurfaceWidth"), (Integer) getField("mSurfaceHeight"))
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        postEvent(2, 0, 0, jpeg.toByteArray());
    }

    private static Bitmap surface(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }

    // Undo and redo of added nodes

    @Implementation
    protected void nInitUndoRedoSession(String key, boolean checkRedo) {
        undoStacks.put(key, new ArrayDeque<>());
        redoStacks.put(key, new ArrayDeque<>());
        sessions.remove(key);
        sessions.push(key);
        postUndoRedoState(key);
    }

    @Implementation
    protected void nDestroyUndoRedoSession(String key) {
        // The nodes a closed session kept become one step on MAIN
        Deque<List<String>> kept = undoStacks.get(key);
        if (!"MAIN".equals(key) && kept != null && !kept.isEmpty() && undoStacks.containsKey("MAIN")) {
            List<String> step = new ArrayList<>();
            for (List<String> entry : kept) step.addAll(0, entry);
            undoStacks.get("MAIN").push(step);
            redoStacks.get("MAIN").clear();
            postUndoRedoState("MAIN");
        }
        undoStacks.remove(key);
        redoStacks.remove(key);
        sessions.remove(key);
    }

    @Implementation
    protected void nUndo(String key) {
        Deque<List<String>> undo = undoStacks.get(key);
        if (undo == null || undo.isEmpty()) return;
        List<String> entry = undo.pop();
        for (String id : entry) {
            Long handle = scene.remove(id);
            if (handle != null) hidden.put(id, handle);
        }
        redoStacks.get(key).push(entry);
        postUndoRedoState(key);
    }

    @Implementation
    protected void nRedo(String key) {
        Deque<List<String>> redo = redoStacks.get(key);
        if (redo == null || redo.isEmpty()) return;
        List<String> entry = redo.pop();
        for (String id : entry) {
            Long handle = hidden.remove(id);
            if (handle != null) {
                scene.put(id, handle);
                activeGameNodeID = id;
            }
        }
        undoStacks.get(key).push(entry);
        postUndoRedoState(key);
    }

    @Implementation
    protected void nUndoAll(String key) {
        Deque<List<String>> undo = undoStacks.get(key);
        while (undo != null && !undo.isEmpty()) for (String id : undo.pop()) scene.remove(id);
        if (redoStacks.get(key) != null) redoStacks.get(key).clear();
        postUndoRedoState(key);
    }

    private void postUndoRedoState(String key) {
        postEvent(16, undoStacks.get(key).isEmpty() ? 0 : 1, 0, key);
        postEvent(17, redoStacks.get(key).isEmpty() ? 0 : 1, 0, key);
    }

    /** Game node IDs in the scene, in the order added (for tests of the renderer's callers). */
    public Map<String, Long> getScene() {
        return scene;
    }

    /** Where the node {@code id} stands in the scene (for tests of the renderer's callers). */
    public float[] getPosition(String id) {
        return position(scene.get(id));
    }

    // Geometry

    /** The point PLACE_DISTANCE metres beyond the near plane along the camera ray through surface point (x, y). */
    private float[] onTouchRay(float x, float y) {
        int width = Math.max((Integer) getField("mSurfaceWidth"), 1);
        int height = Math.max((Integer) getField("mSurfaceHeight"), 1);
        float[] viewProj = new float[16];
        float[] inverse = new float[16];
        Matrix.multiplyMM(viewProj, 0, projMatrix, 0, viewMatrix, 0);
        if (!Matrix.invertM(inverse, 0, viewProj, 0)) return new float[]{0, 0, -PLACE_DISTANCE};
        float nx = 2f * x / width - 1f;
        float ny = 1f - 2f * y / height;
        float[] near = unproject(inverse, nx, ny, -1f);
        float[] far = unproject(inverse, nx, ny, 1f);
        float[] dir = {far[0] - near[0], far[1] - near[1], far[2] - near[2]};
        float length = Matrix.length(dir[0], dir[1], dir[2]);
        if (length == 0) return near;
        return new float[]{near[0] + dir[0] / length * PLACE_DISTANCE,
                near[1] + dir[1] / length * PLACE_DISTANCE,
                near[2] + dir[2] / length * PLACE_DISTANCE};
    }

    private static float[] unproject(float[] inverse, float x, float y, float z) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, inverse, 0, new float[]{x, y, z, 1f}, 0);
        return new float[]{out[0] / out[3], out[1] / out[3], out[2] / out[3]};
    }

    /** Where a node stands: its anchor's origin, moved to its first stroke point for a doodle. */
    private static float[] position(long handle) {
        float[] anchor = SceneNodes.fa(handle, "AnchorMatrix");
        float[] at = {anchor[12], anchor[13], anchor[14]};
        Object points = SceneNodes.get(handle, "Point3DList");
        if (points instanceof List && !((List<?>) points).isEmpty()) {
            float[] first = SceneNodes.floats(((List<?>) points).get(0));
            for (int i = 0; i < 3; i++) at[i] += first[i];
        }
        return at;
    }

    /** The scene node whose anchor shows nearest to surface point (x, y), within a tenth of the surface. */
    private String nearestNode(float x, float y) {
        int width = Math.max((Integer) getField("mSurfaceWidth"), 1);
        int height = Math.max((Integer) getField("mSurfaceHeight"), 1);
        float[] viewProj = new float[16];
        Matrix.multiplyMM(viewProj, 0, projMatrix, 0, viewMatrix, 0);
        String best = null;
        float bestDistance = Math.max(width, height) / 10f;
        for (Map.Entry<String, Long> e : scene.entrySet()) {
            if (!SceneNodes.exists(e.getValue())) continue;
            float[] at = position(e.getValue());
            float[] clip = new float[4];
            Matrix.multiplyMV(clip, 0, viewProj, 0, new float[]{at[0], at[1], at[2], 1f}, 0);
            if (clip[3] <= 0) continue;
            float sx = (clip[0] / clip[3] + 1f) / 2f * width;
            float sy = (1f - clip[1] / clip[3]) / 2f * height;
            float distance = (float) Math.hypot(sx - x, sy - y);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = e.getKey();
            }
        }
        return best;
    }

    // Reaching the Java side

    private void postEvent(int what, int arg1, int arg2, Object obj) {
        try {
            Method post = real.getClass().getDeclaredMethod("postEventFromNative",
                    Object.class, int.class, int.class, int.class, Object.class);
            post.setAccessible(true);
            post.invoke(null, weakThis, what, arg1, arg2, obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object getField(String name) {
        try {
            Field field = real.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(real);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setField(String name, Object value) {
        try {
            Field field = real.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(real, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
