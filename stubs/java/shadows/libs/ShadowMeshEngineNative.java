/*
 * Stand-in for libMeshEngine behind MeshEngineNative (text and contour extrusion). It builds the meshes from
 * the contours it is given: each character's outlines (outer loops and holes, even-odd) are filled by
 * cutting them into horizontal trapezoids at every vertex height, the fill is the front face at z = 0 and,
 * moved back by the depth, the back face, and each outline edge gives a side quad. Vertices are in units of
 * the line's text size (pixels / size) around the mesh centre; per vertex there are 3 normal, 2 UV (the
 * outline's box), 3 tangent and 4 colour floats (front: colour 1, the rest: colour 2, white without colours).
 * getTransformedMesh turns a mesh by an angle about an axis and scales it, as GetWorldMesh's callers use it.
 */
package shadows.libs;

import android.opengl.Matrix;

import com.zentetra.vig.research.doodle.textengine.jni.MeshEngineNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.vecmath.Vector3f;

@Implements(MeshEngineNative.class)
public class ShadowMeshEngineNative {
    private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    /** One mesh: whole text, or one character. */
    static final class Mesh {
        final List<Float> vertices = new ArrayList<>();
        final List<Float> normals = new ArrayList<>();
        final List<Float> uvs = new ArrayList<>();
        final List<Float> tangents = new ArrayList<>();
        final List<Integer> indices = new ArrayList<>();
        float[] colors;
        float[] offsets = new float[2];
        int line;
    }

    static final class Engine {
        Mesh whole;
        final List<Mesh> characters = new ArrayList<>();
        float[] center;
    }

    @Implementation
    protected long getMeshEngine(ArrayList<ArrayList<ArrayList<Vector3f>>> text, float[] coords, int[] meshIdx,
                                 float tDepth, float offsetZ, float lineGap, boolean useTriangles, float fov,
                                 float height, boolean isCube, float[] cPtr, float[] eteBufferPtr,
                                 float[] col4borders, float[] tbBuf, float[] nbBuf, int NUM_EXTRUSIONS) {
        List<List<Vector3f>> loops = new ArrayList<>();
        for (ArrayList<ArrayList<Vector3f>> line : text) loops.addAll(line);
        float scale = scale(coords);
        Engine engine = new Engine();
        engine.center = center(loops, scale);
        engine.whole = extrude(loops, engine.center, scale, tDepth, cPtr, eteBufferPtr);
        if (engine.whole.indices.isEmpty()) return 0;
        return register(engine);
    }

    @Implementation
    protected long getCharacterMeshEngine(ArrayList<ArrayList<ArrayList<Vector3f>>> text, float[] coords,
                                          ArrayList<ArrayList<ArrayList<Integer>>> invisTriangles, float tDepth,
                                          float offsetZ, float lineGap, boolean useTriangles, float[] cPtr,
                                          float[] eteBufferPtr, int NUM_EXTRUSIONS) {
        List<List<Vector3f>> all = new ArrayList<>();
        for (ArrayList<ArrayList<Vector3f>> line : text) all.addAll(line);
        float scale = scale(coords);
        Engine engine = new Engine();
        engine.center = center(all, scale);
        for (int line = 0; line < text.size() && line < invisTriangles.size(); line++) {
            for (ArrayList<Integer> character : invisTriangles.get(line)) {
                List<List<Vector3f>> loops = new ArrayList<>();
                for (Integer index : character) loops.add(text.get(line).get(index));
                float[] own = center(loops, scale);
                Mesh mesh = extrude(loops, own, scale, tDepth, cPtr, eteBufferPtr);
                if (mesh.indices.isEmpty()) continue;
                mesh.offsets = new float[]{(own[0] - engine.center[0]) / scale, (own[1] - engine.center[1]) / scale};
                mesh.line = line;
                engine.characters.add(mesh);
            }
        }
        if (engine.characters.isEmpty()) return 0;
        return register(engine);
    }

    private static long register(Engine engine) {
        long handle = nextHandle.getAndIncrement();
        engines.put(handle, engine);
        return handle;
    }

    @Implementation
    protected void destroyEngine(long pEngine) {
        engines.remove(pEngine);
    }

    @Implementation
    protected void destroyCharacterEngine(long pEngine) {
        engines.remove(pEngine);
    }

    @Implementation
    protected float[] getMeshVertices(long pEngine) {
        return floats(engines.get(pEngine).whole.vertices);
    }

    @Implementation
    protected int[] getMeshIndexOrder(long pEngine) {
        return ints(engines.get(pEngine).whole.indices);
    }

    @Implementation
    protected float[] getNormalBuffer(long pEngine) {
        return floats(engines.get(pEngine).whole.normals);
    }

    @Implementation
    protected float[] getUVCoords(long pEngine) {
        return floats(engines.get(pEngine).whole.uvs);
    }

