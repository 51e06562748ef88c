/*
 * Stand-in for the camera host's capture pipeline (android.hardware.camera2.impl.CameraCaptureSessionImpl) under
 * Robolectric, whose own shadow accepts single requests without producing anything. Each request, single, burst or
 * repeating, draws one frame into each of its target surfaces (an ImageReader's surface then hands the reader a new
 * Image, through Robolectric's ImageReader shadow) and reports onCaptureStarted/onCaptureCompleted with a
 * TotalCaptureResult (request, sequence and frame number) on the given handler. A repeating burst runs every 33 ms until it is stopped or replaced.
 */
package shadows.core2;

import android.graphics.Canvas;
import android.graphics.Color;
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

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@Implements(CameraCaptureSessionImpl.class)
public class ShadowCaptureSessionFrames {
    private static final long FRAME_INTERVAL_MS = 33;

    @RealObject private CameraCaptureSessionImpl session;
    private int lastSequenceId;
    private long frameNumber;
    private Runnable repeating;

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
        repeating = new Runnable() {
            @Override public void run() {
                synchronized (ShadowCaptureSessionFrames.this) {
                    if (repeating != this) return;
                }
                deliver(requests, callback, sequenceId);
                target.postDelayed(this, FRAME_INTERVAL_MS);
            }
        };
        target.post(repeating);
        return sequenceId;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        repeating = null;
    }

    @Implementation
    protected synchronized void abortCaptures() {
        repeating = null;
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
                setFrameCount(surface, timestamp);
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawColor(Color.GRAY);
                surface.unlockCanvasAndPost(canvas);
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

    private static Handler handlerOf(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }
}
