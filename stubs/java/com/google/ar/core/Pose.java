/* Stand-in for ARCore's Pose (com.google.ar.core is not served): a rigid transform, translation plus unit quaternion (x, y, z, w). */
package com.google.ar.core;

/**
 * Holds only part of ARCore's Pose: methods such as transformPoint, rotateVector, extractRotation
 * and extractTranslation are absent from this stub, so code that calls them will not compile
 * against it.
 */
public class Pose {
    public static final Pose IDENTITY = new Pose(new float[]{0, 0, 0}, new float[]{0, 0, 0, 1});

    private final float[] t = new float[3];
    private final float[] q = new float[4];

    public Pose(float[] translation, float[] rotation) {
        System.arraycopy(translation, 0, t, 0, 3);
        System.arraycopy(rotation, 0, q, 0, 4);
    }

    public static Pose makeTranslation(float tx, float ty, float tz) {
        return new Pose(new float[]{tx, ty, tz}, new float[]{0, 0, 0, 1});
    }

    public static Pose makeTranslation(float[] translation) {
        return makeTranslation(translation[0], translation[1], translation[2]);
    }

    public static Pose makeRotation(float qx, float qy, float qz, float qw) {
        return new Pose(new float[3], new float[]{qx, qy, qz, qw});
    }

    public float tx() { return t[0]; }
    public float ty() { return t[1]; }
    public float tz() { return t[2]; }
    public float qx() { return q[0]; }
    public float qy() { return q[1]; }
    public float qz() { return q[2]; }
    public float qw() { return q[3]; }

    public float[] getTranslation() {
        return t.clone();
    }

    public void getTranslation(float[] dest, int offset) {
        System.arraycopy(t, 0, dest, offset, 3);
    }

    /** This pose applied after {@code rhs}: (this * rhs). */
    public Pose compose(Pose rhs) {
        float[] nq = mul(q, rhs.q);
        float[] nt = rotate(rhs.t);
        return new Pose(new float[]{nt[0] + t[0], nt[1] + t[1], nt[2] + t[2]}, nq);
    }

    public Pose inverse() {
        float[] iq = {-q[0], -q[1], -q[2], q[3]};
        Pose r = makeRotation(iq[0], iq[1], iq[2], iq[3]);
        float[] it = r.rotate(t);
        return new Pose(new float[]{-it[0], -it[1], -it[2]}, iq);
    }

    /** Axis 0, 1 or 2 of this pose's frame, scaled. */
    public void getTransformedAxis(int axis, float scale, float[] dest, int offset) {
        float[] v = new float[3];
        v[axis] = scale;
        System.arraycopy(rotate(v), 0, dest, offset, 3);
    }

    public float[] getZAxis() { return rotate(new float[]{0, 0, 1}); }

    /** Column-major 4x4 matrix, as OpenGL reads it. */
    public void toMatrix(float[] dest, int offset) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        dest[offset] = 1 - 2 * (y * y + z * z);
        dest[offset + 1] = 2 * (x * y + z * w);
        dest[offset + 2] = 2 * (x * z - y * w);
        dest[offset + 3] = 0;
        dest[offset + 4] = 2 * (x * y - z * w);
        dest[offset + 5] = 1 - 2 * (x * x + z * z);
        dest[offset + 6] = 2 * (y * z + x * w);
        dest[offset + 7] = 0;
        dest[offset + 8] = 2 * (x * z + y * w);
        dest[offset + 9] = 2 * (y * z - x * w);
        dest[offset + 10] = 1 - 2 * (x * x + y * y);
        dest[offset + 11] = 0;
        dest[offset + 12] = t[0];
        dest[offset + 13] = t[1];
        dest[offset + 14] = t[2];
        dest[offset + 15] = 1;
    }

    private float[] rotate(float[] v) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float cx = y * v[2] - z * v[1] + w * v[0];
        float cy = z * v[0] - x * v[2] + w * v[1];
        float cz = x * v[1] - y * v[0] + w * v[2];
        return new float[]{
                v[0] + 2 * (y * cz - z * cy),
                v[1] + 2 * (z * cx - x * cz),
                v[2] + 2 * (x * cy - y * cx)};
    }

    private static float[] mul(float[] a, float[] b) {
        return new float[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    @Override
    public String toString() {
        return String.format("t:[x:%.3f, y:%.3f, z:%.3f], q:[x:%.2f, y:%.2f, z:%.2f, w:%.2f]",
                t[0], t[1], t[2], q[0], q[1], q[2], q[3]);
    }
}
