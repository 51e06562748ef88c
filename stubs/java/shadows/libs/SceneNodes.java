/*
 * Stand-in for libVizARProcessor's scene-node store (a renderer, not rebuilt): every metadata handle is a
 * map of the values set on it, read back by the getters, written to and read from "<dir>/<GameNodeID>.json"
 * with the anchor matrix relative to the scene's anchor pose. The renderer's side (ShadowVizARProcessor)
 * keeps which handles are in the scene.
 */
package shadows.libs;

import android.opengl.Matrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.vecmath.Vector3f;

public final class SceneNodes {
    private static final Map<Long, Map<String, Object>> nodes = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(0x1000);

    private SceneNodes() {
    }

    static long create(int type) {
        long handle = nextHandle.getAndIncrement();
        Map<String, Object> node = new ConcurrentHashMap<>();
        node.put("GameNodeType", type);
        node.put("GameNodeState", 0);
        node.put("GameNodeID", "");
        node.put("ParentGameNodeID", "");
        node.put("AnchorMatrix", identity());
        node.put("Point3DList", new ArrayList<float[]>());
        nodes.put(handle, node);
        return handle;
    }

    static Map<String, Object> node(long handle) {
        Map<String, Object> node = nodes.get(handle);
        if (node == null) throw new IllegalStateException("No scene node for handle " + handle);
        return node;
    }

    static boolean exists(long handle) {
        return nodes.containsKey(handle);
    }

    static long handleOf(String gameNodeID) {
        for (Map.Entry<Long, Map<String, Object>> e : nodes.entrySet()) {
            if (gameNodeID != null && gameNodeID.equals(e.getValue().get("GameNodeID"))) return e.getKey();
        }
        return 0;
    }

    static void put(long handle, String key, Object value) {
        if (value == null) node(handle).remove(key);
        else node(handle).put(key, value);
    }

    static Object get(long handle, String key) {
        return node(handle).get(key);
    }

