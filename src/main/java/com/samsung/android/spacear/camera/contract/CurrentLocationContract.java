/*
 * Presenter and view for a screen whose view exposes a FrameLayout to host a Google map and whose
 * presenter takes one button callback.
 */
package com.samsung.android.spacear.camera.contract;

import android.widget.FrameLayout;

public interface CurrentLocationContract {

    interface Presenter extends BaseContract.BasePresenter {

        void onStartDoodleButtonClicked();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        FrameLayout getGoogleMapLayout();
    }
}
