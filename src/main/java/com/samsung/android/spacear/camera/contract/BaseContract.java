/*
 * Base pair that every screen contract extends: a view that is bound to its presenter type through
 * setPresenter, and a presenter with lifecycle and rotation calls.
 */
package com.samsung.android.spacear.camera.contract;

public interface BaseContract {

    interface BaseView<T extends BasePresenter> {

        void setPresenter(T presenter);

        void rotateView(float angle);

        void showView();

        void hideView();
    }

    interface BasePresenter {

        void start();

        void stop();

        void pause();

        void resume();

        void rotateView(float angle);

        /**
         * Returns false unless overridden. The three key hooks below do nothing unless overridden.
         */
        default boolean onBackKey() {
            return false;
        }

        default void onShutterKey() {}

        default void onRecordKey() {}

        default void onSwitchKey() {}
    }
}
