/*
 * Decides when to show one-time guide popups (shutter, save scene, text extrusion, pagination and
 * the two video tips) and records in the shared preferences file PREF_POPUP_GUIDE which ones have
 * been shown, so they do not repeat after the app restarts. Bus events, preview-start callbacks
 * and scene-object counts trigger launchPopUp, either directly or through PopupGuideHandler after
 * a 5000 ms delay. The handler reaches the presenter through the static mReference, which the
 * constructor sets and stop clears. On pause, stopHandlerMessage turns each pending delayed tip
 * into an "active" flag, and on resume startHandlerMessage posts it again with a fresh delay.
 */
package com.samsung.android.spacear.camera.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.spacear.camera.contract.PopupGuideContract;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.ui.view.PopupGuide;

public class PopupGuidePresenter extends AbstractPresenter<PopupGuideContract.View>
        implements PopupGuideContract.Presenter, CameraSettings.CameraSettingChangedListener, Engine.PreviewEventListener {
    private static final String TAG = PopupGuidePresenter.class.getSimpleName();

    private static final String PREF_KEY_CAMERA_SHUTTER_TIP = "pref_key_camera_shutter_tip";
    private static final String PREF_KEY_NEW_SCENE_TIP_TOUCH = "pref_key_camera_shutter_tip_touch";
    private static final String PREF_KEY_PAGINATION_POPUP = "pref_key_camera_long_press";
    private static final String PREF_KEY_CAMERA_SAVE_SCENE_TIP = "pref_key_camera_save_scene_tip";
    private static final String PREF_KEY_TIP_TEXT_VIDEO = "pref_key_camera_tip_text_video";
    private static final String PREF_KEY_TIP_PICK_VIDEO = "pref_key_camera_tip_pick_video";
    /**
     * Name of the private preferences file that every read and write of a tip flag or counter in
     * this class goes through.
     */
    public static final String PREF_POPUP_GUIDE = "pref_popup_guide";
    public static final String PREF_GIF_CLICKED = "pref_gif_clicked";
    public static final String PREF_TXT_PICK_IMG_CLICKED = "pref_txt_pick_img_clicked";

    /**
     * Set by setActiveTip when a delayed shutter message was pending at pause time. Cleared by
     * startHandlerMessage when it posts that message again.
     */
    private boolean mShutterActive;
    /**
     * Same role as mShutterActive, but for the delayed pagination tip.
     */
    private boolean mPaginationActive;
    /**
     * Loaded from preferences with a default of true, so a fresh install gets the shutter tip. It
     * turns false once the tip is shown.
     */
    private boolean mIsFirstLaunchShutterPopup;
    /**
     * Mirrors PREF_KEY_TIP_TEXT_VIDEO; it is also pushed to the camera context together with the
     * pick flag.
     */
    private boolean mIsFirstTextLaunch;
    private boolean mIsFirstPickLaunch;
    /**
     * True until the pagination tip is shown. EVENT_DONE_POPUP sets it true again, which allows
     * one more showing.
     */
    private boolean mPaginationPopup;
    private PopupGuideHandler mHandler;
    private PopupGuideContract.View mView;
    /**
     * Static so the static handler can reach the current instance. The constructor sets it, and
     * stop sets it back to null.
     */
    public static PopupGuidePresenter mReference;

    // MAX 2 times
    private int mSaveSceneTipCount;
    // save scene tip is shown at most once per presenter instance
    private boolean mIsSaveScenePopupShown;

    /**
     * Reads every persisted flag with a "not yet shown" default (true, or 0 for the counter) and
     * registers itself with the view. It then tells the camera context which video tips are still
     * pending. The handler is created last, so no delayed tip can be posted before that point.
     */
    public PopupGuidePresenter(CameraContext cameraContext,
                               Engine engine, PopupGuideContract.View view) {
        super(cameraContext, engine, view);
        mView = view;
        mIsFirstLaunchShutterPopup = mCameraContext.getContext()
                .getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_CAMERA_SHUTTER_TIP, true /* default value */);
        mSaveSceneTipCount = mCameraContext.getContext()
                .getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE)
                .getInt(PREF_KEY_CAMERA_SAVE_SCENE_TIP, 0 /* default value */);
        mIsSaveScenePopupShown = false;
        // This key is rewritten as true on every construction. apply() stores it asynchronously,
        // so the constructor does not block on disk.
        SharedPreferences.Editor editor = mCameraContext.getContext()
                .getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_KEY_NEW_SCENE_TIP_TOUCH, true);
        editor.apply();
        view.setPresenter(this);

        mIsFirstTextLaunch = mCameraContext.getContext()
                .getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_TIP_TEXT_VIDEO, true /* default value */);
        mIsFirstPickLaunch = mCameraContext.getContext()
                .getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_TIP_PICK_VIDEO, true /* default value */);
        mPaginationPopup = mCameraContext.getContext()
                .getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_PAGINATION_POPUP, true /* default value */);

        // The camera context gets both video tip flags at once. Each later update must pass the
        // other flag's current value, so one tip does not reset the other.
        mCameraContext.setVideoTipPreference(mIsFirstTextLaunch, mIsFirstPickLaunch);
        mReference = this;

        // The no-argument Handler is bound to the looper of the thread that constructs the
        // presenter, so delayed tips run on that thread.
        mHandler = new PopupGuideHandler();
    }

    /**
     * A static nested class keeps no implicit reference to the presenter; it looks the presenter
     * up through mReference when a message arrives. msg.what is a popup id, and only the shutter
     * and pagination ids lead to a popup. Any other id is just logged.
     */
    private static class PopupGuideHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final int result = msg.what;
            Log.d(TAG, "Handler result: " + result);

            // The presenter may already be stopped when a delayed message arrives
            if (result == PopupGuide.POPUP_GUIDE_SHUTTER && mReference != null) {
                mReference.launchPopUp(PopupGuide.POPUP_GUIDE_SHUTTER);
            } else if (result == PopupGuide.POPUP_GUIDE_PAGINATION && mReference != null) {
                mReference.launchPopUp(PopupGuide.POPUP_GUIDE_PAGINATION);
            }
        }
    }

    /**
     * Each video tip case clears its in-memory flag first, then announces that a tip is visible,
     * shows it, and updates the camera context and preferences. Example: EVENT_VIDEO_TIP_TEXT
     * while the pick tip is still pending calls setVideoTipPreference(false, true).
     */
    @Override
    public void onNormalMessageEvent(PresenterEvents.Event event) {
        switch (event) {
            case EVENT_VIDEO_TIP_TEXT:
                mIsFirstTextLaunch = false;
                PresenterEvents.post(PresenterEvents.Event.EVENT_POPUP_TIP_VISIBLE);
                PopupGuidePresenter.this.mView.showVideoTip(CameraSettings.TOOL_TYPE_TEXT);
                mCameraContext.setVideoTipPreference(false, mIsFirstPickLaunch);
                SharedPreferences.Editor editor1 = mCameraContext.
                        getContext().getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE).edit();
                editor1.putBoolean(PREF_KEY_TIP_TEXT_VIDEO, false);
                editor1.apply();
                break;

            case EVENT_VIDEO_TIP_PICK:
                mIsFirstPickLaunch = false;
                PresenterEvents.post(PresenterEvents.Event.EVENT_POPUP_TIP_VISIBLE);
                PopupGuidePresenter.this.mView.showVideoTip(CameraSettings.TOOL_TYPE_PICK);
                mCameraContext.setVideoTipPreference(mIsFirstTextLaunch, false);
                SharedPreferences.Editor editor2 = mCameraContext.
                        getContext().getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE).edit();
                editor2.putBoolean(PREF_KEY_TIP_PICK_VIDEO, false);
                editor2.apply();
                break;

            // Any touch on the preview dismisses whichever guide popup is currently shown.
            case EVENT_PREVIEW_TOUCH:
                mView.hidePopupGuide();
                break;

            case EVENT_TEXT_EXTRUSION:
                launchPopUp(PopupGuide.POPUP_GUIDE_TEXT_EXTRUSION);
                break;
            // Re-arms the pagination tip even if preferences record it as shown. launchPopUp then
            // shows it, and clears and persists the flag again.
            case EVENT_DONE_POPUP:
                mPaginationPopup = true;
                launchPopUp(PopupGuide.POPUP_GUIDE_PAGINATION);
                break;
        }
    }

    @Override
    public void onUIMessageEvent(PresenterEvents.Event event) {
        switch (event) {
            // Placing an object is the moment the object count can cross the thresholds checked in
            // checkPopUpCondition.
            case SPACE_AR_PLACED_SCREEN:
                checkPopUpCondition();
                break;
        }
    }

    /**
     * The back key is consumed only to close an open guide. Otherwise it returns false, so other
     * handlers can process the key.
     */
    @Override
    public boolean onBackKey() {
        if (mView.isPopupGuideShown()) {
            mView.hidePopupGuide();
            return true;
        }
        return false;
    }

    @Override
    public void onCameraSettingChanged(CameraSettings.Key key, int value) {
        Log.v(TAG, "onCameraSettingChanged : key = " + key.name() + ", value = " + value);
    }

    /**
     * The two checks are independent, so one call can both queue the shutter tip and show the save
     * scene tip. The shutter tip needs more than PopupGuide.ONE objects, a pending first-launch
     * flag and scene type 0; it then appears after 5000 ms. The save scene tip needs more than
     * PopupGuide.TWO objects and is shown at once, subject to the limits in launchPopUp.
     */
    @Override
    public void checkPopUpCondition() {
        int sceneObjectCount = mEngine.getARProcessor().getSceneObjectCount(null);
        if (sceneObjectCount > PopupGuide.ONE
                && mIsFirstLaunchShutterPopup
                && mCameraContext.getSceneType() == 0) {
            mHandler.sendEmptyMessageDelayed(PopupGuide.POPUP_GUIDE_SHUTTER, 5000);
        }
        if (sceneObjectCount > PopupGuide.TWO) {
            launchPopUp(PopupGuide.POPUP_GUIDE_SAVE_SCENE);
        }
    }

    @Override
    public boolean getActiveTip(int type) {
        boolean result = false;
        if (type == PopupGuide.POPUP_GUIDE_SHUTTER) {
            result = mShutterActive;
        }
        if (type == PopupGuide.POPUP_GUIDE_PAGINATION) {
            result = mPaginationActive;
        }
        return result;
    }

    @Override
    public void handleCancelVideoView(final int type) {
        mCameraSettings.setDrawingToolType(type);
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_DRAWER_SCREEN);
    }

    @Override
    public void launchPopUp(int id) {

        switch (id) {
            case PopupGuide.POPUP_GUIDE_SHUTTER:
                // 1st Time Only for Initial Screen
                mIsFirstLaunchShutterPopup = false;
                mView.showPopupGuide(PopupGuide.POPUP_GUIDE_SHUTTER);
                SharedPreferences.Editor editor = mCameraContext.
                        getContext().getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE).edit();
                editor.putBoolean(PREF_KEY_CAMERA_SHUTTER_TIP, false);
                editor.apply();
                break;

            case PopupGuide.POPUP_GUIDE_SAVE_SCENE:
                if (!mIsSaveScenePopupShown && mSaveSceneTipCount != 2) {
                    mSaveSceneTipCount++;
                    mIsSaveScenePopupShown = true;
                    mView.showPopupGuide(PopupGuide.POPUP_GUIDE_SAVE_SCENE);
                    SharedPreferences.Editor editor1 = mCameraContext
                            .getContext().getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE).edit();
                    editor1.putInt(PREF_KEY_CAMERA_SAVE_SCENE_TIP, mSaveSceneTipCount);
                    editor1.apply();
                }
                break;

            case PopupGuide.POPUP_GUIDE_TEXT_EXTRUSION:
                // EXTRUSION
                PresenterEvents.post(PresenterEvents.Event.EVENT_POPUP_TIP_VISIBLE);
                PopupGuidePresenter.this.mView.showPopupGuide(PopupGuide.POPUP_GUIDE_TEXT_EXTRUSION);
                break;

            case PopupGuide.POPUP_GUIDE_PAGINATION:
                if (mPaginationPopup) {
                    PresenterEvents.post(PresenterEvents.Event.EVENT_POPUP_TIP_VISIBLE);
                    PopupGuidePresenter.this.mView.showPopupGuide(PopupGuide.POPUP_GUIDE_PAGINATION);
                    // Shown only once
                    mPaginationPopup = false;
                    SharedPreferences.Editor editor1 = mCameraContext.
                            getContext().getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE).edit();
                    editor1.putBoolean(PREF_KEY_PAGINATION_POPUP, false);
                    editor1.apply();
                }
                break;
        }
    }

    @Override
    public void handlePopupGuideCloseButtonClicked() {
        Log.d(TAG, "handlePopupGuideCloseButtonClicked");

        mView.hidePopupGuide();
    }

    @Override
    public void handlePopupGuideOutsideTouch() {
        Log.d(TAG, "handlePopupGuideOutsideTouch");

        mView.hidePopupGuide();
    }

    @Override
    public void onStartPreviewCompleted() {
        if (mCameraContext.getSceneType() == 1) {
            if (mIsFirstLaunchShutterPopup) {
                launchPopUp(PopupGuide.POPUP_GUIDE_SHUTTER);
            }
            mHandler.sendEmptyMessageDelayed(PopupGuide.POPUP_GUIDE_PAGINATION, 5000);
        }
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void resume() {
        super.resume();
        mView.resumeHandlers();
        startHandlerMessage();
        mEngine.registerPreviewEventListener(this);
    }

    @Override
    public void pause() {
        super.pause();
        mView.hideVideoTip();
        mView.pauseHandlers();
        stopHandlerMessage();
        mEngine.unregisterPreviewEventListener(this);
    }

    @Override
    public void stop() {
        // mReference is cleared here and not in pause. Tips posted again on resume can still reach
        // this presenter, and messages that arrive after stop are dropped by the handler's null
        // checks.
        super.stop();
        if (mReference != null) {
            mReference = null;
        }

    }

    @Override
    public void setActiveTip(int type) {
        if (type == PopupGuide.POPUP_GUIDE_SHUTTER) {
            mShutterActive = true;
        }
        if (type == PopupGuide.POPUP_GUIDE_PAGINATION) {
            mPaginationActive = true;
        }
    }


    @Override
    public void broadcastPopupTipInvisible() {
        PresenterEvents.post(PresenterEvents.Event.EVENT_POPUP_TIP_INVISIBLE);
    }

    /**
     * Each flag is cleared before its message is posted, so a second resume without a pause in
     * between does not post it twice. The full 5000 ms delay starts over. Example: a tip paused 2
     * s into its wait appears 5 s after resume.
     */
    private void startHandlerMessage() {
        if (getActiveTip(PopupGuide.POPUP_GUIDE_SHUTTER)) {
            mShutterActive = false;
            mHandler.sendEmptyMessageDelayed(PopupGuide.POPUP_GUIDE_SHUTTER, 5000);
        }
        if (getActiveTip(PopupGuide.POPUP_GUIDE_PAGINATION)) {
            mPaginationActive = false;
            mHandler.sendEmptyMessageDelayed(PopupGuide.POPUP_GUIDE_PAGINATION, 5000);
        }

    }

    /**
     * The hasMessages check means a flag is set only when a message was really pending, so tips
     * that never got queued are not added on resume.
     */
    private void stopHandlerMessage() {
        if (mHandler.hasMessages(PopupGuide.POPUP_GUIDE_SHUTTER)) {
            setActiveTip(PopupGuide.POPUP_GUIDE_SHUTTER);
            mHandler.removeMessages(PopupGuide.POPUP_GUIDE_SHUTTER);
        }

        if (mHandler.hasMessages(PopupGuide.POPUP_GUIDE_PAGINATION)) {
            setActiveTip(PopupGuide.POPUP_GUIDE_PAGINATION);
            mHandler.removeMessages(PopupGuide.POPUP_GUIDE_PAGINATION);
        }
    }
}
