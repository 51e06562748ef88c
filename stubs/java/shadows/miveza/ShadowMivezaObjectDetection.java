/*
 * Stand-in for the object detector of libBestComposition.miveza (native, not served; its model file is
 * not recreated). It recognises no classes: it reports the region that stands out from the frame's mean
 * brightness as one "object", scored by how much of its box it fills.
 */
package shadows.miveza;

import co.miveza.mgcsc.MivezaObjectDetection;
import co.miveza.mgcsc.clib.ObjectResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MivezaObjectDetection.class)
public class ShadowMivezaObjectDetection {
    private boolean loaded;

    @Implementation
    protected static String version() {
        return ShadowMivezaBestComposition.VERSION;
    }

    @Implementation
    protected static void useGPU(boolean enable) {
    }

    @Implementation
    protected void initOD(String paramPath, String configPath) {
        loaded = true;
    }

    @Implementation
    protected void initOD(byte[] paramData) {
        loaded = true;
    }

    @Implementation
    protected void initODWithPath(String dbPath, int w, int h) {
        loaded = true;
    }

    @Implementation
    protected void releaseOD() {
        loaded = false;
    }

    @Implementation
    protected ObjectResult[] objectDetection(byte[] rgb, int w, int h) {
        if (!loaded) {
            return null;
        }
        float[] c = Frames.contrast(rgb, w, h);
        double mean = 0;
        for (float v : c) mean += v;
        mean /= c.length;
        int left = w, top = h, right = -1, bottom = -1, count = 0;
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 2 * mean && c[i] > 16) {
                left = Math.min(left, i % w);
                right = Math.max(right, i % w + 1);
                top = Math.min(top, i / w);
                bottom = Math.max(bottom, i / w + 1);
                count++;
            }
        }
        if (count < c.length / 100) {
            return new ObjectResult[0];
        }
        float fill = count / (float) ((right - left) * (bottom - top));
        return new ObjectResult[]{new ObjectResult(left / (float) w, top / (float) h, right / (float) w,
                bottom / (float) h, fill, "object", 0)};
    }
}
