package com.samsung.android.spacear.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * This class load Google Map and manage markers in the Map
 */
public class GoogleMapContainer implements View.OnAttachStateChangeListener {

    private static final String TAG = GoogleMapContainer.class.getSimpleName();
    private Location mLatestLocation;
    private String mLatestAddress = null;
    private final float DEFAULT_ZOOM_LEVEL = 13;

    private ViewGroup mMapContainer = null;
    private GoogleMap mMap = null;
    private SupportMapFragment mapFragment = null;
    private ArrayList<Marker> mImageMarker = new ArrayList<>();
    /**
     * Image markers requested before the map is ready wait here. The map-ready callback replays
     * them once and then clears the list.
     */
    private ArrayList<Pair<Bitmap, Location>> mPendingImageMarker = new ArrayList<>();
    private Marker mCurrentMarker = null;
    private Bitmap mCurrentMarkerBitmap = null;
    /**
     * Kept in the range [0, 360) so the last heading can be applied to a marker that is created
     * after the map is ready.
     */
    private float mMarkerAngle = 0;

    private FragmentManager mFragmentManager;

    /**
     * Callback Interface provided ready state
     */
    private OnMapReadyCallback mMapReadyCallback = googleMap -> {
        Log.d(TAG, "onMapReady");
        mMap = googleMap;

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMapToolbarEnabled(false);

        // mMap is already set here, so onUpdateInfo places or moves the current marker instead of
        // starting another map load. It runs before rotateCurrentMarker so the stored angle
        // reaches a marker that exists.
        onUpdateInfo();
        rotateCurrentMarker(mMarkerAngle);

        // mMap is non-null at this point, so each addImageMarker call adds to the map and none is
        // queued again while the loop runs.
        for (int i = 0; i < mPendingImageMarker.size(); i++) {
            Pair<Bitmap, Location> pair = mPendingImageMarker.get(i);
            addImageMarker(pair.first, pair.second);
        }
        mPendingImageMarker.clear();

        // This does nothing while no marker bitmap or no location is known.
        if(mCurrentMarker == null) {
            setCurrentMarker(mCurrentMarkerBitmap);
        }

        // The camera moves last, so the replayed image markers count toward the zoom that fits
        // them.
        onMoveToCurrentLocation();
    };

    /**
     * Class constructor
     *
     * @param fragmentManager instance of the Fragment Manager
     * @param mapContainer    container in the layout which holds the map
     */
    public GoogleMapContainer(FragmentManager fragmentManager, ViewGroup mapContainer) {
        mFragmentManager = fragmentManager;
        mMapContainer = mapContainer;
        // When the container leaves the window, onDetach runs and all map state is released.
        mapContainer.addOnAttachStateChangeListener(this);
    }

