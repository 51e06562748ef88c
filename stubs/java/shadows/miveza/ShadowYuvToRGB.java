/*
 * Stand-in for RenderScript's NV21-to-RGBA intrinsic, which Robolectric does not run. The composition
 * guide's converter (v2.crop.YuvConverter) reaches it through ScriptIntrinsicYuvToRGB and Allocation
 * (as do the camera ImageUtils), so this and ShadowRsAllocation carry the frame through (BT.601).
 */
package shadows.miveza;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowYuvToRGB {
    private Allocation input;

    @Implementation
    protected void setInput(Allocation input) {
        this.input = input;
    }

    @Implementation
    protected void forEach(Allocation output) {
        byte[] nv21 = ((ShadowRsAllocation) Shadow.extract(input)).bytes;
        if (nv21 == null) {
            return;
        }
        int w = output.getType().getX(), h = output.getType().getY();
        // a YUV-typed input gives stride and scanline; a flat byte input holds the frame unpadded
        int inW = input.getType().getY() > 0 ? input.getType().getX() : w;
        int inH = input.getType().getY() > 0 ? input.getType().getY() : h;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int lum = nv21[x + y * inW] & 0xff;
                int uv = inW * inH + (y / 2) * inW + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402f * v), g = clamp(lum - 0.344f * u - 0.714f * v), b = clamp(lum + 1.772f * u);
                argb[x + y * w] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        ((ShadowRsAllocation) Shadow.extract(output)).pixels = argb;
    }

    private static int clamp(float c) {
        return Math.max(0, Math.min(255, Math.round(c)));
    }
}
