/*
 * Static factory that turns a RequestId and an optional data object into a new concrete request.
 * The private constructor keeps it from being instantiated. Data is cast per kind. It is an
 * Integer for open, ARCore open, switch-camera notice, surface size, error, close and orientation.
 * APPLY_SETTINGS takes a settings updater and SET_PRIVATE_SETTING takes a private setting. Every
 * other kind ignores data. A wrongly typed object fails with ClassCastException at the cast,
 * before any request is built.
 */
package com.samsung.android.spacear.camera.engine.request;

import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class RequestBuilder {
    private RequestBuilder() {}

    /**
     * Passes null as data. A cast of null succeeds, so for kinds that expect data the outcome
     * depends on how each constructor handles null.
     */
    static Request buildRequest(InternalEngine engine, MakerHolder makerHolder, RequestId requestId) {
        return buildRequest(engine, makerHolder, requestId, null);
    }

    static Request buildRequest(InternalEngine engine, MakerHolder makerHolder, RequestId requestId, Object data) {
        Request request = null;
        // Every RequestId constant has a case here, 33 in all. A null requestId throws
        // NullPointerException at the switch, as Java requires for enum switches.
        switch (requestId) {
            case OPEN_CAMERA:
                // The camera argument is passed through as an Integer, so callers must box it; a
                // Long or String here throws ClassCastException.
                request = new OpenCameraRequest(makerHolder, engine, requestId, (Integer) data);
                break;
            case OPEN_AR_CORE_CAMERA:
                request = new OpenArCoreCameraRequest(makerHolder, engine, requestId, (Integer) data);
                break;
            case NOTIFY_SWITCH_CAMERA_PREPARED:
                request = new NotifySwitchCameraPreparedRequest(makerHolder, engine, requestId, (Integer) data);
                break;
            case NOTIFY_START_VIDEO_RECORDING_PREPARED:
                request = new NotifyStartVideoRecordingPreparedRequest(makerHolder, engine, requestId);
                break;
            case INITIALIZE_ARCORE_MAKER:
                request = new InitializeArCoreMakerRequest(makerHolder, engine, requestId);
                break;
            case INITIALIZE_MAKER:
                request = new InitializeMakerRequest(makerHolder, engine, requestId);
                break;
            case WAIT_PREVIEW_SURFACE:
                request = new WaitPreviewSurfaceRequest(makerHolder, engine, requestId);
                break;
            case CHANGE_PREVIEW_SURFACE_SIZE:
                request = new ChangePreviewSurfaceSizeRequest(makerHolder, engine, requestId, (Integer) data);
                break;
            case PREPARE_MEDIA_RECORDER:
                request = new PrepareMediaRecorderRequest(makerHolder, engine, requestId);
                break;
            case START_CONNECTING_MAKER:
                request = new StartConnectingMakerRequest(makerHolder, engine, requestId);
                break;
            case CONNECT_MAKER:
                request = new ConnectMakerRequest(makerHolder, engine, requestId);
                break;
            case PREPARE_MAKER:
                request = new PrepareMakerRequest(makerHolder, engine, requestId);
                break;
            case START_PREVIEW:
                request = new StartPreviewRequest(makerHolder, engine, requestId);
                break;
            case PREPARE_START_PREVIEW:
                request = new PrepareStartPreviewRequest(makerHolder, engine, requestId);
                break;
            case STOP_PREVIEW:
                request = new StopPreviewRequest(makerHolder, engine, requestId);
                break;
            case PREPARE_TAKE_PICTURE:
                request = new PrepareTakePictureRequest(makerHolder, engine, requestId);
                break;
            case TAKE_PREVIEW_PICTURE:
                request = new TakePreviewPictureRequest(makerHolder, engine, requestId);
                break;
            case WAIT_AE_AF_TRIGGER_STATE_CHANGED:
                request = new WaitAeAfTriggerStateChangedRequest(makerHolder, engine, requestId);
                break;
            case START_VIDEO_RECORDING:
                request = new StartVideoRecordingRequest(makerHolder, engine, requestId);
                break;
            case STOP_VIDEO_RECORDING:
                request = new StopVideoRecordingRequest(makerHolder, engine, requestId);
                break;
            case CANCEL_VIDEO_RECORDING:
                request = new CancelVideoRecordingRequest(makerHolder, engine, requestId);
                break;
            case CANCEL_AUTO_FOCUS:
                request = new CancelAutoFocusRequest(makerHolder, engine, requestId);
                break;
            case PAUSE_VIDEO_RECORDING:
                request = new PauseVideoRecordingRequest(makerHolder, engine, requestId);
                break;
            case RESUME_VIDEO_RECORDING:
                request = new ResumeVideoRecordingRequest(makerHolder, engine, requestId);
                break;
            case TAKE_VIDEO_SNAPSHOT:
                request = new TakeVideoSnapshotRequest(makerHolder, engine, requestId);
                break;
            case HANDLE_CAMERA_ERROR:
                request = new HandleCameraErrorRequest(makerHolder, engine, requestId, (Integer) data);
                break;
            case CLOSE_CAMERA:
                request = new CloseCameraRequest(makerHolder, engine, requestId, (Integer) data);
                break;
            case APPLY_SETTINGS:
                // Only this kind takes the updater interface from InternalEngine, which the
                // request applies to the maker's public settings.
                request = new ApplySettingsRequest(makerHolder, engine, requestId, (InternalEngine.MakerPublicSettingsUpdater) data);
                break;
            case RELEASE_MEDIA_RECORDER:
                // Unlike its neighbours, this class name has no Request suffix, so search for
                // ReleaseMediaRecorder when tracing this kind.
                request = new ReleaseMediaRecorder(makerHolder, engine, requestId);
                break;
            case SET_PRIVATE_SETTING:
                request = new SetPrivateSettingRequest(makerHolder, engine, requestId, (MakerPrivateSetting) data);
                break;
            case TAKE_PREVIEW_SNAPSHOT:
                request = new TakePreviewSnapShotRequest(makerHolder, engine, requestId);
                break;
            case CANCEL_PREPARE_TAKE_PICTURE:
                request = new CancelPrepareTakePictureRequest(makerHolder, engine, requestId);
                break;
            case SET_ORIENTATION:
                // This constructor is the only one given no requestId, so the request object is
                // built without the id it was selected by.
                request = new SetOrientationRequest(makerHolder, engine, (Integer) data);
                break;
        }
        // A null result is possible only for a constant with no case, which the current switch
        // does not allow.
        return request;
    }
}
