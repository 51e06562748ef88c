/*
 * Stand-in for the camera host's image buffers under Robolectric: the planes of an Image that an ImageReader hands
 * out (android.media.ImageReader.SurfaceImage.nativeCreatePlanes, which Robolectric leaves null). Each plane is
 * laid out as a camera HAL gives it, holding the grey frame that the capture-session stand-in draws: YUV_420_888 as
 * a Y plane and interleaved V/U planes (pixel stride 2), JPEG as one plane holding a JPEG of the image's size, other
 * formats as one plane of their bits per pixel.
 */
package shadows.core2;

import android.graphics.ImageFormat;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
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
        int width = image.getWidth();
        int height = image.getHeight();
        Class<?> planeClass = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object[] planes = (Object[]) java.lang.reflect.Array.newInstance(planeClass, numPlanes);
        if (format == ImageFormat.YUV_420_888 && numPlanes == 3) {
            ByteBuffer luma = filled(width * height, LUMA);
            ByteBuffer chroma = filled(width * height / 2, CHROMA);
            planes[0] = plane(planeClass, width, 1, luma);
            planes[1] = plane(planeClass, width, 2, slice(chroma, 1));
            planes[2] = plane(planeClass, width, 2, slice(chroma, 0));
        } else if (format == ImageFormat.JPEG) {
            BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            Arrays.fill(((java.awt.image.DataBufferByte) grey.getRaster().getDataBuffer()).getData(), LUMA);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(grey, "jpg", jpeg);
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

    private static ByteBuffer filled(int size, byte value) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        while (buffer.hasRemaining()) buffer.put(value);
        return buffer.rewind();
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset) {
        return buffer.duplicate().position(offset).slice();
    }
}
