/*
 * Checks the camera button's launch of the canvas: create it, register a plane listener, wait for
 * the engine to leave IDLE, finish the lifecycle, show its surfaces, then wait for preview and a
 * detected plane. The listener also keeps the latest tracking state, so the test can require
 * TRACKING and a visible shutter panel.
 */
package com.samsung.android.spacear.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.StartProgram;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpaceArActivityTest {

    /** The scene list's camera button: the canvas comes up, the preview starts and ARCore frames track. */
    @Test
    public void cameraButtonOpensCanvasThatTracksArFrames() throws Exception {
        StartProgram.prepareDevice(ApplicationProvider.getApplicationContext());
        // An explicit component plus the key_launch_back_pressed extra, as the scene list's camera
        // button sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.samsung.android.spacear",
                "com.samsung.android.spacear.camera.SpaceArActivity").putExtra("key_launch_back_pressed", true);
        // Only create() runs first, so the listener is in place before frames arrive.
        ActivityController<SpaceArActivity> controller = Robolectric.buildActivity(SpaceArActivity.class, intent).create();
        SpaceArActivity activity = controller.get();
        Engine engine = activity.getEngine();
        AtomicBoolean planeDetected = new AtomicBoolean();
        // Holds the latest status from onCameraModeChange; it must be TRACKING when the waits end.
        AtomicReference<TrackingState> tracking = new AtomicReference<>();
        engine.getARProcessor().registerPlaneDetectListeners(new ARProcessor.PlaneDetectListener() {
            @Override
            public void onPlaneDetected() {
                planeDetected.set(true);
            }

            @Override
            public void onCameraModeChange(TrackingState status, TrackingFailureReason reason) {
                tracking.set(status);
            }
        });
        // The rest of the lifecycle runs only after the engine has left IDLE.
        StartProgram.runDevice(() -> !engine.isCurrentState(Engine.State.IDLE), 4000);
        controller.start().postCreate(null).resume().visible();
        // The preview needs the window's surfaces, shown once the activity is visible.
        StartProgram.showSurfaces(activity.getWindow().getDecorView());

        StartProgram.runDevice(() -> engine.isCurrentState(Engine.State.PREVIEWING) && planeDetected.get(), 20000);

        assertTrue(engine.isCurrentState(Engine.State.PREVIEWING));
        assertEquals(TrackingState.TRACKING, tracking.get());
        assertTrue(planeDetected.get());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shutter_panel_layout).getVisibility());
        // Runs the activity through the rest of its lifecycle to end the test.
        controller.pause().stop().destroy();
    }
}
