/*
 * Stand-in for Samsung's SMapper library (com.samsung.smapper, a native spatial mapper that is not
 * served). It keeps one mesh built from the depth frames it is given: each frame's depth samples,
 * back-projected with the camera intrinsics and pose, replace the mesh. Hit tests cast a ray from the
 * camera through an image point onto that mesh. A relocalization is kept as given.
 */
package com.samsung.smapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SMapperNative {
    private static final int STEP = 8;
    private static final Object LOCK = new Object();
    private static float[] sVertices = new float[0];
    private static float[] sNormals = new float[0];
    private static short[] sIndices = new short[0];
    private static boolean sUpdated;
    private static float sFx, sFy, sCx, sCy;
    private static int sDepthWidth, sDepthHeight;
    private static float[] sRelocalization = {0, 0, 0, 0, 0, 0, 1};

    public static void create(int maxFps) {
    }

    public static void setGeneratedData(int flags) {
    }

    public static void setPoseFilteringEnabled(boolean enabled) {
    }

    public static void init() {
        synchronized (LOCK) {
            sVertices = new float[0];
            sNormals = new float[0];
            sIndices = new short[0];
            sUpdated = false;
        }
    }

    public static void destroy() {
        init();
    }

    /** Intrinsics of the colour image, scaled here to the depth image. */
    public static void setCameraIntrinsics(int imageWidth, int imageHeight, float fx, float fy, float cx, float cy,
                                           int depthWidth, int depthHeight) {
        float sx = (float) depthWidth / imageWidth, sy = (float) depthHeight / imageHeight;
        sFx = fx * sx;
        sFy = fy * sy;
        sCx = cx * sx;
        sCy = cy * sy;
        sDepthWidth = depthWidth;
        sDepthHeight = depthHeight;
    }

    /** Builds the mesh from a DEPTH16 image (millimetres in the low 13 bits) seen from the given pose. */
    public static void integrateData(Object colour, ByteBuffer depth, float tx, float ty, float tz,
                                     float qx, float qy, float qz, float qw, long timestamp) {
        if (depth == null || sFx == 0 || sDepthWidth == 0) {
            return;
        }
        ByteBuffer d = depth.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int cols = sDepthWidth / STEP, rows = sDepthHeight / STEP;
        float[] vertices = new float[cols * rows * 3];
        boolean[] valid = new boolean[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int u = c * STEP, v = r * STEP, at = (v * sDepthWidth + u) * 2;
                if (at + 1 >= d.limit()) {
                    continue;
                }
                float z = (d.getShort(at) & 0x1FFF) / 1000f;
                if (z <= 0) {
                    continue;
                }
                float[] p = rotate(qx, qy, qz, qw, (u - sCx) * z / sFx, -(v - sCy) * z / sFy, -z);
                int i = r * cols + c;
                vertices[i * 3] = p[0] + tx;
                vertices[i * 3 + 1] = p[1] + ty;
                vertices[i * 3 + 2] = p[2] + tz;
                valid[i] = true;
            }
        }
        List<Short> indices = new ArrayList<>();
        for (int r = 0; r + 1 < rows; r++) {
            for (int c = 0; c + 1 < cols; c++) {
                int a = r * cols + c, b = a + 1, e = a + cols, f = e + 1;
                if (valid[a] && valid[b] && valid[e] && valid[f] && f < Short.MAX_VALUE) {
                    short[] quad = {(short) a, (short) e, (short) b, (short) b, (short) e, (short) f};
                    for (short s : quad) {
                        indices.add(s);
                    }
                }
            }
        }
        short[] idx = new short[indices.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = indices.get(i);
        }
        float[] normals = new float[vertices.length];
        for (int i = 0; i + 2 < idx.length; i += 3) {
            float[] n = normal(vertices, idx[i], idx[i + 1], idx[i + 2]);
            for (int k = 0; k < 3; k++) {
                for (int j = 0; j < 3; j++) {
                    normals[idx[i + k] * 3 + j] += n[j];
                }
            }
        }
        synchronized (LOCK) {
            sVertices = vertices;
            sNormals = normals;
            sIndices = idx;
            sUpdated = true;
        }
    }

    public static void getVisibleMesh(float tx, float ty, float tz, float qx, float qy, float qz, float qw) {
    }

    public static void LockMeshUpdate() {
    }

    public static void UnlockMeshUpdate() {
        synchronized (LOCK) {
            sUpdated = false;
        }
    }

    public static int getMeshesCount(boolean all) {
        synchronized (LOCK) {
            return sIndices.length > 0 ? 1 : 0;
        }
    }

    public static int[] getMeshId(int index, boolean all) {
        return new int[]{0, 0, 0};
    }

    public static boolean isMeshUpdated(int index, boolean all) {
        synchronized (LOCK) {
            return sUpdated;
        }
    }

    public static int getVerticesArraySize(int index, boolean all) {
        return getVerticesArray(index, all).length;
    }

    public static int getIndicesArraySize(int index, boolean all) {
        return getIndicesArray(index, all).length;
    }

    public static float[] getVerticesArray(int index, boolean all) {
        synchronized (LOCK) {
            return sVertices.clone();
        }
    }

    public static short[] getIndicesArray(int index, boolean all) {
        synchronized (LOCK) {
            return sIndices.clone();
        }
    }

    public static float[] getNormalsArray(int index, boolean all) {
        synchronized (LOCK) {
            return sNormals.clone();
        }
    }

    /**
     * Casts a ray from the camera pose through image point (x, y) and returns the nearest mesh hit as
     * point (0..2) and surface normal (3..5), or null.
     */
    public static float[] getHitTest(float x, float y, float tx, float ty, float tz, float qx, float qy, float qz, float qw) {
        float[] vertices;
        short[] idx;
        synchronized (LOCK) {
            vertices = sVertices;
            idx = sIndices;
        }
        if (idx.length == 0 || sFx == 0) {
            return null;
        }
        float[] o = {tx, ty, tz};
        float[] dir = rotate(qx, qy, qz, qw, (x - sCx) / sFx, -(y - sCy) / sFy, -1);
        float best = Float.MAX_VALUE;
        float[] result = null;
        for (int i = 0; i + 2 < idx.length; i += 3) {
            float t = intersect(o, dir, vertices, idx[i], idx[i + 1], idx[i + 2]);
            if (t > 0 && t < best) {
                best = t;
                float[] n = normal(vertices, idx[i], idx[i + 1], idx[i + 2]);
                float len = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
                result = new float[]{o[0] + t * dir[0], o[1] + t * dir[1], o[2] + t * dir[2],
                        n[0] / len, n[1] / len, n[2] / len};
            }
        }
        return result;
    }

    public static void setKnownRelocalization(float tx, float ty, float tz, float qx, float qy, float qz, float qw) {
        sRelocalization = new float[]{tx, ty, tz, qx, qy, qz, qw};
    }

    public static float[] getKnownRelocalization() {
        return sRelocalization.clone();
    }

    private static float[] rotate(float qx, float qy, float qz, float qw, float x, float y, float z) {
        float cx = qy * z - qz * y + qw * x, cy = qz * x - qx * z + qw * y, cz = qx * y - qy * x + qw * z;
        return new float[]{x + 2 * (qy * cz - qz * cy), y + 2 * (qz * cx - qx * cz), z + 2 * (qx * cy - qy * cx)};
    }

    private static float[] normal(float[] v, int a, int b, int c) {
        float ux = v[b * 3] - v[a * 3], uy = v[b * 3 + 1] - v[a * 3 + 1], uz = v[b * 3 + 2] - v[a * 3 + 2];
        float wx = v[c * 3] - v[a * 3], wy = v[c * 3 + 1] - v[a * 3 + 1], wz = v[c * 3 + 2] - v[a * 3 + 2];
        return new float[]{uy * wz - uz * wy, uz * wx - ux * wz, ux * wy - uy * wx};
    }

    /** Moller-Trumbore: distance along the ray to the triangle, or -1. */
    private static float intersect(float[] o, float[] d, float[] v, int a, int b, int c) {
        float e1x = v[b * 3] - v[a * 3], e1y = v[b * 3 + 1] - v[a * 3 + 1], e1z = v[b * 3 + 2] - v[a * 3 + 2];
        float e2x = v[c * 3] - v[a * 3], e2y = v[c * 3 + 1] - v[a * 3 + 1], e2z = v[c * 3 + 2] - v[a * 3 + 2];
        float px = d[1] * e2z - d[2] * e2y, py = d[2] * e2x - d[0] * e2z, pz = d[0] * e2y - d[1] * e2x;
        float det = e1x * px + e1y * py + e1z * pz;
        if (Math.abs(det) < 1e-9f) {
            return -1;
        }
        float sx = o[0] - v[a * 3], sy = o[1] - v[a * 3 + 1], sz = o[2] - v[a * 3 + 2];
        float u = (sx * px + sy * py + sz * pz) / det;
        if (u < 0 || u > 1) {
            return -1;
        }
        float qx = sy * e1z - sz * e1y, qy = sz * e1x - sx * e1z, qz = sx * e1y - sy * e1x;
        float w = (d[0] * qx + d[1] * qy + d[2] * qz) / det;
        if (w < 0 || u + w > 1) {
            return -1;
        }
        return (e2x * qx + e2y * qy + e2z * qz) / det;
    }
}
