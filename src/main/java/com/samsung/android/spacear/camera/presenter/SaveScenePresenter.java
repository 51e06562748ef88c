/*
 * Presents the save-scene screen. showView() only stores the scene id and location. The screen is
 * filled in when the SPACE_AR_SAVE_SCENE_SCREEN UI event arrives: a thumbnail path, an address
 * looked up from the location, and, in resave mode, the active scene name. Saving passes the
 * entered name to the AR processor. Going back clears that name and the recording flags and
 * returns to the main screen.
 */
package com.samsung.android.spacear.camera.presenter;

import android.location.Location;
import android.text.TextUtils;

import com.samsung.android.spacear.camera.contract.SaveSceneContract;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.scene.util.SceneFiles;
import com.samsung.android.spacear.scene.util.Util;

public class SaveScenePresenter extends AbstractPresenter<SaveSceneContract.View> implements SaveSceneContract.Presenter {
    private static final String TAG = "SaveScenePresenter";

    private String mSceneId;
    private Location mLocation;

    public SaveScenePresenter(CameraContext cameraContext, Engine engine, SaveSceneContract.View view) {
        super(cameraContext, engine, view);
    }

    @Override
    void onUIMessageEvent(PresenterEvents.Event uiEvent) {
        mUiState = uiEvent;
        switch (uiEvent) {
            case SPACE_AR_MAIN_SCREEN:
            case SPACE_AR_RECAPTURE_SCREEN:
                mView.hideKeyboard();
                mView.hideView();
                break;
            case SPACE_AR_SAVE_SCENE_SCREEN:
                mView.showVideoView();
                String locationAddress = "";
                // The address stays empty when no location was stored.
                if (mLocation != null) {
                    locationAddress = Util.getAddressValue(mContext, mLocation.getLatitude(), mLocation.getLongitude());
                }
                String thumbImagePath = SceneFiles.thumbnailImageFilePath(mContext, mSceneId, mCameraContext.getWorkingDirectory());
                if (mCameraSettings.isResaveMode()) {
                    mView.loadSceneDetails(thumbImagePath, locationAddress, mCameraContext.getActiveSceneName());
                } else {
                    mView.loadSceneDetails(thumbImagePath, locationAddress);
                }
                mView.showView();
                break;
            default:
                break;
        }
    }

    @Override
    void onNormalMessageEvent(PresenterEvents.Event normalEvent) {

    }

    @Override
    public void pause() {
        // Arguments of 0 turn off the activity transition animation. The keyboard is hidden before
        // the base pause runs.
        mCameraContext.getActivity().overridePendingTransition(0, 0);
        mView.hideKeyboard();
        super.pause();
    }

    @Override
    public void handleSaveSceneClicked(String sceneName) {
        // A click is ignored until showView() has supplied a non-empty scene id.
        if (!TextUtils.isEmpty(mSceneId)) {
            mView.hideKeyboard();
            mEngine.getARProcessor().setSceneName(sceneName);
            mEngine.getARProcessor().checkSaveReady();
        }
    }

    /**
     * Stores state for the next SPACE_AR_SAVE_SCENE_SCREEN event. It does not make anything
     * visible by itself.
     */
    public void showView(String sceneId, Location location) {
        mSceneId = sceneId;
        mLocation = location;
    }

    @Override
    public boolean onBackKey() {
        // The back key is consumed only while the save view is visible.
        if (mView.isVisible()) {
            handleBackButtonPressed();
            return true;
        }
        return false;
    }

    /**
     * Clearing the scene name and both recording flags resets the engine before the main-screen
     * event is posted.
     */
    @Override
    public void handleBackButtonPressed() {
        mEngine.getARProcessor().setSceneName(null);
        mView.hideView();
        mEngine.setIsRecaptureRecording(false);
        mEngine.setIsScenePreviewRecording(false);
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_MAIN_SCREEN);
    }

    @Override
    public void handleRecaptureButton() {
    }

}
