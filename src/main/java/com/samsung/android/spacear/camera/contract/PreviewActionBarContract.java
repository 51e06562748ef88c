/*
 * Presenter and view for the preview action bar. The presenter takes navigation, recording, clear,
 * save and setting clicks. The view toggles buttons and reports delete areas while an object is
 * dragged.
 */
package com.samsung.android.spacear.camera.contract;

import android.graphics.Rect;

public interface PreviewActionBarContract {

    interface Presenter extends BaseContract.BasePresenter {

        void handleNavigationUpClicked();

        void handleStartRecordingButtonClicked();

        void handleClearSceneClicked();

        void handleSaveSceneClicked();

        void handleSettingButtonClicked();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void setStartRecordingButtonVisibility(boolean visible);

        void enableSaveSceneButton(boolean enableFlag);

        /**
         * The view reports two Rects for object deletion, and onObjectDrag takes three flags that
         * describe the drag.
         */
        Rect getObjectDeleteRect();

        Rect getObjectDeleteCircleArea();

        void onObjectDrag(boolean isObjectDrag, boolean isInCircle, boolean isOnBling);

        void enableClearAllButton(boolean enableFlag);

        void showRecaptureView();

        void highlightSceneDeleteBin(boolean enableFlag);

    }
}
