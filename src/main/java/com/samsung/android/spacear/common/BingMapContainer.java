/*
 * Hosts a vector MapView inside a FrameLayout container and fills one element layer with scene
 * thumbnail pins and a user-location pin. Behaviour splits on presenter type. With the list
 * presenter, the first camera position comes from saved latitude/longitude preferences. The
 * instance then follows a static location subject fed by onUpdateInfo(Location), recentring,
 * pinning and saving the location until a recentre marks the map initialised. With the launch
 * presenter, the map centres on the point stored by onUpdateInfo(double, double). When the
 * container detaches from its window, the pins, the subscription and the map view are torn down.
 */
package com.samsung.android.spacear.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import com.microsoft.maps.Geopoint;
import com.microsoft.maps.MapAnimationKind;
import com.microsoft.maps.MapElement;
import com.microsoft.maps.MapElementLayer;
import com.microsoft.maps.MapIcon;
import com.microsoft.maps.MapImage;
import com.microsoft.maps.MapRenderMode;
import com.microsoft.maps.MapScene;
import com.microsoft.maps.MapUserInterfaceOptions;
import com.microsoft.maps.MapView;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.scene.ui.contract.BaseContract;
import com.samsung.android.spacear.scene.ui.presenter.SceneLaunchMapPresenter;
import com.samsung.android.spacear.scene.ui.presenter.SceneListMapPresenter;
import com.samsung.android.spacear.scene.util.SceneFiles;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class BingMapContainer implements View.OnAttachStateChangeListener {
    /**
     * Credentials key handed to the map view in initMapView before the view is added.
     */
    private static final String BING_MAP_KEY = "YOUR_BING_MAPS_KEY";
    /**
     * Fallback coordinates used when no position was saved. The constructor compares the loaded
     * values against these to choose a zoom of 0.
     */
    private static final Float DEFAULT_LATITUDE = Float.valueOf(14.4f);
    private static final Float DEFAULT_LONGITUDE = Float.valueOf(115.766f);
    /**
     * Static and set only by the first list-mode instance, so later instances reuse that first
     * starting point even if the saved preferences change.
     */
    private static Geopoint mDefaultLocation = null;
    /**
     * Latest device position, shared by all instances. It feeds the user pin, the recentring and
     * the saved preferences.
     */
    private static Geopoint mLatestLocation = null;
    /**
     * Scene position, read only when the presenter is a SceneLaunchMapPresenter.
     */
    private static Geopoint mSceneLocation = null;
    /**
     * A PublishSubject delivers only the locations emitted after a container subscribes, so a new
     * container waits for the next update.
     */
    private static Subject<Geopoint> mObservable = PublishSubject.create();
    private static final String TAG = "BingMapContainer";
    private static final String USER = "user_location";
    private FragmentManager mFragmentManager;
    private ViewGroup mMapContainer;
    private Context mContext;
    private MapView mMapView;
    private MapElementLayer mPinLayer;
    private MapImage mPinImage;
    private BaseContract.BasePresenter mPresenter;
    /**
     * Stays false until updateMapLocation recentres on a known device location in list mode. While
     * false, each emitted location recentres, pins and saves again.
     */
    private boolean isMapInit = false;
    private double zoomLevel = 15;
    private Disposable mLocationDisposable;

    public interface MapSceneClickListener {
        void onMapClick();

        void onMapSceneTap(int sceneId, double mapZoomLevel);
    }

    /**
     * The subscription is created after initMapView, so mPinLayer exists by the time an emission
     * calls setHumanPin.
     */
    public BingMapContainer(Context context, FragmentManager fragmentManager, ViewGroup mapContainer, BaseContract.BasePresenter presenter) {
        this.mFragmentManager = fragmentManager;
        this.mMapContainer = mapContainer;
        this.mContext = context;
        this.mMapView = new MapView(this.mContext, MapRenderMode.VECTOR);
        this.mMapContainer.addOnAttachStateChangeListener(this);
        this.mPresenter = presenter;
        if (this.mPresenter instanceof SceneListMapPresenter) {
            Float currentLatitude = SharedPreferencesHelper.loadPreferences(this.mContext, "pref_current_latitude", DEFAULT_LATITUDE.floatValue());
            Float currentLongitude = SharedPreferencesHelper.loadPreferences(this.mContext, "pref_current_longitude", DEFAULT_LONGITUDE.floatValue());
            if (mDefaultLocation == null) {
                mDefaultLocation = new Geopoint(currentLatitude.floatValue(), currentLongitude.floatValue());
            }
            // If both loaded values exactly equal the defaults, the zoom is 0 and the whole globe
            // is shown. Any other saved position opens at zoom 14.
            this.mMapView.setScene(MapScene.createFromLocationAndZoomLevel(mDefaultLocation, (currentLatitude.equals(DEFAULT_LATITUDE) && currentLongitude.equals(DEFAULT_LONGITUDE)) ? 0.0d : 14), MapAnimationKind.NONE);
        }
        MapUserInterfaceOptions mapUserInterfaceOptions = this.mMapView.getUserInterfaceOptions();
        mapUserInterfaceOptions.setZoomButtonsVisible(false);
        mapUserInterfaceOptions.setTiltButtonVisible(false);
        mapUserInterfaceOptions.setCompassButtonVisible(false);
        initMapView();
        this.isMapInit = false;
        if (this.mPresenter instanceof SceneListMapPresenter) {
            // Once updateMapLocation sets isMapInit, later emissions do nothing. An error resets
            // the flag.
            mLocationDisposable = mObservable.doOnNext(geopoint -> {
                if (!isMapInit) {
                    updateMapLocation();
                    setHumanPin();
                    saveCurrentLocation();
                }
            }).doOnError(throwable -> {
                isMapInit = false;
            }).subscribe();
        }
    }

    /**
     * Stores the position before emitting it, so subscribers and saveCurrentLocation read a
     * non-null mLatestLocation.
     */
    public static void onUpdateInfo(Location location) {
        mLatestLocation = new Geopoint(location.getLatitude(), location.getLongitude());
        if (mObservable != null) {
            mObservable.onNext(mLatestLocation);
        }
    }

    /**
     * Only stores the position, without emitting. Launch-mode containers read it in initMapView or
     * updateMapLocation.
     */
    public static void onUpdateInfo(double latitude, double longitude) {
        mSceneLocation = new Geopoint(latitude, longitude);
    }

    /**
     * Nothing is added when the thumbnail cannot be decoded. The numeric id is stored as the
     * content description, and the tap handler parses it back with Integer.parseInt. The anchor
     * (0.5, 1) puts the bottom centre of the image on the coordinate.
     */
    public void addPin(int id, String sceneId, double latitude, double longitude, long remainingDays) {
        if (this.mPinLayer == null || (this.mPinImage = getPinImage(sceneId, remainingDays)) == null) {
            return;
        }

        Geopoint geopoint = new Geopoint(latitude, longitude);
        MapIcon mapIcon = new MapIcon();
        mapIcon.setLocation(geopoint);
        mapIcon.setImage(this.mPinImage);
        mapIcon.setContentDescription(id + "");
        mapIcon.setNormalizedAnchorPoint(new PointF(0.5f, 1.0f));
        this.mPinLayer.getElements().add(mapIcon);
    }

    /**
     * Also removes the user pin, because both kinds of pin share this layer.
     */
    public void clearAllPins() {
        if (this.mPinLayer != null) {
            this.mPinLayer.getElements().clear();
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        Log.i(TAG, "onViewDetachedFromWindow");
        onDetach();
    }

    /**
     * The USER content description is what lets the tap handler ignore this icon.
     */
    public void setHumanPin() {
        if (this.mPinLayer != null && mLatestLocation != null) {
            MapIcon mapIcon = new MapIcon();
            mapIcon.setLocation(mLatestLocation);
            mapIcon.setContentDescription(USER);
            mapIcon.setImage(getUserPinImage());
            this.mPinLayer.getElements().add(mapIcon);
        }
    }

    /**
     * Returns early after onDetach has nulled the map view. Launch mode recentres on the scene
     * location without touching isMapInit. List mode needs a known device location and then sets
     * isMapInit, which stops further updates from the subscription.
     */
    public void updateMapLocation() {
        if (this.mMapView == null) {
            return;
        }
        if (this.mPresenter instanceof SceneLaunchMapPresenter) {
            this.mMapView.setScene(MapScene.createFromLocationAndZoomLevel(mSceneLocation, zoomLevel), MapAnimationKind.BOW);
        } else if (mLatestLocation == null) {
            return;
        } else {
            this.mMapView.setScene(MapScene.createFromLocationAndZoomLevel(mLatestLocation, zoomLevel), MapAnimationKind.BOW);
            this.isMapInit = true;
        }
    }

    /**
     * The canvas grows by the border on each side. For example, a 100 px image with an 8 px border
     * becomes 116 px, with the image drawn at (8, 8) and the corner radius equal to the border.
     */
    private Bitmap addWhiteBorder(Bitmap bitmap) {
        Bitmap outputBitmap = bitmap;
        int border = (int) mContext.getResources().getDimension(R.dimen.map_card_radius);
        Bitmap whiteBorderBitmap = Bitmap.createBitmap(bitmap.getWidth() + border * 2, bitmap.getHeight() + border * 2, bitmap.getConfig());
        Canvas canvas = new Canvas(whiteBorderBitmap);
        // Left and top sit at half the border, right and bottom at size minus half the border. The
        // stroke is centred on this path.
        RectF rectF = new RectF(((float) border) / 2f, ((float) border) / 2f, ((float) canvas.getWidth()) - ((float) border) / 2f, ((float) canvas.getHeight()) - ((float) border) / 2f);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) border);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        canvas.drawBitmap(outputBitmap, (float) border, (float) border, paint);
        canvas.drawRoundRect(rectF, (float) border, (float) border, paint);
        return whiteBorderBitmap;
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap. Returns null when the
     * resource yields no drawable.
     */
    private Bitmap drawableToBitmap(Context context, int drawableId) {
        Integer id = Integer.valueOf(drawableId);
        Drawable drawable = ContextCompat.getDrawable(context, id);
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns null when the stored thumbnail file is missing or cannot be decoded. Otherwise it
     * takes a centred square on the shorter side, so a 400×300 image gives a 300×300 crop.
     */
    private Bitmap getExifThumbnail(String imageId) {
        String imagePath = SceneFiles.thumbnailImageFilePath(mContext, imageId);
        Bitmap imageFile = BitmapFactory.decodeFile(imagePath);
        if (imageFile == null) {
            return null;
        }
        int side = Math.min(imageFile.getWidth(), imageFile.getHeight());
        return ThumbnailUtils.extractThumbnail(imageFile, side, side);
    }

    /**
     * Pipeline: square crop, then an unfiltered scale to the map pin size, then the white border,
     * then the expiry badge if its drawable loads. Only a missing thumbnail makes it return null.
     */
    private MapImage getPinImage(String imageName, long day) {
        Bitmap resizedBitmap = getExifThumbnail(imageName);
        if (resizedBitmap == null) {
            return null;
        }
        int mapSceneSize = (int) mContext.getResources().getDimension(R.dimen.scene_detail_thumbnail_bing_map_size);
        Bitmap resizedImage = Bitmap.createScaledBitmap(resizedBitmap, mapSceneSize, mapSceneSize, false);
        resizedBitmap = addWhiteBorder(resizedImage);
        Bitmap expiry = drawableToBitmap(mContext, R.drawable.ic_anchor_expiry);
        if (expiry != null) {
            resizedBitmap = overlayAnchorExpiry(resizedBitmap, expiry, day);
        }
        return new MapImage(resizedBitmap);
    }

    /**
     * Renders the user-location drawable the same way as drawableToBitmap, but without its null
     * check.
     */
    private MapImage getUserPinImage() {
        Drawable drawable = ResourcesCompat.getDrawable(this.mContext.getResources(), R.drawable.current_location_pin, null);

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return new MapImage(bitmap);
    }

    /**
     * In list mode, the touch listener returns false so the map still handles the gesture after
     * notifying the presenter. A scene pin tap reports the fixed id 1 to the launch presenter, and
     * the parsed pin id to the list presenter, each with the current zoom level.
     */
    private void initMapView() {
        this.mMapView.setCredentialsKey(BING_MAP_KEY);
        ((FrameLayout) this.mMapContainer).addView(this.mMapView);
        if (this.mPresenter instanceof SceneLaunchMapPresenter) {
            if (mSceneLocation != null) {
                this.mMapView.setScene(MapScene.createFromLocationAndZoomLevel(mSceneLocation, zoomLevel), MapAnimationKind.BOW);
            }
        } else if (mLatestLocation != null) {
            this.mMapView.setScene(MapScene.createFromLocationAndZoomLevel(mLatestLocation, zoomLevel), MapAnimationKind.BOW);
        }
        this.mPinLayer = new MapElementLayer();
        this.mMapView.getLayers().add(this.mPinLayer);
        if (this.mPresenter instanceof SceneListMapPresenter) {
            this.mMapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    ((SceneListMapPresenter) mPresenter).onMapClick();
                    return false;
                }
            });
        }
        this.mPinLayer.addOnMapElementTappedListener(mapElementTappedEventArgs -> {
            for (MapElement mapElementTapped : mapElementTappedEventArgs.mapElements) {
                if (mapElementTapped instanceof MapIcon) {
                    String findedId = ((MapIcon) mapElementTapped).getContentDescription().toString();
                    if (!findedId.equals(USER)) {
                        if (this.mPresenter instanceof SceneLaunchMapPresenter) {
                            ((SceneLaunchMapPresenter) this.mPresenter).onMapSceneTap(1, this.mMapView.getZoomLevel());
                        } else {
                            ((SceneListMapPresenter) this.mPresenter).onMapSceneTap(Integer.parseInt(findedId), this.mMapView.getZoomLevel());
                        }
                    }
                }
            }
            return false;
        });
    }

    /**
     * Disposing the subscription keeps the static subject from calling into this instance after
     * teardown. Nulling mMapView makes updateMapLocation return early afterwards.
     */
    private void onDetach() {
        Log.i(TAG, "onDetach");
        if (this.mFragmentManager != null) {
            this.mFragmentManager.beginTransaction();
        }
        if (this.mPinLayer != null) {
            this.mPinLayer.getElements().clear();
        }
        this.mPinImage = null;
        if (this.mLocationDisposable != null) {
            this.mLocationDisposable.dispose();
            this.mLocationDisposable = null;
        }
        if (this.mMapView != null) {
            this.mMapView.onDestroy();
            this.mMapView = null;
        }
        this.mMapContainer.removeOnAttachStateChangeListener(this);
    }

    /**
     * Draws a copy of the image, then the badge scaled to the expiry size, placed a quarter of
     * that size from the top-left corner, then the day count as text.
     */
    private Bitmap overlayAnchorExpiry(Bitmap image, Bitmap overlay, long day) {
        Bitmap resultImage = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        Canvas canvas = new Canvas(resultImage);
        canvas.drawBitmap(image, new Matrix(), null);

        Bitmap resizedOverlay = Bitmap.createScaledBitmap(overlay, (int) mContext.getResources().getDimension(R.dimen.scene_detail_thumbnail_bing_map_expiry), (int) mContext.getResources().getDimension(R.dimen.scene_detail_thumbnail_bing_map_expiry), true);
        float centerX = mContext.getResources().getDimension(R.dimen.scene_detail_thumbnail_bing_map_expiry) / 4;
        float centerY = mContext.getResources().getDimension(R.dimen.scene_detail_thumbnail_bing_map_expiry) / 4;
        canvas.drawBitmap(resizedOverlay, (int) centerX, (int) centerY, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(40);
        paint.setTextSize((int) mContext.getResources().getDimension(R.dimen.scene_detail_thumbnail_bing_map_expiry_text));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        int x;
        // The x position depends on the digit count. For example, day 12 uses expiry_x and day 5
        // uses expiry_x_delta.
        if (day > 9) {
            x = (int) mContext.getResources().getDimension(R.dimen.scene_detail_thumbnail_bing_map_expiry_x);
        } else {
            x = (int) mContext.getResources().getDimension(R.dimen.scene_detail_thumbnail_bing_map_expiry_x_delta);
        }
        int y = (int) mContext.getResources().getDimension(R.dimen.scene_detail_thumbnail_bing_map_expiry_y);
        canvas.drawText(day + "", x, y, paint);

        return resultImage;
    }

    /**
     * The doubles are narrowed to float to match the preference types the constructor loads. It is
     * called only after onUpdateInfo has set mLatestLocation.
     */
    private void saveCurrentLocation() {
        SharedPreferencesHelper.savePreferences(mContext, "pref_current_latitude", (float) mLatestLocation.getPosition().getLatitude());
        SharedPreferencesHelper.savePreferences(mContext, "pref_current_longitude", (float) mLatestLocation.getPosition().getLongitude());
    }
}
