package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Rational;
import android.util.Size;

import androidx.test.core.app.ApplicationProvider;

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
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.processor.PostProcessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Picture and recording jobs of the makers, on Robolectric's camera host. */
@RunWith(RobolectricTestRunner.class)
public class MakerCaptureTest {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoMakerTakesPictureToJpeg() throws Exception {
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_SIMPLE_PHOTO, handler, ApplicationProvider.getApplicationContext());
        AtomicReference<byte[]> jpeg = new AtomicReference<>();
        maker.setPictureCallback(new PictureCallbackAdapter() {
            @Override public void onPictureTaken(ByteBuffer buffer, PictureDataInfo info, CamDevice camDevice) {
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                jpeg.set(bytes);
            }
        }, handler);
        DeviceConfiguration configuration = new DeviceConfiguration();
        configuration.setMainPreviewSurfaceSize(new Size(640, 480));
        configuration.setFirstPicCbImgSizeConfig(new PicCbImgSizeConfig(new Size(640, 480), null));
        configuration.setParameters(new DeviceConfiguration.Parameters());
        connect(maker, configuration);

        maker.takePicture(new DynamicShotInfo());
        waitFor(() -> jpeg.get() != null);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg.get(), 0, jpeg.get().length, bounds);
        assertEquals(640, bounds.outWidth);
        assertEquals(480, bounds.outHeight);
    }

    @Test
    public void videoMakerRecordsToFile() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File file = new File(context.getCacheDir(), "video.mp4");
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

        maker.startRecordRepeating();
        recorder.start();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        maker.stopRepeating();
        recorder.stop();
        recorder.release();

        assertTrue(file.length() > 0);
    }

    @Test
    public void postProcessorStoresResultThroughCore2Provider() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // the system binds the post-processor to its service
        Intent intent = new Intent(context, PostProcessService.class);
        IBinder binder = Robolectric.buildService(PostProcessService.class, intent).create().get().onBind(intent);
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(context, PostProcessService.class), binder);
        MakerInterface.bindMakerService(context);
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_AUTO_PHOTO, handler, context);
        AtomicReference<File> result = new AtomicReference<>();
        maker.setPictureCallback(new PictureCallbackAdapter() {
            @Override public void onPostProcessingPictureTaken(File file, CamDevice camDevice) { result.set(file); }
        }, handler);
        maker.setMainPreviewCallback((buffer, info, camDevice) -> { }, handler);
        DeviceConfiguration configuration = new DeviceConfiguration();
        configuration.setMainPreviewSurfaceSize(new Size(640, 480));
        configuration.setFirstPicCbImgSizeConfig(new PicCbImgSizeConfig(new Size(640, 480), null));
        configuration.setParameters(new DeviceConfiguration.Parameters());
        connect(maker, configuration);

        maker.startPreviewRepeating();
        File file = new File(context.getExternalFilesDir(null), "picture.jpg");
        maker.takePostProcessingPicture(new DynamicShotInfo(), file);
        waitFor(() -> result.get() != null);

        try (Cursor cursor = context.getContentResolver().query(DatabaseHelper.CORE2_FILES_TABLE_URI,
                new String[]{FilesTable.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(result.get().getPath(), cursor.getString(0));
        }
        MakerInterface.unbindMakerService();
    }

    @Test
    public void arPhotoMakerConnectsAndDeliversPreviewFrames() throws Exception {
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_AR_PHOTO, handler, ApplicationProvider.getApplicationContext());
        AtomicInteger frames = new AtomicInteger();
        maker.setMainPreviewCallback((buffer, info, camDevice) -> frames.incrementAndGet(), handler);
        DeviceConfiguration configuration = new DeviceConfiguration();
        configuration.setMainPreviewSurfaceSize(new Size(640, 480));
        configuration.setParameters(new DeviceConfiguration.Parameters());
        connect(maker, configuration);
        assertTrue(maker.getAvailableMakerPrivateKeys().contains(MakerPrivateKey.DEVICE_ORIENTATION));

        maker.startPreviewRepeating();
        waitFor(() -> frames.get() >= 3);
        assertTrue(frames.get() >= 3);
    }

    private void connect(MakerInterface maker, DeviceConfiguration configuration) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        shadow.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES, new Size[]{new Size(0, 0), new Size(320, 240)});
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS,
                new int[]{0x22, 640, 480, 0, 0x23, 640, 480, 0});
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS,
                new int[]{0x100, 640, 480, 0});
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS, new int[]{640, 480, 30, 30, 0, 0});
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);

        AtomicReference<CamDevice> device = new AtomicReference<>();
        CamDeviceManager.getManager(context).openCamDevice("0", null, new CamDevice.StateCallback() {
            @Override public void onCameraDeviceOpened(CamDevice camDevice) { device.set(camDevice); }
            @Override public void onCameraDeviceDisconnected(CamDevice camDevice) { }
            @Override public void onCameraDeviceError(CamDevice camDevice, int error) { }
            @Override public void onCameraDeviceClosed(CamDevice camDevice) { }
        }, handler);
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
        assertTrue(connected.get());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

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
}
