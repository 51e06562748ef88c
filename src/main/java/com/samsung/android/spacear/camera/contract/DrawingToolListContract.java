/*
 * Presenter and view for the drawing tool list. The presenter receives the adapter's model and
 * view halves separately, along with undo and redo clicks. The view exposes undo and redo
 * enablement and list repositioning.
 */
package com.samsung.android.spacear.camera.contract;

public interface DrawingToolListContract {

    interface Presenter extends BaseContract.BasePresenter {

        void setAdapterModel(DrawingToolListAdapterContract.Model adapterModel);

        void setAdapterView(DrawingToolListAdapterContract.View adapterView);

        void handleUndoButtonClicked();

        void handleRedoButtonClicked();

        /**
         * The long-click variants return a boolean, the form that Android long-click listeners use
         * to report whether they consumed the event.
         */
        boolean handleUndoButtonLongClicked();

        boolean handleRedoButtonLongClicked();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void setUndoButtonEnabled(boolean enable);

        void setRedoButtonEnabled(boolean enable);

        void showUndoRedo(boolean show);

        void refreshListPosition(boolean isScrollAlignCenter);
    }
}
