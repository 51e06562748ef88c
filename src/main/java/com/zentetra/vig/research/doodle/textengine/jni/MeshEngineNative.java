/*
 * Provides Java entry points to the native "MeshEngine" library, which builds text meshes from
 * glyph contours. The public Get…Mode wrappers choose the field of view, height, cube flag, color
 * arrays and extrusion count, then call the private native getMeshEngine. That call returns a long
 * handle, which callers pass as pEngine to the native getters that fetch vertices, indices,
 * normals, colors, UVs and tangents. destroyEngine releases what the handle holds.
 * GetCharWiseMeshEng builds a separate per-character engine, and the character getters take an
 * index into it.
 */
package com.zentetra.vig.research.doodle.textengine.jni;

import android.os.Environment;
import android.util.Log;

import com.zentetra.vig.research.doodle.textengine.TextEngineManager;

import java.io.File;
import java.util.ArrayList;

import javax.vecmath.Vector3f;

public class MeshEngineNative {

    private final String TAG = MeshEngineNative.class.getSimpleName();

    static {
        // Loading runs once when the class is initialized; if the library cannot be found the
        // whole process exits with status 1 rather than failing later on the first native call.
        try {
            System.loadLibrary("MeshEngine");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library failed to load.\n" + e);
            System.exit(1);
        }
    }

    /**
     * Each getter reads from the engine behind the handle, so the handle must come from a
     * successful builder call and must not have been destroyed.
     */
    public native int[] getMeshIndexOrder(long pEngine);
    public native float[] getColorBuffer(long pEngine);
    public native float[] getUVCoords(long pEngine);
    public native float[] getTangentBuffer(long pEngine);
    public native float[] getMeshVertices(long pEngine);
    public native float[] getNormalBuffer(long pEngine);
    public native float[] getEntireMeshCenter(long pEngine);
    public native float[] getCharacterMeshVertices(long pEngine, int charIndex);
    public native float[] getCharacterColorBuffer(long pEngine, int charIndex);
    public native float[] getCharacterUVCoords(long pEngine, int charIndex);
    public native float[] getCharacterNormalBuffer(long pEngine, int charIndex);
    public native float[] getCharacterTangentBuffer(long pEngine, int charIndex);
    public native int[] getCharacterMeshIndexOrder(long pEngine, int charIndex);
    public native int getNumOfCharacters(long pEngine);
    public native float[] getCharacterOffsets(long pEngine, int charIndex);
    public native int getCharacterLineIndex(long pEngine, int charIndex);
    public static native void runCodeCoverage();

