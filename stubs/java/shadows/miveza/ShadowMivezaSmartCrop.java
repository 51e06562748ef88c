/*
 * Stand-in for the smart-crop engine of libBestComposition.miveza (native, not served; its model file is
 * not recreated). Candidate windows (100%, 80% or 60% of each side, on a 3x3 grid of places) are scored
 * by how densely they hold the image's contrast: 10 x (share of contrast) / sqrt(share of area), so
 * the full frame scores 10. Best first. Callers always ask for free windows (winW = winH = -1).
 */
package shadows.miveza;

import co.miveza.mgcsc.MivezaSmartCrop;
import co.miveza.mgcsc.clib.CropWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(MivezaSmartCrop.class)
public class ShadowMivezaSmartCrop {
    private static final float[] SCALES = {1f, 0.8f, 0.6f};
    private boolean loaded;

    @Implementation
    protected static String version() {
        return ShadowMivezaBestComposition.VERSION;
    }

    @Implementation
    protected static void useGPU(boolean enable) {
    }

    @Implementation
    protected void initSC(String paramPath, String configPath) {
        loaded = true;
    }

    @Implementation
    protected void initSC(byte[] paramData) {
        loaded = true;
    }

    @Implementation
    protected void initSCTEST(String paramPath, String configPath) {
        loaded = true;
    }

    @Implementation
    protected ByteBuffer initSCTESTWithInstance(String protoPath, String paramPath) {
        return ByteBuffer.allocate(1);
    }

    @Implementation
    protected ByteBuffer initSCWithInstance(String protoPath, String paramPath) {
        return ByteBuffer.allocate(1);
    }

    @Implementation
    protected ByteBuffer initSCWithInstance(byte[] configData) {
        return ByteBuffer.allocate(1);
    }

    @Implementation
    protected ByteBuffer initSCWithPath(String dbPath, int w, int h) {
        return ByteBuffer.allocate(1);
    }

    @Implementation
    protected void releaseSC() {
        loaded = false;
    }

    @Implementation
    protected void releaseSCWithInstance(ByteBuffer net) {
    }

    @Implementation
    protected CropWindow[] getTopScoreCrops(byte[] rgb, int w, int h, int winW, int winH) {
        return loaded ? crops(rgb, w, h) : new CropWindow[0];
    }

    @Implementation
    protected CropWindow[] getTopScoreCropsWithInstance(byte[] rgb, int w, int h, int winW, int winH, ByteBuffer net) {
        return crops(rgb, w, h);
    }

    private static CropWindow[] crops(byte[] rgb, int w, int h) {
        float[] c = Frames.contrast(rgb, w, h);
        // integral image of the contrast
        double[] sum = new double[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                sum[x + 1 + (y + 1) * (w + 1)] = c[x + y * w] + sum[x + (y + 1) * (w + 1)]
                        + sum[x + 1 + y * (w + 1)] - sum[x + y * (w + 1)];
            }
        }
        double total = Math.max(sum[sum.length - 1], 1e-6);
        List<CropWindow> windows = new ArrayList<>();
        for (float sw : SCALES) {
            for (float sh : SCALES) {
                int cw = Math.round(w * sw), ch = Math.round(h * sh);
                for (int j = 0; j < (sh == 1f ? 1 : 3); j++) {
                    for (int i = 0; i < (sw == 1f ? 1 : 3); i++) {
                        int l = (w - cw) * i / 2, t = (h - ch) * j / 2;
                        double in = sum[l + cw + (t + ch) * (w + 1)] - sum[l + (t + ch) * (w + 1)]
                                - sum[l + cw + t * (w + 1)] + sum[l + t * (w + 1)];
                        float score = (float) (10 * in / total / Math.sqrt(sw * sh));
                        windows.add(new CropWindow(l, t, l + cw, t + ch, 0, score));
                    }
                }
            }
        }
        windows.sort((a, b) -> Float.compare(b.score, a.score));
        return windows.toArray(new CropWindow[0]);
    }
}
