/*
 * Stand-in for the camera host's image buffers under Robolectric: the planes of an Image that an ImageReader hands
 * out (android.media.ImageReader.SurfaceImage.nativeCreatePlanes, which Robolectric leaves null). Each plane is
 * laid out as a camera HAL gives it, holding what the camera sees (the capture-session stand-in's scene, grey unless a
 * test sets one): YUV_420_888 as a Y plane and interleaved V/U planes (pixel stride 2) in one buffer, JPEG as one plane holding a
 * JPEG of the image's size, other formats as one grey plane of their bits per pixel. Under native graphics, a reader
 * that the camera doesn't feed (Robolectric's own, for hardware bitmaps and screenshots) keeps its native planes.
 */
package shadows.core2;

import android.graphics.ImageFormat;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowSurfaceImagePlanes extends ShadowImageReader.ShadowSurfaceImage {
    private static final byte LUMA = (byte) 0x88;
    private static final byte CHROMA = (byte) 0x80;

    @RealObject private Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws IOException {
        Object readerShadow = Shadow.extract(ReflectionHelpers.callInstanceMethod(image, "getOwner"));
        if (readerShadow instanceof ShadowCameraImageReader && !((ShadowCameraImageReader) readerShadow).fedByCamera()) {
            return ReflectionHelpers.callInstanceMethod(image, "$$robo$$nativeCreatePlanes$nativeBinding", ClassParameter.from(int.class, numPlanes),
                    ClassParameter.from(int.class, format), ClassParameter.from(long.class, usage));
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Class<?> planeClass = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object[] planes = (Object[]) java.lang.reflect.Array.newInstance(planeClass, numPlanes);
        ShadowCaptureSessionFrames.Scene scene = ShadowCaptureSessionFrames.scene();
        if (format == ImageFormat.YUV_420_888 && numPlanes == 3) {
            // One buffer, as a camera's: the Y rows, then the interleaved V/U rows
            ByteBuffer frame = filled(width * height * 3 / 2, CHROMA);
            ByteBuffer luma = frame.duplicate().limit(width * height).slice();
            while (luma.hasRemaining()) luma.put(LUMA);
            luma.rewind();
            ByteBuffer chroma = slice(frame, width * height);
            if (!scene.isGrey()) toYuv(scene.pixels(width, height), width, height, luma, chroma);
            planes[0] = plane(planeClass, width, 1, luma);
            planes[1] = plane(planeClass, width, 2, slice(chroma, 1));
            planes[2] = plane(planeClass, width, 2, slice(chroma, 0));
        } else if (format == ImageFormat.JPEG) {
            BufferedImage picture = new BufferedImage(width, height,
                    scene.isGrey() ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
            if (scene.isGrey()) {
                Arrays.fill(((java.awt.image.DataBufferByte) picture.getRaster().getDataBuffer()).getData(), LUMA);
            } else {
                picture.setRGB(0, 0, width, height, scene.pixels(width, height), 0, width);
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(picture, "jpg", jpeg);
            planes[0] = plane(planeClass, 0, 0, ByteBuffer.allocateDirect(jpeg.size()).put(jpeg.toByteArray()).rewind());
        } else {
            int bytesPerPixel = Math.max(1, ImageFormat.getBitsPerPixel(format) / 8);
            for (int i = 0; i < numPlanes; i++) {
                planes[i] = plane(planeClass, width * bytesPerPixel, bytesPerPixel,
                        filled(width * height * bytesPerPixel, LUMA));
            }
        }
        return planes;
    }

    private Object plane(Class<?> planeClass, int rowStride, int pixelStride, ByteBuffer buffer) {
        return ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(image.getClass(), image),
                ClassParameter.from(int.class, rowStride),
                ClassParameter.from(int.class, pixelStride),
                ClassParameter.from(ByteBuffer.class, buffer));
    }

    /** Full-range BT.601 luma for each pixel, and V/U from the top-left pixel of each 2x2 block (NV21 order). */
    private static void toYuv(int[] argb, int width, int height, ByteBuffer luma, ByteBuffer chroma) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int r = pixel >> 16 & 0xff, g = pixel >> 8 & 0xff, b = pixel & 0xff;
                luma.put(y * width + x, clampByte(0.299f * r + 0.587f * g + 0.114f * b));
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int k = (y / 2) * width + x;
                    chroma.put(k, clampByte(0.5f * r - 0.419f * g - 0.081f * b + 128));
                    chroma.put(k + 1, clampByte(-0.169f * r - 0.331f * g + 0.5f * b + 128));
                }
            }
        }
    }

    private static byte clampByte(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static ByteBuffer filled(int size, byte value) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        while (buffer.hasRemaining()) buffer.put(value);
        return buffer.rewind();
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset) {
        return buffer.duplicate().position(offset).slice();
    }
}
