package com.samsung.android.spacear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the program as the home screen does: Robolectric creates the manifest's Application, then the
 * launcher intent is sent; each activity that a screen starts is brought up in turn. Prints the view tree of
 * the screen that shows and writes its PNG to target/screen.png.
 * -Dstart.activity=.camera.SpaceArActivity starts another activity of the manifest; -Dstart.extras=k=v,k2=v2
 * gives it string extras (true/false and numbers are passed as boolean, int or long).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        Activity shown = launch(System.getProperty("start.activity", ""), System.getProperty("start.extras", ""));
        // -Dstart.click=<view id>,...: the user taps those views in turn; each screen they open is followed
        for (String id : System.getProperty("start.click", "").split(",")) {
            if (id.isEmpty()) continue;
            System.out.println("Tapping " + id);
            View view = shown.findViewById(shown.getResources().getIdentifier(id, "id", shown.getPackageName()));
            view.performClick();
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null) shown = follow(next, shown);
        }
        // The canvas: until ARCore has found a plane in the camera's frames
        if (shown instanceof com.samsung.android.spacear.camera.SpaceArActivity) runDevice(PLANE_FOUND::get, 20000);
        System.out.println("Screen: " + shown.getClass().getName());
        printTree(shown.getWindow().getDecorView(), "");
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    /** Sends the launcher intent (or the named activity's), then follows the activities each screen starts. */
    public static Activity launch(String activity, String extras) throws Exception {
        android.content.Context context = ApplicationProvider.getApplicationContext();
        prepareDevice(context);
        HostVideos.register(context);
        Intent intent;
        if (activity.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            List<android.content.pm.ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            intent.setComponent(new ComponentName(context.getPackageName(), found.get(0).activityInfo.name));
        } else {
            String name = activity.startsWith(".") ? context.getPackageName() + activity : activity;
            intent = new Intent().setComponent(new ComponentName(context.getPackageName(), name));
        }
        for (String pair : extras.split(",")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String v = kv.length > 1 ? kv[1] : "";
            if (v.equals("true") || v.equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(v));
            else if (v.matches("-?\\d{1,9}")) intent.putExtra(kv[0], Integer.parseInt(v));
            else if (v.matches("-?\\d+")) intent.putExtra(kv[0], Long.parseLong(v));
            else intent.putExtra(kv[0], v);
        }
        return follow(intent, null);
    }

    static Activity follow(Intent intent, Activity current) throws Exception {
        for (int hops = 0; hops < 8 && intent != null; hops++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Starting " + cls.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            if (controller.get() instanceof com.samsung.android.spacear.camera.SpaceArActivity) reportArCore(controller.get());
            // Work that onCreate hands to other threads waits for the UI thread a while, as on a device
            runDevice(() -> false, 500);
            // As on a device, an activity that finishes in onCreate is not started or resumed
            if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
            if (!controller.get().isFinishing()) showSurfaces(controller.get().getWindow().getDecorView());
            runDevice(() -> false, 2000);
            Activity started = controller.get();
            Intent next = shadowOf(started).getNextStartedActivity();
            if (current == null || !started.isFinishing()) current = started;
            intent = next == null || next.getComponent() == null ? null : next;
            if (next != null && next.getComponent() == null) System.out.println("Sent outside the app: " + next);
        }
        return current;
    }

    private static final java.util.concurrent.atomic.AtomicBoolean PLANE_FOUND = new java.util.concurrent.atomic.AtomicBoolean();

    /** Prints the canvas's ARCore state as its engine's plane-detect listeners hear it: tracking changes, a plane found. */
    private static void reportArCore(Activity canvas) throws Exception {
        java.lang.reflect.Method engine = canvas.getClass().getDeclaredMethod("getEngine");
        engine.setAccessible(true);
        PLANE_FOUND.set(false);
        ((com.samsung.android.spacear.camera.interfaces.Engine) engine.invoke(canvas)).getARProcessor()
                .registerPlaneDetectListeners(new com.samsung.android.spacear.camera.interfaces.ARProcessor.PlaneDetectListener() {
                    private com.google.ar.core.TrackingState last;

                    @Override
                    public void onPlaneDetected() {
                        System.out.println("ARCore: plane found");
                        PLANE_FOUND.set(true);
                    }

                    @Override
                    public void onCameraModeChange(com.google.ar.core.TrackingState status,
                                                   com.google.ar.core.TrackingFailureReason reason) {
                        if (status != last) System.out.println("ARCore: " + status + " (" + reason + ")");
                        last = status;
                    }
                });
    }

    /**
     * The device under the program: a back camera (Robolectric's camera service), storage, the media provider and the
     * runtime permissions the manifest asks for, granted as the user would on the permission screen.
     */
    public static void prepareDevice(android.content.Context context) throws Exception {
        startClock();
        // Each activity gets its own display-bound context, as on a device (views read getDisplay()).
        System.setProperty("robolectric.createActivityContexts", "true");
        // A phone's screen (1080x2340); the camera lists preview and picture sizes of its ratio.
        org.robolectric.RuntimeEnvironment.setQualifiers("w360dp-h780dp-xxhdpi");
        String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(permissions);
        // 64 GB of storage, half of it free (4 KB blocks)
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
                16 << 20, 8 << 20, 8 << 20);
        // The media provider, under MediaStore's authority and Samsung's secmedia
        if (!(org.robolectric.shadows.ShadowContentResolver.getProvider(android.provider.MediaStore.AUTHORITY_URI)
                instanceof com.android.providers.media.MediaProvider)) {
            android.content.ContentProvider media = Robolectric.setupContentProvider(
                    com.android.providers.media.MediaProvider.class, "media");
            org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("secmedia", media);
        }
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        if (cameraManager.getCameraIdList().length > 0) return;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        // Exposure compensation in steps of 1/3 EV, -2 to +2 EV
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new android.util.Rational(1, 3));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new android.util.Range<>(-6, 6));
        shadow.set(com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS,
                new int[]{0x22, 1920, 886, 0, 0x23, 1920, 886, 0, 0x22, 1920, 1080, 0, 0x23, 1920, 1080, 0, 0x22, 1280, 720, 0, 0x23, 1280, 720, 0,
                        0x22, 640, 480, 0, 0x23, 640, 480, 0});
        shadow.set(com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS,
                new int[]{0x100, 4000, 1848, 0, 0x100, 4000, 3000, 0, 0x100, 4000, 2252, 0, 0x100, 1920, 1080, 0});
        // Recording sizes at 30 fps (width, height, fps range, VDIS ratio, time limit)
        shadow.set(com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS,
                new int[]{1920, 1080, 30, 30, 0, 0, 1280, 720, 30, 30, 0, 0, 640, 480, 30, 30, 0, 0});
        shadow.set(com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics.CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES,
                new int[]{15, 30});
        shadow.set(com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics.SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS,
                new int[]{0x23, 512, 236, 0, 0x23, 512, 384, 0, 0x23, 512, 288, 0});
        shadowOf(cameraManager).addCamera("0", characteristics);
    }

    private static android.app.Application clockOf;

    /**
     * The device's clock runs in real time, as the app's background threads (the renderer's) expect; it runs
     * until the next test's setup stops it (DeviceClockStop).
     */
    static void startClock() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        if (clockOf == app) return;
        clockOf = app;
        Thread clock = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(5));
            }
        }, "device-clock");
        clock.setDaemon(true);
        clock.start();
    }

    /** Runs the UI thread, as a device does, until the condition holds or the time is up. */
    public static void runDevice(java.util.function.BooleanSupplier until, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !until.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The window compositor's part on a device: each shown SurfaceView's holder reports its surface. */
    public static void showSurfaces(View view) {
        if (view instanceof android.view.SurfaceView) {
            android.view.SurfaceView surfaceView = (android.view.SurfaceView) view;
            for (android.view.SurfaceHolder.Callback callback
                    : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surfaceView.getHolder());
                callback.surfaceChanged(surfaceView.getHolder(), android.graphics.PixelFormat.OPAQUE,
                        surfaceView.getWidth(), surfaceView.getHeight());
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) showSurfaces(group.getChildAt(i));
        }
    }

    static void printTree(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + safeName(view);
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        String vis = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + vis);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTree(group.getChildAt(i), indent + "  ");
        }
    }

    static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return Integer.toString(view.getId());
        }
    }
}
