/*
 * Stand-in for the consumer side of a Surface made from a SurfaceTexture under Robolectric's native graphics, where
 * such a surface has no buffer (a canvas can't be locked on it) and doesn't keep its texture. It keeps the texture, as
 * Robolectric's legacy ShadowSurface does, so that the capture-session stand-in hands the texture each camera frame
 * (onFrameAvailable, and the frame a pixel copy of the texture reads), and a producer that draws into such a surface
 * (the renderer into the recorder's) hands its texture the frame instead. Other surfaces stay native; under legacy
 * graphics Robolectric's ShadowSurface serves every surface.
 */
package shadows.core2;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

@Implements(value = Surface.class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true,
        shadowPicker = ShadowCameraSurface.Picker.class)
public class ShadowCameraSurface extends ShadowNativeSurface {
    @RealObject private Surface surface;
    /** The texture the surface was made from, until the surface is released. */
    volatile SurfaceTexture texture;

    @Implementation
    protected void __constructor__(SurfaceTexture surfaceTexture) {
        texture = surfaceTexture;
        Shadow.invokeConstructor(Surface.class, surface, ClassParameter.from(SurfaceTexture.class, surfaceTexture));
    }

    @Filter(order = Filter.Order.AFTER)
    @Override
    protected void release() {
        super.release();
        texture = null;
    }

    /** A frame queued on a texture's surface: its texture hears of it. False for another surface, or a released one. */
    public static boolean postFrame(Surface surface) {
        Object shadow = Shadow.extract(surface);
        SurfaceTexture texture = shadow instanceof ShadowCameraSurface ? ((ShadowCameraSurface) shadow).texture : null;
        if (texture == null) return false;
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        return true;
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowSurface.class, ShadowCameraSurface.class);
        }
    }
}
