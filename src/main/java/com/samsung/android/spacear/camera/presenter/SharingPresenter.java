/*
 * Presenter for the sharing view. It hides the view on every UI event and never consumes the back
 * key. It asks the shared ArLocationManager for location updates at construction and listens for
 * them only between resume() and pause(). Location changes are passed on to a map container when
 * one is set. The list button opens the scene list through the camera context.
 */
package com.samsung.android.spacear.camera.presenter;

import android.location.Address;
import android.location.Location;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.samsung.android.spacear.camera.contract.SharingContract;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.common.GoogleMapContainer;
import com.samsung.android.spacear.common.manager.ArLocationManager;

public class SharingPresenter extends AbstractPresenter<SharingContract.View> implements SharingContract.Presenter,
                                                                                    ArLocationManager.LocationManagerListener {

    private static final String TAG = "SharingPresenter";
    private GoogleMapContainer mMapContainer;
    private FragmentManager mFragmentManager;

    public SharingPresenter(CameraContext cameraContext, Engine engine, SharingContract.View view, FragmentManager fragmentManager) {
        super(cameraContext, engine, view);
        mFragmentManager = fragmentManager;
        // The location request is made once, at construction. Registering as a listener happens
        // later, in resume().
        ArLocationManager.getInstance(mContext).setLocationRequest();
    }

    @Override
    public boolean onBackKey() {
        Log.v(TAG, "onBackKey");
        return false;
    }

    @Override
    public void onGoTogetherListButtonClicked() {

        Log.v(TAG, "onGoTogetherListButtonClicked");

        mCameraContext.launchSceneList();
    }

    @Override
    public void onLocationChanged(Location location, Address address) {
        Log.d(TAG, "onLocationChanged");

        // With no map container set, the update is dropped.
        if (this.mMapContainer != null) {
            this.mMapContainer.onUpdateInfo(location, null);
        }
    }

    @Override
    public void onUIMessageEvent(PresenterEvents.Event uiEvent) {
        // Every UI event, whatever its type, hides this view.
        mView.hideView();
    }

    @Override
    public void onNormalMessageEvent(PresenterEvents.Event normalEvent) {
    }

    @Override
    public void pause() {
        super.pause();
        ArLocationManager.getInstance(mContext).unregisterLocationManagerListener(this);
    }

    @Override
    public void resume() {
        super.resume();
        ArLocationManager.getInstance(mContext).registerLocationManagerListener(this);
    }
}