    static int i(long handle, String key) {
        Object v = get(handle, key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    static float f(long handle, String key) {
        Object v = get(handle, key);
        return v instanceof Number ? ((Number) v).floatValue() : 0f;
    }

    static boolean b(long handle, String key) {
        Object v = get(handle, key);
        return v instanceof Boolean && (Boolean) v;
    }

    static String s(long handle, String key) {
        Object v = get(handle, key);
        return v == null ? "" : v.toString();
    }

    static float[] fa(long handle, String key) {
        return floats(get(handle, key));
    }

    static int[] ia(long handle, String key) {
        float[] v = floats(get(handle, key));
        if (v == null) return null;
        int[] out = new int[v.length];
        for (int k = 0; k < v.length; k++) out[k] = Math.round(v[k]);
        return out;
    }

    /** float[], int[] or a list of numbers (as read back from JSON) as float[]. */
    static float[] floats(Object v) {
        if (v == null) return null;
        if (v instanceof float[]) return ((float[]) v).clone();
        if (v.getClass().isArray()) {
            float[] out = new float[Array.getLength(v)];
            for (int k = 0; k < out.length; k++) out[k] = ((Number) Array.get(v, k)).floatValue();
            return out;
        }
        List<?> list = (List<?>) v;
        float[] out = new float[list.size()];
        for (int k = 0; k < out.length; k++) out[k] = ((Number) list.get(k)).floatValue();
        return out;
    }

    static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    // MetaData

    static void nDestoryNativeHandle(long handle) {
        nodes.remove(handle);
    }

    static void nSetPenColor(long handle, float r, float g, float b, float a) {
        put(handle, "PenColor", new float[]{r, g, b, a});
    }

    static void nSetPenColor(long handle, float[] colors) {
        put(handle, "ColorList", colors);
    }

    static float[] nGetPenColor(long handle) {
        return fa(handle, "PenColor");
    }

    static void nSetFaceAnchorFirstPosition(long handle, float x, float y, float z) {
        put(handle, "FaceAnchorFirstPosition", new float[]{x, y, z});
    }

    static void nInitUserTranslateMatrix(long handle) {
        put(handle, "UserTranslateMatrix", identity());
    }

    static float[] nGetUserTranslateMatrix(long handle) {
        return userMatrix(handle, "UserTranslateMatrix");
    }

    static float[] nGetUserRotationMatrix(long handle) {
        return userMatrix(handle, "UserRotationMatrix");
    }

    static float[] nGetUserScaleMatrix(long handle) {
        return userMatrix(handle, "UserScaleMatrix");
    }

    private static float[] userMatrix(long handle, String key) {
        float[] m = fa(handle, key);
        return m != null ? m : identity();
    }

    /** Remembers the anchor pose; the next serialize writes the anchor matrix relative to it. */
    static void nUpdateAnchorMatrixToPose(long handle, float[] poseMatrix) {
        put(handle, "#SavePose", poseMatrix.clone());
    }

    /** Places the node's (pose-relative) anchor matrix at the given anchor pose. */
    static void nUpdateAnchorMatrixFromPose(long handle, float[] poseMatrix) {
        float[] world = new float[16];
        Matrix.multiplyMM(world, 0, poseMatrix, 0, fa(handle, "AnchorMatrix"), 0);
        put(handle, "AnchorMatrix", world);
    }

    static void nSerialize(long handle, String directory) {
        Map<String, Object> node = node(handle);
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : node.entrySet()) {
                if (e.getKey().startsWith("#")) continue;
                Object value = toJson(e.getValue());
                if (value != null) json.put(e.getKey(), value);
            }
            float[] pose = fa(handle, "#SavePose");
            if (pose != null) {
                float[] inverse = new float[16];
                float[] relative = new float[16];
                Matrix.invertM(inverse, 0, pose, 0);
                Matrix.multiplyMM(relative, 0, inverse, 0, fa(handle, "AnchorMatrix"), 0);
                json.put("AnchorMatrix", toJson(relative));
                node.remove("#SavePose");
            }
            new File(directory).mkdirs();
            Files.write(new File(directory, s(handle, "GameNodeID") + ".json").toPath(),
                    json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Scene node not saved", e);
        }
    }

    static void nDeserialize(long handle, String directory, String fileName) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(directory, fileName).toPath()),
                    StandardCharsets.UTF_8));
            Map<String, Object> node = node(handle);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                node.put(key, fromJson(json.get(key)));
            }
        } catch (JSONException | IOException e) {
            android.util.Log.e("SceneNodes", "Scene node not loaded: " + fileName, e);
        }
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Number || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof byte[]) return null;
        if (value != null && value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int k = 0; k < Array.getLength(value); k++) array.put(toJson(Array.get(value, k)));
            return array;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) array.put(toJson(item));
            return array;
        }
        return null;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (!(value instanceof JSONArray)) return value;
        JSONArray array = (JSONArray) value;
        List<Object> list = new ArrayList<>();
        for (int k = 0; k < array.length(); k++) list.add(fromJson(array.get(k)));
        return list;
    }

    // Meshes: kept as given

    @SuppressWarnings("unchecked")
    private static List<Object> list(long handle, String key) {
        return (List<Object>) node(handle).computeIfAbsent(key, k -> new ArrayList<>());
    }

    static void nSetVertex(long handle, int index, float[] position, float[] normal, float[] third, float[] fourth) {
        List<Object> vertices = list(handle, "Vertices");
        while (vertices.size() <= index) vertices.add(null);
        vertices.set(index, new float[][]{position, normal, third, fourth});
    }

    static void nAddMesh(long handle, int textureType, float[] position, float[] normal, float[] texCoord,
                         float[] tangent, float[] bitangent, float[] uvColor, int[] indices) {
        list(handle, "Meshes").add(new Object[]{textureType, position, normal, texCoord, tangent, bitangent, uvColor, indices});
    }

    static void nUpdateMeshColor(long handle, int pageNum, int meshIndex, float[] uvColor) {
        Object[] mesh = (Object[]) list(handle, "Meshes").get(meshIndex);
        mesh[6] = uvColor;
    }

    static void nClearMesh(long handle) {
        list(handle, "Meshes").clear();
    }

    // Doodle stroke points, added by the renderer while doodling

    static void addPoint3D(long handle, float x, float y, float z) {
        list(handle, "Point3DList").add(new float[]{x, y, z});
    }

    static int nGetPoint3DListSize(long handle) {
        return list(handle, "Point3DList").size();
    }

    static void nGetPoint3DList(long handle, ArrayList<Vector3f> points) {
        for (Object point : list(handle, "Point3DList")) {
            float[] p = floats(point);
            points.add(new Vector3f(p[0], p[1], p[2]));
        }
    }
}
