/*
 * Contract for the scene list screen. The presenter loads, orders and deletes SceneItem lists and
 * opens a scene with transition options and a download flag. The view receives loaded lists and
 * lists after deletion, and it drives the bottom sheet, search filter, tabs, delete selection and
 * progress bar. Sign-in completion is exposed as LiveData so the view can observe it instead of
 * polling.
 */
package com.samsung.android.spacear.scene.ui.contract;

import androidx.core.app.ActivityOptionsCompat;
import androidx.lifecycle.LiveData;

import com.samsung.android.spacear.scene.data.SceneItem;

import java.util.List;

public interface SceneListContract {
    interface View extends BaseContract.BaseView<Presenter> {

        void onMySceneListDone(List<SceneItem> sceneItems);

        void onSceneItemDeleted(List<SceneItem> sceneItems);

        void bottomSheetState(int state);

        void bottomSheetSlide(float offset);

        void filterScenes(String query);

        boolean selectAllForDelete();

        void sceneTabSwitch(int tabCount);

        void onDeleteSceneClicked();

        void setProgressBarVisible(boolean show);

        void setSceneTitle(String title);

        int getDeleteSelectCount();

        int getSortType();
    }

    interface Presenter extends BaseContract.BasePresenter {
        void onSceneItemClicked(SceneItem sceneItem,
                                ActivityOptionsCompat activityOptionsCompat, boolean downloadScene);

        void refreshSceneList();

        int getPreloadSceneCount();

        List<SceneItem> getSceneList(int tabItem);

        /**
         * The sort type passed here is the kind of value the view reports through getSortType.
         */
        void sceneListOrder(int sortType, List<SceneItem> sceneList);

        void onDeleteSceneClicked(List<SceneItem> selectedSceneList);

        boolean getSignInStatusCheckStart();

        LiveData<Boolean> isSignInCompleted();
    }
}
