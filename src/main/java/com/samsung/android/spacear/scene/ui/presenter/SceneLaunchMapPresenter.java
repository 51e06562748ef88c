/*
 * Drives the map on the scene launch screen. During construction it calls setLocationRequest on
 * the shared ArLocationManager and reads the SceneItem from the hosting SceneLaunchActivity. It
 * then hands the scene's coordinates to BingMapContainer and builds a container that pins the
 * scene when it has a location. Location callbacks are registered in resume and removed in pause.
 * A back press while the map is visible, or a tap on a scene pin, hides the map, and the pin tap
 * also asks the activity to show its list.
 */
package com.samsung.android.spacear.scene.ui.presenter;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.samsung.android.spacear.common.BingMapContainer;
import com.samsung.android.spacear.common.manager.ArLocationManager;
import com.samsung.android.spacear.scene.SceneLaunchActivity;
import com.samsung.android.spacear.scene.data.SceneItem;
import com.samsung.android.spacear.scene.ui.contract.SceneLaunchMapContract;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SceneLaunchMapPresenter extends AbstractPresenter<SceneLaunchMapContract.View> implements
        SceneLaunchMapContract.Presenter, ArLocationManager.LocationManagerListener, BingMapContainer.MapSceneClickListener {
    private static final String TAG = "SceneLaunchMapPresenter";
    private FragmentManager mFragmentManager;
    private BingMapContainer mBingMapContainer;
    private SceneItem mSceneItem;

    /**
     * The context must be a SceneLaunchActivity because init casts it. The fragment manager is
     * stored before init runs so that bindBingMap can pass it to the map container.
     */
    public SceneLaunchMapPresenter(Context context, SceneLaunchMapContract.View view, FragmentManager fragmentManager) {
        super(context, view);
        mFragmentManager = fragmentManager;
        init();
    }

    @Override
    public boolean onMapBackPressed() {
        // Returns true only when a visible map was hidden, telling the caller the back press was
        // consumed.
        if (mView.isMapViewVisible()) {
            mView.hideView();
            return true;
        }
        return false;
    }

    @Override
    public void showMap() {
        if (mBingMapContainer != null) {
            // The map is recentred before the view becomes visible.
            mBingMapContainer.updateMapLocation();
        }
        mView.showView();
    }

    @Override
    public void handleLocationButtonClicked() {
        if (mBingMapContainer != null) {
            mBingMapContainer.updateMapLocation();
        }
    }

    @Override
    public void rotateView(float degree) {

    }

    @Override
    public void resume() {
        super.resume();
        // Registration here is paired with the removal in pause, so location callbacks arrive only
        // between resume and pause.
        ArLocationManager.getInstance(mContext).registerLocationManagerListener(this);
    }

    @Override
    public void pause() {
        super.pause();
        ArLocationManager.getInstance(mContext).unregisterLocationManagerListener(this);
    }

    private void bindBingMap(final double latitude, final double longitude, String sceneID, long remainingDays) {
        mBingMapContainer = new BingMapContainer(mContext, mFragmentManager, mView.getMapLayout(), this);

        // Only an exact 0,0 counts as having no location and skips the scene pin. For example
        // 37.5, 0 still gets a pin because one non-zero coordinate is enough.
        if (latitude != 0d || longitude != 0d) {
            mBingMapContainer.addPin(1, sceneID, latitude, longitude, remainingDays);
        }

        // The human pin is set whether or not a scene pin was added.
        mBingMapContainer.setHumanPin();

    }

    private void init() {
        // The location request is set up before the map container is created.
        ArLocationManager.getInstance(mContext).setLocationRequest();
        mSceneItem = ((SceneLaunchActivity) mContext).getSceneItem();
        double latitude = mSceneItem.getLatitude();
        double longitude = mSceneItem.getLongitude();
        // The coordinates are passed to BingMapContainer statically, before the container instance
        // exists.
        BingMapContainer.onUpdateInfo(latitude, longitude);
        bindBingMap(latitude, longitude, mSceneItem.getSceneID(), mSceneItem.getRemainingDays());
    }

    @Override
    public void onLocationChanged(Location location, Address address) {
        Log.d(TAG, "onLocationChanged");
    }

    @Override
    public void onMapSceneTap(int listId, double maxInfoPriority) {
        ((SceneLaunchActivity) mContext).showList();
        mView.hideView();
    }

    @Override
    public void onMapClick() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PresenterEvents.Event event) {
    }

}
