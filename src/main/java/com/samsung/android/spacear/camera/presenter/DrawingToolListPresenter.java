/*
 * Drives the drawing tool list and its undo/redo buttons. A tool click either posts a video-tip
 * event or stores the tool type in CameraSettings and posts the drawer screen, while main and
 * placed screen events reset the tool type and show the list. Undo/redo availability arrives from
 * the AR processor for the "MAIN" stack; it is cached in two flags that decide whether the buttons
 * are shown and enabled. Recording hides the list, and stopping or cancelling it shows the list
 * again. Listeners are added in start/resume and removed in stop/pause.
 */
package com.samsung.android.spacear.camera.presenter;

import android.util.Log;

import com.samsung.android.spacear.camera.contract.DrawingToolListAdapterContract;
import com.samsung.android.spacear.camera.contract.DrawingToolListContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.RecordingManager;
import com.samsung.android.spacear.camera.plugin.DrawingToolContent;
import com.samsung.android.spacear.camera.ui.listener.DrawingToolItemClickListener;

public class DrawingToolListPresenter extends AbstractPresenter<DrawingToolListContract.View> implements DrawingToolListContract.Presenter, DrawingToolItemClickListener, CameraSettings.CameraSettingChangedListener, RecordingManager.RecordingManagerEventListener, ARProcessor.UndoRedoStateListener {

    private static final String TAG = DrawingToolListPresenter.class.getSimpleName();

    /**
     * Last reported undo/redo availability for the "MAIN" stack; both are cleared on pause.
     */
    private boolean mUndo = false;
    private boolean mRedo = false;

    private DrawingToolListAdapterContract.Model typeModel;
    private DrawingToolListAdapterContract.View typeView;

    public DrawingToolListPresenter(CameraContext cameraContext, Engine engine, DrawingToolListContract.View view) {
        super(cameraContext, engine, view);
        this.mCameraContext = cameraContext;
        this.mEngine = engine;
    }

    @Override
    public void onUIMessageEvent(PresenterEvents.Event event) {
        Log.d(TAG, "onUIMessageEvent, event: " + event.name());

        switch (event) {
            case SPACE_AR_MAIN_SCREEN:
            case SPACE_AR_PLACED_SCREEN:
                // Resets continuous hit testing, the re-edit node and the selected tool, so the
                // list starts from no tool each time one of these screens appears.
                mEngine.getARProcessor().enableContinuousHitTest(0.3F, 0.5F, false);
                mEngine.getARProcessor().setReeditGameNode("");
                mCameraSettings.setDrawingToolType(CameraSettings.TOOL_TYPE_NONE);
                mView.showView();
                break;
            // The floating screen leaves the list as it is; every other screen hides it.
            case SPACE_AR_FLOATING_SCREEN:
                break;
            default:
                mView.hideView();
                break;
        }
    }

    @Override
    public void onNormalMessageEvent(PresenterEvents.Event event) {

    }

    @Override
    public void setAdapterView(DrawingToolListAdapterContract.View v) {
        typeView = v;
        // onCameraSettingChanged uses typeView directly, so the adapter view has to be set before
        // any setting change is delivered.
        v.setOnClickListener(this);
    }

    @Override
    public void setAdapterModel(DrawingToolListAdapterContract.Model model) {
        this.typeModel = model;
    }

