/*
 * Stand-in for the camera host's side of an ImageReader under Robolectric's native graphics, whose reader takes only
 * the RGBA buffers of a canvas and so refuses a camera frame for a reader made for YUV_420_888 or JPEG. A reader whose
 * surface the capture-session stand-in feeds takes each frame here: the frame waits with its timestamp until the
 * reader acquires it as an Image, whose planes the image-plane stand-in (ShadowSurfaceImagePlanes) makes in the
 * reader's format from what the camera sees, as under legacy graphics. Other readers (Robolectric's own, for hardware
 * bitmaps and screenshots) stay native; under legacy graphics Robolectric's ShadowImageReader serves every reader.
 */
package shadows.core2;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.robolectric.util.reflector.WithType;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.List;

@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true,
        shadowPicker = ShadowCameraImageReader.Picker.class)
public class ShadowCameraImageReader extends ShadowNativeImageReader {
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;

    @RealObject private ImageReader reader;
    /** The timestamps of the camera's frames not yet acquired, oldest first; null until the camera feeds the reader. */
    private ArrayDeque<Long> frames;

    /** Hands the camera's frame to the reader that owns the surface under native graphics; false for other surfaces. */
    static boolean deliver(Surface surface, long timestamp) {
        Object surfaceShadow = Shadow.extract(surface);
        if (!(surfaceShadow instanceof ShadowNativeSurface)) return false;
        ImageReader reader = ReflectionHelpers.callInstanceMethod(surfaceShadow, "getContainerImageReader");
        if (reader == null) return false;
        ShadowCameraImageReader shadow = Shadow.extract(reader);
        synchronized (shadow) {
            if (shadow.frames == null) shadow.frames = new ArrayDeque<>();
            shadow.frames.add(timestamp);
        }
        // The reader's listener hears of the frame, as from its native side
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
        return true;
    }

    synchronized boolean fedByCamera() {
        return frames != null;
    }

    @Implementation
    protected int acquireNextSurfaceImage(@ClassName("android.media.ImageReader$SurfaceImage") Object image) {
        synchronized (this) {
            if (frames == null) {
                return Reflector.reflector(ReaderReflector.class, reader).acquireNextSurfaceImage(image);
            }
            List<Image> acquired = ReflectionHelpers.getField(reader, "mAcquiredImages");
            if (!ReflectionHelpers.<Boolean>getField(reader, "mIsReaderValid") || frames.isEmpty()) return ACQUIRE_NO_BUFS;
            if (acquired.size() >= reader.getMaxImages()) return ACQUIRE_MAX_IMAGES;
            ReflectionHelpers.setField(image, "mTimestamp", frames.remove());
            ReflectionHelpers.setField(image, "mIsImageValid", true);
            acquired.add((Image) image);
            return ACQUIRE_SUCCESS;
        }
    }

    @ForType(ImageReader.class)
    interface ReaderReflector {
        @Direct
        int acquireNextSurfaceImage(@WithType("android.media.ImageReader$SurfaceImage") Object image);
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowImageReader.class, ShadowCameraImageReader.class);
        }

        @Override
        protected int getMinApiLevel() {
            return 28;
        }
    }
}
