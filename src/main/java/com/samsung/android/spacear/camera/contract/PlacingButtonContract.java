/*
 * Pair for a placing button. The presenter takes cancel and placing clicks, and the view enables
 * or disables the placing button.
 */
package com.samsung.android.spacear.camera.contract;

public interface PlacingButtonContract {

    interface Presenter extends BaseContract.BasePresenter {

        void handleCancelButtonClicked();

        void handlePlacingButtonClicked();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void enablePlacingButton();

        void disablePlacingButton();
    }
}
