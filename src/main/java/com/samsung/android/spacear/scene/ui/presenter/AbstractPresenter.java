package com.samsung.android.spacear.scene.ui.presenter;

import android.content.Context;

import com.samsung.android.spacear.scene.ui.contract.BaseContract;

/**
 * This class is an abstract for all the scene screen presenters.
 */
public abstract class AbstractPresenter<V extends BaseContract.BaseView> implements BaseContract.BasePresenter {

    protected Context mContext;
    protected V mView;

    /**
     * The view receives the presenter before any subclass field is assigned.
     */
    public AbstractPresenter(Context context, V view) {
        this.mContext = context;
        this.mView = view;
        mView.setPresenter(this);
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void destroy() {
    }
}
