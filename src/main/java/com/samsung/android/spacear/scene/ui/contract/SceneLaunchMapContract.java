/*
 * Launch-screen map contract: the view supplies a FrameLayout to host the map and reports whether
 * it is visible; the presenter shows the map and handles back and location presses.
 */
package com.samsung.android.spacear.scene.ui.contract;

import android.widget.FrameLayout;

public interface SceneLaunchMapContract {
    interface View extends BaseContract.BaseView<SceneLaunchMapContract.Presenter> {
        FrameLayout getMapLayout();

        boolean isMapViewVisible();
    }

    interface Presenter extends BaseContract.BasePresenter {
        boolean onMapBackPressed();

        void showMap();

        void handleLocationButtonClicked();
    }
}
