/*
 * Presenter and view for the shutter panel. The presenter handles shutter, recording, snap, pause
 * or resume, quick view and scene list clicks, reports recapture mode and launches scene saving.
 * The view shows a thumbnail or an empty gallery image, plays the capture effect and updates its
 * layout from recording events.
 */
package com.samsung.android.spacear.camera.contract;

import android.graphics.drawable.Drawable;

import com.samsung.android.spacear.camera.interfaces.RecordingManager;

public interface ShutterPanelContract {

    interface Presenter extends BaseContract.BasePresenter {

        boolean isRecaptureMode();

        void launchSaveScene();

        void handleSceneListButtonClicked();

        void handleRecordingSnapButtonClicked();

        void handleShutterButtonClicked();

        void handleRecordingButtonClicked();

        void handlePauseResumeButtonClicked();

        void handleQuickViewButtonClicked();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void setThumbnailDrawable(Drawable drawable);

        void showEmptyGalleryImage();

        void playImageCaptureVI();

        /**
         * Takes the same RecordingManager event type as the recording indicator view.
         */
        void updateRecordingLayout(RecordingManager.RecordingEvent event);

        void showRecaptureView();


    }
}
