/*
 * Base for screen presenters: the constructor binds the view to the presenter and caches the
 * settings and context taken from the camera context. start and stop add and remove the presenter
 * on the default EventBus, and while it is registered each posted PresenterEvents.Event arrives on
 * the main thread and is routed to the UI or normal handler that a subclass supplies. Pause and
 * resume do nothing here, so subclasses can override them and still call super.
 */
package com.samsung.android.spacear.camera.presenter;

import android.content.Context;

import com.samsung.android.spacear.camera.contract.BaseContract;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class is an abstract for all the presenter classes.
 */

public abstract class AbstractPresenter<V extends BaseContract.BaseView> implements BaseContract.BasePresenter {

    protected Engine mEngine;
    protected CameraContext mCameraContext;
    protected CameraSettings mCameraSettings;
    protected Context mContext;
    protected V mView;

    // Keeps track of current UI state from received PresenterEvents
    protected PresenterEvents.Event mUiState = PresenterEvents.Event.SPACE_AR_MAIN_SCREEN;

    public AbstractPresenter(CameraContext cameraContext, Engine engine, V view) {
        this.mCameraContext = cameraContext;
        this.mEngine = engine;
        this.mView = view;
        this.mCameraSettings = cameraContext.getCameraSettings();
        this.mContext = cameraContext.getContext();
        // Runs before any subclass constructor body, so the view receives a presenter whose
        // subclass fields are still unset.
        mView.setPresenter(this);
    }

    abstract void onUIMessageEvent(PresenterEvents.Event event);

    abstract void onNormalMessageEvent(PresenterEvents.Event event);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PresenterEvents.Event event) {
        // Events flagged as UI events go to onUIMessageEvent and all others go to
        // onNormalMessageEvent, so a subclass only has to fill in the two handlers.
        if (event.isUIEvent()) {
            onUIMessageEvent(event);
        } else {
            onNormalMessageEvent(event);
        }
    }

    @Override
    public void rotateView(float rotationAngle) {
        mView.rotateView(rotationAngle);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void start() {
        // Must be paired with stop, because EventBus throws if the same presenter is registered
        // twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void stop() {
        EventBus.getDefault().unregister(this);
    }


}