    @Implementation
    protected float[] getTangentBuffer(long pEngine) {
        return floats(engines.get(pEngine).whole.tangents);
    }

    @Implementation
    protected float[] getColorBuffer(long pEngine) {
        return engines.get(pEngine).whole.colors.clone();
    }

    @Implementation
    protected float[] getEntireMeshCenter(long pEngine) {
        return engines.get(pEngine).center.clone();
    }

    @Implementation
    protected int getNumOfCharacters(long pEngine) {
        return engines.get(pEngine).characters.size();
    }

    @Implementation
    protected float[] getCharacterMeshVertices(long pEngine, int charIndex) {
        return floats(engines.get(pEngine).characters.get(charIndex).vertices);
    }

    @Implementation
    protected int[] getCharacterMeshIndexOrder(long pEngine, int charIndex) {
        return ints(engines.get(pEngine).characters.get(charIndex).indices);
    }

    @Implementation
    protected float[] getCharacterNormalBuffer(long pEngine, int charIndex) {
        return floats(engines.get(pEngine).characters.get(charIndex).normals);
    }

    @Implementation
    protected float[] getCharacterUVCoords(long pEngine, int charIndex) {
        return floats(engines.get(pEngine).characters.get(charIndex).uvs);
    }

    @Implementation
    protected float[] getCharacterTangentBuffer(long pEngine, int charIndex) {
        return floats(engines.get(pEngine).characters.get(charIndex).tangents);
    }

    @Implementation
    protected float[] getCharacterColorBuffer(long pEngine, int charIndex) {
        return engines.get(pEngine).characters.get(charIndex).colors.clone();
    }

    @Implementation
    protected float[] getCharacterOffsets(long pEngine, int charIndex) {
        return engines.get(pEngine).characters.get(charIndex).offsets.clone();
    }

    @Implementation
    protected int getCharacterLineIndex(long pEngine, int charIndex) {
        return engines.get(pEngine).characters.get(charIndex).line;
    }

    /** Per-vertex colours for a mesh: vertices on the front face get color1, the others color2. */
    @Implementation
    protected static float[] emGetColorBuffer(float[] vertices, int vertexCount, float[] color1, float[] color2,
                                              int NUM_EXTRUSIONS) {
        float front = -Float.MAX_VALUE;
        for (int v = 0; v < vertexCount; v++) front = Math.max(front, vertices[v * 3 + 2]);
        float[] first = color1 != null ? color1 : new float[]{1, 1, 1, 1};
        float[] second = color2 != null ? color2 : first;
        float[] colors = new float[vertexCount * 4];
        for (int v = 0; v < vertexCount; v++) {
            System.arraycopy(vertices[v * 3 + 2] >= front - 1e-6f ? first : second, 0, colors, v * 4, 4);
        }
        return colors;
    }

    /** As GetWorldMesh calls it: (vertices, n, normals, tangents, angle, axis, outVertices, outNormals, outTangents, scale). */
    @Implementation
    protected void getTransformedMesh(float[] vertices, int vertexCount, float[] normals, float[] tangents,
                                      float angle, float[] axis, float[] outVertices, float[] outNormals,
                                      float[] outTangents, float scale) {
        float[] rotation = new float[16];
        Matrix.setRotateM(rotation, 0, angle, axis[0], axis[1], axis[2]);
        float[] in = new float[4];
        float[] out = new float[4];
        for (int v = 0; v < vertexCount; v++) {
            transform(rotation, vertices, outVertices, v, scale, in, out);
            transform(rotation, normals, outNormals, v, 1f, in, out);
            transform(rotation, tangents, outTangents, v, 1f, in, out);
        }
    }

    private static void transform(float[] m, float[] src, float[] dst, int v, float scale, float[] in, float[] out) {
        if (src == null || dst == null || src.length < v * 3 + 3) return;
        in[0] = src[v * 3];
        in[1] = src[v * 3 + 1];
        in[2] = src[v * 3 + 2];
        in[3] = 0;
        Matrix.multiplyMV(out, 0, m, 0, in, 0);
        dst[v * 3] = out[0] * scale;
        dst[v * 3 + 1] = out[1] * scale;
        dst[v * 3 + 2] = out[2] * scale;
    }

    // Geometry

    private static float scale(float[] sizes) {
        float scale = 0;
        if (sizes != null) for (float s : sizes) scale = Math.max(scale, s);
        return scale > 0 ? scale : 1f;
    }

    /** Centre of the loops' box, with the pixels-per-unit scale as fourth value. */
    private static float[] center(List<List<Vector3f>> loops, float scale) {
        float[] box = box(loops);
        return new float[]{(box[0] + box[2]) / 2, (box[1] + box[3]) / 2, 0, scale};
    }

