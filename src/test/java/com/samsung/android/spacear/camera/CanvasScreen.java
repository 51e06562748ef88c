package com.samsung.android.spacear.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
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
    private static ActivityController<SpaceArActivity> shown;

    private CanvasScreen() {
    }

    /** Opens the canvas and waits until its preview runs. */
    static SpaceArActivity open() throws Exception {
        StartProgram.prepareDevice(ApplicationProvider.getApplicationContext());
        checkReceiverFlags(true);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.samsung.android.spacear",
                SpaceArActivity.class.getName()).putExtra("key_launch_back_pressed", true);
        ActivityController<SpaceArActivity> controller = Robolectric.buildActivity(SpaceArActivity.class, intent).create();
        shown = controller;
        SpaceArActivity activity = controller.get();
        Engine engine = activity.getEngine();
        StartProgram.runDevice(() -> !engine.isCurrentState(Engine.State.IDLE), 4000);
        controller.start().postCreate(null).resume().visible();
        checkReceiverFlags(false);
        StartProgram.showSurfaces(activity.getWindow().getDecorView());
        StartProgram.runDevice(() -> engine.isCurrentState(Engine.State.PREVIEWING), 20000);
        return activity;
    }

    /** The user leaves the canvas for another app and comes back to it. */
    static void leaveAndReturn() throws InterruptedException {
        shown.pause().stop().restart().resume();
        StartProgram.runDevice(() -> false, 500);
    }

    /** Another window takes the focus a while (a dialog, multi-window): the canvas pauses and resumes, not stopped. */
    static void pauseAndResume() throws InterruptedException {
        shown.pause().resume();
        StartProgram.runDevice(() -> false, 500);
    }

    /** Closes the canvas that open() showed (its camera, engine and renderer threads stop). */
    static void close() {
        if (shown != null) shown.pause().stop().destroy();
        shown = null;
    }

    /**
     * A targetSdk 34 device refuses a receiver of the app registered without an export flag. Robolectric checks
     * every receiver alike (the framework's own ones for protected broadcasts too), so only while the app starts.
     */
    static void checkReceiverFlags(boolean on) {
        System.setProperty("robolectric.validateReceiverExportFlags", Boolean.toString(on));
    }

    /** Runs the device until done holds (30 s at most: a slow machine runs the camera and renderer slowly). */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        StartProgram.runDevice(done, 30000);
        return done.getAsBoolean();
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

    /** The row of the preference with this key in the settings list shown in container. */
    static View row(FragmentActivity activity, int container, String key) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(container)).getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static boolean switchOn(FragmentActivity activity, int container, String key) {
        return ((SwitchCompat) row(activity, container, key).findViewById(R.id.switchwidget)).isChecked();
    }

    static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
}
