/*
 * Stand-in for librelocalization_estimator_jni behind RelocalizationEstimator: the rigid fit (rotation and
 * translation, no scale) that maps the source points onto the destination points in the least-squares sense,
 * by Horn's quaternion method (the rotation is the top eigenvector of the 4x4 matrix built from the points'
 * cross-covariance, found by power iteration). Returns {tx, ty, tz, qx, qy, qz, qw}.
 */
package shadows.libs;

import com.samsung.relocalization_estimator.RelocalizationEstimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RelocalizationEstimator.class)
public class ShadowRelocalizationEstimator {

    @Implementation
    protected static float[] calcUmeyama(int count, float[] src, float[] dst) {
        double[] cs = new double[3];
        double[] cd = new double[3];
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
        // Shift so that every eigenvalue is positive and the largest one dominates the iteration
        double shift = 0;
        for (double[] row : n) for (double v : row) shift += Math.abs(v);
        for (int k = 0; k < 4; k++) n[k][k] += shift;
        double[] q = {1, 0.1, 0.1, 0.1};
        for (int iteration = 0; iteration < 500; iteration++) {
            double[] next = new double[4];
            for (int a = 0; a < 4; a++) for (int b = 0; b < 4; b++) next[a] += n[a][b] * q[b];
            double length = Math.sqrt(next[0] * next[0] + next[1] * next[1] + next[2] * next[2] + next[3] * next[3]);
            for (int a = 0; a < 4; a++) q[a] = next[a] / length;
        }
        double w = q[0], x = q[1], y = q[2], z = q[3];
        double[][] r = {
                {1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y)},
                {2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x)},
                {2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)}};
        float[] result = new float[7];
        for (int a = 0; a < 3; a++) {
            result[a] = (float) (cd[a] - (r[a][0] * cs[0] + r[a][1] * cs[1] + r[a][2] * cs[2]));
        }
        result[3] = (float) x;
        result[4] = (float) y;
        result[5] = (float) z;
        result[6] = (float) w;
        return result;
    }
}
