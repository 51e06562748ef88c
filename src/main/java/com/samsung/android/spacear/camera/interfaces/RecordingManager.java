/*
 * Declares the recording controller's contract and constants. It covers lifecycle calls for the
 * MediaRecorder (create, prepare, release) and for recording (start, stop, pause, resume,
 * stop-and-restart, cancel). Availability queries and time and size readings sit alongside them,
 * and RecordingManagerEventListener observers are registered. String keys name recorder-profile
 * and database fields. RecordingState and RecordingEvent describe where a recording is and what
 * just happened.
 */
package com.samsung.android.spacear.camera.interfaces;

public interface RecordingManager {
    /**
     * Mode values are ints: NORMAL is 0 and FLIP is 1000, so the two never collide.
     */
    int RECORDING_AUDIO_DISABLE = 1;
    int RECORDING_MODE_NORMAL = 0;
    int RECORDING_MODE_FLIP = 1000;
    /**
     * String keys for recorder-profile settings: mode, fps, bitrate and audio disable.
     */
    String KEY_RECORDER_PROFILE_RECORDING_MODE = "recordingMode";
    String KEY_RECORDER_PROFILE_RECORDING_FPS = "recordingFps";
    String KEY_RECORDER_PROFILE_RECORDING_BITRATE = "recordingBitrate";
    String KEY_RECORDER_PROFILE_RECORDING_AUDIO_DISABLE = "recordingAudioDisable";
    String DB_KEY_RECORDING_TYPE = "recordingtype";
    String DB_KEY_RECORDING_VIDEO_CODEC_INFO = "video_codec_info";
    String DB_KEY_RECORDING_AUDIO_CODEC_INFO = "audio_codec_info";
    /**
     * Gathers the three database keys into one array so callers can loop over them instead of
     * naming each key.
     */
    String[] DB_SEC_MP_RECORDING_KEY_ARRAY = {
            DB_KEY_RECORDING_TYPE,
            DB_KEY_RECORDING_VIDEO_CODEC_INFO,
            DB_KEY_RECORDING_AUDIO_CODEC_INFO
    };
    /**
     * A recording-failure code of -1007, outside the Engine ERROR_ ranges of -1 to -21.
     */
    int RECORDING_FAIL_NO_INPUT_FRAME = -1007;

    int getRecordingStorage();

    void start();

    boolean isRecordingControlAvailable();

    boolean isRecordingTimeLimited();

    long getTotalRecordingTime();

    /**
     * Unlike getTotalRecordingTime, whose unit is not stated, this reading is named in seconds.
     */
    long getCurrentRecordingFileTimeInSecond();

    long getCurrentRecordingFileSize();

    int getMaxRecordingTimeLimitInSecond();

    int getRemainRecordingTime();

    boolean isStopRecordingAvailable();

    boolean isPauseRecordingAvailable();

    boolean isStopAndRestartRecordingAvailable();

    void startVideoRecording();

    void stopVideoRecording();

    void pauseVideoRecording();

    void resumeVideoRecording();

    void stopAndRestartVideoRecording();

    void cancelVideoRecording();

    boolean isRecordingRestricted();

    boolean isAudioRecordingDisabled();

    String getScenePreviewFilePath();

    RecordingState getRecordingState();

    void createMediaRecorder();

    void prepareVideoRecording();

    void releaseMediaRecorder();

    void stop();

    void register(RecordingManagerEventListener recordingManagerEventListener);

    void unregister(RecordingManagerEventListener recordingManagerEventListener);

    void setScenePreviewFilePath(String recordFilePath);

    /**
     * States include transitional ones (starting, pausing, stopping, restarting) between IDLE and
     * RECORDING, so callers can tell a settled state from one in progress.
     */
    enum RecordingState {IDLE, RECORD_STARTING, RECORDING, RECORD_PAUSING, RECORD_STOPPING, RECORD_RESTARTING};

    enum RecordingEvent {START_RECORDING, RECORD_STARTED, RECORD_RESUMED, RECORD_PAUSED, STOP_RECORDING, RECORD_STOPPED, RECORD_CANCELLED;}

    /**
     * onRecordingTick reports elapsed and remaining time together. The other callbacks signal
     * events, restriction changes, and size or duration limits.
     */
    interface RecordingManagerEventListener {
        void onRecordingEvent(RecordingEvent event);

        void onRecordingTick(long time, long remainTime);

        void onRecordingRestricted(boolean isRestricted);

        void onRecordingMaxFileSizeReached();

        void onStopRecordingRequested();

        void onCancelRecordingRequested();

        void onRecordingMaxDurationReached();
    }
}
