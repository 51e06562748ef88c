/*
 * Stand-in for the camera host's capture pipeline (android.hardware.camera2.impl.CameraCaptureSessionImpl) under
 * Robolectric, whose own shadow accepts single requests without producing anything. Each request, single, burst or
 * repeating, draws one frame into each of its target surfaces (an ImageReader's surface then hands the reader a new
 * Image, through Robolectric's ImageReader shadow, or ShadowCameraImageReader under native graphics) and reports
 * onCaptureStarted/onCaptureCompleted with a
 * TotalCaptureResult (request, sequence and frame number) on the given handler. A repeating burst runs every 33 ms of real time until it is
 * stopped or replaced. What the camera sees is a plain grey scene, or the picture a test sets with setScene for its
 * run: the image planes are made from it, and a frame delivered to a SurfaceTexture's surface (ShadowCameraSurface
 * under native graphics) is kept as that texture's latest frame, which a pixel copy of the texture reads.
 */
package shadows.core2;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@Implements(CameraCaptureSessionImpl.class)
public class ShadowCaptureSessionFrames {
    private static final long FRAME_INTERVAL_MS = 33;

    @RealObject private CameraCaptureSessionImpl session;
    private int lastSequenceId;
    private long frameNumber;
    private static final ScheduledExecutorService FRAME_CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera-frames");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> repeating;
    private static volatile Scene scene;
    private static final Map<SurfaceTexture, Scene> latestFrames = new WeakHashMap<>();

    /** What the camera sees from now on in this test: the picture, as the preview shows it upright. */
    public static void setScene(Bitmap picture) {
        scene = new Scene(picture, RuntimeEnvironment.getApplication());
    }

    /** What the camera sees: the test's scene, or a plain grey one (on camera threads the field: getApplication() there could build the next test's application). */
    static Scene scene() {
        Scene seen = scene;
        return seen != null && seen.application == RuntimeEnvironment.application ? seen : Scene.GREY;
    }

    /** The last frame the camera delivered to the texture, or null. */
    static Scene latestFrame(SurfaceTexture texture) {
        synchronized (latestFrames) {
            return latestFrames.get(texture);
        }
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return captureBurst(Collections.singletonList(request), callback, handler);
    }

    @Implementation
    protected synchronized int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        int sequenceId = ++lastSequenceId;
        handlerOf(handler).post(() -> {
            long lastFrame = deliver(requests, callback, sequenceId);
            if (callback != null) callback.onCaptureSequenceCompleted(session, sequenceId, lastFrame);
        });
        return sequenceId;
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        return setRepeatingBurst(Collections.singletonList(request), callback, handler);
    }

    @Implementation
    protected synchronized int setRepeatingBurst(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        int sequenceId = ++lastSequenceId;
        Handler target = handlerOf(handler);
        stopRepeating();
        // A sensor runs in real time: each frame is posted to the handler as it comes, whether or not the
        // test moves Robolectric's clock. The first comes a frame time after the request, as on a device
        // (the caller records the sequence id before its first result).
        repeating = FRAME_CLOCK.scheduleAtFixedRate(() -> {
            if (!target.post(() -> deliver(requests, callback, sequenceId))) stopRepeating();
        }, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return sequenceId;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        if (repeating != null) repeating.cancel(false);
        repeating = null;
    }

    @Implementation
    protected void abortCaptures() {
        stopRepeating();
    }

    @Implementation
    protected void close() {
        stopRepeating();
        CameraCaptureSession.StateCallback stateCallback = ReflectionHelpers.getField(session, "mStateCallback");
        stateCallback.onClosed(session);
    }

    private long deliver(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, int sequenceId) {
        long frame = -1;
        for (CaptureRequest request : requests) {
            synchronized (this) {
                frame = frameNumber++;
            }
            long timestamp = frame + 1;
            if (callback != null) callback.onCaptureStarted(session, request, timestamp, frame);
            for (Surface surface : request.getTargets()) {
                try {
                    setFrameCount(surface, timestamp);
                    if (ShadowCameraImageReader.deliver(surface, timestamp)) continue;
                    // Under native graphics a texture's surface takes no canvas: its texture hears of the frame
                    boolean textureOnly = Shadow.extract(surface) instanceof ShadowCameraSurface && textureOf(surface) != null;
                    if (!textureOnly) {
                        Canvas canvas = surface.lockCanvas(null);
                        canvas.drawColor(Color.GRAY);
                        surface.unlockCanvasAndPost(canvas);
                    }
                    keepTextureFrame(surface);
                    if (textureOnly) ShadowCameraSurface.postFrame(surface);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    // A surface that takes no buffers (released, or a GPU texture) loses this frame, as on a device
                    if (callback != null) callback.onCaptureBufferLost(session, request, surface, frame);
                }
            }
            TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), sequenceId);
            ReflectionHelpers.<CameraMetadataNative>getField(result, "mResults").set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
            ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
            ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", frame);
            if (callback != null) callback.onCaptureCompleted(session, request, result);
        }
        return frame;
    }

    /**
     * Robolectric's ImageReader stamps each image with the count of frames drawn into its surface: each reader among
     * the targets counts on to the frame's timestamp, so that the images of one request and its result carry the same
     * timestamp, as on a device.
     */
    private static void setFrameCount(Surface surface, long timestamp) {
        if (surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
            java.util.concurrent.atomic.AtomicLong count = ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageCount");
            count.set(timestamp - 1);
        }
    }

    /** The SurfaceTexture the surface was made from, or null. */
    static SurfaceTexture textureOf(Surface surface) {
        Object shadow = Shadow.extract(surface);
        return shadow instanceof ShadowSurface ? ((ShadowSurface) shadow).getSurfaceTexture()
                : shadow instanceof ShadowCameraSurface ? ((ShadowCameraSurface) shadow).texture : null;
    }

    private static void keepTextureFrame(Surface surface) {
        SurfaceTexture texture = textureOf(surface);
        if (texture == null) return;
        synchronized (latestFrames) {
            latestFrames.put(texture, scene());
        }
    }

    /** A picture of what the camera sees, stretched to any frame size (nearest pixel). */
    static final class Scene {
        static final Scene GREY = new Scene(new int[]{Color.GRAY}, 1, 1, null);
        private final int[] argb;
        private final int width;
        private final int height;
        private final Application application;

        private Scene(int[] argb, int width, int height, Application application) {
            this.argb = argb;
            this.width = width;
            this.height = height;
            this.application = application;
        }

        Scene(Bitmap picture, Application application) {
            this(new int[picture.getWidth() * picture.getHeight()], picture.getWidth(), picture.getHeight(), application);
            picture.getPixels(argb, 0, width, 0, 0, width, height);
        }

        boolean isGrey() {
            return this == GREY;
        }

        int[] pixels(int frameWidth, int frameHeight) {
            int[] frame = new int[frameWidth * frameHeight];
            for (int y = 0; y < frameHeight; y++) {
                for (int x = 0; x < frameWidth; x++) {
                    frame[y * frameWidth + x] = argb[(int) ((long) y * height / frameHeight) * width + (int) ((long) x * width / frameWidth)];
                }
            }
            return frame;
        }
    }

    private static Handler handlerOf(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }
}
