/*
 * Runs the recording control panel on the recording screen: start, stop, cancel, pause and resume,
 * the back and record keys, and the elapsed-time label. User actions go to RecordingManager or the
 * engine. The resulting RecordingEvents then update the view's layout and blinking dot. mUiState,
 * set from UI events, decides whether the panel is shown and whether the record key does anything.
 * The recording listener is active only between resume() and pause(), and pause() ends any ongoing
 * recording.
 */
package com.samsung.android.spacear.camera.presenter;

import android.util.Log;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.RecordingPanelContract;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.RecordingManager;
import com.samsung.android.spacear.camera.util.RecordingUtil;
import com.samsung.android.spacear.camera.widget.CameraToast;

public class RecordingPanelPresenter extends AbstractPresenter<RecordingPanelContract.View>
                                     implements RecordingPanelContract.Presenter, RecordingManager.RecordingManagerEventListener,
                                CameraSettings.CameraSettingChangedListener{
    private static final String TAG = "RecordingPanelPresenter";

    public RecordingPanelPresenter(CameraContext cameraContext, Engine engine, RecordingPanelContract.View view) {
        super(cameraContext, engine, view);
    }

    @Override
    public void cancelRecording() {
        Log.d(TAG, "cancelRecording");
        mCameraContext.sendRecordVideoAnalytics(false, CameraContext.CaptureMethod.BUTTON);
        mEngine.getRecordingManager().cancelVideoRecording();
    }

    @Override
    public void handleEditButtonClicked() {
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACED_SCREEN);
    }

    /**
     * The back key first ends a recording in progress. Otherwise, on the recording screen, it
     * returns to the placed-scene screen. It is left unconsumed only in other screens.
     */
    @Override
    public boolean onBackKey() {
        if (mEngine.getRecordingManager().getRecordingState() != RecordingManager.RecordingState.IDLE) {
            stopRecording();
            return true;
        } else if (mUiState == PresenterEvents.Event.SPACE_AR_RECORDING_SCREEN) {
            PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACED_SCREEN);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCameraSettingChanged(CameraSettings.Key key, int value) {
        Log.v(TAG, "onCameraSettingChanged : key = " + key.name() + ", value = " + value);
        mView.setRecordingTimeFormat(getTimeFormat(0));
    }

    @Override
    public void onRecordKey() {
        Log.v(TAG, "onRecordKey, mUiState = " + mUiState);
        // The record key works only on the recording screen and toggles: IDLE starts a recording,
        // any other state stops it.
        if (mUiState == PresenterEvents.Event.SPACE_AR_RECORDING_SCREEN) {
            if (mEngine.getRecordingManager().getRecordingState() == RecordingManager.RecordingState.IDLE) {
                startRecording();
            } else {
                stopRecording();
            }
        }
    }

    @Override
    public void onRecordingEvent(RecordingManager.RecordingEvent event) {
        Log.d(TAG, "onRecordingEvent() called with: event = [" + event.toString() + "]");
        // Pause swaps the blinking dot for a pause icon, and resume restores the dot and its
        // blinking. Start, stop and cancel switch the whole layout.
        switch (event) {
            case RECORD_STARTED:
                mView.updateRecordingLayout(RecordingPanelContract.RecordingCommand.START);
                break;
            case RECORD_STOPPED:
            case RECORD_CANCELLED:
                mView.updateRecordingLayout(RecordingPanelContract.RecordingCommand.STOP);
                break;
            case RECORD_PAUSED:
                mView.stopDotBlinkAnimation();
                mView.setPauseIcon();
                break;
            case RECORD_RESUMED:
                mView.setDotIcon();
                mView.startDotBlinkAnimation();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRecordingMaxDurationReached() {
        Log.d(TAG, "onRecordingMaxDurationReached");
        stopRecording();
    }

    @Override
    public void onRecordingMaxFileSizeReached() {
    }

    @Override
    public void onRecordingRestricted(boolean isRestricted) {
    }

    @Override
    public void onRecordingTick(long mRecordingTime, long mTotalRecordingMaxFileSize) {
        Log.d(TAG, "updateRecordingTime : " + (mRecordingTime/1000));
        mView.updateRecordingTime(getTimeFormat((int)(mRecordingTime / 1000)));
    }

    @Override
    public void onCancelRecordingRequested() {
    }

    @Override
    public void onStopRecordingRequested() {
    }

    @Override
    public void onUIMessageEvent(PresenterEvents.Event uiEvent) {
        mUiState = uiEvent;
        if (mUiState == PresenterEvents.Event.SPACE_AR_RECORDING_SCREEN) {
            mView.showView();
        } else {
            mView.hideView();
        }
    }

    @Override
    public void onNormalMessageEvent(PresenterEvents.Event normalEvent) {
    }

    /**
     * Before unregistering, a recording that is not IDLE is forced to the stopped layout. It is
     * then stopped if stopping is available and cancelled otherwise, so no recording stays active
     * while paused.
     */
    @Override
    public void pause() {
        super.pause();
        if(mEngine.getRecordingManager().getRecordingState() != RecordingManager.RecordingState.IDLE){
            mView.updateRecordingLayout(RecordingPanelContract.RecordingCommand.STOP);
            if(mEngine.getRecordingManager().isStopRecordingAvailable()) {
                stopRecording();
            } else {
                cancelRecording();
            }
        }
        mEngine.getRecordingManager().unregister(this);
    }

    @Override
    public void pauseResumeRecording() {
        Log.d(TAG, "pauseResumeRecording");
        // Pause and resume share one entry point. The RECORD_PAUSING state picks resume, and every
        // other state picks pause.
        if (!mEngine.getRecordingManager().isPauseRecordingAvailable()) {
            Log.d(TAG, "pauseRecording : pause recording is not available.");
            return;
        }

        if (mEngine.getRecordingManager().getRecordingState() != RecordingManager.RecordingState.RECORD_PAUSING) {
            pauseRecording();
        } else {
            resumeRecording();
        }
    }

    @Override
    public void resume() {
        super.resume();
        mEngine.getRecordingManager().register(this);
    }

    /**
     * Returns false without starting when recording is unavailable or restricted. The restriction
     * is reported as an active voice call, with a toast posted to the UI thread. When it succeeds,
     * the start is handed to the engine through handleRecordingReleased with the BUTTON method.
     */
    @Override
    public boolean startRecording() {
        Log.d(TAG, "startRecording");

        if (!mCameraContext.isRecordingAvailable(false)) {
            return false;
        }

        boolean isVoiceCallActive = mEngine.getRecordingManager().isRecordingRestricted();
        if (isVoiceCallActive) {
            Log.w(TAG, "startRecording : Returning because voice call is active.");
            mCameraContext.getActivity().runOnUiThread(() ->
                    CameraToast.makeText(mCameraContext, R.string.video_not_recording_during_voice_call,
                            0).show());
            return false;
        }
        mCameraContext.sendRecordVideoAnalytics(true, CameraContext.CaptureMethod.BUTTON);
        mEngine.handleRecordingReleased(CameraContext.CaptureMethod.BUTTON);
        return true;
    }

    @Override
    public void stopRecording() {
        // Does nothing when RecordingManager reports stopping as unavailable. Otherwise it records
        // analytics, switches the engine back to camera preview, and only then stops the video
        // recording.
        if (!mEngine.getRecordingManager().isStopRecordingAvailable()) {
            Log.d(TAG, "stopRecording : stop recording is not available.");
            return;
        }

        Log.d(TAG, "stopRecording");
        mCameraContext.sendRecordVideoAnalytics(false, CameraContext.CaptureMethod.BUTTON);
        mEngine.changeToCameraPreview();
        mEngine.getRecordingManager().stopVideoRecording();
    }

    private String getTimeFormat(int i) {
        return RecordingUtil.convertToHMSFormat(i);
    }

    /**
     * The view layout is updated before the manager is asked to pause or resume. The dot icon
     * itself changes later, when the RECORD_PAUSED or RECORD_RESUMED event arrives.
     */
    private void pauseRecording() {
        Log.d(TAG, "pauseRecording");
        mView.updateRecordingLayout(RecordingPanelContract.RecordingCommand.PAUSE);
        mEngine.getRecordingManager().pauseVideoRecording();
    }

    private void resumeRecording() {
        Log.d(TAG, "resumeRecording");
        mView.updateRecordingLayout(RecordingPanelContract.RecordingCommand.RESUME);
        mEngine.getRecordingManager().resumeVideoRecording();
    }
}