    /**
     * Adds a marker at given location that is equivalent to the image
     *
     * @param image    bitmap of the image whose marker has to be added
     * @param location location of the image whose marker has to be added
     */
    public void addImageMarker(Bitmap image, Location location) {
        // Before the map is ready, the bitmap and location are only queued. On the map path,
        // location must be non-null.
        if (mMap != null) {
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            Marker marker = mMap.addMarker(new MarkerOptions().position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(image)));
            mImageMarker.add(marker);
        } else {
            mPendingImageMarker.add(new Pair<>(image, location));
        }
    }

    /**
     * Clears the current location marker from the map
     */
    public void clearCurrentMarker() {
        if (mMap != null && mCurrentMarker != null) {
            mCurrentMarker.remove();
        }
        // Clearing the bitmap stops a later onUpdateInfo or map-ready callback from creating the
        // marker again.
        mCurrentMarkerBitmap = null;
    }

    /**
     * Clears the existing image markers from the map
     */
    public void clearImageMarker() {
        if (mMap != null) {
            for (int i = 0; i < mImageMarker.size(); i++) {
                mImageMarker.get(i).remove();
            }
        }
        // Both lists are emptied even with no map, so queued markers are dropped as well.
        mImageMarker.clear();
        mPendingImageMarker.clear();
    }

    /**
     * Removes the map fragment and clears the map when the container is detached
     */
    public void onDetach() {
        Log.i(TAG, "onDetach");
        if (mFragmentManager != null && mapFragment != null) {
            // commitAllowingStateLoss is used because detach can happen after the host saved its
            // state, when commit() would throw.
            mFragmentManager.beginTransaction().remove(mapFragment).commitAllowingStateLoss();
            mapFragment = null;
        }
        if (mMap != null) {
            mMap.clear();
            mMap = null;
        }
        // After this reset, a later onUpdateInfo loads a new map fragment from scratch. The
        // listener is removed, so this teardown runs once per container.
        mImageMarker.clear();
        mPendingImageMarker.clear();
        mCurrentMarker = null;
        mCurrentMarkerBitmap = null;
        mMarkerAngle = 0;
        mMapContainer.removeOnAttachStateChangeListener(this);
    }

    /**
     * Updates the current location of the user on the map
     *
     * @param location Location of the user
     * @param address  Address of the location
     */
    public void onUpdateInfo(Location location, String address) {
        // The location is always replaced, but a null or empty address keeps the previous one.
        // Once a current marker exists, the location must be non-null, because onUpdateInfo reads
        // it.
        mLatestLocation = location;
        if (!TextUtils.isEmpty(address)) {
            mLatestAddress = address;
        }
        onUpdateInfo();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        Log.i(TAG, "onAttachedToWindow");
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        Log.i(TAG, "onViewDetachedFromWindow");
        this.onDetach();
    }

    /**
     * Sets the direction in which the user is facing
     *
     * @param angle Direction in which the user is facing
     */
    public void rotateCurrentMarker(float angle) {
        // Only one wrap is applied: -30 is stored as 330 and 370 as 10. The marker itself receives
        // the raw angle, which gives the same visual rotation.
        mMarkerAngle = angle < 0.0f ? 360.0f + angle : (angle >= 360.0f ? angle - 360.f : angle);
        if (mCurrentMarker != null) {
            mCurrentMarker.setRotation(angle);
        }
    }

    /**
     * Sets the user's current location marker on the map
     *
     * @param image Marker image which has to be used to indicate user's current location
     */
    public void setCurrentMarker(Bitmap image) {
        // The bitmap is remembered even when the map or location is missing, so the marker can be
        // created later.
        mCurrentMarkerBitmap = image;
        if (mMap != null && image != null && mLatestLocation != null) {
            LatLng position = new LatLng(mLatestLocation.getLatitude(),
                    mLatestLocation.getLongitude());

            // The (0.5, 0.5) anchor centres the icon on the position, so rotation turns it about
            // its middle.
            mCurrentMarker = mMap.addMarker(new MarkerOptions().position(position).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(image)));
        }
    }

    /**
     * Gets the zoom level that can fit a circle into the map
     *  @param circle Circle which has to be fit into the map
     *
     */
    private float getZoomLevel(Circle circle) {
        // A null circle gives the default zoom of 13.
        float zoomLevel = DEFAULT_ZOOM_LEVEL;
        if (circle != null) {
            double radius = circle.getRadius();
            double scale = radius / 500.0;
            // Each doubling of the radius lowers the zoom by one level. A radius of 500 m gives
            // 16, 1000 m gives 15 and 2000 m gives 14. floor() rounds toward the wider view.
            zoomLevel = (float) Math.floor(16 - Math.log(scale) / Math.log(2));
        }
        Log.d(TAG, "getZoomLevel: " + zoomLevel);
        return zoomLevel;
    }

    /**
     * Sets the map to show current user's current location and relevant nearby markers
     */
    private void onMoveToCurrentLocation() {
        CameraUpdate point;

        if (mLatestLocation != null && mMap != null) {
            LatLng latLng = new LatLng(mLatestLocation.getLatitude(), mLatestLocation.getLongitude());

            // This ends up as the distance in metres to the farthest image marker. distanceBetween
            // writes its result into the one-element array.
            float distance = 0;
            float[] calculatedDistance = new float[]{0};

            Log.e(TAG, "ImageMarker::" + mImageMarker.size());
            for (int i = 0; i < mImageMarker.size(); i++) {
                LatLng currentPosition = mImageMarker.get(i).getPosition();

                Location.distanceBetween(latLng.latitude, latLng.longitude,
                        currentPosition.latitude, currentPosition.longitude, calculatedDistance);
                Log.w(TAG, "Distance::" + calculatedDistance[0] + ", " + distance);
                distance = calculatedDistance[0] < distance ? distance : calculatedDistance[0];
            }

            float zoomLevel = DEFAULT_ZOOM_LEVEL;
            // With no image markers, or all markers at the user's position, the default zoom is
            // used.
            if (distance > 0) {
                // Example: a 1080x1920 container with a farthest marker at 1000 m gives aspect
                // 0.5625, xRadius 562.5 and a circle radius of 1125. The scale is then 2.25, and
                // floor(16 - 1.17) gives zoom 14.
                final float aspectRatio = (float) mMapContainer.getWidth() / mMapContainer.getHeight();
                final float xRadius = distance * aspectRatio;
                Circle addedCircle = mMap.addCircle(new CircleOptions()
                        .center(latLng)
                        .radius(xRadius * 2)
                        .strokeColor(Color.RED));
                // The circle is hidden; only its radius is read to compute the zoom.
                addedCircle.setVisible(false);
                zoomLevel = getZoomLevel(addedCircle);
                Log.d(TAG, "Final Zoom Level:: " + zoomLevel);
            }

            point = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng)
                    .zoom(zoomLevel)
                    .build());
            mMap.moveCamera(point);
        }
    }

    /**
     * Loads the Google Map if not loaded earlier
     */
    private void onUpdateInfo() {
        // A map load starts only when no map and no fragment exist, so repeated updates do not
        // create a second fragment.
        if (mMap == null && mapFragment == null) {
            Log.d(TAG, "start map sync");
            try {
                if (mFragmentManager != null) {
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    mapFragment = SupportMapFragment.newInstance();
                    // commitNow attaches the fragment synchronously before getMapAsync is called
                    // on it.
                    transaction.replace(mMapContainer.getId(), mapFragment).commitNow();
                    mapFragment.getMapAsync(mMapReadyCallback);
                }
            } catch (Exception e) {
                Log.e(TAG, "mapFragmentException::" + e.toString());
                mapFragment = null;
                e.printStackTrace();
            }
            Log.d(TAG, "start map sync end");
        } else {
            // This runs while the map is loading or ready. setCurrentMarker does nothing until
            // mMap is set.
            if (mCurrentMarker == null) {
                setCurrentMarker(mCurrentMarkerBitmap);
            } else {
                mCurrentMarker.setPosition(new LatLng(mLatestLocation.getLatitude(),
                        mLatestLocation.getLongitude()));
            }
        }
    }
}
