/*
 * Stand-in for the media recorder's encoder under Robolectric (android.media.MediaRecorder, whose Robolectric shadow
 * keeps the settings and states but writes nothing). The recorder's input surface counts the frames that reach it
 * while recording, and stop() writes them to the output file as a Motion-JPEG stream of the video size: one grey JPEG
 * per frame, the frame that the renderer (or capture-session) stand-in draws. The surface's size is known to the NativeUtils
 * stand-in, as a producer of a real recorder surface would learn it. While it records it reports its duration progress
 * (info 901): 0 ms at the start, then the milliseconds recorded (paused time not counted) at the interval asked.
 */
package shadows.core2;

import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@Implements(MediaRecorder.class)
public class ShadowRecorderFile extends ShadowMediaRecorder {
    private static final byte GREY = (byte) 0x88;

    @RealObject private MediaRecorder recorder;
    private final AtomicInteger frames = new AtomicInteger();
    private HandlerThread frameThread;
    // The progress reports and the times they count from are kept on the main thread, where the reports go
    private final Handler main = new Handler(Looper.getMainLooper());
    private int durationInterval;
    private long recorded;
    private long resumedAt;
    private final Runnable progress = () -> report(recorded + SystemClock.uptimeMillis() - resumedAt);

    @Implementation
    @Override
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        if (frameThread == null) {
            frameThread = new HandlerThread("recorder-frames");
            frameThread.start();
            SurfaceTexture texture = ReflectionHelpers.getField(this, "recordingSurfaceTexture");
            texture.setOnFrameAvailableListener(t -> {
                if (getState() == STATE_RECORDING) frames.incrementAndGet();
            }, new Handler(frameThread.getLooper()));
            ShadowNativeUtils.setSurfaceSize(surface, new Size(getVideoWidth(), getVideoHeight()));
        }
        return surface;
    }

    /** Samsung's member: the interval of the duration progress reports (info 901). */
    @Implementation
    protected void semSetDurationInterval(int interval) {
        durationInterval = interval;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        long at = SystemClock.uptimeMillis();
        main.post(() -> {
            recorded = 0;
            resumedAt = at;
            report(0);
        });
    }

    @Implementation
    protected void pause() {
        long at = SystemClock.uptimeMillis();
        main.post(() -> {
            main.removeCallbacks(progress);
            recorded += at - resumedAt;
        });
    }

    @Implementation
    protected void resume() {
        long at = SystemClock.uptimeMillis();
        main.post(() -> {
            resumedAt = at;
            if (durationInterval > 0) main.postDelayed(progress, durationInterval);
        });
    }

    private void report(long ms) {
        MediaRecorder.OnInfoListener listener = getInfoListener();
        if (listener != null) listener.onInfo(recorder, 901, (int) ms);
        if (durationInterval > 0) main.postDelayed(progress, durationInterval);
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        main.post(() -> main.removeCallbacks(progress));
        try (OutputStream out = getOutputPath() != null ? new FileOutputStream(getOutputPath())
                : new FileOutputStream(getOutputFileDescriptor())) {
            byte[] frame = greyJpeg(getVideoWidth(), getVideoHeight());
            for (int i = frames.getAndSet(0); i > 0; i--) {
                out.write(frame);
            }
        } catch (IOException e) {
            throw new IllegalStateException("recording not written", e);
        }
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        main.post(() -> main.removeCallbacks(progress));
        if (frameThread != null) frameThread.quitSafely();
    }

    private static byte[] greyJpeg(int width, int height) throws IOException {
        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Arrays.fill(((DataBufferByte) grey.getRaster().getDataBuffer()).getData(), GREY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(grey, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
