/*
 * Pairs an app bar view, which shows a profile photo, name and scene count, with a presenter that
 * has init and release calls.
 */
package com.samsung.android.spacear.scene.ui.contract;

public interface AppBarContract {
    interface View extends BaseContract.BaseView<Presenter> {
        void setProfileData(String photo, String name);

        void setSceneCount(String countInYear);
    }

    interface Presenter extends BaseContract.BasePresenter {
        void init();

        void release();
    }
}
