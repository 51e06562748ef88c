/*
 * Drives the camera shutter panel: button and shutter-key presses become engine capture and
 * recording calls, or gallery and scene-list navigation through the camera context. start()
 * registers the presenter for recording and thumbnail events and stop() unregisters it, so those
 * callbacks arrive only between the two calls. Screen events from PresenterEvents decide whether
 * the panel is shown or hidden and switch recapture mode on or off. The quick-view thumbnail comes
 * from two synchronized paths that share the cached URI and orientation: one loads the latest
 * gallery media, the other uses a bitmap handed over by the engine.
 */
package com.samsung.android.spacear.camera.presenter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.ShutterPanelContract;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.RecordingManager;
import com.samsung.android.spacear.camera.util.ImageUtils;
import com.samsung.android.spacear.camera.widget.CameraToast;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.sec.android.app.TraceWrapper;

public class ShutterPanelPresenter extends AbstractPresenter<ShutterPanelContract.View>
        implements ShutterPanelContract.Presenter, RecordingManager.RecordingManagerEventListener,
        Engine.ThumbnailEventListener {

    private static final String TAG = ShutterPanelPresenter.class.getSimpleName();

    private CameraContext mCameraContext;
    private Engine mEngine;

    /**
     * URI of the media shown as the thumbnail, so update() can skip reloading the same item;
     * update(Bitmap, int) sets it to null so the next update() always reloads.
     */
    private Uri mThumbnailUri;
    /**
     * Orientation paired with mThumbnailUri; it is only compared for images.
     */
    private int mThumbnailOrientation;

    /**
     * Set true on SPACE_AR_RECAPTURE_SCREEN and false on SPACE_AR_PLACED_SCREEN or
     * SPACE_AR_MAIN_SCREEN. While true, the shutter takes no photo and new recordings are flagged
     * as scene preview recordings.
     */
    private boolean mIsRecapture;

    public ShutterPanelPresenter(CameraContext cameraContext,
                                 Engine engine, ShutterPanelContract.View view) {
        super(cameraContext, engine, view);
        mIsRecapture = false;
        mCameraContext = cameraContext;
        mEngine = engine;
    }

    @Override
    public void handlePauseResumeButtonClicked() {
        // Only the RECORDING state pauses; any other state, such as already paused, asks the
        // manager to resume.
        if (mEngine.getRecordingManager().getRecordingState() == RecordingManager.RecordingState.RECORDING) {
            mEngine.getRecordingManager().pauseVideoRecording();
        } else {
            mEngine.getRecordingManager().resumeVideoRecording();
        }
    }

    @Override
    public void handleQuickViewButtonClicked() {
        // One of two analytics codes is sent, chosen by whether a scene is loading.
        if (!mCameraContext.isSceneLoading()) {
            SamsungAnalyticsLogUtil.sendSALog("0017");
        } else {
            SamsungAnalyticsLogUtil.sendSALog("0117");
        }
        Log.d(TAG, "handleGalleryClicked");

        mCameraContext.launchGallery();
    }

    @Override
    public void handleRecordingButtonClicked() {
        Log.d(TAG, "handleRecordingButtonClicked");
        // The flag is set before the checks below, so it stays set even when they stop recording
        // from starting.
        if (mIsRecapture) {
            mEngine.setIsScenePreviewRecording(true);
        }

        // Checks run in order: general availability, then a restriction during a voice call, which
        // shows a toast on the UI thread. Recording starts only if control is available; otherwise
        // nothing happens beyond the log.
        if (!mCameraContext.isRecordingAvailable(true)) {
            Log.w(TAG, "recording not available");
        } else if (mEngine.getRecordingManager().isRecordingRestricted()) {
            mCameraContext.getActivity().runOnUiThread(() -> CameraToast.makeText(mCameraContext,
                    R.string.video_not_recording_during_voice_call, Toast.LENGTH_SHORT).show());
            Log.w(TAG, "call going on, recording is restricted");
        } else if (mEngine.getRecordingManager().isRecordingControlAvailable()) {
            // The same engine call stops recording in handleShutterButtonClicked; only the layout
            // event passed to the view differs.
            mEngine.handleRecordingReleased(CameraContext.CaptureMethod.BUTTON);
            mView.updateRecordingLayout(RecordingManager.RecordingEvent.START_RECORDING);
        }
    }

    @Override
    public void handleRecordingSnapButtonClicked() {
        Log.d(TAG, "handleRecordingSnapButtonClicked");
        mEngine.takeVideoSnapshot();
    }

    @Override
    public void handleSceneListButtonClicked() {
        if (!mCameraContext.isSceneLoading()) {
            SamsungAnalyticsLogUtil.sendSALog("0020");
        } else {
            SamsungAnalyticsLogUtil.sendSALog("0120");
        }

        // With at least one game node placed, a confirmation dialog comes first; with zero nodes
        // the scene list opens at once.
        if (mEngine.getARProcessor().getAllGameNodeCount() > 0) {
            mCameraContext.showCameraDialog(CameraContext.DialogId.SCENE_LIST_CONFIRM);
        } else {
            mCameraContext.launchSceneList();
        }
    }

    @Override
    public void handleShutterButtonClicked() {
        Log.d(TAG, "handleShutterButtonClicked");
        // While recording, the shutter stops the recording. Otherwise it takes a photo, unless
        // recapture mode is on, in which case it does nothing.
        if (mCameraContext.isRecording()) {
            mEngine.handleRecordingReleased(CameraContext.CaptureMethod.BUTTON);
            mView.updateRecordingLayout(RecordingManager.RecordingEvent.STOP_RECORDING);
        } else {
            if (!mIsRecapture) {
                mEngine.handleShutterReleased(CameraContext.CaptureMethod.BUTTON);
                mView.playImageCaptureVI();
            }
        }
    }

    @Override
    public boolean isRecaptureMode() {
        return mIsRecapture;
    }

    @Override
    public void launchSaveScene() {
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_SAVE_SCENE_SCREEN);
    }

    /**
     * This callback and the other empty ones below do nothing here; onRecordingEvent is the only
     * recording callback that reaches the view.
     */
    @Override
    public void onCancelRecordingRequested() {
    }

    @Override
    void onNormalMessageEvent(PresenterEvents.Event event) {
    }

    @Override
    public void onRecordingEvent(RecordingManager.RecordingEvent event) {
        // Every recording event is forwarded, so the layout also follows state changes that start
        // in the engine.
        mView.updateRecordingLayout(event);
    }

    @Override
    public void onRecordingMaxDurationReached() {
    }

    @Override
    public void onRecordingMaxFileSizeReached() {
    }

    @Override
    public void onRecordingRestricted(boolean restricted) {
    }

    @Override
    public void onRecordingTick(long recordingTime, long recordedSize) {
    }

    @Override
    public void onShutterKey() {
        // The shutter key acts only when no drawing tool is selected; otherwise the key press is
        // ignored.
        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_NONE) {
            Log.d(TAG, "onShutterKey");
            handleShutterButtonClicked();
        }
    }

    @Override
    public void onStopRecordingRequested() {
    }

    @Override
    public void onThumbnailTaken(Bitmap thumbnail, int orientation) {
        update(thumbnail, orientation);
    }

    @Override
    public void onThumbnailTaken() {
        // No loading is done while the activity is being destroyed, because update() queries the
        // context and posts work to the activity.
        if (mCameraContext.isDestroying()) return;
        update();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public void rotateView(float degree) {
        mView.rotateView(degree);
    }

    @Override
    public void start() {
        super.start();
        // Both listeners are added here and removed in stop(); the two calls must stay paired.
        mEngine.getRecordingManager().register(this);
        mEngine.registerThumbnailEventListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        mEngine.getRecordingManager().unregister(this);
        mEngine.unregisterThumbnailEventListener(this);
    }

    @Override
    void onUIMessageEvent(PresenterEvents.Event event) {
        // The latest UI event is stored before the switch, so it is recorded even for cases that
        // change nothing.
        mUiState = event;
        Log.d(TAG, "Presenter event occurred: " + event);
        switch (event) {
            case SPACE_AR_SAVE_SCENE_SCREEN:
            case SPACE_AR_DRAWER_SUB_SCREEN:
            case SPACE_AR_DRAWER_SCREEN:
            case SPACE_AR_PLACING_SCREEN:
            case SPACE_AR_REEDIT_SCREEN:
                mView.hideView();
                break;
            case SPACE_AR_RECAPTURE_SCREEN:
                mIsRecapture = true;
                mEngine.setIsRecaptureRecording(true);
                mView.showRecaptureView();
                break;
            case SPACE_AR_FLOATING_SCREEN:
                break;
            case SPACE_AR_PLACED_SCREEN:
            case SPACE_AR_MAIN_SCREEN:
                mEngine.setIsRecaptureRecording(false);
                mIsRecapture = false;
                // falls through to show the view
            default:
                // SPACE_AR_PLACED_SCREEN and SPACE_AR_MAIN_SCREEN leave recapture mode, then share
                // this path: set the analytics screen id by loading state and show the panel.
                if (mCameraContext.isSceneLoading()) {
                    SamsungAnalyticsLogUtil.setSAScreenId("0012");
                } else {
                    SamsungAnalyticsLogUtil.setSAScreenId("003");
                }
                mView.showView();
                break;
        }
    }

    /**
     * Reloads the thumbnail from the latest media. A video is skipped when its URI equals the
     * cached one; an image also needs the same orientation. For example, the same image rotated
     * from 0 to 90 is loaded again.
     */
    private synchronized void update() {
        TraceWrapper.traceBegin("ThumbnailButton.update");
        try {
            Log.i(TAG, "updateThumbnail.latest - start [" + System.currentTimeMillis() + "]");
            CameraContext.LatestMedia latest = mCameraContext.getLatestMedia();
            // media type 0 is an image, 1 is a video
            if (mThumbnailUri != null
                    && mThumbnailUri.equals(latest.getUri())
                    && (latest.getType() == 1
                    || (latest.getType() == 0
                    && mThumbnailOrientation == latest.getOrientation()))) {
                Log.d(TAG, "returning because thumbnail uri is same");
                return;
            }
            // The new URI is cached before the null check. With no media, the first condition then
            // fails on every call, so the empty image is shown again each time.
            mThumbnailUri = latest.getUri();
            if (mThumbnailUri == null) {
                mCameraContext.getActivity().runOnUiThread(() -> {
                    mView.showEmptyGalleryImage();
                });
                Log.d(TAG, "returning because thumbnail uri is null");
                return;
            }

            // Orientation is cached only when a URI exists.
            mThumbnailOrientation = latest.getOrientation();

            Log.v(TAG, "updateThumbnail.latest : uri = " + mThumbnailUri + ", orientation = " + mThumbnailOrientation);
            Bitmap bitmap = null;

            // Images are read as MINI_KIND thumbnails from MediaStore by id; videos supply their
            // own thumbnail bitmap.
            if (latest.getType() == 0) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        mCameraContext.getContext().getContentResolver(),
                        latest.getId(),
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null);
            } else {
                bitmap = latest.getVideoThumbnail();
            }

            // Width and height both come from the button size dimension in pixels and are
            // truncated to int when used.
            float width = mCameraContext.getContext().getResources()
                    .getDimension(R.dimen.shutter_panel_quick_view_button_size) / 2 * 2;
            float height = mCameraContext.getContext().getResources()
                    .getDimension(R.dimen.shutter_panel_quick_view_button_size) / 2 * 2;

            if (bitmap != null) {
                // Unsupported bitmap configs are copied to ARGB_8888 first; extractThumbnail then
                // crops and scales to the button size.
                if (!ImageUtils.isSupportedConfig(bitmap)) {
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                }
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) width, (int) height);
            } else {
                // The bitmap could not be read, so an error placeholder for the media type is
                // loaded instead.
                Log.v(TAG, "updateThumbnail.latest : thumbnail bitmap is invalid");
                Log.v(TAG, "updateThumbnail.latest : current uri has broken image");
                // load the error placeholder for the media type
                bitmap = ImageUtils.getBitmap(mCameraContext.getContext(),
                        (latest.getType() == 0)
                                ? R.drawable.camera_main_btn_02_image_error
                                : R.drawable.camera_main_btn_02_video_error);
            }
            // If even the placeholder is null, nothing is posted and the button keeps its current
            // drawable.
            if (bitmap != null) {
                Drawable circledBitmapDrawable = ImageUtils.getCircledBitmapDrawable(
                        mCameraContext.getContext().getResources(), bitmap);
                // The view change is posted to the activity's UI thread.
                mCameraContext.getActivity().runOnUiThread(() -> {
                    mView.setThumbnailDrawable(circledBitmapDrawable);
                });
            }
            Log.i(TAG, "updateThumbnail.latest - end[" + System.currentTimeMillis() + "]");
        } finally {
            // traceEnd runs in finally, so the early returns still close the trace section.
            TraceWrapper.traceEnd();
        }
    }

    /**
     * Shows a bitmap delivered by the engine after a capture, rotated by the given degrees. The
     * cached URI is cleared so a later update() does not treat the gallery's latest item as
     * already shown.
     */
    private synchronized void update(Bitmap bitmap, int rotation) {
        Log.i(TAG, "updateThumbnail.latest - start [" + System.currentTimeMillis() + "]");
        Log.i(TAG, "onThumbnailTaken by take picture or record video");
        mThumbnailUri = null;
        final float width = mCameraContext.getContext().getResources()
                .getDimension(R.dimen.shutter_panel_quick_view_button_size) / 2 * 2;

        // The bitmap is cropped to a square of button size, then rotated by the matrix with
        // filtering. For example, 90 turns a 100x100 crop into another 100x100 bitmap.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) width, (int) width);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        Drawable circledBitmapDrawable = ImageUtils.getCircledBitmapDrawable(
                mCameraContext.getContext().getResources(), rotatedBitmap);

        // As in update(), the drawable is set on the UI thread.
        mCameraContext.getActivity().runOnUiThread(() -> {
            mView.setThumbnailDrawable(circledBitmapDrawable);
        });

        Log.i(TAG, "updateThumbnail.latest - end[" + System.currentTimeMillis() + "]");
    }
}
