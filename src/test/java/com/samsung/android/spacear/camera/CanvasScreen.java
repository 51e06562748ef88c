package com.samsung.android.spacear.camera;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.StartProgram;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.plugin.DrawingToolContent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** The AR canvas as the scene list's camera button opens it, driven through its views as the user does. */
final class CanvasScreen {
    private CanvasScreen() {
    }

    /** Opens the canvas and waits until the engine has its renderer wrapper (the AR processor). */
    static SpaceArActivity open() throws Exception {
        StartProgram.prepareDevice(ApplicationProvider.getApplicationContext());
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.samsung.android.spacear",
                SpaceArActivity.class.getName()).putExtra("key_launch_back_pressed", true);
        ActivityController<SpaceArActivity> controller = Robolectric.buildActivity(SpaceArActivity.class, intent).create();
        SpaceArActivity activity = controller.get();
        Engine engine = activity.getEngine();
        // The engine's requests wait a few seconds for the UI thread: let it run them, as a device's would.
        idleUntil(() -> !engine.isCurrentState(Engine.State.IDLE));
        controller.start().postCreate(null).resume().visible();
        StartProgram.showSurfaces(activity.getWindow().getDecorView());
        idleUntil(() -> engine.getARProcessor().isArProcessorActivated());
        return activity;
    }

    /** Runs the main looper until done holds (10 s at most). */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Taps the drawing tool list's icon for the tool with this setting value. */
    static void pickTool(SpaceArActivity activity, int tool) throws InterruptedException {
        int position = 0;
        while (DrawingToolContent.ITEMS.get(position).getSettingValue() != tool) position++;
        RecyclerView list = activity.findViewById(R.id.drawing_tool_recycler_view);
        list.scrollToPosition(position);
        int at = position;
        idleUntil(() -> list.findViewHolderForAdapterPosition(at) != null);
        list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.drawing_tool_type_item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the camera dialog with this id, which must be showing. */
    static void answerDialog(androidx.fragment.app.FragmentActivity activity, CameraContext.DialogId id, int button) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(Integer.toString(id.ordinal()));
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
}