    @Override
    public boolean onBackKey() {
        // Back is consumed only when no tool is selected and the scene holds at least one node; in
        // that case the resave dialog is shown, otherwise false passes the key on.
        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_NONE) {
            Log.d(TAG, "onBackKey");
            if (mEngine.getARProcessor().getAllGameNodeCount() > 0) {
                mCameraContext.showCameraDialog(CameraContext.DialogId.RESAVE_BACK_PRESSED);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSceneCleared() {

    }

    @Override
    public void onSingleObjectDeleted() {

    }

    @Override
    public void onCameraSettingChanged(CameraSettings.Key key, int value) {
        Log.d(TAG, "onCameraSettingChanged : key = " + key.name() + ", value = " + value);
        // The key is not checked: any setting change rebuilds the content list from the new value
        // and refreshes the adapter.
        DrawingToolContent.updateContentsList(value);
        typeView.notifyAdapter();
    }

    @Override
    public void onDrawingToolItemClick(int type) {
        Log.d(TAG, "onDrawingToolItemClick : " + type);
        // When the tip flag for text or pick is set, the tip event is posted instead and the tool
        // type stays unchanged; for example, clicking text with getTextVideoTip() true never
        // reaches setDrawingToolType.
        if (type == CameraSettings.TOOL_TYPE_TEXT && mCameraContext.getTextVideoTip()) {
            PresenterEvents.post(PresenterEvents.Event.EVENT_VIDEO_TIP_TEXT);
        } else if (type == CameraSettings.TOOL_TYPE_PICK && mCameraContext.getPickVideoTip()) {
            PresenterEvents.post(PresenterEvents.Event.EVENT_VIDEO_TIP_PICK);
        } else {
            mCameraSettings.setDrawingToolType(type);
            PresenterEvents.post(PresenterEvents.Event.SPACE_AR_DRAWER_SCREEN);
        }
    }

    @Override
    public void onUndoRedoStateUpdated(boolean undo, boolean redo, String stackId) {
        Log.d(TAG, "onUndoRedoStateUpdated undo : " + undo + " redo : " + redo + " stackId: " + stackId);

        // Updates for other stacks, such as the emoji panel's own stack, are ignored.
        if (!stackId.equals("MAIN")) {
            return;
        }

        mUndo = undo;
        mRedo = redo;
        // Visibility is recomputed from the new flags before the buttons are enabled or disabled.
        updateViewVisibility();

        mView.setUndoButtonEnabled(mUndo);
        mView.setRedoButtonEnabled(mRedo);
    }

    @Override
    public boolean handleUndoButtonLongClicked() {
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public void handleUndoButtonClicked() {
        // Undo and redo always act on the "MAIN" stack, the same one whose updates are tracked.
        mEngine.getARProcessor().undo("MAIN");
    }

    @Override
    public boolean handleRedoButtonLongClicked() {
        return false;
    }

    @Override
    public void handleRedoButtonClicked() {
        mEngine.getARProcessor().redo("MAIN");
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
    public void onStopRecordingRequested() {
    }

    @Override
    public void onCancelRecordingRequested() {

    }

    @Override
    public void onRecordingRestricted(boolean isRecordable) {

    }

    @Override
    public void onRecordingTick(long elapsedTimeMs, long recordedFileSize) {
    }

    @Override
    public void pause() {
        super.pause();
        // The flags are reset along with removing the listener; they only become true again after
        // resume re-registers and a new update arrives.
        mEngine.getARProcessor().unRegisterUndoRedoStateListener(this);
        mUndo = false;
        mRedo = false;
    }

    @Override
    public void resume() {
        super.resume();
        mEngine.getARProcessor().registerUndoRedoStateListener(this);
    }

    @Override
    public void start() {
        super.start();
        // Recording events are tied to start/stop, not pause/resume, so they still arrive while
        // paused.
        mEngine.getRecordingManager().register(this);
    }

    @Override
    public void stop() {
        super.stop();
        mEngine.getRecordingManager().unregister(this);
    }

    private void updateViewVisibility() {
        // The buttons show only on the main or placed screen with at least one of undo or redo
        // available; for example, undo true and redo false on the main screen shows them, while
        // both false hides them.
        if (mUiState == PresenterEvents.Event.SPACE_AR_MAIN_SCREEN
                || mUiState == PresenterEvents.Event.SPACE_AR_PLACED_SCREEN) {
            if (mUndo || mRedo) {
                Log.d(TAG, "showing undo redo buttons");
                mView.showUndoRedo(true);
                return;
            }
        }
        Log.d(TAG, "hiding undo redo buttons");
        mView.showUndoRedo(false);
    }

}
