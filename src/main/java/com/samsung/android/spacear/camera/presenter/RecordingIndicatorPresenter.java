/*
 * Shows the recording indicator and its elapsed-time text by listening to RecordingManager between
 * start() and stop(). In recapture recording the time is shown as a countdown, and when it reaches
 * its limit the engine is asked to end the recording. The view is hidden at construction and again
 * on stop.
 */
package com.samsung.android.spacear.camera.presenter;

import android.util.Log;

import com.samsung.android.spacear.camera.contract.RecordingIndicatorContract;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.RecordingManager;
import com.samsung.android.spacear.camera.util.RecordingUtil;

public class RecordingIndicatorPresenter extends AbstractPresenter<RecordingIndicatorContract.View>
                                        implements RecordingIndicatorContract.Presenter, RecordingManager.RecordingManagerEventListener {
    private static final String TAG = "RecordingIndicatorPresenter";
    private CameraSettings mCameraSettings;

    private CameraContext mCameraContext;
    private Engine mEngine;
    private RecordingIndicatorContract.View mView;

    public RecordingIndicatorPresenter(CameraContext cameraContext,
                                       Engine engine,
                                       RecordingIndicatorContract.View view) {
        // The superclass gets null for the engine. This class keeps its own mEngine,
        // mCameraContext and mView, and its methods use those.
        super(cameraContext, null, view);
        mCameraContext = cameraContext;
        mEngine = engine;
        mView = view;
        mView.hideView();
    }

    /**
     * Any state other than IDLE counts as recording, including a paused recording.
     */
    @Override
    public boolean isRecording() {
        return mEngine.getRecordingManager().getRecordingState() != RecordingManager.RecordingState.IDLE;
    }

    @Override
    void onUIMessageEvent(PresenterEvents.Event uiEvent) {
    }

    @Override
    void onNormalMessageEvent(PresenterEvents.Event normalEvent) {
    }

    @Override
    public void onRecordingEvent(RecordingManager.RecordingEvent event) {
        Log.d(TAG, "onRecordingEvent() called with: event = [" + event.toString() + "]");
        // On start, the time text is reset, taking into account whether this is a recapture
        // recording.
        if (event.equals(RecordingManager.RecordingEvent.RECORD_STARTED)) {
            mView.updateTimeDefault(mEngine.isRecaptureRecording());
        }
        mView.updateRecordingLayout(event);
    }

    @Override
    public void onRecordingMaxDurationReached() {
    }

    @Override
    public void onRecordingMaxFileSizeReached() {
    }

    @Override
    public void onRecordingRestricted(boolean isRestricted) {
    }

    /**
     * Ticks carry milliseconds, truncated to whole seconds. Example in recapture mode: 5000 ms
     * gives seconds 5 and shows 20-5 = 15. At 20000 ms, seconds is 20, which is greater than 19,
     * so while the context still reports recording, handleRecordingReleased ends it as if the
     * button had been released.
     */
    @Override
    public void onRecordingTick(long mRecordingTime, long mTotalRecordingMaxFileSize) {
        Log.d(TAG, "updateRecordingTime : " + (mRecordingTime/1000));
        int seconds= (int) (mRecordingTime/1000);
        if (mEngine.isRecaptureRecording()) {
            mView.updateRecordingTime(RecordingUtil.convertToHMSFormat(20-seconds));
            if (seconds>19 && mCameraContext.isRecording()) {
                mEngine.handleRecordingReleased(CameraContext.CaptureMethod.BUTTON);
            }
        } else {
            mView.updateRecordingTime(RecordingUtil.convertToHMSFormat(seconds));
        }
    }

    @Override
    public void onCancelRecordingRequested() {
    }

    @Override
    public void onStopRecordingRequested() {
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
    public void rotateView(float rotateAngle) {
        mView.rotateView(rotateAngle);
    }

    @Override
    public void start() {
        mEngine.getRecordingManager().register(this);
    }

    /**
     * The view is hidden before unregistering, so it does not stay on screen without updates.
     */
    @Override
    public void stop() {
        mView.hideView();
        mEngine.getRecordingManager().unregister(this);
    }
}
