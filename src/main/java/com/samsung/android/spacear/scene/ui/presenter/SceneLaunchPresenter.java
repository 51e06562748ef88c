/*
 * Backs the scene launch screen. The constructor reads the scene id, location, coordinates and
 * remaining days from the launching Intent, and it disables the view's map icon when the
 * coordinates are 0,0 or no days remain. Renaming loads the scene from the Koin-provided
 * SceneRepository, sets the new name and writes the scene back. On success it then broadcasts a
 * scene-list refresh on the main thread and flags the activity as renamed. Rename subscriptions
 * are held in a CompositeDisposable that is cleared on pause, so a rename still running at that
 * point is disposed and its success steps do not run.
 */
package com.samsung.android.spacear.scene.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.repository.SceneRepository;
import com.samsung.android.spacear.scene.SceneLaunchActivity;
import com.samsung.android.spacear.scene.ui.contract.SceneLaunchContract;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.koin.java.KoinJavaComponent;

public class SceneLaunchPresenter extends AbstractPresenter<SceneLaunchContract.View>
        implements SceneLaunchContract.Presenter {

    private static final String TAG = "SceneLaunchPresenter";
    private final SceneRepository sceneRepository = KoinJavaComponent.get(SceneRepository.class);
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private final MutableLiveData<Boolean> shareSupported = new MutableLiveData<>();
    private String mSceneId;
    private String mSceneLocation;

    /**
     * The view must accept enableMapIcon calls during construction, because initIntentContent may
     * call it before the constructor returns.
     */
    public SceneLaunchPresenter(Context context, SceneLaunchContract.View view, Intent intent) {
        super(context, view);
        initIntentContent(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PresenterEvents.Event event) {
    }

    @Override
    public void pause() {
        super.pause();
        // clear disposes the current subscriptions but keeps the container usable, so renames made
        // after a later resume are still tracked.
        subscriptions.clear();
    }

    @Override
    public void destroy() {
        super.destroy();
        this.mView.unRegisterLayoutListener();
    }

    @Override
    public void rotateView(float degree) {

    }

    @Override
    public String getSceneId() {
        return mSceneId;
    }

    @Override
    public String getSceneLocation() {
        return mSceneLocation;
    }

    @Override
    public boolean isEditNameVisible() {
        // Hides the name editor when it is open and reports whether it was open. An open editor
        // gives true and ends up hidden; a closed one gives false and is left as it is.
        if (mView.getEditNameVisibility()) {
            mView.setEditNameVisibility(false);
            return true;
        }
        return false;
    }

    @Override
    public void onLaunchSceneClicked() {
        ((SceneLaunchActivity) mContext).onLaunchSceneLoading();
    }

    @Override
    public void updateSceneName(String updatedName) {
        Log.v(TAG, "Updated scene name" + updatedName);

        // setName changes the scene object emitted by getSceneSingle before updateScene saves it.
        // A failure in either step reaches the error consumer below.
        Completable operation = sceneRepository.getSceneSingle(mSceneId)
                .flatMapCompletable(scene -> {
                    scene.setName(updatedName);
                    return sceneRepository.updateScene(scene);
                });

        // Only the result callbacks are moved to the main thread, because they touch the activity.
        subscriptions.add(operation.observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
                    Log.v(TAG, "saveSceneAtDb: updated scene " + mSceneId + " successfully");
                    // The broadcast lets receivers of this refresh action reload their scene lists
                    // with the new name.
                    ArLocalBroadcastManager.send(mContext, new Intent("camera.action.ACTION_REFRESH_SCENE_LIST"));
                    ((SceneLaunchActivity) mContext).setIsSceneRenamed(true);
                }, e -> Log.e(TAG, "saveSceneAtDb: failed to save scene", e)
        ));

    }

    public LiveData<Boolean> isShareSupported() {
        return shareSupported;
    }

    private void initIntentContent(Intent intent) {
        mSceneLocation = intent.getStringExtra("sceneLocation");
        mSceneId = intent.getStringExtra("sceneID");

        // Missing extras default to 0, so an intent without coordinates counts as 0,0. Both values
        // must be exactly zero: latitude 0 with longitude 12.3 passes this check.
        if (intent.getDoubleExtra("latitude", 0.0) == 0d
                && intent.getDoubleExtra("longitude", 0.0) == 0d) {
            mView.enableMapIcon(false);
        }

        // A missing remainingDays defaults to 0 and, like any negative value, disables the icon.
        // The two checks are independent, so either one alone disables it.
        if (intent.getLongExtra("remainingDays", 0) <= 0) {
            mView.enableMapIcon(false);
        }
    }

}
