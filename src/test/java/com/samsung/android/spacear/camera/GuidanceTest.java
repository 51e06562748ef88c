package com.samsung.android.spacear.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.samsung.android.spacear.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import shadows.core2.ShadowCaptureSessionFrames;

@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {
    @After
    public void tearDown() {
        CanvasScreen.close();
    }

    @Test
    public void notifierGuidesScanningAndSaving() throws Exception {
        SpaceArActivity activity = CanvasScreen.open();
        View hosting = activity.findViewById(R.id.hosting_guide_view);
        // The frames track and a surface is found: no scan guide, no error, no progress
        assertTrue(CanvasScreen.idleUntil(activity::getIsPlaneDetected));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_guide).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.error_motion_view).getVisibility());
        assertEquals(View.INVISIBLE, hosting.getVisibility());

        // Save scene: the hosting progress starts at 0 % and rises with the frames; cancel ends it
        activity.findViewById(R.id.actionbar_button_save_scene).performClick();
        TextView progress = activity.findViewById(R.id.host_bar_progress);
        assertEquals(View.VISIBLE, hosting.getVisibility());
        assertEquals("0%", progress.getText().toString());
        assertTrue(CanvasScreen.idleUntil(() -> !progress.getText().toString().equals("0%")));
        activity.findViewById(R.id.host_cancel).performClick();
        assertEquals(View.INVISIBLE, hosting.getVisibility());
    }

    @Test
    public void darkSceneStopsTrackingUntilLightComesBack() throws Exception {
        SpaceArActivity activity = CanvasScreen.open();
        View light = activity.findViewById(R.id.error_light_view);
        assertTrue(CanvasScreen.idleUntil(activity::getIsPlaneDetected));
        // The camera sees a dark room: the insufficient-light message shows; light comes back: it goes
        Bitmap scene = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.BLACK);
        ShadowCaptureSessionFrames.setScene(scene);
        assertTrue(CanvasScreen.idleUntil(() -> light.getVisibility() == View.VISIBLE));
        scene.eraseColor(Color.GRAY);
        ShadowCaptureSessionFrames.setScene(scene);
        assertTrue(CanvasScreen.idleUntil(() -> light.getVisibility() == View.GONE));
    }

    @Test
    public void firstUseOfTheTextToolPlaysItsVideoTipOnce() throws Exception {
        SpaceArActivity activity = CanvasScreen.open();
        View tip = activity.findViewById(R.id.popup_guide_video_tip_layout);
        CanvasScreen.pickTool(activity, 2);
        VideoView video = activity.findViewById(R.id.tip_text_video);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.tip_text));
        // The player renders the video's first frame: the tip shows
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(video, "mOnInfoListener");
        info.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(View.VISIBLE, tip.getVisibility());

        // Closing the tip hands over to the tool; the tip is not played again
        activity.findViewById(R.id.video_cancel).performClick();
        assertEquals(View.INVISIBLE, tip.getVisibility());
        assertEquals(2, activity.getCameraSettings().getDrawingToolType());
        assertFalse(activity.getTextVideoTip());
        assertFalse(activity.getSharedPreferences("pref_popup_guide", 0).getBoolean("pref_key_camera_tip_text_video", true));
    }

    /** Two doodles, then a 3D text: its extrusion tip gives way to the shutter tip; a dark room still brings the light message. */
    @Test
    public void extrusionTipGivingWayKeepsTheLightMessage() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        Canvas.tool(canvas, 1);
        View preview = canvas.findViewById(R.id.preview_event_panel_layout);
        Canvas.stroke(preview, 100, 300, 120, 310, 140, 320);
        Canvas.stroke(preview, 100, 400, 120, 410, 140, 420);
        Canvas.click(canvas, R.id.pen_drawer_layout, R.id.pen_drawer_done_button);
        Canvas.tool(canvas, 0);
        ((EditText) canvas.findViewById(R.id.text_editor)).setText("Ciao");
        assertEquals(View.VISIBLE, canvas.findViewById(R.id.popup_guide_text_extrusion_layout).getVisibility());
        View shutterTip = canvas.findViewById(R.id.popup_guide_shutter_layout);
        assertTrue(CanvasScreen.idleUntil(() -> shutterTip.getVisibility() == View.VISIBLE));

        View light = canvas.findViewById(R.id.error_light_view);
        Bitmap scene = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.BLACK);
        ShadowCaptureSessionFrames.setScene(scene);
        assertTrue(CanvasScreen.idleUntil(() -> light.getVisibility() == View.VISIBLE));
    }

    /** The first text placed, the user leaves before its tips come: they come on return, once; later returns bring them no more. */
    @Test
    public void tipsAfterTheFirstTextComeOnceAcrossReturns() throws Exception {
        SpaceArActivity canvas = Canvas.open();
        Canvas.tool(canvas, 0);
        ((android.widget.EditText) canvas.findViewById(R.id.text_editor)).setText("Hi");
        Canvas.click(canvas, R.id.text_editor_layout, R.id.text_mode_done_button);
        View tips = canvas.findViewById(R.id.popup_guide_pagination_layout);
        CanvasScreen.leaveAndReturn();
        Canvas.idle(3500);
        assertEquals(View.VISIBLE, tips.getVisibility());
        canvas.findViewById(R.id.anchor_rotate_cancel).performClick();

        CanvasScreen.leaveAndReturn();
        Canvas.idle(3500);
        assertFalse(tips.getVisibility() == View.VISIBLE);
    }
}
