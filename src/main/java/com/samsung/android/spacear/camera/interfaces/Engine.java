/*
 * Declares the public contract of a camera engine. It has lifecycle calls, camera identity and
 * picture-size queries, capture and recording entry points, and listener registration. It also
 * nests the callback interfaces and value types that cross this boundary. Integer constants carry
 * error, processor-mode and render-type codes. The State and CaptureState enums name the engine
 * and capture phases that callers test against.
 */
package com.samsung.android.spacear.camera.interfaces;

import android.graphics.Bitmap;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.util.Size;
import android.view.MotionEvent;

import java.util.List;

public interface Engine {
    // Error code definition
    int ERROR_CAMERA_OPEN = -1;
    int ERROR_CAMERA_BUSY_OPEN = -2;
    int ERROR_CAMERA_BUSY = -3;
    int ERROR_CAMERA_DISABLED = -4;
    int ERROR_CAMERA_DEVICE = -5;
    int ERROR_CAMERA_SERVICE = -6;
    /**
     * Every error code is negative. The codes fall into three bands: -1 to -6 for camera open,
     * device and service failures, -10 to -15 for picture and recording failures, and -20 and -21
     * for maker connection and surface creation.
     */
    int ERROR_TAKE_PICTURE = -10;
    int ERROR_RECORDING_FAIL = -11;
    int ERROR_RECORDING_START_FAIL = -12;
    int ERROR_RECORDING_STOP_FAIL = -13;
    int ERROR_MEDIA_RECORDER_BUFFER_OVERFLOW = -14;
    int ERROR_PREPARE_MEDIA_RECORDER_PROFILE_FAIL = -15;
    int ERROR_MAKER_CONNECT_FAIL = -20;
    int ERROR_CREATE_SURFACE_FAIL = -21;
    /**
     * Processor modes are plain ints of the kind ConnectionInfo.setArProcessorMode accepts. NONE
     * is 0, so an unset int field reads as NONE.
     */
    int PROCESSOR_MODE_NONE = 0;
    int PROCESSOR_MODE_NORMAL = 1;
    int PROCESSOR_MODE_ARCORE = 2;

    /**
     * Render types are ints of the kind ConnectionInfo.setRenderType accepts.
     */
    int RENDER_TYPE_NONE = 0;
    int RENDER_TYPE_AR = 1;

    /**
     * Takes a camera id such as those from getFrontCameraId or getBackCameraId.
     */
    int getCameraFacing(int id);
    int getFrontCameraId();
    int getBackCameraId();
    List<Size> getAvailableJpegPictureSizes(int id);
    Capability getCapability();

    void setGenericEventListener(Engine.GenericEventListener genericEventListener);

    /**
     * Sets a single thumbnail listener, separate from the register/unregister pair below that
     * manages several.
     */
    void setThumbnailEventListener(ThumbnailEventListener thumbnailEventListener);

    void setMakerEventListener(Engine.MakerEventListener makerEventListener);

    void startEngine();
    void shutdownEngine();
    void switchCamera(int cameraId, boolean startPreviewAutomatically);
    void takePreviewSnapshot();
    void takeVideoSnapshot();
    /**
     * The boolean lets a caller choose whether existing settings are reset on connect.
     * reconnectMaker takes no such choice.
     */
    void connectMaker(boolean resetAllSettings);
    void reconnectMaker();
    void registerPreviewEventListener(PreviewEventListener previewEventListener);
    void unregisterPreviewEventListener(PreviewEventListener previewEventListener);
    void registerThumbnailEventListener(ThumbnailEventListener thumbnailEventListener);
    void unregisterThumbnailEventListener(ThumbnailEventListener thumbnailEventListener);
    boolean isScenePreviewRecording();
    void setIsScenePreviewRecording(boolean isScenePreviewRecording);
    void setIsRecaptureRecording(boolean isReCapture);
    boolean isRecaptureRecording();
    void setVideoFilePath(String recordFilePath);
    void changeToRecordingPreview();
    void changeToCameraPreview();

    boolean isPictureSaving();
    ARProcessor getARProcessor();
    CallbackManager getCallbackManager();
    void registerRequestQueueEmptyListener(RequestQueueEmptyListener requestQueueEmptyListener);
    void unregisterRequestQueueEmptyListener(RequestQueueEmptyListener requestQueueEmptyListener);
    boolean isRequestQueueEmpty();
    void clearLastContentData();
    ContentData getLastContentData();

