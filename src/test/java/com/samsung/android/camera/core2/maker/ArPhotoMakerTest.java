package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.device.CamDeviceManager;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ArPhotoMakerTest {
    @Test
    public void arPhotoMakerConnectsAndDeliversPreviewFrames() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS,
                new int[]{0x22, 640, 480, 0, 0x23, 640, 480, 0});
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);

        Handler handler = new Handler(Looper.getMainLooper());
        AtomicReference<CamDevice> device = new AtomicReference<>();
        CamDeviceManager.getManager(context).openCamDevice("0", null, new CamDevice.StateCallback() {
            @Override public void onCameraDeviceOpened(CamDevice camDevice) { device.set(camDevice); }
            @Override public void onCameraDeviceDisconnected(CamDevice camDevice) { }
            @Override public void onCameraDeviceError(CamDevice camDevice, int error) { }
            @Override public void onCameraDeviceClosed(CamDevice camDevice) { }
        }, handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(device.get());

        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_AR_PHOTO, handler, context);
        AtomicInteger frames = new AtomicInteger();
        maker.setMainPreviewCallback((buffer, info, camDevice) -> frames.incrementAndGet(), handler);
        AtomicReference<Boolean> connected = new AtomicReference<>(false);
        DeviceConfiguration configuration = new DeviceConfiguration();
        configuration.setMainPreviewSurfaceSize(new Size(640, 480));
        configuration.setParameters(new DeviceConfiguration.Parameters());
        maker.connectCamDevice(device.get(), configuration, new MakerInterface.StateCallback() {
            @Override public void onCamDeviceConnected(MakerInterface m, CamDevice d) { connected.set(true); }
            @Override public void onCamDeviceConnectFailed(MakerInterface m, CamDevice d) { }
            @Override public void onCamDeviceReady(MakerInterface m, CamDevice d) { }
            @Override public void onCamDeviceDisconnected(MakerInterface m, CamDevice d) { }
        }, handler);
        waitFor(connected::get);
        assertTrue(connected.get());

        assertTrue(maker.getAvailableMakerPrivateKeys().contains(MakerPrivateKey.DEVICE_ORIENTATION));

        maker.startPreviewRepeating();
        waitFor(() -> frames.get() >= 3);
        assertTrue(frames.get() >= 3);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
