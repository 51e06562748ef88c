/*
 * Base view and presenter contracts: each view is typed by its presenter, which it receives
 * through setPresenter, while presenters get lifecycle and rotation calls.
 */
package com.samsung.android.spacear.scene.ui.contract;

public interface BaseContract {

    interface BaseView<T extends BasePresenter> {
        void initView();

        void showView();

        void hideView();

        void setPresenter(T presenter);

    }

    interface BasePresenter {
        void resume();

        void pause();

        void destroy();

        void rotateView(float degree);

    }


}
