/*
 * Scene list map contract: the view offers two map host layouts, toggles its recycler view and
 * receives the scenes placed on the map; the presenter shows the map, handles location presses and
 * tracks delete mode.
 */
package com.samsung.android.spacear.scene.ui.contract;

import android.widget.FrameLayout;

import com.samsung.android.spacear.scene.data.SceneItem;

import java.util.List;

public interface SceneListMapContract {
    interface View extends BaseContract.BaseView<SceneListMapContract.Presenter> {
        FrameLayout getMapLayout();

        FrameLayout getGoogleMapLayout();

        void setVisibilityRecyclerView(boolean visible);

        void onMapSceneListUpdated(List<SceneItem> sceneList);

    }

    interface Presenter extends BaseContract.BasePresenter {
        void showMap();

        void handleLocationButtonClicked();

        void setDeleteMode(boolean deleteMode);

    }
}
