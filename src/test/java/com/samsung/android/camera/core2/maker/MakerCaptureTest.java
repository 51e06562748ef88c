/*
 * Exercises the camera makers end to end under Robolectric, on the device that
 * StartProgram.prepareDevice sets up, with camera frames taken from a scene bitmap given to
 * ShadowCaptureSessionFrames. Each test builds a maker through MakerFactory, sets its callbacks,
 * then opens camera "0" (optionally shared with an ARCore session) and connects the maker with a
 * DeviceConfiguration. It then starts a picture, recording or preview and waits by polling while
 * idling the main looper, which is where every callback arrives. The checks decode the delivered
 * JPEGs, NV21 preview frames, recorded file or post-processed database row against the painted
 * scene.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.net.Uri;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;

import androidx.test.core.app.ApplicationProvider;

import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Session;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.database.tables.FilesTable;
import com.samsung.android.camera.core2.device.CamDeviceManager;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.intelligentGuide.samsung.v1.SecIntelligentGuideNode;
import com.samsung.android.camera.core2.processor.PostProcessService;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.spacear.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import shadows.core2.ShadowCaptureSessionFrames;

/** Picture and recording jobs of the makers, on the start program's device. */
@RunWith(RobolectricTestRunner.class)
public class MakerCaptureTest {
    /**
     * Every maker and camera callback is posted here, so nothing arrives until a test idles the
     * main looper, as waitFor and connect do.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The bytes of the picture the maker hands its picture callback. */
    private AtomicReference<byte[]> pictureOf(MakerInterface maker) {
        // The reference stays null until the picture callback runs, which waitFor polls for.
        AtomicReference<byte[]> jpeg = new AtomicReference<>();
        maker.setPictureCallback(new PictureCallbackAdapter() {
            @Override public void onPictureTaken(ByteBuffer buffer, PictureDataInfo info, CamDevice camDevice) {
                // Copies the bytes from the buffer's position to its limit into an array the test
                // keeps.
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                jpeg.set(bytes);
            }
        }, handler);
        return jpeg;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoMakerTakesPictureToJpeg() throws Exception {
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_SIMPLE_PHOTO, handler, ApplicationProvider.getApplicationContext());
        AtomicReference<byte[]> jpeg = pictureOf(maker);
        // Asks for a 1920 by 1920 picture size with the 640 by 480 preview.
        connect(maker, configuration(new Size(1920, 1080)));

        maker.takePicture(new DynamicShotInfo());
        // waitFor gives up silently after its tries, so a missing picture shows up as a failure in
        // the decode below.
        waitFor(() -> jpeg.get() != null);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, filling outWidth and outHeight without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg.get(), 0, jpeg.get().length, bounds);
        assertEquals(1920, bounds.outWidth);
        assertEquals(1080, bounds.outHeight);
    }

    @Test
    public void videoMakerRecordsToFile() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File file = new File(context.getCacheDir(), "video.mp4");
        // MediaRecorder needs this order: source, output format, file, encoder and size, then
        // prepare, after which getSurface returns the surface the maker fills.
        MediaRecorder recorder = new MediaRecorder(context);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(file.getPath());
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(640, 480);
        recorder.prepare();
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_VIDEO, handler, context);
        DeviceConfiguration configuration = new DeviceConfiguration();
        configuration.setMainPreviewSurfaceSize(new Size(640, 480));
        configuration.setFirstRecorderSurface(recorder.getSurface());
        configuration.setParameters(new DeviceConfiguration.Parameters());
        connect(maker, configuration);

        // The maker starts sending frames to the recorder surface before recording starts, and
        // stops before the recorder stops.
        maker.startRecordRepeating();
        recorder.start();
        // Lets about 200 ms of frames reach the recorder, then runs the callbacks posted
        // meanwhile.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        maker.stopRepeating();
        recorder.stop();
        recorder.release();

        // A non-empty file shows that frames reached the encoder.
        assertTrue(file.length() > 0);
    }

    @Test
    public void videoMakerRefusesPictureWhileNotConnected() {
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_VIDEO, handler, ApplicationProvider.getApplicationContext());

        // No camera device is connected, so takePicture must throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> maker.takePicture(new DynamicShotInfo()));
    }

    @Test
    @Config(shadows = TemplateIntentCamera.class)
    public void videoMakerTakesStillsWithTheVideoSnapshotTemplate() throws Exception {
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_VIDEO, handler, ApplicationProvider.getApplicationContext());
        // No picture size is given; the test only inspects the picture request the maker built
        // while connecting.
        connect(maker, configuration(null));

        // Reads the capture intent from the picture request builder stored for camera "0".
        assertEquals(CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT, (int) SemCaptureRequest.get(
                ((VideoMakerBase) maker).mPictureRequestBuilderMap, "0", CaptureRequest.CONTROL_CAPTURE_INTENT));
    }

    /** A camera whose request templates set their capture intent, as a camera's do (each has the template's number). */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class TemplateIntentCamera extends ShadowCameraDeviceImpl {
        /**
         * Copies the template number into CONTROL_CAPTURE_INTENT. The camera2 template and intent
         * constants share values (TEMPLATE_VIDEO_SNAPSHOT and
         * CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT are both 4), so the intent names the template a
         * request came from.
         */
        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest(int templateType) {
            CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, templateType);
            return builder;
        }
    }

    @Test
    public void postProcessorStoresResultThroughCore2Provider() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // the system binds the post-processor to its service
        Intent intent = new Intent(context, PostProcessService.class);
        // Creates the service and takes the binder its onBind returns for this intent.
        IBinder binder = Robolectric.buildService(PostProcessService.class, intent).create().get().onBind(intent);
        // Registers that binder so a bindService call for this intent is answered with it; this
        // has to happen before bindMakerService.
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(context, PostProcessService.class), binder);
        MakerInterface.bindMakerService(context);
        // Red fills the left half of the scene and blue the right.
        setScene(true, Color.RED, Color.BLUE);
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_AUTO_PHOTO, handler, context);
        AtomicReference<File> result = new AtomicReference<>();
        AtomicReference<Uri> draft = new AtomicReference<>();
        maker.setPictureCallback(new PictureCallbackAdapter() {
            @Override public void onDraftPostProcessingPictureTaken(Uri uri, File file, CamDevice camDevice) { draft.set(uri); }
            @Override public void onPostProcessingPictureTaken(File file, CamDevice camDevice) { result.set(file); }
        }, handler);
        maker.setMainPreviewCallback((buffer, info, camDevice) -> { }, handler);
        connect(maker, configuration(new Size(1920, 1080)));
        // the device's vendor libraries list the intelligent guide
        assertTrue(((AutoPhotoMaker) maker).mIntelligentGuideNode instanceof SecIntelligentGuideNode);

        maker.startPreviewRepeating();
        File file = new File(context.getExternalFilesDir(null), "picture.jpg");
        // The row checked below is the draft's: the post-processor is held (as makers hold it while
        // shooting) until the draft is saved, so the result goes into it (a result first has no draft)
        PictureProcessorManager.getInstance().pausePPP();
        maker.takePostProcessingPicture(new DynamicShotInfo(), file);
        waitFor(() -> draft.get() != null);
        PictureProcessorManager.getInstance().resumePPP();
        // Waits for the final file after processing resumes.
        waitFor(() -> result.get() != null);

        // The post-processed JPEG (encoded by the JPEG node) is the row's media item: the scene
        long mediaId;
        // Reads the first row of the core2 files table: the stored path and its media ID.
        try (Cursor cursor = context.getContentResolver().query(DatabaseHelper.CORE2_FILES_TABLE_URI,
                new String[]{FilesTable.DATA, FilesTable.MEDIA_ID}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The row's path must be the file handed to onPostProcessingPictureTaken.
            assertEquals(result.get().getPath(), cursor.getString(0));
            mediaId = cursor.getLong(1);
        }
        // The media ID opens the stored image through the MediaStore external images URI, which is
        // decoded and checked for red left and blue right.
        try (InputStream jpeg = context.getContentResolver().openInputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId))) {
            assertSidesShow(BitmapFactory.decodeStream(jpeg), Color.RED, Color.BLUE);
        }
        // Unbinding and disconnecting leave no bound service or connected camera for later tests.
        MakerInterface.unbindMakerService();
        maker.disconnectCamDevice();
    }

    @Test
    public void beautyPhotoMakerEncodesPictureThroughItsNodes() throws Exception {
        // Red on the left and blue on the right, as in the post-processing test.
        setScene(true, Color.RED, Color.BLUE);
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_BEAUTY_PHOTO, handler, ApplicationProvider.getApplicationContext());
        AtomicReference<byte[]> jpeg = pictureOf(maker);
        connect(maker, configuration(new Size(1920, 1080)));
        // With a beauty level the camera gives the picture uncompressed, and the node chain encodes it
        maker.setPrivateSetting(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, 5);

        maker.takePicture(new DynamicShotInfo());
        waitFor(() -> jpeg.get() != null);

        assertNotNull(jpeg.get());
        assertSidesShow(BitmapFactory.decodeByteArray(jpeg.get(), 0, jpeg.get().length), Color.RED, Color.BLUE);
    }

    @Test
    public void arPhotoMakerConnectsAndDeliversPreviewFrames() throws Exception {
        // Green fills the top half of the scene and white the bottom.
        setScene(false, Color.GREEN, Color.WHITE);
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_AR_PHOTO, handler, ApplicationProvider.getApplicationContext());
        AtomicReference<ByteBuffer> frame = new AtomicReference<>();
        maker.setMainPreviewCallback((buffer, info, camDevice) -> frame.set(buffer), handler);
        connect(maker, configuration(null));
        // The AR photo maker must offer the device orientation private key.
        assertTrue(maker.getAvailableMakerPrivateKeys().contains(MakerPrivateKey.DEVICE_ORIENTATION));

        maker.startPreviewRepeating();
        // The preview is 640 by 480, as configuration sets it.
        assertFrameShowsScene(frame, 640, 480);
    }

    @Test
    public void arCoreBasicPhotoMakerDeliversPreviewFramesAtTheArCoreImageSize() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Prepares the device before the ARCore session is created; connect prepares it again
        // before opening the camera.
        StartProgram.prepareDevice(context);
        setScene(false, Color.GREEN, Color.WHITE);
        Session session = new Session(context, EnumSet.of(Session.Feature.SHARED_CAMERA));
        // The first supported camera config's image size becomes the expected preview frame size.
        Size imageSize = session.getSupportedCameraConfigs(new CameraConfigFilter(session)).get(0).getImageSize();
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_ARCORE_BASIC_PHOTO, handler, context);
        AtomicReference<ByteBuffer> frame = new AtomicReference<>();
        maker.setMainPreviewCallback((buffer, info, camDevice) -> frame.set(buffer), handler);
        // As the app connects it: the main preview size is the size of ARCore's images
        DeviceConfiguration configuration = new DeviceConfiguration();
        configuration.setMainPreviewSurfaceSize(imageSize);
        configuration.setParameters(new DeviceConfiguration.Parameters());
        // Passing the session makes connect open the camera through openArCoreCamDevice.
        connect(maker, configuration, session);

        maker.startPreviewRepeating();
        assertFrameShowsScene(frame, imageSize.getWidth(), imageSize.getHeight());
    }

    /** The camera sees green over white: a preview frame's NV21 luma shows it. */
    private void assertFrameShowsScene(AtomicReference<ByteBuffer> frame, int width, int height) throws Exception {
        // Waits for a frame, then checks its NV21 size and the luma of the top and bottom rows.
        waitFor(() -> frame.get() != null);
        ByteBuffer nv21 = frame.get();
        // NV21 holds a full-size luma plane plus chroma at half the size: 640 by 480 gives 307200
        // + 153600 = 460800 bytes.
        assertEquals(width * height * 3 / 2, nv21.capacity());
        // Index width/2 is the middle pixel of the top row, the green half; full-range BT.601 luma
        // of pure green is 0.587 * 255, about 150, within 2.
        assertEquals(150, nv21.get(width / 2) & 0xff, 2);
        // The middle of the last row lies in the white half, whose luma is 255.
        assertEquals(255, nv21.get(width * (height - 1) + width / 2) & 0xff);
    }

    /** What the camera sees from now on: two colours side by side, or one over the other. */
    private static void setScene(boolean sideBySide, int first, int second) {
        // A 64 by 36 scene, which has the 16:9 shape of the 1920 by 1080 pictures.
        Bitmap scene = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 36; y++) {
            for (int x = 0; x < 64; x++) {
                // Side by side splits at column 32; otherwise the split is at row 18.
                scene.setPixel(x, y, (sideBySide ? x < 32 : y < 18) ? first : second);
            }
        }
        ShadowCaptureSessionFrames.setScene(scene);
    }

    /**
     * Samples the middle row at x = 100 and x = 1820, each well inside its half of a 1920 by 1080
     * picture.
     */
    private static void assertSidesShow(Bitmap picture, int left, int right) {
        assertEquals(1920, picture.getWidth());
        assertEquals(1080, picture.getHeight());
        assertColour(left, picture.getPixel(100, 540));
        assertColour(right, picture.getPixel(1820, 540));
    }

    private static void assertColour(int expected, int actual) {
        // Each channel may differ by up to 8 levels, which lets lossy JPEG encoding pass.
        assertEquals(Color.red(expected), Color.red(actual), 8);
        assertEquals(Color.green(expected), Color.green(actual), 8);
        assertEquals(Color.blue(expected), Color.blue(actual), 8);
    }

    private static DeviceConfiguration configuration(Size pictureSize) {
        // The preview is always 640 by 480; a picture size is added only when one is given.
        DeviceConfiguration configuration = new DeviceConfiguration();
        configuration.setMainPreviewSurfaceSize(new Size(640, 480));
        if (pictureSize != null) configuration.setFirstPicCbImgSizeConfig(new PicCbImgSizeConfig(pictureSize, null));
        configuration.setParameters(new DeviceConfiguration.Parameters());
        return configuration;
    }

    private void connect(MakerInterface maker, DeviceConfiguration configuration) throws Exception {
        connect(maker, configuration, null);
    }

    /** Opens the start program's camera (shared with ARCore when a session is given) and connects the maker. */
    private void connect(MakerInterface maker, DeviceConfiguration configuration, Session arCoreSession) throws Exception {
        // Opens camera "0", idles the looper until onCameraDeviceOpened hands over the device,
        // then connects the maker and waits for onCamDeviceConnected. It fails if either step
        // never happens.
        Context context = ApplicationProvider.getApplicationContext();
        StartProgram.prepareDevice(context);
        AtomicReference<CamDevice> device = new AtomicReference<>();
        // Only the open callback records anything; it stores the device for the connect below.
        CamDevice.StateCallback callback = new CamDevice.StateCallback() {
            @Override public void onCameraDeviceOpened(CamDevice camDevice) { device.set(camDevice); }
            @Override public void onCameraDeviceDisconnected(CamDevice camDevice) { }
            @Override public void onCameraDeviceError(CamDevice camDevice, int error) { }
            @Override public void onCameraDeviceClosed(CamDevice camDevice) { }
        };
        if (arCoreSession == null) {
            CamDeviceManager.getManager(context).openCamDevice("0", null, callback, handler);
        } else {
            CamDeviceManager.getManager(context).openArCoreCamDevice("0", arCoreSession, callback, handler);
        }
        // The open result is posted to the handler, so the looper must be idled before the device
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(device.get());
        AtomicReference<Boolean> connected = new AtomicReference<>(false);
        maker.connectCamDevice(device.get(), configuration, new MakerInterface.StateCallback() {
            @Override public void onCamDeviceConnected(MakerInterface m, CamDevice d) { connected.set(true); }
            @Override public void onCamDeviceConnectFailed(MakerInterface m, CamDevice d) { }
            @Override public void onCamDeviceReady(MakerInterface m, CamDevice d) { }
            @Override public void onCamDeviceDisconnected(MakerInterface m, CamDevice d) { }
        }, handler);
        waitFor(connected::get);
        // waitFor does not fail on timeout, so this assertion reports a connection that never
        // came.
        assertTrue(connected.get());
    }

    /**
     * Checks the condition first, then sleeps 20 ms and idles the main looper, for at most 500
     * rounds, about 10 s. It returns early once the condition holds and never fails itself.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Empty implementations of every PictureCallback method, so each test overrides only the
     * callbacks it waits for.
     */
    private abstract static class PictureCallbackAdapter implements MakerInterface.PictureCallback {
        @Override public void onProgress(int progress, CamDevice camDevice) { }
        @Override public void onShutter(Long timestamp, CamDevice camDevice) { }
        @Override public void onPictureTaken(ByteBuffer buffer, PictureDataInfo info, CamDevice camDevice) { }
        @Override public void onProcessingFrameCollected(int frameCount, CamDevice camDevice) { }
        @Override public void onProcessingPictureTaken(ByteBuffer buffer, PictureDataInfo info, CamDevice camDevice) { }
        @Override public void onDraftPostProcessingPictureTaken(Uri uri, File file, CamDevice camDevice) { }
        @Override public void onPostProcessingPictureTaken(File file, CamDevice camDevice) { }
        @Override public void onPostProcessingFrameCollectionCompleted(CamDevice camDevice) { }
        @Override public void onPostProcessingFrameCollectionStopped(CamDevice camDevice) { }
        @Override public void onPostProcessingError(CamDevice camDevice) { }
        @Override public void onError(int errorReason, CamDevice camDevice) { }
    }

    // --- review-C: the sub preview callback set before the maker connects gets frames ---
    @Test
    public void subPreviewCallbackSetBeforeConnectingGetsFrames() throws Exception {
        // Green over white, the scene assertFrameShowsScene expects.
        setScene(false, Color.GREEN, Color.WHITE);
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_AUTO_BEAUTY_PHOTO, handler, ApplicationProvider.getApplicationContext());
        AtomicReference<ByteBuffer> frame = new AtomicReference<>();
        // The sub preview callback is set before the maker is connected; the test expects it to
        // receive frames once preview starts.
        maker.setSubPreviewCallback((buffer, info, camDevice) -> frame.set(buffer), handler);
        connect(maker, configuration(new Size(1920, 1080)));

        maker.startPreviewRepeating();
        // Sub preview frames must have the 640 by 480 size and show the painted scene.
        assertFrameShowsScene(frame, 640, 480);
    }
}
