/*
 * Runs the GIF sticker drawer: it loads sticker lists, places a chosen sticker into the AR scene,
 * drives the view's undo, redo and Done buttons, and moves between screens by posting
 * PresenterEvents. resume registers the setting listener, the local broadcast receiver and the
 * undo/redo listener, and pause removes them again. Sticker results arrive as local broadcasts
 * after loadPlugInGifStickers is called. Screen events arrive through onUIMessageEvent. The first
 * Done in a new scene schedules a delayed guide popup on a Handler, and that popup survives a
 * pause by being re-posted on resume.
 */
package com.samsung.android.spacear.camera.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.spacear.camera.contract.GifDrawerContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.GifEventListener;
import com.samsung.android.spacear.camera.plugin.PlugInGifStickerStorage;
import com.samsung.android.spacear.camera.ui.view.PopupGuide;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.common.util.Util;

import java.util.List;

public class GifDrawerPresenter extends AbstractPresenter<GifDrawerContract.View> implements
        GifDrawerContract.Presenter, CameraSettings.CameraSettingChangedListener,
        ARProcessor.UndoRedoStateListener {
    private static final String TAG = GifDrawerPresenter.class.getSimpleName();
    /**
     * Key of the undo/redo stack used by this drawer; the undo and redo calls pass it, and
     * onUndoRedoStateUpdated ignores updates for any other stack.
     */
    public static final String GIPHY_UNDO_REDO_STACK = "GIPHY_UNDO_REDO_STACK";
    /**
     * Last undo/redo availability reported for this drawer's stack, cleared to false on pause.
     */
    private boolean mUndo = false;
    private boolean mRedo = false;
    private static final int MESSAGE_SHOW_DONE_POPUP = 101;
    /**
     * Set by stopHandler when a pending popup message was dropped at pause, so that startHandler
     * can post it again on resume.
     */
    private boolean mDonePopupActive;

    /**
     * Receives local broadcasts between resume and pause; success reloads the sticker list from
     * storage into the view, and failure shows the network error dialog.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive [" + action + "]");
            if ("camera.action.ACTION_REFRESH_GIF_STICKERS".equals(action)) {
                List<PlugInGifStickerStorage.GifContentItem> contentItems =
                        PlugInGifStickerStorage.getGifStickerItems();
                mView.refreshGifItems(contentItems);
            } else if (ArLocalBroadcastManager.ACTION_REFRESH_GIF_STICKERS_FAILURE.equals(action)) {
                // Neither GIF server answered.
                mCameraContext.showCameraDialog(CameraContext.DialogId.GIF_NETWORK_ERROR_DLG);
            }
        }
    };

    private GifDrawerHandler mHandler;

    public GifDrawerPresenter(CameraContext cameraContext, Engine engine,
                              GifDrawerContract.View view) {
        super(cameraContext, engine, view);
        // The no-argument Handler constructor binds to the Looper of the thread that builds the
        // presenter, so popup messages are handled on that thread.
        mHandler = new GifDrawerHandler();
    }

    @Override
    public void downloadGifSticker(String gifUrl, String previewUrl, GifEventListener.GifDownloadCallback callback) {
        mCameraContext.loadSingleGifSticker(gifUrl, previewUrl, callback);
    }

    @Override
    public void handleCancelButtonClicked() {
        Log.d(TAG, "handleCancelButtonClicked");
        // Drops the object still being placed, then deactivates the drawer's undo stack so that
        // later undo/redo state no longer targets it.
        mEngine.getARProcessor().cancelPlacing();
        mEngine.getARProcessor().setActiveUndoRedoStack(null, false);
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_MAIN_SCREEN);
    }

    @Override
    public void handleDoneButtonClicked() {
        Log.d(TAG, "handleDoneButtonClicked");
        // Updates the popup-guide counter before the stack is released and the placed screen is
        // posted.
        handleInteractionTipOnDone();
        mEngine.getARProcessor().setActiveUndoRedoStack(null, false);
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACED_SCREEN);
    }

    @Override
    public void handleRedoButtonClicked() {
        mEngine.getARProcessor().redo(GIPHY_UNDO_REDO_STACK);
    }

    @Override
    public void handleUndoButtonClicked() {
        mEngine.getARProcessor().undo(GIPHY_UNDO_REDO_STACK);
    }

    @Override
    public void loadGifStickers(String searchText) {
        mCameraContext.loadPlugInGifStickers(searchText);
    }

    @Override
    public boolean onBackKey() {
        // drawing tool type 7: GIF drawer
        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_GIF) {
            Log.d(TAG, "onBackKey");
            mView.onBackKey(); //do it before we clear scene
            // Cancel runs the same steps as the on-screen Cancel button, and returning true marks
            // the back key as handled.
            handleCancelButtonClicked();
            return true;
        }
        return false;
    }

    @Override
    public void onCameraSettingChanged(CameraSettings.Key key, int value) {
        if (key.equals(CameraSettings.Key.DRAWING_TOOL_TYPE)) {
            // Only a change of the drawing tool type to value 7 starts a load: the loading guide
            // is shown and stickers are requested with an empty search text; every other key or
            // value is ignored.
            if (value == 7) {
                mView.showGifLoadingGuide(true);
                mCameraContext.loadPlugInGifStickers("");
            }
        }
    }

    @Override
    public void onGifAgree(boolean isAgreed) {
        // On agreement, the drawer screen event is posted first, so onUIMessageEvent sets up the
        // view, and then the loading guide and an empty-text search follow; on refusal, control
        // returns to the placed screen.
        if(isAgreed) {
            PresenterEvents.post(PresenterEvents.Event.SPACE_AR_DRAWER_SCREEN);
            mView.showGifLoadingGuide(true);
            mCameraContext.loadPlugInGifStickers("");
        } else {
            PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACED_SCREEN);
        }
    }

    @Override
    public void onGifDownloaded(int index) {
        Log.d(TAG, "onGifDownloaded, gifId : " + index);
        mCameraContext.sendGiphyAnalyticsLog(index, "SEEN");

    }

    @Override
    public void onGifStickerSelected(int index) {
        // The package at the index supplies the URL, parent directory and file name; the last two
        // arguments are a quarter of the preview height and half its width, e.g. 500 and 540 for a
        // 2000 by 1080 preview.
        mEngine.getARProcessor().addImage(PlugInGifStickerStorage.getGifStickerPackage(index).mGifUrl, "",
                PlugInGifStickerStorage.getGifStickerPackage(index).mGifParentDir, PlugInGifStickerStorage.getGifStickerPackage(index).mGifName,
                mCameraContext.getPreviewLayoutRect().height() / 4.0F,
                mCameraContext.getPreviewLayoutRect().width() / 2.0F);
        mCameraContext.sendGiphyAnalyticsLog(index, "CLICK");
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACING_SCREEN);
    }

    @Override
    void onNormalMessageEvent(PresenterEvents.Event event) {

    }

    @Override
    void onUIMessageEvent(PresenterEvents.Event event) {
        switch (event) {
            // Opening the drawer goes through a network check first, then the analytics log, then
            // the privacy policy check; either failure shows a dialog and leaves the view
            // unchanged.
            case SPACE_AR_DRAWER_SCREEN:
                if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_GIF) {
                    if (!Util.isNetworkAvailable(mContext.getApplicationContext())) {
                        mCameraContext.showCameraDialog(CameraContext.DialogId.GIF_NETWORK_ERROR_DLG);
                        break;
                    }
                    if (!mCameraContext.isSceneLoading()) {
                        SamsungAnalyticsLogUtil.sendSALog("0014");
                    } else {
                        SamsungAnalyticsLogUtil.sendSALog("0114");
                    }
                    if (mCameraSettings.getGifPrivacyPolicySetting() == CameraSettings.GIF_PRIVACY_POLICY_SETTING_OFF) {
                        mCameraContext.showCameraDialog(CameraContext.DialogId.GIF_PRIVACY_POLICY_SETTING_DLG);
                        break;
                    }
                    // Once both checks pass, the scene anchor type and continuous hit test are
                    // set, Done stays disabled until something is placed, and this drawer's undo
                    // stack becomes the active one.
                    mEngine.getARProcessor().setSceneAnchorType(8);
                    mEngine.getARProcessor().enableContinuousHitTest(0.3f, 0.5f, true);
                    mView.enableDoneButton(false);
                    mView.showView();
                    mEngine.getARProcessor().setActiveUndoRedoStack(GIPHY_UNDO_REDO_STACK, false);
                } else {
                    mView.hideView();
                }
                break;
            case SPACE_AR_PLACING_SCREEN :
                // A sticker is being placed, so Done becomes available.
                mView.enableDoneButton(true);
                break;
            case SPACE_AR_REEDIT_SCREEN:
            case SPACE_AR_FLOATING_SCREEN:
                break;
            // Any other screen hides the drawer, while re-edit and floating screens leave it as it
            // is.
            default:
                mView.hideView();
                break;
        }
    }

    /**
     * Counts Done presses in the GIF drawer in shared preferences and schedules the guide after
     * the first one. Example: stored "pref_gif_clicked" 0 gives gifCount PopupGuide.ONE; with no
     * import Done recorded and scene type 0, the guide is set to PopupGuide.TWO pages and shown
     * after 3000 ms. A later press stores a higher count, so the equality test fails and no popup
     * is scheduled.
     */
    private void handleInteractionTipOnDone() {
        int gifCount = mCameraContext.getContext().getSharedPreferences("pref_popup_guide", Context.MODE_PRIVATE).getInt("pref_gif_clicked", 0);
        gifCount = PopupGuide.ONE + gifCount;
        int pickImageCount = mCameraContext.getContext().getSharedPreferences("pref_popup_guide", Context.MODE_PRIVATE).getInt("pref_txt_pick_img_clicked", 0);
        SharedPreferences.Editor editor = mCameraContext.getContext().getSharedPreferences("pref_popup_guide", Context.MODE_PRIVATE).edit();
        editor.putInt("pref_gif_clicked", gifCount);
        editor.apply();
        if (mCameraContext.getSceneType() == 0 &&
                gifCount == PopupGuide.ONE && pickImageCount == 0) {
            // NUMBER_OF_PAGES_IN_POPUP is a static field on PopupGuide, so this value is shared
            // with the import presenter, which sets it too.
            PopupGuide.NUMBER_OF_PAGES_IN_POPUP = PopupGuide.TWO;
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DONE_POPUP, 3000);
        }
    }

    @Override
    public void onSceneCleared() {

    }

    @Override
    public void onSingleObjectDeleted() {

    }

    @Override
    public void onUndoRedoStateUpdated(boolean canUndo, boolean canRedo, String stackID) {
        Log.d(TAG, "onUndoRedoStateUpdated undo : ".concat(String.valueOf(canUndo)).concat(" redo : ").concat(String.valueOf(canRedo))
                + ", stackId: " + stackID);

        // Other drawers share the ARProcessor listener list, so updates for their stacks are
        // skipped here.
        if (!stackID.equals(GIPHY_UNDO_REDO_STACK)) return;

        mUndo = canUndo;
        mRedo = canRedo;
        updateViewVisibility();
        mView.setUndoButtonEnabled(mUndo);
        // Done follows undo availability: it is enabled only while the stack holds an action that
        // can be undone.
        mView.enableDoneButton(canUndo);
        mView.setRedoButtonEnabled(mRedo);
    }

    @Override
    public void pause() {
        super.pause();
        // The popup is parked before the listeners go, and the flags are reset, so a stale
        // undo/redo state cannot show after resume.
        stopHandler();
        mCameraSettings.unregisterCameraSettingChangedListener(CameraSettings.Key.DRAWING_TOOL_TYPE, this);
        ArLocalBroadcastManager.unregister(mContext, mLocalBroadcastReceiver);
        mEngine.getARProcessor().unRegisterUndoRedoStateListener(this);
        mUndo = false;
        mRedo = false;
    }

    @Override
    public void resume() {
        super.resume();
        // A popup that was dropped at pause is posted again with the full 3000 ms delay, not the
        // time that was left.
        startHandler();
        mCameraSettings.registerCameraSettingChangedListener(CameraSettings.Key.DRAWING_TOOL_TYPE, this);
        IntentFilter filter = new IntentFilter("camera.action.ACTION_REFRESH_GIF_STICKERS");
        filter.addAction(ArLocalBroadcastManager.ACTION_REFRESH_GIF_STICKERS_FAILURE);
        ArLocalBroadcastManager.register(mContext, mLocalBroadcastReceiver, filter);
        mEngine.getARProcessor().registerUndoRedoStateListener(this);
        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_GIF) {
            // If the GIF tool is still selected when resuming, the same network check and privacy
            // check as on opening are applied again; the view is hidden only on network loss.
            if (!Util.isNetworkAvailable(mCameraContext.getContext())) {
                if (mView != null) {
                    mView.hideView();
                }
                mCameraContext.showCameraDialog(CameraContext.DialogId.GIF_NETWORK_ERROR_DLG);
            }
            if (Util.isNetworkAvailable(mCameraContext.getContext()) &&
                    mCameraSettings.getGifPrivacyPolicySetting() == CameraSettings.GIF_PRIVACY_POLICY_SETTING_OFF) {
                mCameraContext.showCameraDialog(CameraContext.DialogId.GIF_PRIVACY_POLICY_SETTING_DLG);
            }
        }
    }
    /**
     * Posts the parked popup once and clears the flag, so a second resume does not post it again.
     */
    public void startHandler() {
        if (mDonePopupActive) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DONE_POPUP, 3000);
            mDonePopupActive = false;
        }
    }

    public void stopHandler() {
        // Only a message that is still queued counts as pending; a popup that has already fired is
        // not re-posted.
        if (mHandler.hasMessages(MESSAGE_SHOW_DONE_POPUP)) {
            mDonePopupActive = true;
            mHandler.removeMessages(MESSAGE_SHOW_DONE_POPUP);
        }
    }

    /**
     * The undo/redo layout is shown only while the GIF tool is selected and at least one of undo
     * or redo is possible.
     */
    private void updateViewVisibility() {
        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_GIF &&
                (mUndo || mRedo)) {
            mView.showUndoRedoLayout(true);
        } else {
            mView.showUndoRedoLayout(false);
        }
    }

    /**
     * Static nested class, so it holds no reference to the presenter; it only turns the popup
     * message into an EVENT_DONE_POPUP post.
     */
    private static class GifDrawerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int action = msg.what;
            Log.d(TAG, "Handler result: " + action);
            if (action == MESSAGE_SHOW_DONE_POPUP) {
                PresenterEvents.post(PresenterEvents.Event.EVENT_DONE_POPUP);
            }
        }
    }
}
