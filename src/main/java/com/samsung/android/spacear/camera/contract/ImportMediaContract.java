/*
 * Presenter and view for importing media. The presenter takes the media location and the button
 * clicks, and the view toggles undo, redo and done and refreshes its media list.
 */
package com.samsung.android.spacear.camera.contract;

public interface ImportMediaContract {

    interface Presenter extends BaseContract.BasePresenter {

        /**
         * Takes the media as a URI string rather than a Uri object.
         */
        void setMedia(String uri);

        void handleCancelButtonClicked();

        void handleDoneButtonClicked();

        void handleUndoButtonClicked();

        void handleRedoButtonClicked();

    }

    interface View extends BaseContract.BaseView<Presenter> {

        void showUndoRedoLayout(boolean visible);

        void enableDoneButton(boolean enable);

        void setUndoButtonEnabled(boolean enable);

        void setRedoButtonEnabled(boolean enable);

        void refreshMediaList();

    }
}
