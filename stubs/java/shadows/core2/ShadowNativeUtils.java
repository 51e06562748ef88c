/*
 * Stand-in for the native library of core2's NativeUtils (Surface and Image helpers). Images are
 * read through their planes; a surface's size is the default buffer size its producer was given
 * (SurfaceTexture.setDefaultBufferSize, or the ImageReader it belongs to), and its latest frame is
 * the last image queued to it through an ImageWriter stand-in. Surface attributes (format,
 * scaling, orientation) have no effect here.
 */
package shadows.core2;

import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.util.NativeUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(NativeUtils.class)
public class ShadowNativeUtils {
    private static final Map<Surface, Size> SURFACE_SIZES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Surface, byte[]> SURFACE_FRAMES = Collections.synchronizedMap(new WeakHashMap<>());

    /** Records the size of the buffers a consumer takes through this surface. */
    public static void setSurfaceSize(Surface surface, Size size) {
        SURFACE_SIZES.put(surface, size);
    }

    /** Records the latest frame (NV21) queued to the surface. */
    public static void setSurfaceFrame(Surface surface, byte[] nv21) {
        SURFACE_FRAMES.put(surface, nv21);
    }

    @Implementation
    protected static int nativeGetSurfaceSize(Surface surface, int[] size) {
        Size known = SURFACE_SIZES.get(surface);
        if (known == null || !surface.isValid()) {
            return -1;
        }
        size[0] = known.getWidth();
        size[1] = known.getHeight();
        return 0;
    }

    @Implementation
    protected static Surface nativeCreatePrivateSurface(Surface surface) {
        return surface.isValid() ? surface : null;
    }

    @Implementation
    protected static int nativeSetSurfaceFormat(Surface surface, int format, boolean useHwTexture) {
        return surface.isValid() ? 0 : -1;
    }

    @Implementation
    protected static int nativeSetScalingMode(Surface surface, int scalingMode) {
        return surface.isValid() ? 0 : -1;
    }

    @Implementation
    protected static int nativeSetSurfaceOrientation(Surface surface, int lensFacing, int sensorOrientation) {
        return surface.isValid() ? 0 : -1;
    }

    @Implementation
    protected static int nativePutByteBufferFromSurface(Surface surface, ByteBuffer buffer) {
        byte[] frame = SURFACE_FRAMES.get(surface);
        if (frame == null || frame.length > buffer.remaining()) {
            return -1;
        }
        buffer.duplicate().put(frame);
        return 0;
    }

    @Implementation
    protected static long nativeGetNativeContext(Image image) {
        return System.identityHashCode(image);
    }

    @Implementation
    protected static ByteBuffer nativeGetDirectBufferFromImage(Image image) {
        if (image.getFormat() == ImageFormat.JPEG || image.getFormat() == ImageFormat.RAW_SENSOR) {
            return image.getPlanes()[0].getBuffer().duplicate();
        }
        byte[] nv21 = toNv21(image);
        ByteBuffer buffer = ByteBuffer.allocateDirect(nv21.length);
        buffer.put(nv21).rewind();
        return buffer;
    }

    @Implementation
    protected static int nativeGetJpegSizeFromImage(Image image) {
        ByteBuffer data = image.getPlanes()[0].getBuffer();
        if (image.getFormat() == ImageFormat.JPEG) {
            // the compressed data ends with the EOI marker; the rest of the buffer is padding
            for (int i = data.limit() - 2; i >= 0; i--) {
                if ((data.get(i) & 0xFF) == 0xFF && (data.get(i + 1) & 0xFF) == 0xD9) {
                    return i + 2;
                }
            }
        }
        return data.limit();
    }

    @Implementation
    protected static int nativePutByteBufferFromImage(Image image, ByteBuffer buffer) {
        ByteBuffer target = buffer.duplicate();
        target.clear();
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            byte[] nv21 = toNv21(image);
            if (nv21.length > target.remaining()) return -1;
            target.put(nv21);
        } else {
            ByteBuffer source = image.getPlanes()[0].getBuffer().duplicate();
            source.rewind();
            if (source.remaining() > target.remaining()) return -1;
            target.put(source);
        }
        return 0;
    }

    /** Packs a YUV_420_888 image as NV21: the Y rows, then interleaved V and U. */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] out = new byte[width * height * 3 / 2];
        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out[row * width + col] = y.get(row * yRowStride + col * planes[0].getPixelStride());
            }
        }
        if (planes.length >= 3) {
            ByteBuffer u = planes[1].getBuffer();
            ByteBuffer v = planes[2].getBuffer();
            int offset = width * height;
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    int uIndex = row * planes[1].getRowStride() + col * planes[1].getPixelStride();
                    int vIndex = row * planes[2].getRowStride() + col * planes[2].getPixelStride();
                    out[offset++] = v.get(vIndex);
                    out[offset++] = u.get(uIndex);
                }
            }
        }
        return out;
    }
}