    boolean handleShutterReleased(CameraContext.CaptureMethod captureMethod);
    void handleRecordingCancelled();
    void handleRecordingReleased(CameraContext.CaptureMethod captureMethod);

    /**
     * Compares against the engine-level State enum. Capture progress is checked separately through
     * isCurrentCaptureState.
     */
    boolean isCurrentState(State state);
    void loadScene();
    String saveScene();
    void prepareToStopEngine();
    void stopEngine();
    /**
     * Paired with getFixedSurfaceSize. The ARCore preview callback size has its own setter and
     * getter pair below.
     */
    void setFixedSurfaceSize(int width, int height);
    Size getFixedSurfaceSize();
    void setArCorePreviewCbSize(Size size);
    Size getArCorePreviewCbSize();
    boolean isCaptureRequested();
    RecordingManager getRecordingManager();
    boolean onActivityTouchEvent(MotionEvent event, ARProcessor.DrawingState state);
    int getCameraDisplayOrientation();
    boolean isCurrentCaptureState(CaptureState state);
    void clearArCoreSession();

    /**
     * Each accessor is generic over CaptureRequest.Key<T>, which ties the value type to the key at
     * compile time. For example, a Key<Integer> only accepts and returns Integer.
     */
    interface MakerSettings {
        <T> boolean equals(CaptureRequest.Key<T> key, T value);
        <T> T get(CaptureRequest.Key<T> key);
        <T> void set(CaptureRequest.Key<T> key, T value);
    }

    interface MediaRecorderProfileBuilder {
        void recordingMode(int normalMode);

        void disableAudioEncoding();

        void videoFrameRate(int fps);

        void videoEncodingBitrate(int bitrate);

        void videoEncoder(int videoEncoder);
    }

    /**
     * Receives a ConnectionInfo, which exposes only setters. The listener therefore configures the
     * connection rather than reads it.
     */
    interface MakerEventListener {
        void onConnectMakerPrepared(ConnectionInfo connectionInfo);
    }

    interface GenericEventListener {
        void onStartPreviewRequested();
        void onSwitchCameraPrepared(int cameraId);
        void onVideoRecordingPrepared();
        void onVideoRecordingFinished();
        void onStartPreviewCompleted();
        /**
         * The playSound flag is passed along with the saved content so the receiver can decide on
         * audio feedback.
         */
        void onPictureSaved(ContentData contentData, boolean playSound);
        void onVideoSaved(ContentData contentData, Bitmap thumbnail);
        void onPictureSavingFailed();
    }

    /**
     * Two overloads: one carries the thumbnail bitmap and its orientation, the other signals a
     * thumbnail with no data.
     */
    interface ThumbnailEventListener {
        void onThumbnailTaken(Bitmap thumbnail, int orientation);
        void onThumbnailTaken();
    }

    interface PreviewEventListener {
        void onStartPreviewCompleted();
    }

    interface RequestQueueEmptyListener {
        void onEmpty();
    }

    /**
     * Engine lifecycle phases. Callers test them through isCurrentState, and InternalEngine sets
     * them with changeState and reads them with getCurrentState.
     */
    enum State {IDLE, OPENING, OPENED, CONNECTING, CONNECTED, PREVIEW_STARTING, PREVIEWING, PREVIEW_STOPPING, SHUTDOWN, AR_CORE, CLOSING};
    /**
     * Capture phases, kept apart from State. They are tested through isCurrentCaptureState and set
     * through InternalEngine.changeCaptureState.
     */
    enum CaptureState {IDLE, PREPARING, STARTING, CAPTURING, RECORDING, BACKGROUND_RECORDING, STOPPING}

    interface ConnectionInfo {
        enum SensorStreamType {
            FULL,
            CROP
        }
        void setVideoMaxFps(int fps);
        void setArProcessorMode(int arProcessorMode);
        void setSensorStreamType(SensorStreamType sensorStreamType);
        void setPictureSize(Size size);
        void setRenderType(int renderType);
    }

    /**
     * Describes saved content by orientation, dimensions, raw capture bytes and file path. Content
     * URIs for writing and reading are exposed separately.
     */
    interface ContentData {

        enum Type {
            IMAGE,
            VIDEO
        }

        int getOrientation();
        int getWidth();
        int getHeight();
        byte[] getCaptureData();
        String getFilePath();
        Uri getContentUriForWriting();
        Uri getContentUriForReading();
    }
}
