/*
 * Drives the object-picking screen by translating view clicks and picking callbacks from the AR
 * processor into processor calls, view updates and posted screen events. The current node id is
 * shared state: it is set by a scan, by a picking success or status callback, or by a re-edit
 * event, and it is then used by rescan and effect selection. The screen events it posts come back
 * through onUIMessageEvent, which records them in mUiState, and start() and onPickingStatusChanged
 * check that state. A delayed message on an internal handler shows the Done tip popup, and
 * pause/resume hold it back and re-queue it.
 */
package com.samsung.android.spacear.camera.presenter;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.spacear.camera.contract.ObjectPickerContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.SoundManager;
import com.samsung.android.spacear.camera.plugin.picking.PickingEffectsItems;
import com.samsung.android.spacear.camera.ui.view.PopupGuide;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;

import java.lang.ref.WeakReference;

/**
 * Presenter for the object picking workflow.
 * Changes the UI and interacts with models accordingly
 */

public class ObjectPickerPresenter extends AbstractPresenter<ObjectPickerContract.View> implements
        ObjectPickerContract.Presenter, ARProcessor.ObjectPickingStateListener {
    private static final String TAG = "ObjectPickerPresenter";
    /**
     * Name of the undo/redo stack made active on entering the drawer screen. Close and Done clear
     * it again by passing null.
     */
    public static String OBJECT_PICK_UNDO_REDO_STACK = "OBJECT_PICK_UNDO_REDO_STACK";
    /**
     * Node id of the picked object, or null when none exists. Rescan deletes this node, and effect
     * selection returns early while it is null.
     */
    private String mCurrentNode = null;
    /**
     * Set by rescan just before it posts the drawer event, so that the drawer entry skips its
     * analytics log. That entry then clears it.
     */
    private boolean mRescanClicked = false;
    private static final int MESSAGE_SHOW_DONE_POPUP = 101;
    /**
     * True only while a Done popup message was removed by stopHandler and not yet re-sent by
     * startHandler.
     */
    private boolean mDonePopupActive;
    private CameraContext mCameraContext;
    private ObjectPickerHandler mHandler;

    /**
     * Holds the presenter through a WeakReference, so delayed messages queued on this static
     * handler do not keep the presenter strongly reachable.
     */
    private static class ObjectPickerHandler extends Handler {
        private final WeakReference<ObjectPickerPresenter> mPresenter;

        private ObjectPickerHandler(ObjectPickerPresenter presenter) {
            mPresenter = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int result = msg.what;
            Log.d(TAG, "Handler result: " + result);
            switch (result) {
                case 1:
                    ARProcessor.HitTestData mHitTestData = (ARProcessor.HitTestData) msg.obj;
                    // Status 2 passes the hit position, normals and anchor matrix to the
                    // processor. Status 1 only shows an error toast, and other values are ignored.
                    if (mHitTestData.status == 2) {
                        Log.d(TAG, "hit test success");
                        Toast.makeText(mPresenter.get().mContext, "Hit test success", Toast.LENGTH_SHORT).show();
                        mPresenter.get().mEngine.getARProcessor().setNodeAnchorPoint(mHitTestData.position, mHitTestData.normals, mHitTestData.anchorMatrix);
                    } else if (mHitTestData.status == 1) {
                        Log.d(TAG, "hit test error");
                        Toast.makeText(mPresenter.get().mContext, "Hit test error", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MESSAGE_SHOW_DONE_POPUP:
                    // The popup itself is shown by whoever handles EVENT_DONE_POPUP. This handler
                    // only posts the event after the delay.
                    PresenterEvents.post(PresenterEvents.Event.EVENT_DONE_POPUP);
                    break;
            }
        }
    }

    public ObjectPickerPresenter(CameraContext cameraContext, Engine engine,
                                 ObjectPickerContract.View view) {
        super(cameraContext, engine, view);
        mCameraContext = cameraContext;
        mHandler = new ObjectPickerHandler(this);
    }

    @Override
    public void handleCloseButtonClicked() {
        Log.d(TAG, "handleCloseButtonClicked");
        // Ends both the picking session and any placement, and drops the pick undo stack before
        // returning to the main screen.
        mEngine.getARProcessor().cancelPickingSession();
        mEngine.getARProcessor().cancelPlacing();
        mEngine.getARProcessor().setActiveUndoRedoStack(null, true);
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_MAIN_SCREEN);
    }

    @Override
    public void handleDoneButtonClicked() {
        Log.d(TAG, "handleDonButtonClicked");
        // Runs before the session ends and the objects are grouped, so that the tip popup timer
        // starts on this click.
        handleInteractionTipOnDone();
        mEngine.getARProcessor().cancelPickingSession();
        mEngine.getARProcessor().setActiveUndoRedoStack(null, true);
        mEngine.getARProcessor().groupObjects();
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACED_SCREEN);
    }

    @Override
    public void handleObjectPickerRescanButtonClicked() {
        Log.d(TAG, "handleObjectPickerRescanButtonClicked");
        // Set before the drawer event is posted, because that event is processed in
        // onUIMessageEvent, which reads and resets this flag.
        mRescanClicked = true;
        // The node is deleted before the session is cancelled. If no node was created, a null id
        // is passed on.
        mEngine.getARProcessor().deleteNode(mCurrentNode);
        mEngine.getARProcessor().cancelPickingSession();
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_DRAWER_SCREEN);
    }

    @Override
    public void handleScanButtonClicked() {
        Log.d(TAG, "handleScanButtonClicked");
        // A null result means no contour node could be created, so the error path resets the node
        // and returns to the main screen.
        mCurrentNode = mEngine.getARProcessor().add2DContour();
        Log.d(TAG, "mCurrentNode: " + mCurrentNode);
        if (mCurrentNode != null) {
            mView.stopScanAnimation();
            mView.enableDoneButton(true);
            PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACING_SCREEN);
        } else {
            onPickingError();
        }
    }

    @Override
    public void isUserInteractionOn(boolean isOn) {
        if (isOn) {
            // Only turning interaction on has an effect: it cancels the picking session. Turning
            // it off does nothing.
            mEngine.getARProcessor().cancelPickingSession();
        }
    }

    @Override
    public boolean onBackKey() {
        // Back is consumed only while the pick tool is selected. Otherwise false lets other
        // handlers process it.
        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_PICK) {
            Log.d(TAG, "onBackKey");
            handleCloseButtonClicked();
            return true;
        }
        return false;
    }

    @Override
    public void onObjectPickAnimationCompleted(float x, float y, float width, float height) {
        onScanningOver(x, y, width, height);
    }

    @Override
    public void onPickingEffectSelected(int position) {
        Log.d(TAG, "onPickingEffectSelected, position: " + position);
        selectPickingEffect(position);
    }

    @Override
    public void onPickingError() {
        Log.d(TAG, "onPickingError");
        Toast.makeText(mContext, "Error in object pick", Toast.LENGTH_SHORT).show();
        mCurrentNode = null;
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_MAIN_SCREEN);
        mView.enableScanningGuideTouch(true);
    }

    @Override
    public void onPickingStatusChanged(int pickingStatus) {
        Log.d(TAG, "onPickingStatusChanged, pickingStatus: " + pickingStatus);
        // Acts only when the drawer screen is showing with the pick tool selected. View changes
        // are posted with runOnUiThread because the processor calls in here.
        if (mUiState == PresenterEvents.Event.SPACE_AR_DRAWER_SCREEN && mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_PICK) {
            mCameraContext.getActivity().runOnUiThread(
                    () -> mView.updatePickingStateViews(pickingStatus));
            // Statuses 0 and 2 both push the view's current scanning rectangle to the processor.
            // Its four values are cast to int, so fractional pixels are truncated.
            if (pickingStatus == 0) {
                float[] scanningRect = mView.getScanningRect();
                mEngine.getARProcessor().setRectForMeshFromImage((int) scanningRect[0],
                        (int) scanningRect[1],
                        (int) scanningRect[2],
                        (int) scanningRect[3]);
            } else if (pickingStatus == 2) {
                float[] scanningRect = mView.getScanningRect();
                mEngine.getARProcessor().setRectForMeshFromImage((int) scanningRect[0],
                        (int) scanningRect[1],
                        (int) scanningRect[2],
                        (int) scanningRect[3]);
            } else if (pickingStatus == 1) {
                //Do nothing
            } else if (pickingStatus == 3) {
                // Status 3 mirrors handleScanButtonClicked: it plays the pick sound, creates the
                // contour node, and then either moves to placing or takes the error path on the UI
                // thread.
                mCameraContext.getSoundManager().playSound(SoundManager.SoundId.SCENE_OBJ_PICKING, 0);
                mCurrentNode = mEngine.getARProcessor().add2DContour();
                if (mCurrentNode != null) {
                    mCameraContext.getActivity().runOnUiThread(() -> {
                        mView.enableDoneButton(true);
                        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACING_SCREEN);
                    });
                } else {
                    mCameraContext.getActivity().runOnUiThread(this::onPickingError);
                }
            }
        }
    }

    @Override
    public void onPickingSuccess(String gameNodeId) {
        Log.d(TAG, "onPickingSuccess, gameNodeId: " + gameNodeId);
        // The id supplied by the processor replaces any earlier node before the view moves to the
        // placing screen.
        mCurrentNode = gameNodeId;
        mCameraContext.getSoundManager().playSound(SoundManager.SoundId.SCENE_OBJ_PICKING, 0);
        mCameraContext.getActivity().runOnUiThread(() -> {
            mView.stopScanAnimation();
            mView.enableDoneButton(true);
            PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACING_SCREEN);
        });

    }

    @Override
    public void pause() {
        super.pause();
        // Pause drops a pending popup. Resume re-queues it only if stopHandler found one pending.
        // It restarts with the full 3000 ms delay.
        stopHandler();
    }

    @Override
    public void resume() {
        super.resume();
        startHandler();
    }

    @Override
    public void start() {
        super.start();
        // The presenter registers itself on every start, so picking callbacks reach this instance.
        mEngine.getARProcessor().setObjectPickingStateListener(this);
        // stop() cancels the scanning guide's animation, so scanning starts again here.
        if (mUiState == PresenterEvents.Event.SPACE_AR_DRAWER_SCREEN && mView.isVisible()) {
            mView.playObjectPickerImageVI(true);
        }
    }

    /**
     * Re-sends a popup only if stopHandler removed one. Calling it without a prior pause sends
     * nothing, because the flag starts false.
     */
    public void startHandler() {
        if (mDonePopupActive) {
            mDonePopupActive = false;
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DONE_POPUP, 3000);
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Pairs with start(), which restarts the animation when the drawer screen is still
        // visible.
        mView.playObjectPickerImageVI(false);
    }

    public void stopHandler() {
        // Records a pending popup only when one was actually queued, so resume never invents a
        // popup that was not due.
        if (mHandler.hasMessages(MESSAGE_SHOW_DONE_POPUP)) {
            mDonePopupActive = true;
            mHandler.removeMessages(MESSAGE_SHOW_DONE_POPUP);
        }
    }

    @Override
    void onNormalMessageEvent(PresenterEvents.Event event) {
        switch (event) {
            case EVENT_ARCORE_ERROR:
                // An AR error closes the picker only when the pick tool is active, using the same
                // cleanup as the close button.
                if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_PICK) {
                    handleCloseButtonClicked();
                }
                break;
        }
    }

    @Override
    void onUIMessageEvent(PresenterEvents.Event event) {
        Log.d(TAG, "onUIMessageEvent, event: " + event.name());
        // Stored before the switch, so every event, including those that fall to default, updates
        // the state checked by start() and the picking callbacks.
        mUiState = event;
        switch (event) {
            case SPACE_AR_MAIN_SCREEN:
            case SPACE_AR_PLACED_SCREEN: {
                mView.hideView();
            }
            break;

            case SPACE_AR_PLACING_SCREEN: {
                mView.showDrawingScreenControls(false);
                mView.showPlacingScreenControls(true);
            }
            break;

            case SPACE_AR_REEDIT_SCREEN:
                int reeditType = event.getReeditType();
                // Only re-edit types 13 and 19 open this view, restoring the re-edited node as the
                // current node and showing the placing controls. Other re-edit types leave the
                // view as it is.
                if (reeditType == 13
                        || reeditType == 19) {
                    mCurrentNode = event.getReeditNodeId();
                    mView.setupViewsForReeditMode(true);
                    mView.showDrawingScreenControls(false);
                    mView.showPlacingScreenControls(true);
                    mView.showView();
                }
                break;

            case SPACE_AR_DRAWER_SCREEN:
                if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_PICK && !mCameraContext.getPickVideoTip()) {
                    // Analytics choice, for example: not loading and no rescan logs "0015";
                    // loading and no rescan logs "0115"; after a rescan nothing is logged.
                    if (!(mCameraContext.isSceneLoading()) && !mRescanClicked) {
                        SamsungAnalyticsLogUtil.sendSALog("0015");
                    } else if (!(mRescanClicked)) {
                        SamsungAnalyticsLogUtil.sendSALog("0115");
                    }
                    mRescanClicked = false;
                    // Entering the drawer configures the processor for picking (anchor type and
                    // continuous hit testing) before showing the guide and activating the pick
                    // undo stack.
                    mEngine.getARProcessor().setSceneAnchorType(8);
                    mEngine.getARProcessor().enableContinuousHitTest(0.3F,
                            0.5F, false);
                    mView.setupViewsForReeditMode(false);
                    mView.showView();
                    showScanningGuide();
                    mEngine.getARProcessor().setActiveUndoRedoStack(OBJECT_PICK_UNDO_REDO_STACK, true);
                }
                break;

            case SPACE_AR_FLOATING_SCREEN: {
                break;
            }

            default: {
                mView.hideView();
                break;
            }
        }
    }

    private void handleInteractionTipOnDone() {
        // Both counters are read from the "pref_popup_guide" preferences file, and the pick-image
        // counter is increased by PopupGuide.ONE and saved.
        int popupGifClicked = mCameraContext.getContext().getSharedPreferences("pref_popup_guide", 0).getInt("pref_gif_clicked", 0);
        int pref_txt_pick_img_interacted = mCameraContext.getContext().getSharedPreferences("pref_popup_guide", 0).getInt("pref_txt_pick_img_clicked", 0)
                + PopupGuide.ONE;
        SharedPreferences.Editor editor = mCameraContext.getContext().getSharedPreferences("pref_popup_guide", 0).edit();
        editor.putInt("pref_txt_pick_img_clicked", pref_txt_pick_img_interacted);
        editor.apply();
        // Stored count plus ONE equals ONE only when the stored count was zero, so a popup is
        // scheduled only on the first Done. With scene type 0 it gets three pages if the gif
        // counter is 0 and one page if it equals ONE. Otherwise no popup is sent.
        if (mCameraContext.getSceneType() == 0 && popupGifClicked == 0 && pref_txt_pick_img_interacted == PopupGuide.ONE) {
            PopupGuide.NUMBER_OF_PAGES_IN_POPUP = PopupGuide.THREE;
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DONE_POPUP, 3000);
        } else if (mCameraContext.getSceneType() == 0 && popupGifClicked == PopupGuide.ONE && pref_txt_pick_img_interacted == PopupGuide.ONE) {
            PopupGuide.NUMBER_OF_PAGES_IN_POPUP = PopupGuide.ONE;
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DONE_POPUP, 3000);
        }

    }

    private void onScanningOver(float x, float y, float width, float height) {
        Log.i(TAG, "onScanningOver, x: " + x + " y: " + y + " width: " + width + " height: " + height);
        // The rectangle from the finished animation is used only while the camera context is
        // running. The rectangle is set before pickObject so the pick uses it.
        if (mCameraContext.isRunning()) {
            mEngine.getARProcessor().setRectForMeshFromImage((int) x, (int) y, (int) width, (int) height);
            mEngine.getARProcessor().pickObject();
        }
    }

    private void selectPickingEffect(int position) {
        Log.d(TAG, "selectPickingEffect, position: " + position + " current node: " + mCurrentNode);
        if (mCurrentNode == null) {
            return;
        }
        // Positions 0 to 4 log their own number under "0054", and any other position logs an empty
        // value.
        switch (position) {
            case 0:
                SamsungAnalyticsLogUtil.sendSALog("0054", "0");
                break;

            case 1:
                SamsungAnalyticsLogUtil.sendSALog("0054", "1");
                break;

            case 2:
                SamsungAnalyticsLogUtil.sendSALog("0054", "2");
                break;

            case 3:
                SamsungAnalyticsLogUtil.sendSALog("0054", "3");
                break;

            case 4:
                SamsungAnalyticsLogUtil.sendSALog("0054", "4");
                break;

            default:
                SamsungAnalyticsLogUtil.sendSALog("0054", "");
                break;
        }
        // Position -1 maps to effect id -1. Any other position indexes PickingEffectsItems.ITEMS,
        // for example position 2 uses ITEMS.get(2)'s effect id.
        int effectId = position != -1 ? PickingEffectsItems.ITEMS.get(position).getPickingEffectId() : -1;
        mEngine.getARProcessor().setTextEffect(mCurrentNode, effectId);

    }

    private void showScanningGuide() {
        Log.d(TAG, "showScanningGuide");
        // Resets the view to scanning mode: Done is disabled, the drawing controls replace the
        // placing controls, and touch and the scan animation are switched on.
        mView.enableDoneButton(false);
        mView.showPlacingScreenControls(false);
        mView.showDrawingScreenControls(true);
        mView.enableScanningGuideTouch(true);
        mView.playObjectPickerImageVI(true);
    }
}
