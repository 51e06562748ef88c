/*
 * Extends Engine with the internals shared among engine components. These are state and
 * capture-state mutation, autofocus trigger tracking, the ARCore session, surface and
 * MediaRecorder access, listener getters, UI-thread posting, and error reporting by int code.
 * Public callers stay on Engine, while collaborators inside the engine use this wider view.
 */
package com.samsung.android.spacear.camera.interfaces;

import android.media.MediaRecorder;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.ar.core.Session;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;

import java.util.List;

public interface InternalEngine extends Engine {

    CaptureState getCurrentCaptureState();
    
    /**
     * Tracks an AE/AF trigger through request, wait and cancel phases. It is set with
     * changeAfTriggerState.
     */
    enum AeAfTriggerState {IDLE, REQUESTED, WAIT_REQUESTED, CANCEL_REQUESTED}

    /**
     * Receives a MakerSettings to modify and returns a boolean result to the caller.
     */
    interface MakerPublicSettingsUpdater {
        boolean update(MakerSettings makerSettings);
    }

    /**
     * Each request callback carries an int sequence id, so a listener can match the request it
     * belongs to.
     */
    interface RequestEventListener {
        void onStartPreviewRequested(int sequenceId);
        void onApplySettingsRequested(int sequenceId);
        void onResumeVideoRecordingRequested(int sequenceId);
        void onStartVideoRecordingRequested(int sequenceId);
    }

    /**
     * Unlike the other void notifications, onPrepareMediaRecorder returns a boolean result.
     */
    interface RecordingEventListener {
        void onRecordingFailed(int reason);
        void onRecordingPaused();
        void onRecordingResumed();
        void onRecordingStarted();
        void onRecordingStopped();
        void onRecordingCancelled();
        void onRecordingStopAndRestarting();
        void onRecordingRestarted();
        boolean onPrepareMediaRecorder();
    }

    CameraContext getCameraContext();
    void startArProcessor();

    void setArCoreSession(Session arCoreSession);

    SurfaceHolder getSurfaceHolder();

    /**
     * Runs the given Runnable on the UI thread, for work that must not run on the caller's thread.
     */
    void postToUiThread(Runnable r);

    CamDevice.StateCallback getArCoreCameraDeviceStateCallback();

    MediaRecorder getMediaRecorder();

    boolean isPreviewSurfaceCreated();

    void changeState(State state);

    Surface getCurrentPreviewSurface();

    int getOrientationForContent();

    void updateOrientationForContent();

    void changeCaptureState(CaptureState state);

    void changeAfTriggerState(AeAfTriggerState state);

    boolean isAutoFocusTriggerRequired();

    boolean isCancelAfRequiredAfterTakingPicture();

    boolean isRecordingRestarting();

    RequestEventListener getRequestEventListener();

    RecordingEventListener getRecordingEventListener();

    State getCurrentState();

    Session getArCoreSession();

    CamDevice.StateCallback getCameraDeviceStateCallback();

    MakerInterface.ThumbnailCallback getThumbnailCallback();

    void waitAeAfTriggerStateChanged();

    ThumbnailEventListener getThumbnailEventListener();

    /**
     * The list form pairs with Engine.registerThumbnailEventListener. getThumbnailEventListener
     * returns the single listener set by setThumbnailEventListener.
     */
    List<ThumbnailEventListener> getThumbnailEventListeners();

    GenericEventListener getGenericEventListener();

    MakerEventListener getMakerEventListener();

    void handleCameraError(int error);

    void handleCamAccessException(int errorCode);
}
