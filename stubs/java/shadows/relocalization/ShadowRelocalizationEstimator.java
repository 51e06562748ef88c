/*
 * Stand-in for relocalization_estimator_jni (the native side of RelocalizationEstimator, not served):
 * calcUmeyama fits the rigid motion (rotation and translation, no scale) that carries the source
 * points onto the destination points, by Horn's quaternion method.
 */
package shadows.relocalization;

import com.samsung.relocalization_estimator.RelocalizationEstimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RelocalizationEstimator.class)
public class ShadowRelocalizationEstimator {

    /** Returns {tx, ty, tz, qx, qy, qz, qw} with dst ~ R * src + t. */
    @Implementation
    protected static float[] calcUmeyama(int count, float[] src, float[] dst) {
        double[] cs = new double[3], cd = new double[3];
        for (int i = 0; i < count; i++) {
            for (int k = 0; k < 3; k++) {
                cs[k] += src[i * 3 + k] / (double) count;
                cd[k] += dst[i * 3 + k] / (double) count;
            }
        }
        double[][] s = new double[3][3];
        for (int i = 0; i < count; i++) {
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) {
                    s[a][b] += (src[i * 3 + a] - cs[a]) * (dst[i * 3 + b] - cd[b]);
                }
            }
        }
        double[][] n = {
                {s[0][0] + s[1][1] + s[2][2], s[1][2] - s[2][1], s[2][0] - s[0][2], s[0][1] - s[1][0]},
                {s[1][2] - s[2][1], s[0][0] - s[1][1] - s[2][2], s[0][1] + s[1][0], s[2][0] + s[0][2]},
                {s[2][0] - s[0][2], s[0][1] + s[1][0], -s[0][0] + s[1][1] - s[2][2], s[1][2] + s[2][1]},
                {s[0][1] - s[1][0], s[2][0] + s[0][2], s[1][2] + s[2][1], -s[0][0] - s[1][1] + s[2][2]}};
        double[] q = largestEigenvector(n); // (w, x, y, z)
        double w = q[0], x = q[1], y = q[2], z = q[3];
        double[] r = rotate(w, x, y, z, cs);
        return new float[]{(float) (cd[0] - r[0]), (float) (cd[1] - r[1]), (float) (cd[2] - r[2]),
                (float) x, (float) y, (float) z, (float) w};
    }

    private static double[] rotate(double w, double x, double y, double z, double[] v) {
        double cx = y * v[2] - z * v[1] + w * v[0], cy = z * v[0] - x * v[2] + w * v[1], cz = x * v[1] - y * v[0] + w * v[2];
        return new double[]{v[0] + 2 * (y * cz - z * cy), v[1] + 2 * (z * cx - x * cz), v[2] + 2 * (x * cy - y * cx)};
    }

    /** Jacobi rotations on a symmetric 4x4 matrix; the eigenvector of the largest eigenvalue. */
    private static double[] largestEigenvector(double[][] a) {
        double[][] v = new double[4][4];
        for (int i = 0; i < 4; i++) {
            v[i][i] = 1;
        }
        for (int sweep = 0; sweep < 50; sweep++) {
            for (int p = 0; p < 3; p++) {
                for (int q = p + 1; q < 4; q++) {
                    if (Math.abs(a[p][q]) < 1e-12) {
                        continue;
                    }
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0) {
                        t = 1;
                    }
                    double c = 1 / Math.sqrt(t * t + 1), s = t * c;
                    for (int k = 0; k < 4; k++) {
                        double akp = a[k][p], akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < 4; k++) {
                        double apk = a[p][k], aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                    for (int k = 0; k < 4; k++) {
                        double vkp = v[k][p], vkq = v[k][q];
                        v[k][p] = c * vkp - s * vkq;
                        v[k][q] = s * vkp + c * vkq;
                    }
                }
            }
        }
        int best = 0;
        for (int i = 1; i < 4; i++) {
            if (a[i][i] > a[best][best]) {
                best = i;
            }
        }
        double[] e = {v[0][best], v[1][best], v[2][best], v[3][best]};
        double len = Math.sqrt(e[0] * e[0] + e[1] * e[1] + e[2] * e[2] + e[3] * e[3]);
        double sign = e[0] < 0 ? -1 : 1;
        for (int i = 0; i < 4; i++) {
            e[i] = sign * e[i] / len;
        }
        return e;
    }
}
