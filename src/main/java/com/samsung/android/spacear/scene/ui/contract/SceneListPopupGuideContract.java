/*
 * Popup guide contract: the presenter's launchPopUp passes an int popup type, which the view shows
 * and then reports as shown.
 */
package com.samsung.android.spacear.scene.ui.contract;

public interface SceneListPopupGuideContract {
    interface View extends BaseContract.BaseView<SceneListPopupGuideContract.Presenter> {
        void showPopupGuide(int popUpType);

        boolean isPopupGuideShown();
    }

    interface Presenter extends BaseContract.BasePresenter {
        void launchPopUp(int popUpType);
    }
}
