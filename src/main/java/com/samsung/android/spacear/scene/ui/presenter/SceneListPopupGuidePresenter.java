/*
 * Decides when to show the scene-list popup guides and keeps a show counter in a private
 * preferences file. The constructor reads the stored counter and the touched flag, `resume` tries
 * the new-scene guide, and `pause` hides any guide on screen. While the privacy-policy preference
 * is true (true by default), neither the new-scene guide nor the pre-created-scene guide appears.
 * The received-scene guide is shown whenever requested.
 */
package com.samsung.android.spacear.scene.ui.presenter;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.scene.ui.contract.SceneListPopupGuideContract;
import com.samsung.android.spacear.scene.ui.view.SceneListPopupGuide;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SceneListPopupGuidePresenter extends AbstractPresenter<SceneListPopupGuideContract.View> implements SceneListPopupGuideContract.Presenter {
    private static final String TAG = SceneListPopupGuidePresenter.class.getSimpleName();
    private static final String PREF_POPUP_GUIDE = "pref_popup_guide";
    private static final String PREF_KEY_NEW_SCENE_TIP_COUNT = "pref_key_camera_shutter_tip_count";
    private static final String PREF_KEY_NEW_SCENE_TIP_TOUCH = "pref_key_camera_shutter_tip_touch";
    private SceneListPopupGuideContract.View mView;
    /**
     * Persisted count of new-scene attempts that passed the checks; once it reaches 3, the
     * new-scene guide stops.
     */
    private int mNewSceneTipCount;
    private boolean mIsNewSceneClicked;
    private boolean mIsNewScenePopupShown;

    public SceneListPopupGuidePresenter(Context context, SceneListPopupGuideContract.View view) {
        super(context, view);
        mView = view;
        mContext = context;

        // Load popup guide state from SharedPreferences
        mNewSceneTipCount = mContext.getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE)
                .getInt(PREF_KEY_NEW_SCENE_TIP_COUNT, 0);

        // Only read here; nothing in this class writes this flag.
        mIsNewSceneClicked = mContext.getSharedPreferences(PREF_POPUP_GUIDE, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_NEW_SCENE_TIP_TOUCH, false);

        // Per instance, so one presenter shows the new-scene guide at most once.
        mIsNewScenePopupShown = false;
        mView.setPresenter(this);
    }

    @Override
    public void resume() {
        super.resume();

        // Show popup guides as per the user state and other constraints
        launchPopUp(SceneListPopupGuide.POPUP_GUIDE_NEW_SCENE);
    }

    @Override
    public void pause() {
        super.pause();

        // Hide the popup guide if shown
        if (mView.isPopupGuideShown()) {
            mView.hideView();
        }
    }

    @Override
    public void rotateView(float degree) {
        // /NOP/
    }

    @Override
    public void launchPopUp(int flags){
        // The default of true means the guides stay suppressed until this preference is stored as
        // false.
        boolean isPolicysExist = SharedPreferencesHelper.loadPreferences(mContext, "microsoft_privacy_policy", true);
        switch (flags) {
            case SceneListPopupGuide.POPUP_GUIDE_NEW_SCENE:
                if (isPolicysExist || mIsNewSceneClicked
                        || mNewSceneTipCount == 3 || mIsNewScenePopupShown) {
                    break;
                }

                // The first qualifying attempt only raises the count from 0 to 1 without showing
                // anything. Example: count 0 stores 1 with no popup; at count 1 the guide shows
                // and 2 is stored; at count 2 it shows and 3 is stored; at 3 it is blocked.
                if (mNewSceneTipCount > 0) {
                    mIsNewScenePopupShown = true;
                    mView.showPopupGuide(SceneListPopupGuide.POPUP_GUIDE_NEW_SCENE);
                }
                SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_POPUP_GUIDE,
                        Context.MODE_PRIVATE).edit();
                // Pre-increment, so the stored value is the new count.
                editor.putInt(PREF_KEY_NEW_SCENE_TIP_COUNT, ++mNewSceneTipCount);
                editor.apply();
                break;
            case SceneListPopupGuide.POPUP_GUIDE_NEW_SCENE_RECEIVED:
                mView.showPopupGuide(SceneListPopupGuide.POPUP_GUIDE_NEW_SCENE_RECEIVED);
                break;
            case SceneListPopupGuide.POPUP_GUIDE_PRE_CREATED_SCENE:
                // The pre-created-scene guide appears only while the counter is still 0, that is,
                // before the new-scene logic has counted anything.
                if (isPolicysExist || mNewSceneTipCount > 0) {
                    break;
                } else if (mNewSceneTipCount == 0) {
                    mView.showPopupGuide(SceneListPopupGuide.POPUP_GUIDE_PRE_CREATED_SCENE);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PresenterEvents.Event event) {
        // /NOP/
    }
}
