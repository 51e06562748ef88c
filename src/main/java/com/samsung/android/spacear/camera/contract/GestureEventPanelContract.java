/*
 * Gesture panel pair whose presenter receives raw MotionEvents and returns a boolean; the view
 * adds nothing to the base view.
 */
package com.samsung.android.spacear.camera.contract;

import android.view.MotionEvent;

public interface GestureEventPanelContract {

    interface Presenter extends BaseContract.BasePresenter {

        boolean handleTouchEvent(MotionEvent event);
    }

    interface View extends BaseContract.BaseView<Presenter> {

    }
}