    private static float[] box(List<List<Vector3f>> loops) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (List<Vector3f> loop : loops) {
            for (Vector3f p : loop) {
                box[0] = Math.min(box[0], p.x);
                box[1] = Math.min(box[1], p.y);
                box[2] = Math.max(box[2], p.x);
                box[3] = Math.max(box[3], p.y);
            }
        }
        return box;
    }

    private static Mesh extrude(List<List<Vector3f>> loops, float[] center, float scale, float depth,
                                float[] color1, float[] color2) {
        Mesh mesh = new Mesh();
        float[] box = box(loops);
        float back = -Math.abs(depth) / scale;
        List<float[]> edges = new ArrayList<>();
        List<Float> heights = new ArrayList<>();
        for (List<Vector3f> loop : loops) {
            for (int k = 0; k < loop.size(); k++) {
                Vector3f a = loop.get(k);
                Vector3f b = loop.get((k + 1) % loop.size());
                heights.add(a.y);
                if (a.x != b.x || a.y != b.y) edges.add(new float[]{a.x, a.y, b.x, b.y});
            }
        }
        heights.sort(null);
        // Faces: trapezoids between consecutive vertex heights, inside by the even-odd rule
        for (int h = 0; h + 1 < heights.size(); h++) {
            float y0 = heights.get(h);
            float y1 = heights.get(h + 1);
            if (y1 - y0 < 1e-6f) continue;
            float mid = (y0 + y1) / 2;
            List<float[]> crossing = new ArrayList<>();
            for (float[] e : edges) {
                if ((e[1] < mid) != (e[3] < mid)) crossing.add(e);
            }
            crossing.sort((p, q) -> Float.compare(xAt(p, mid), xAt(q, mid)));
            for (int c = 0; c + 1 < crossing.size(); c += 2) {
                float[] left = crossing.get(c);
                float[] right = crossing.get(c + 1);
                float[][] quad = {{xAt(left, y0), y0}, {xAt(right, y0), y0}, {xAt(right, y1), y1}, {xAt(left, y1), y1}};
                for (float z : new float[]{0, back}) {
                    int first = mesh.vertices.size() / 3;
                    for (float[] p : quad) {
                        vertex(mesh, (p[0] - center[0]) / scale, (p[1] - center[1]) / scale, z, 0, 0, z == 0 ? 1 : -1,
                                (p[0] - box[0]) / Math.max(box[2] - box[0], 1e-6f), (p[1] - box[1]) / Math.max(box[3] - box[1], 1e-6f));
                    }
                    quad(mesh, first, z == 0);
                }
            }
        }
        // Sides: one quad per outline edge
        if (back != 0) {
            for (float[] e : edges) {
                float dx = e[2] - e[0];
                float dy = e[3] - e[1];
                float length = (float) Math.hypot(dx, dy);
                int first = mesh.vertices.size() / 3;
                float[][] quad = {{e[0], e[1], 0}, {e[2], e[3], 0}, {e[2], e[3], back}, {e[0], e[1], back}};
                for (float[] p : quad) {
                    vertex(mesh, (p[0] - center[0]) / scale, (p[1] - center[1]) / scale, p[2], dy / length, -dx / length, 0,
                            p == quad[0] || p == quad[3] ? 0 : 1, p[2] == 0 ? 0 : 1);
                }
                quad(mesh, first, true);
            }
        }
        float[] vertices = floats(mesh.vertices);
        mesh.colors = emGetColorBuffer(vertices, vertices.length / 3, color1, color2, 0);
        return mesh;
    }

    private static float xAt(float[] e, float y) {
        return e[0] + (e[2] - e[0]) * (y - e[1]) / (e[3] - e[1]);
    }

    private static void vertex(Mesh mesh, float x, float y, float z, float nx, float ny, float nz, float u, float v) {
        mesh.vertices.add(x);
        mesh.vertices.add(y);
        mesh.vertices.add(z);
        mesh.normals.add(nx);
        mesh.normals.add(ny);
        mesh.normals.add(nz);
        mesh.uvs.add(u);
        mesh.uvs.add(v);
        mesh.tangents.add(1f);
        mesh.tangents.add(0f);
        mesh.tangents.add(0f);
    }

    private static void quad(Mesh mesh, int first, boolean facingFront) {
        int[] order = facingFront ? new int[]{0, 1, 2, 0, 2, 3} : new int[]{0, 2, 1, 0, 3, 2};
        for (int k : order) mesh.indices.add(first + k);
    }

    private static float[] floats(List<Float> list) {
        float[] out = new float[list.size()];
        for (int k = 0; k < out.length; k++) out[k] = list.get(k);
        return out;
    }

    private static int[] ints(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int k = 0; k < out.length; k++) out[k] = list.get(k);
        return out;
    }
}