    /**
     * Creates the folder under external storage with a single mkdir, then hands the absolute file
     * path and all buffers to the native OBJ writer; any exception is printed and the method
     * simply returns.
     */
    public void CreateMeshObjFile(String dirName, String fName, float[] coords, int[] indices,
                                  float[] normals, float[] uv, float[] tangent) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), dirName);
            if (!folder.exists()) {
                folder.mkdir();
            }
            String path = new File(folder, fName).getAbsolutePath();
            createMeshLabObjFileFull(path, coords, indices, normals, uv, tangent);
        } catch (Exception e) {
            System.err.println("Not Able to create Directory" + e);
        }
    }

    /**
     * Lets callers leave the save call in place and turn it on with a flag; when saveAsObj is
     * false nothing is written.
     */
    public void CreateMeshObjFile(String dirName, String fName, float[] coords, int[] indices,
                                  float[] normals, float[] uv, float[] tangent,
                                  boolean saveAsObj) {
        if (!saveAsObj) return;
        Log.d(TAG, "Saving mesh on the device");
        CreateMeshObjFile(dirName, fName, coords, indices, normals, uv, tangent);
    }

    /**
     * Returns false without calling native code if any of the three color arrays is null;
     * otherwise vertOffsets and normals are passed in for the native transform and true is
     * returned.
     */
    public boolean GetWorldMesh(float[] vertOffsets, float[] normals, float[] lineOffsets,
                                float wordOffset , float[] charOffsets, float[] colorBufA,
                                float[] colorBufB, float[] colorVector, float lineWidth) {
        if (colorBufA == null || colorBufB == null || colorVector == null) {
            return false;
        }
        // The vertex count is derived from packed xyz triples, so 12 floats give 4 vertices; a
        // length that is not a multiple of 3 is truncated by integer division.
        getTransformedMesh(vertOffsets, vertOffsets.length / 3, normals, lineOffsets,
                wordOffset, charOffsets, colorBufA, colorBufB, colorVector, lineWidth);
        return true;
    }

    /**
     * Expects at least two entries in color, because both color.get(0) and color.get(1) are read
     * unconditionally, and charOffsets is passed where the native signature names the coordinate
     * buffer.
     */
    public long GetCharWiseMeshEng(ArrayList<ArrayList<ArrayList<Vector3f>>> text, float[] charOffsets,
                                    ArrayList<ArrayList<ArrayList<Integer>>> invisTriangles,
                                    float depth, float offsetZ, float lineGap,
                                    boolean useTriangles, ArrayList<float[]> color,
                                    int NUM_EXTRUSIONS) {
        return getCharacterMeshEngine(text, charOffsets, invisTriangles, depth,
                offsetZ, lineGap, useTriangles, color.get(0),
                color.get(1), NUM_EXTRUSIONS);
    }

    public long GetMeshEngineNormalMode(ArrayList<ArrayList<ArrayList<Vector3f>>> text, float[] resTriangles,
                                        int[] resIndices,
                                        float textDepth, float offsetZ, float lineGap,
                                        boolean useTriangles, ArrayList<float[]> colors,
                                        float fieldOfView, float height) {
        long pEngine;
        // Exactly two colors select the gradient path; any other count builds an uncolored mesh.
        // In both cases the extrusion count is -1.
        if (colors.size() !=2) {
            Log.d(TAG, "Mode : Normal Text No color buffer");
            pEngine = getMeshEngine(
                    text, resTriangles, resIndices, textDepth, offsetZ,
                    lineGap, useTriangles, fieldOfView, height, false,
                    null, null, null, null, null,
                    -1);
        }
        else {
            Log.d(TAG, "Mode : Normal Text Gradient Effect");
            pEngine = getMeshEngine(
                    text, resTriangles, resIndices, textDepth, offsetZ,
                    lineGap, useTriangles, fieldOfView, height, false,
                    colors.get(0), colors.get(1), null, null, null,
                    -1);
        }
        return pEngine;
    }

    /**
     * Defaults the field of view to 45 and the height to 0.125.
     */
    public long GetMeshEngineNormalMode(ArrayList<ArrayList<ArrayList<Vector3f>>> text, float[] resTriangles,
                                        int[] resIndices,
                                        float textDepth, float offsetZ, float lineGap,
                                        boolean useTriangles, ArrayList<float[]> colors) {
        long pEngine = GetMeshEngineNormalMode(text, resTriangles, resIndices,
                textDepth, offsetZ, lineGap, useTriangles, colors, 45.f, 0.125f);
        return pEngine;
    }

    public long GetMeshEngineStrokeMode(ArrayList<ArrayList<ArrayList<Vector3f>>> text, float[] resTriangles,
                                        int[] resIndices,
                                        float textDepth, float offsetZ, float lineGap,
                                        boolean useTriangles, ArrayList<float[]> colors) {
        // A wrong color list is only logged; the native call below still runs with the two entries
        // it reads.
        if (colors.size()!=2 || colors.get(0) == null || colors.get(1) == null) {
            Log.e(TAG, "Stroke Mode expexts two colors.");
        }
        // Stroke mode uses a 65 field of view and a fixed extrusion count of 3.
        long pEngine = getMeshEngine(
                text, resTriangles, resIndices, textDepth, offsetZ,
                lineGap, useTriangles, 65.f, 0.125f, false,
                colors.get(0), colors.get(1), null, null, null,
                3);
        return pEngine;
    }

    public long GetMeshEngineExtrusionMode(ArrayList<ArrayList<ArrayList<Vector3f>>> text, float[] resTriangles,
                                           int[] resIndices,
                                           float textDepth, float offsetZ, float lineGap,
                                           boolean useTriangles, ArrayList<float[]> colors,
                                           TextEngineManager.MODES mode) {
        long pEngine = 0L;
        Log.d(TAG, "Extrusion Mode");
        // Only mode values 2, 3 and 4 build an engine, mapped to extrusion counts 0, 1 and 2 (for
        // example, value 3 passes 1); any other mode returns the handle 0L.
        if (mode.getVal() >= 2 &&
                mode.getVal() < 5) {
            pEngine = getMeshEngine(
                    text, resTriangles, resIndices, textDepth,
                    offsetZ, lineGap, useTriangles, 45.f, 0.125f, false,
                    colors.get(0), colors.get(1), null, null, null,
                    mode.getVal() - 2);
        }
        return pEngine;
    }

    public long GetMeshEnginePlateMode(ArrayList<ArrayList<ArrayList<Vector3f>>> text, float[] resTriangles,
                                       int[] resIndices,
                                       float textDepth, float offsetZ, float lineGap,
                                       boolean useTriangles, float[] cPtr,
                                       float[] eteBufferPtr, float[] col4borders,
                                       float[] tbBuf, float[] nbBuf) {
        long pEngine;
        Log.d(TAG, "Mode : Text Plate Mode");
        // Plate mode is the only wrapper that sets isCube to true and forwards the border and
        // extra buffers.
        pEngine = getMeshEngine(
                text, resTriangles, resIndices, textDepth, offsetZ,
                lineGap, useTriangles, 45.f, 0.125f, true,
                cPtr, eteBufferPtr, col4borders, tbBuf, nbBuf,
                -1);
        return pEngine;
    }

    /**
     * Every wrapper above funnels into this one native builder; the returned long is the opaque
     * handle used by the getters.
     */
    private native long getMeshEngine(
            ArrayList<ArrayList<ArrayList<Vector3f>>> text, float[] coords,
            int[] meshIdx, float tDepth, float offsetZ, float lineGap,
            boolean useTriangles, float fov, float height, boolean isCube,
            float[] cPtr, float[] eteBufferPtr, float[] col4borders,
            float[] tbBuf, float[] nbBuf, int NUM_EXTRUSIONS);

    /**
     * Builds the engine used with the getCharacter… methods and getNumOfCharacters.
     */
    private native long getCharacterMeshEngine(
            ArrayList<ArrayList<ArrayList<Vector3f>>> text, float[] coords,
            ArrayList<ArrayList<ArrayList<Integer>>> invisTriangles,
            float tDepth, float offsetZ, float lineGap,
            boolean useTriangles, float[] cPtr, float[] eteBufferPtr,
            int NUM_EXTRUSIONS);

    // Dispose of any resources / memory associated with an engine
    public native void destroyEngine(long pEngine);
    /**
     * Takes a handle from getCharacterMeshEngine, as destroyEngine does for getMeshEngine handles.
     */
    public native void destroyCharacterEngine(long pEngine);



    // Writes the mesh data to an OBJ file at the given path
    private native void createMeshLabObjFileFull(String path, float[] coords,
                       int[] indices, float[] normals, float[] uv,
                       float[] tangent);

    /**
     * vertexLength is the number of vertices, not floats; GetWorldMesh computes it as length / 3.
     */
    private native void getTransformedMesh(float[] vertOffsets, int vertexLength,
                      float[] normals, float[] lineOffsets,
                      float wordOffset, float[] charOffsets,
                      float[] color1Buf, float[] color2Buf,
                      float[] colorVector, float lineWidth);

    /**
     * Static, so it needs no engine handle; it derives a color buffer of col_buffer_size from the
     * two colors and the extrusion count.
     */
    public static native float[] emGetColorBuffer(float[] colors,
                                                int col_buffer_size,
                                                float[] color1,
                                                float[] color2,
                                                int NUM_EXTRUSIONS);
}
