/*
 * Drives the preview action bar. It handles the clear scene, navigate up, save scene, settings and
 * start recording buttons, and it hides or shows the bar according to screen events and recording
 * events. The clear-all and save buttons are enabled only while the AR processor reports at least
 * one game node. Dragging a scene object is hit-tested against two delete areas fetched from the
 * view, and releasing it inside the circle area deletes the node. Listeners are registered in
 * start and removed in stop. The drag listener is registered only on the floating screen when no
 * drawing tool is selected.
 */
package com.samsung.android.spacear.camera.presenter;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.PreviewActionBarContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.RecordingManager;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.util.Util;

import java.lang.ref.WeakReference;

public class PreviewActionBarPresenter extends AbstractPresenter<PreviewActionBarContract.View>
        implements PreviewActionBarContract.Presenter, RecordingManager.RecordingManagerEventListener,
        Engine.PreviewEventListener, ARProcessor.UndoRedoStateListener, ARProcessor.SceneObjectTouchListener {
    private static final String TAG = PreviewActionBarPresenter.class.getSimpleName();

    private PreviewActionBarHandler mHandler;
    /**
     * Hit-test areas taken from the view just before the drag listener is registered;
     * onSceneObjectDrag reads them on every move.
     */
    private Rect mDeleteCircleAreaRect;
    private Rect mObjectDeleteRect;

    /**
     * The super constructor receives null for the engine, and mEngine is assigned only after it
     * returns. The handler is bound to the main looper, so its callbacks run on the UI thread.
     */
    public PreviewActionBarPresenter(CameraContext cameraContext,
                                     Engine engine, PreviewActionBarContract.View view) {
        super(cameraContext, null, view);
        mCameraContext = cameraContext;
        mEngine = engine;
        mHandler = new PreviewActionBarHandler(this);
    }

    /**
     * Holds the presenter only weakly, so queued messages do not keep it alive. handleMessage has
     * no message cases and only logs. Runnables posted through this handler run without going
     * through handleMessage.
     */
    private static class PreviewActionBarHandler extends Handler {

        private final WeakReference<PreviewActionBarPresenter> mPresenter;

        private PreviewActionBarHandler(PreviewActionBarPresenter presenter) {
            super(Looper.getMainLooper());
            mPresenter = new WeakReference<PreviewActionBarPresenter>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage :: msg.what = " + msg.what);

            if (mPresenter == null) {
                return;
            }

            WeakReference<PreviewActionBarPresenter> weakReference = mPresenter;
            PreviewActionBarPresenter presenter = weakReference.get();

            switch (msg.what) {
                default:
                    break;
            }

        }
    }

    @Override
    public void handleClearSceneClicked() {
        if (!mCameraContext.isSceneLoading()) {
            SamsungAnalyticsLogUtil.sendSALog("0010");
        } else {
            SamsungAnalyticsLogUtil.sendSALog("0110");
        }

        Log.d(TAG, "handleClearSceneClicked");
        // Show CLEAR_ALL_SCENE_OBJECTS dialog
        mCameraContext.showCameraDialog(CameraContext.DialogId.CLEAR_ALL_SCENE_OBJECTS);
    }

    @Override
    public void handleNavigationUpClicked() {
        if (!mCameraContext.isSceneLoading()) {
            SamsungAnalyticsLogUtil.sendSALog("0021");
        } else {
            SamsungAnalyticsLogUtil.sendSALog("0121");
        }

        if (mEngine.isRecaptureRecording()) {
            PresenterEvents.post(PresenterEvents.Event.
                    SPACE_AR_SAVE_SCENE_SCREEN);
            return;
        }

        if (mEngine.getARProcessor().getAllGameNodeCount() > 0) {
            mCameraContext.showCameraDialog(CameraContext.DialogId.RESAVE_BACK_PRESSED);
            return;
        }

        mCameraContext.onKeyUp(KeyEvent.KEYCODE_BACK, null);
    }

    @Override
    public void handleSaveSceneClicked() {
        if (!mCameraContext.isSceneLoading()) {
            SamsungAnalyticsLogUtil.sendSALog("0011");
        } else {
            SamsungAnalyticsLogUtil.sendSALog("0111");
        }

        Log.d(TAG, "handleSaveSceneClicked");
        if (!Util.isNetworkAvailable(mContext)) {
            Toast.makeText(mCameraContext.getActivity(),
                    mContext.getResources().getString(R.string.saving_hosting_failed),Toast.LENGTH_SHORT).show();
            return;
        }
        // Show SAVE_SCENE_CONFIRM dialog if a scene is loaded
        if (mCameraContext.isSceneLoading()) {
            mCameraContext.showCameraDialog(CameraContext.DialogId.SAVE_SCENE_CONFIRM);
        } else {
            mCameraSettings.setResaveMode(false);
            mEngine.getARProcessor().showObjectBoundingBox(false);
            mEngine.getARProcessor().hostCloudAnchor();
        }
    }

    @Override
    public void handleSettingButtonClicked() {
        mCameraContext.startCameraSettingActivity();
    }

    @Override
    public void handleStartRecordingButtonClicked() {
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_RECORDING_SCREEN);
    }

    @Override
    public void onNormalMessageEvent(PresenterEvents.Event event) {
        switch (event) {
            default:
                break;
        }
    }

    @Override
    public void onRecordingEvent(RecordingManager.RecordingEvent event) {
        switch (event) {
            case RECORD_STARTED:
                mView.hideView();
                break;
            case RECORD_STOPPED:
            case RECORD_CANCELLED:
                mView.showView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRecordingMaxDurationReached() {
    }

    @Override
    public void onRecordingMaxFileSizeReached() {
    }

    @Override
    public void onRecordingRestricted(boolean isLowSpace) {
    }

    @Override
    public void onRecordingTick(long elapsedTimeMs, long remainingTimeMs) {
    }

    @Override
    public void onStopRecordingRequested() {
    }

    @Override
    public void onCancelRecordingRequested() {
    }

    @Override
    public void onSceneCleared() {
        Log.d(TAG, "onSceneCleared");
        mView.enableClearAllButton(false);
        mView.enableSaveSceneButton(false);
    }

    @Override
    public void onSceneObjectTap(int tapType, String gameNodeId) {
    }

    @Override
    public void onSceneObjectDrag(String objGameNodeId, MotionEvent motionEvent) {
        final int motionX = (int)motionEvent.getX();
        final int motionY = (int)motionEvent.getY();
        final boolean isRectDeleteCircleAreaTouched = mDeleteCircleAreaRect.contains(motionX,motionY);
        final boolean isRectObjectDeleteTouched = mObjectDeleteRect.contains(motionX,motionY);
        if (!isRectDeleteCircleAreaTouched && !isRectObjectDeleteTouched){
            mView.onObjectDrag(false ,false, motionEvent.getAction() == MotionEvent.ACTION_UP);
            return;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (isRectDeleteCircleAreaTouched) {
                SamsungAnalyticsLogUtil.sendSALog("0024");
                mEngine.getARProcessor().deleteNode(objGameNodeId);
            }
            mView.onObjectDrag(false, false, true);
        } else {
            mView.onObjectDrag(isRectDeleteCircleAreaTouched, isRectObjectDeleteTouched, false);
        }
    }

    @Override
    public void onSingleObjectDeleted() {
        Log.d(TAG, "onSingleObjectDeleted, object count: " + mEngine.getARProcessor().getAllGameNodeCount());
        isSceneObjectAvailable();
    }

    @Override
    public void onStartPreviewCompleted() {
        isSceneObjectAvailable();
    }

    /**
     * The Runnable goes through the main-looper handler and refreshes the buttons 4000 ms after
     * resume. By then the node count may differ from its value at resume time.
     */
    public void resume() {
        super.resume();
        // refresh the button state after a delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isSceneObjectAvailable();
            }
        },4000);

    }

    @Override
    public void onUIMessageEvent(PresenterEvents.Event event) {
        Log.d(TAG, "onUIMessageEvent: " + event.name());
        mUiState = event;

        switch (event) {
            case SPACE_AR_MAIN_SCREEN:
            case SPACE_AR_PLACED_SCREEN:
                mView.setStartRecordingButtonVisibility(false);
                mView.showView();
                isSceneObjectAvailable();
                break;
            case SPACE_AR_FLOATING_SCREEN:
                if(mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_NONE) {
                    mObjectDeleteRect = mView.getObjectDeleteRect();
                    mDeleteCircleAreaRect = mView.getObjectDeleteCircleArea();
                    mEngine.getARProcessor().registerSceneObjectDragListener(this);
                } else {
                    mEngine.getARProcessor().unregisterSceneObjectDragListener(this);
                }
                break;
            case SPACE_AR_DRAWER_SCREEN:
            case SPACE_AR_DRAWER_SUB_SCREEN:
            case SPACE_AR_PLACING_SCREEN:
            case SPACE_AR_SAVE_SCENE_SCREEN:
            case SPACE_AR_REEDIT_SCREEN:
                mView.hideView();
                break;
            case SPACE_AR_RECAPTURE_SCREEN:
                mView.showRecaptureView();
                break;
            default:
                mView.setStartRecordingButtonVisibility(false);
                mView.showView();
                break;
        }
    }

    @Override
    public void onUndoRedoStateUpdated(boolean undo, boolean redo, String gameNodeId) {
    }

    @Override
    public void start() {
        super.start();
        mEngine.getRecordingManager().register(this);
        mEngine.registerPreviewEventListener(this);
        mEngine.getARProcessor().registerUndoRedoStateListener(this);
        if (mUiState == PresenterEvents.Event.SPACE_AR_FLOATING_SCREEN
                && mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_NONE) {
            mObjectDeleteRect = mView.getObjectDeleteRect();
            mDeleteCircleAreaRect = mView.getObjectDeleteCircleArea();
            mEngine.getARProcessor().registerSceneObjectDragListener(this);
        }
    }

    @Override
    public void stop() {
        super.stop();
        mEngine.getRecordingManager().unregister(this);
        mEngine.unregisterPreviewEventListener(this);
        mEngine.getARProcessor().unRegisterUndoRedoStateListener(this);
        mEngine.getARProcessor().unregisterSceneObjectDragListener(this);
    }

    /**
     * Both buttons share one rule: enabled exactly when the game node count is above zero. The
     * count is queried once for each button.
     */
    private void isSceneObjectAvailable() {
        mView.enableClearAllButton((mEngine.getARProcessor().getAllGameNodeCount() > 0));
        mView.enableSaveSceneButton((mEngine.getARProcessor().getAllGameNodeCount() > 0));
    }
}
