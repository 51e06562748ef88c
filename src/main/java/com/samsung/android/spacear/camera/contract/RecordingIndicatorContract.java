/*
 * Pair for a recording indicator. The presenter only answers isRecording, and the view updates the
 * time text and its layout from a RecordingManager event.
 */
package com.samsung.android.spacear.camera.contract;

import com.samsung.android.spacear.camera.interfaces.RecordingManager;

public interface RecordingIndicatorContract {

    interface Presenter extends BaseContract.BasePresenter {

        boolean isRecording();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void updateTimeDefault(boolean forZoom);

        void updateRecordingTime(String timeString);

        void updateRecordingLayout(RecordingManager.RecordingEvent recordingEvent);
    }
}
