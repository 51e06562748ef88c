/*
 * Presenter and view for saving a scene. The presenter takes the entered title, back presses and
 * recapture, and the view loads scene details, shows a video view and hides the keyboard.
 */
package com.samsung.android.spacear.camera.contract;

public interface SaveSceneContract {

    interface Presenter extends BaseContract.BasePresenter {

        void handleSaveSceneClicked(String title);

        void handleBackButtonPressed();

        void handleRecaptureButton();
    }

    interface View extends BaseContract.BaseView<Presenter>{

        /**
         * Overloaded: one form takes a title, a default title and a message, while the other takes
         * a default title and a description.
         */
        void loadSceneDetails(String title, String defTitle, String msgSaveScene);

        void loadSceneDetails(String defTitle, String defDesc);

        void showVideoView();

        boolean isVisible();

        void hideKeyboard();
    }
}
