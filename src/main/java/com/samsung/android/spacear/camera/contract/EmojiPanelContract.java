/*
 * Presenter and view for an emoji panel. The presenter handles content snapping forward, backward
 * and to a position, adds objects by int id, and takes line-draw, sound, cancel and done clicks.
 * The view sets contents and snap position, toggles the done button and reports its own
 * visibility.
 */
package com.samsung.android.spacear.camera.contract;

public interface EmojiPanelContract {

    interface Presenter extends BaseContract.BasePresenter {

        void handleNextContentSnap();

        void handlePreviousContentSnap();

        void handleContentsSnapped(int position);

        /**
         * There are two ways to set the panel position: by content id here, or directly by
         * position below.
         */
        void setEmojiPanelPositionFromId(int id);

        void setEmojiPanelPosition(int position);

        void addEmojiObject(int id);

        void handleLineDrawButtonClicked();

        void handleSoundButtonClicked();

        void handleCancelButtonClicked();

        void handleDoneButtonClicked();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void setContents(int contents);

        void setSnap(int position);

        void updateContents();

        void enableDoneButton();

        void disableDoneButton();

        boolean isVisible();

        void updateShutterFocusView(boolean visible);

        boolean isContentNavigatorVisible();
    }
}
