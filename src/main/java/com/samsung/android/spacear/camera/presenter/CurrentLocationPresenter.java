/*
 * Presenter for the current-location view that feeds device location updates to the map container.
 * The constructor asks the shared ArLocationManager to set up its location request, and resume and
 * pause add and remove this presenter as its listener. Each reported location is handed to
 * BingMapContainer, and any UI event from the event bus hides the view.
 */
package com.samsung.android.spacear.camera.presenter;

import android.location.Address;
import android.location.Location;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.samsung.android.spacear.camera.contract.CurrentLocationContract;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.common.BingMapContainer;
import com.samsung.android.spacear.common.manager.ArLocationManager;

public class CurrentLocationPresenter extends AbstractPresenter<CurrentLocationContract.View> implements
        CurrentLocationContract.Presenter, ArLocationManager.LocationManagerListener {

    private static final String TAG = CurrentLocationPresenter.class.getSimpleName();

    private BingMapContainer mBingMapContainer;
    private FragmentManager mFragmentManager;

    public CurrentLocationPresenter(CameraContext cameraContext, Engine engine, CurrentLocationContract.View view, FragmentManager fragmentManager) {
        super(cameraContext, engine, view);
        mFragmentManager = fragmentManager;

        // Runs once per presenter, but updates only flow after resume registers the listener.
        ArLocationManager.getInstance(mContext).setLocationRequest();
    }

    @Override
    public boolean onBackKey() {
        Log.v(TAG, "onBackKey");
        // Returning false leaves back handling to other handlers.
        return false;
    }

    @Override
    public void onStartDoodleButtonClicked() {
        Log.v(TAG, "onStartDoodleButtonClicked");
    }

    @Override
    public void onLocationChanged(Location location, Address address) {
        Log.d(TAG, "onLocationChanged");
        // Only the location is passed on; the resolved address is dropped.
        BingMapContainer.onUpdateInfo(location);
    }

    @Override
    public void pause() {
        super.pause();
        // Unregisters so no updates reach the map while paused; resume registers again.
        ArLocationManager.getInstance(mContext).unregisterLocationManagerListener(this);
    }

    @Override
    public void resume() {
        super.resume();
        ArLocationManager.getInstance(mContext).registerLocationManagerListener(this);
    }

    @Override
    public void onNormalMessageEvent(PresenterEvents.Event event) {

    }

    @Override
    public void onUIMessageEvent(PresenterEvents.Event event) {
        // Every UI event, whatever its screen, hides the view.
        mView.hideView();
    }
}
