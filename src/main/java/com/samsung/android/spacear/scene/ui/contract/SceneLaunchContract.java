/*
 * Contract for the scene launch screen: the presenter exposes the scene's id and location,
 * launches the scene and renames it, while the view toggles its map icon and name editor.
 */
package com.samsung.android.spacear.scene.ui.contract;

public interface SceneLaunchContract {
    interface View extends BaseContract.BaseView<SceneLaunchContract.Presenter> {
        void enableMapIcon(boolean enable);

        boolean getEditNameVisibility();

        void setEditNameVisibility(boolean visible);

        void registerLayoutListener();

        void unRegisterLayoutListener();
    }

    interface Presenter extends BaseContract.BasePresenter {
        String getSceneId();

        String getSceneLocation();

        boolean isEditNameVisible();

        void onLaunchSceneClicked();

        void updateSceneName(String updatedName);

    }
}
