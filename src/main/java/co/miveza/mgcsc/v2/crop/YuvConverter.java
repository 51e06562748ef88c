/*
 * Converts NV21 camera frames to ARGB_8888 bitmaps with the RenderScript YUV-to-RGB intrinsic. The
 * constructor creates the RenderScript context and script. convert builds input and output
 * allocations sized to the frame and reuses them, with one output bitmap, until any of the four
 * sizes changes. release destroys the script, allocations and context, and finalize calls it as a
 * fallback.
 */
package co.miveza.mgcsc.v2.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

public class YuvConverter {
    private int width;
    private int height;
    private int yuvWidth;
    private int yuvHeight;

    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgb;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private Bitmap outputBitmap;

    public YuvConverter(Context context) {
        renderScript = RenderScript.create(context.getApplicationContext());
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    public Bitmap convert(int outWidth, int outHeight, int inWidth, int inHeight, byte[] yuvBytes) {
        // The same bitmap is returned on every call, so each result is overwritten by the next
        // conversion and is recycled when sizes change.
        if (outputBitmap == null) {
            outputBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }

        // The size fields start at 0, so the first call always builds the allocations; later calls
        // rebuild only when an input or output dimension differs.
        if (this.width != outWidth || this.height != outHeight || this.yuvWidth != inWidth || this.yuvHeight != inHeight) {
            Type.Builder yuvTypeBuilder = new Type.Builder(renderScript, Element.YUV(renderScript))
                    .setX(inWidth)
                    .setY(inHeight)
                    .setYuvFormat(ImageFormat.NV21);
            if (inputAllocation != null) {
                inputAllocation.destroy();
            }
            // Sized for NV21 at 12 bits per pixel, so copyFrom below expects inWidth * inHeight *
            // 3 / 2 bytes; for example, 640x480 needs 460800 bytes.
            inputAllocation = Allocation.createTyped(renderScript, yuvTypeBuilder.create(), Allocation.USAGE_SCRIPT);

            Type.Builder rgbTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                    .setX(outWidth)
                    .setY(outHeight);
            if (outputAllocation != null) {
                outputAllocation.destroy();
            }
            outputAllocation = Allocation.createTyped(renderScript, rgbTypeBuilder.create(), Allocation.USAGE_SCRIPT);

            width = outWidth;
            height = outHeight;
            yuvWidth = inWidth;
            yuvHeight = inHeight;

            // On the first call this also replaces the bitmap just created above, because the size
            // check always passes then.
            outputBitmap.recycle();
            outputBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }

        inputAllocation.copyFrom(yuvBytes);
        yuvToRgb.setInput(inputAllocation);
        // copyTo fills the bitmap from the allocation, so the two must have the same dimensions,
        // which the rebuild above ensures.
        yuvToRgb.forEach(outputAllocation);

        outputAllocation.copyTo(outputBitmap);
        return outputBitmap;
    }

    /**
     * Each resource is set to null after destroy, so a second release, including the one from
     * finalize, does nothing.
     */
    public void release() {
        if (yuvToRgb != null) {
            yuvToRgb.destroy();
            yuvToRgb = null;
        }

        if (inputAllocation != null) {
            inputAllocation.destroy();
            inputAllocation = null;
        }

        if (outputAllocation != null) {
            outputAllocation.destroy();
            outputAllocation = null;
        }

        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
