/*
 * Stand-in for the platform compositor's copy of a SurfaceTexture's latest frame (PixelCopy.request on a Surface made
 * from a SurfaceTexture) under Robolectric, whose own PixelCopy shadow copies only from surfaces that belong to a
 * view. The copy is the last camera frame that the capture-session stand-in delivered to that texture, scaled to the
 * bitmap; a texture that has had no frame gives ERROR_SOURCE_NO_DATA. Other requests go to Robolectric's shadow.
 */
package shadows.core2;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPixelCopy;

@Implements(PixelCopy.class)
public class ShadowCameraTexturePixelCopy extends ShadowPixelCopy {

    @Implementation
    protected static void request(Surface source, Rect srcRect, Bitmap dest,
            PixelCopy.OnPixelCopyFinishedListener listener, Handler listenerThread) {
        SurfaceTexture texture = ShadowCaptureSessionFrames.textureOf(source);
        if (texture == null || srcRect != null) {
            ShadowPixelCopy.request(source, srcRect, dest, listener, listenerThread);
            return;
        }
        ShadowCaptureSessionFrames.Scene frame = ShadowCaptureSessionFrames.latestFrame(texture);
        int result = PixelCopy.ERROR_SOURCE_NO_DATA;
        if (frame != null) {
            dest.setPixels(frame.pixels(dest.getWidth(), dest.getHeight()), 0, dest.getWidth(), 0, 0,
                    dest.getWidth(), dest.getHeight());
            result = PixelCopy.SUCCESS;
        }
        int finished = result;
        listenerThread.post(() -> listener.onPixelCopyFinished(finished));
    }
}
