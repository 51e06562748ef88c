/*
 * Presenter and view for popup guides and video tips. The presenter tracks and launches tips and
 * handles outside touches, close clicks and video cancel. The view shows or hides the guide and
 * the video tip, and pauses or resumes its handlers.
 */
package com.samsung.android.spacear.camera.contract;

public interface PopupGuideContract {

    interface Presenter extends BaseContract.BasePresenter {

        /**
         * Tips are keyed by an int handler type, which getActiveTip, setActiveTip, launchPopUp and
         * handleCancelVideoView all share.
         */
        boolean getActiveTip(int handlerType);

        void setActiveTip(int handlerType);

        void launchPopUp(int handlerType);

        void handlePopupGuideOutsideTouch();

        void handlePopupGuideCloseButtonClicked();

        void checkPopUpCondition();

        void handleCancelVideoView(int handlerType);

        void broadcastPopupTipInvisible();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void showPopupGuide(int guideType);

        void hidePopupGuide();

        boolean isPopupGuideShown();

        void resumeHandlers();

        void pauseHandlers();

        void showVideoTip(int requestId);

        void hideVideoTip();
    }

  }
