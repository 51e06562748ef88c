/*
 * Presenter and view for the recording panel. The presenter starts, pauses or resumes, stops and
 * cancels recording, and the view redraws its layout from a RecordingCommand, updates the elapsed
 * time and format, and switches icons and the dot blink animation.
 */
package com.samsung.android.spacear.camera.contract;

public interface RecordingPanelContract {

    interface Presenter extends BaseContract.BasePresenter {

        /**
         * startRecording alone returns a boolean; the other recording calls return nothing.
         */
        boolean startRecording();

        void pauseResumeRecording();

        void stopRecording();

        void cancelRecording();

        void handleEditButtonClicked();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void updateRecordingLayout(RecordingCommand command);

        void updateRecordingTime(String elapsedTime);

        void startDotBlinkAnimation();

        void stopDotBlinkAnimation();

        void setPauseIcon();

        void setDotIcon();

        void setRecordingTimeFormat(String timeFormat);
    }

    /**
     * Commands that the view's updateRecordingLayout receives.
     */
    enum RecordingCommand {
        IDLE,
        START,
        PAUSE,
        RESUME,
        STOP,
        CANCEL
    }

}
