/*
 * Shows the local scenes as pins on a map and reacts to taps on them. Scenes are loaded from the
 * repository on an IO thread and turned into items with an address and days until expiry. Only
 * local-type items are kept, sorted, and pinned if unexpired and not at (0,0). A pin tap gathers
 * nearby unexpired scenes in a zoom-dependent box: one match opens that scene, several go to the
 * view as a list. The map container is built on the first resume, `init` runs then and on each
 * refresh broadcast, and location updates arrive only between `resume` and `pause`.
 */
package com.samsung.android.spacear.scene.ui.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.samsung.android.spacear.common.BingMapContainer;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.common.manager.ArLocationManager;
import com.samsung.android.spacear.repository.SceneRepository;
import com.samsung.android.spacear.scene.SceneListActivity;
import com.samsung.android.spacear.scene.data.SceneItem;
import com.samsung.android.spacear.scene.ui.contract.SceneListMapContract;
import com.samsung.android.spacear.scene.util.Util;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.koin.java.KoinJavaComponent;

public class SceneListMapPresenter extends AbstractPresenter<SceneListMapContract.View> implements SceneListMapContract.Presenter,
        ArLocationManager.LocationManagerListener, BingMapContainer.MapSceneClickListener {
    private static final String TAG = SceneListMapPresenter.class.getSimpleName();

    private final SceneRepository sceneRepository = KoinJavaComponent.get(SceneRepository.class);
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private BingMapContainer mBingMapContainer;
    private SimpleDateFormat mDateFormat;
    private Date mCurrentDate;
    private FragmentManager mFragmentManager;
    /**
     * Pin ids are 1-based positions in this list, and `listClusterScenes` maps a tapped id back
     * with `entityId - 1`, so the order must not change between binding pins and handling a tap.
     */
    private List<SceneItem> mSceneItemList = new ArrayList<>();
    private List<SceneItem> mClusteredScene = new ArrayList<>();
    /**
     * True only until the first `resume`, so that `resume` runs `init` once; later reloads come
     * from the refresh broadcast.
     */
    private boolean mOnInitialized = true;

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive [" + action + "]");
            if ("camera.action.ACTION_REFRESH_SCENE_LIST".equals(action)) {
                init();
            }
        }
    };

    public SceneListMapPresenter(Context context, SceneListMapContract.View view, FragmentManager fragmentManager) {
        super(context, view);
        mFragmentManager = fragmentManager;
        mCurrentDate = Calendar.getInstance().getTime();
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        // Registered here and released only in `destroy`, so refresh broadcasts are handled while
        // paused as well.
        ArLocalBroadcastManager.register(mContext, mLocalBroadcastReceiver, new IntentFilter("camera.action.ACTION_REFRESH_SCENE_LIST"));
    }

    @Override
    public void destroy() {
        super.destroy();
        ArLocalBroadcastManager.unregister(mContext, mLocalBroadcastReceiver);
    }

    @Override
    public void handleLocationButtonClicked() {
        if (mBingMapContainer != null) {
            mBingMapContainer.updateMapLocation();
        }
    }

    public void init() {
        // `loadSceneList` appends to this list, so without the clear a refresh would duplicate
        // every item. Loading is asynchronous, so `showMap` and `onMapClick` run before the new
        // list arrives.
        mSceneItemList.clear();
        loadSceneList();
        showMap();
        onMapClick();
    }

    @Override
    public void onLocationChanged(Location location, Address address) {
        Log.d(TAG, "onLocationChanged");
        BingMapContainer.onUpdateInfo(location);
    }

    @Override
    public void onMapClick() {
        mView.setVisibilityRecyclerView(false);
    }

    @Override
    public void onMapSceneTap(int entityId, double zoom) {
        Log.d(TAG, "onMapSceneTap" + zoom);
        listClusterScenes(entityId, zoom);
    }

    @Override
    public void pause() {
        super.pause();
        ArLocationManager mArLocationManager = ArLocationManager.getInstance(mContext);
        // Pairs with the registration in `resume`, so location callbacks stop while the screen is
        // paused.
        mArLocationManager.unregisterLocationManagerListener(this);
    }

    @Override
    public void resume() {
        super.resume();
        if (mBingMapContainer == null) {
            // The cast requires the context to be a `SceneListActivity`; any other context throws
            // `ClassCastException`.
            mBingMapContainer = new BingMapContainer(mContext, mFragmentManager, ((SceneListActivity) mContext).getMapLayout(), this);
        }
        if (mOnInitialized) {
            init();
            mOnInitialized = false;
        }
        ArLocationManager mArLocationManager = ArLocationManager.getInstance(mContext);
        mArLocationManager.registerLocationManagerListener(this);
    }

    @Override
    public void setDeleteMode(boolean value) {
        // /NOP/
    }

    @Override
    public void rotateView(float degree) {
        // /NOP/
    }

    @Override
    public void showMap() {
        if (mBingMapContainer != null) {
            mBingMapContainer.updateMapLocation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PresenterEvents.Event event) {
        // /NOP/
    }

    private void bindBingMap() {
        // set pushPin on bing map
        if (mBingMapContainer == null) {
            mBingMapContainer = new BingMapContainer(mContext, mFragmentManager, ((SceneListActivity) mContext).getMapLayout(), this);
        }
        mBingMapContainer.clearAllPins();
        // `delta` is incremented for every scene, including skipped ones, so it always equals list
        // index + 1, which is the rule `listClusterScenes` relies on.
        int delta = 0;
        for (SceneItem scene : mSceneItemList) {
            double lat = scene.getLatitude();
            double lng = scene.getLongitude();

            delta++;

            // Scenes with zero or negative remaining days get no pin, and neither does a scene
            // whose latitude and longitude are both exactly 0.0.
            if (scene.getRemainingDays() > 0) {
                if (lat != 0.0 || lng != 0.0) {
                    mBingMapContainer.addPin(delta, scene.getSceneID(), scene.getLatitude(), scene.getLongitude(), scene.getRemainingDays());
                }
            }
        }
        mBingMapContainer.setHumanPin();
    }

    private void listClusterScenes(int entityId, double zoom) {
        // `entityId` is the 1-based pin id set in `bindBingMap`; an id outside the list size
        // throws `IndexOutOfBoundsException`.
        SceneItem scene = mSceneItemList.get(entityId - 1);

        if (mClusteredScene != null) {
            mClusteredScene.clear();
        }

        double distance;

        // The threshold is in units of 1/10000 degree, because coordinate differences are
        // multiplied by 10000 below. For example, zoom 12 gives 180, a box of ±0.018 degrees; zoom
        // 19 gives 3.5, a box of ±0.00035 degrees.
        if (zoom < 6) {
            distance = 12000;
        } else if (zoom >= 6 && zoom < 10) {
            distance = 3000;
        } else if (zoom >= 10 && zoom < 14) {
            distance = 180;
        } else if (zoom >= 14 && zoom < 17) {
            distance = 6.5;
        } else if (zoom >= 17 && zoom < 18.4) {
            distance = 4.5;
        } else if (zoom >= 18.4 && zoom < 19.7) {
            distance = 3.5;
        } else {
            distance = 1;
        }
        // The test is a square box in latitude and longitude, not a distance. The tapped scene
        // passes its own test whenever it is unexpired, so a lone pin yields one match.
        mClusteredScene = mSceneItemList.stream().filter(s ->
                ((Math.abs(scene.getLatitude() - s.getLatitude()) * 10000)  <= distance)
              && ((Math.abs((scene.getLongitude() - s.getLongitude())) * 10000 ) <= distance)
              && s.getRemainingDays() > 0).collect(Collectors.toList());
        // With exactly one match, the tapped item itself is opened directly and an analytics event
        // is sent; otherwise the list of matches is shown.
        if (mClusteredScene.size() == 1) {
            SamsungAnalyticsLogUtil.sendSALog("0003");
            ((SceneListActivity) mContext).onMapSceneItemTap(mSceneItemList.get(entityId - 1));
        } else {
            mView.onMapSceneListUpdated(mClusteredScene);
        }
    }

    private void loadSceneList() {
            // `firstOrError` takes only the first emission of the local list; if the source
            // completes without one, the error branch below logs it.
            mCompositeDisposable.add(sceneRepository.getLocalSceneList()
                    .firstOrError()
                    .observeOn(Schedulers.io())
                    .map(list -> list.stream().map(scene -> {
                        String address = Util.getAddressValue(mContext, scene.getLatitude(), scene.getLongitude());
                        // `toDays` truncates toward zero. For example, an expiry 36 hours ahead
                        // gives 1, while 12 hours ahead gives 0, so that scene gets no pin; a past
                        // expiry gives a negative value.
                        long daysDiff = Duration.between(Instant.now(), Instant.ofEpochMilli(scene.getExpiryTime())).toDays();

                        // The item's file path is `<filesDir>/<id>.bin`, and the size label is
                        // computed for the folder `<filesDir>/<id>`.
                        return new SceneItem(scene.getId(), scene.getName(), mContext.getFilesDir().getAbsolutePath() + "/" + scene.getId()+ ".bin", scene.getAnchorId(),
                                scene.getLatitude(),
                                scene.getLongitude(),
                                address,
                                scene.getNewlyCreated(),
                                daysDiff,
                                scene.getSceneType(),
                                ((SceneListActivity) mContext).getFolderSizeLabel(mContext.getFilesDir().getAbsolutePath() + "/" + scene.getId())
                                );
                    }).collect(Collectors.toList()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            sceneList -> {
                                long start = System.currentTimeMillis();
                                Log.i(TAG, "loadSceneList : Start[" + start + "] size= " + sceneList.size());
                                if (!sceneList.isEmpty()) {
                                    for (SceneItem scene : sceneList) {
                                        if(scene.getSceneType() == SceneItem.LOCAL_SCENE) {
                                            mSceneItemList.add(scene);
                                        }
                                    }
                                    // The comparator's order fixes the pin ids assigned in
                                    // `bindBingMap`.
                                    Collections.sort(mSceneItemList, new SceneListPresenter.SceneListDateSort());
                                }

                                showMap();
                                // Pins are cleared and redrawn only on success; on error the list
                                // stays as `init` left it and the old pins remain.
                                bindBingMap();

                                long end = System.currentTimeMillis();
                                Log.i(TAG, "loadSceneList : End[" + end + "] [" + (end - start) +"]");

                            },
                            error -> {
                                Log.e(TAG, "Failed to get scene list", error);
                            }
                            ));


    }
}
