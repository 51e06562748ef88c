/*
 * Keeps one shared location tracker that, once started, gets fixes from one of two sources and
 * passes each fix to the registered listeners. The first source is the Samsung location service,
 * which also sends an address; the second is the platform's network and GPS providers. getInstance
 * creates the shared object, setLocationRequest starts updates once, and
 * stopReceivingLocationUpdates removes them and allows a new request. getCurrentLocation reads the
 * latest fix held by whichever source is active, or returns an empty Location. The static listener
 * list is guarded by its own lock, while the other fields are read and written without locking.
 */
package com.samsung.android.spacear.common.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;
import com.samsung.android.location.SemLocationListener;
import com.samsung.android.location.SemLocationManager;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ArLocationManager {
    private static final String TAG = ArLocationManager.class.getSimpleName();

    /**
     * Name passed to getSystemService in initializeLocationManager to obtain the
     * SemLocationManager.
     */
    private static final String SEC_LOCATION_SERVICE = "sec_location";

    /**
     * Minimum distance in metres between platform updates, passed to requestLocationUpdates
     * together with the minimum interval in milliseconds below.
     */
    private static final float LOCATION_DISTANCE = 100;
    private static final int LOCATION_INTERVAL = 1000;

    // Holder for the singleton instance
    private static ArLocationManager mInstance = null;

    // Location manager listeners
    private static final List<LocationManagerListener> mLocationManagerListener = new ArrayList<>();

    private Context mContext;

    private LocationManager mLocationManager;
    private SemLocationManager mSemLocationManager;
    private SemLocationListener mSemLocationListener;
    /**
     * Index 0 is the GPS listener and index 1 the network listener; startReceivingLocationUpdates
     * registers them by these indexes.
     */
    private final LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener("gps"),
            new LocationListener("network")
    };

    /**
     * Latest fix from the Samsung service; null until its first callback and again after
     * stopReceivingLocationUpdates.
     */
    private Location mSLocation;

    private boolean mIsRequestLocation = false;
    /**
     * Pipe-separated address built in startAddressRequest; the empty string means no address yet.
     */
    private String mAddressValue = "";

    private ArLocationManager(Context context) {
        mContext = context;
    }

    private static final Object mInstanceLock = new Object();

    /**
     * Nulls the old instance's context before dropping it, so anyone still holding that instance
     * gets early returns from start and stop instead of using a released context.
     */
    public static void clear() {
        synchronized (mInstanceLock) {
            if (mInstance != null) {
                mInstance.clearContext();
            }
            mInstance = null;
        }
    }

    /**
     * The context argument is used only when the instance is first created; later calls ignore it
     * until clear() runs.
     */
    public static ArLocationManager getInstance(Context context) {
        synchronized (mInstanceLock) {
            if (mInstance == null) {
                mInstance = new ArLocationManager(context);
            }
            return mInstance;
        }
    }

    /**
     * Asks the settings client whether high-accuracy location is on and, if not, shows the system
     * dialog; 2035 is the request code the activity receives with the dialog's result.
     */
    public static void requestHighAccuracyLocationMode(Activity activity) {
        Log.v(TAG, "requestHighAccuracyLocationMode");

        final LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        Task<LocationSettingsResponse> task = LocationServices
                .getSettingsClient(activity.getApplicationContext())
                .checkLocationSettings(builder.build());

        task.addOnCompleteListener(task1 -> {
            try {
                LocationSettingsResponse response = task1
                        .getResult(ApiException.class);
                // All location settings are satisfied.
                response.getLocationSettingsStates();
            } catch (ApiException exception) {
                // Status codes other than these two are ignored without logging.
                switch (exception.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but could be fixed
                        // by showing the user a dialog.
                        Log.v(TAG, "task onComplete RESOLUTION_REQUIRED");
                        // Cast to a resolvable exception.
                        try {
                            // If the cast or the intent launch fails, the error is swallowed and
                            // no dialog appears.
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            // Show the dialog by calling startResolutionForResult().
                            resolvable.startResolutionForResult(activity, 2035);
                        } catch (IntentSender.SendIntentException | ClassCastException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.v(TAG, "task onComplete SETTINGS_CHANGE_UNAVAILABLE");
                        break;
                }
            }
        });
    }

    public interface LocationManagerListener {
        void onLocationChanged(Location location, Address address);
    }

    /**
     * Maps the empty string to null, so callers see null both before any address arrives and after
     * updates stop.
     */
    public String getAddressValue() {
        return mAddressValue.isEmpty() ? null : mAddressValue;
    }

    /**
     * Needs the location-tag preference to be non-zero (0 is both the default and "off") and the
     * network provider to be enabled; the GPS provider state is not checked.
     */
    private boolean isLocationAvailable() {
        int loctionTagSetting = SharedPreferencesHelper.loadPreferences(mContext,
                CameraSettings.Key.LOCATION_TAG.getPreferenceKey(), 0);
        if (loctionTagSetting == 0) {
            Log.w(TAG, "isLocationAvailable false, location tag is off.");
            return false;
        }

        if (!isNetworkLocationProviderEnabled()) {
            Log.w(TAG, "isLocationAvailable false, network provider is not enabled.");
            return false;
        }

        Log.d(TAG, "isLocationAvailable true.");
        return true;
    }

    /**
     * Never returns null: when nothing is available, the result is a Location with an empty
     * provider and coordinates 0,0.
     */
    public Location getCurrentLocation(boolean checkLocationTagSetting) {
        Location location = new Location("");

        boolean validLocation = false;

        if (checkLocationTagSetting) {
            if (!isLocationAvailable()) {
                return location;
            }
        }

        // On the platform path, listeners are tried in array order (GPS, then network), and the
        // first whose current() is non-null wins.
        if (!Util.isSemLocationManagerSupported(mContext)) {
            for (LocationListener listener : mLocationListeners) {
                Location l = listener.current();
                if (l != null) {
                    location = l;
                    break;
                }
            }
        } else {
            if (mSLocation != null) {
                location = mSLocation;
            }
        }

        // Only one coordinate needs to be non-zero, e.g. latitude 0 and longitude 10 counts as
        // valid; the flag is only logged, not returned.
        if (!Util.doubleEquals(location.getLatitude(), 0) || !Util.doubleEquals(location.getLongitude(), 0)) {
            validLocation = true;
        }

        Log.d(TAG, "getCurrentLocation : valid = " + validLocation);
        return location;
    }

    /**
     * Creates the managers on first use, so it relies on mContext still being set.
     */
    public boolean isGPSProviderEnabled() {
        initializeLocationManager();
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkLocationProviderEnabled() {
        initializeLocationManager();
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * No duplicate check: adding the same listener twice makes it receive each callback twice.
     */
    public void registerLocationManagerListener(LocationManagerListener LocationManagerListener) {
        synchronized (mLocationManagerListener) {
            mLocationManagerListener.add(LocationManagerListener);
        }
    }

    public void setLocationRequest() {
        // Guards against registering listeners twice. stopReceivingLocationUpdates() and a request
        // refused for lack of permission clear this flag.
        if (mIsRequestLocation) {
            Log.d(TAG, "Location requested already.");
            return;
        }
        Log.d(TAG, "setLocationRequest");

        mIsRequestLocation = true;

        startReceivingLocationUpdates();
    }

    /**
     * If neither location permission is granted, it returns before clearing mIsRequestLocation, so
     * a later setLocationRequest is still skipped.
     */
    public void stopReceivingLocationUpdates() {
        if (mContext == null) {
            Log.e(TAG, "stopReceivingLocationUpdates return, camera context is null.");
            return;
        }

        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && mContext.checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "stopReceivingLocationUpdates return, checkSelfPermission fail.");
            return;
        }

        if (Util.isSemLocationManagerSupported(mContext)) {
            if ((mSemLocationManager != null) && (mSemLocationListener != null)) {
                mSemLocationManager.removeLocationUpdates(mSemLocationListener);
                // Clearing these makes getAddressValue return null and getCurrentLocation fall
                // back to the empty Location.
                mAddressValue = "";
                mSLocation = null;
            }
        }

        if (mLocationManager != null) {
            for (LocationListener listener : mLocationListeners) {
                try {
                    mLocationManager.removeUpdates(listener);
                    // reset() sets both validity states back to 1, so current() returns null even
                    // though the last fix is kept.
                    listener.reset();
                } catch (Exception ex) {
                    Log.e(TAG, "fail to remove location listeners, ignore", ex);
                }
            }
        }
        // Re-arms setLocationRequest.
        mIsRequestLocation = false;
    }

    public void unregisterLocationManagerListener(LocationManagerListener LocationManagerListener) {
        synchronized (mLocationManagerListener) {
            mLocationManagerListener.remove(LocationManagerListener);
        }
    }

    private void clearContext() {
        this.mContext = null;
    }

    /**
     * The Samsung manager is created only where it is supported. The platform manager is always
     * created because the provider-enabled checks and the platform path both use it.
     */
    private void initializeLocationManager() {
        if (Util.isSemLocationManagerSupported(mContext)) {
            if (mSemLocationManager == null) {
                mSemLocationManager = (SemLocationManager) mContext.getSystemService(SEC_LOCATION_SERVICE);
            }
        }
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Tracks one provider's last fix and its validity. The states use the platform
     * LocationProvider status values: 2 (AVAILABLE) marks the fix usable, and 1 or 0, which
     * onStatusChanged can store, mark it unusable.
     */
    private class LocationListener implements android.location.LocationListener {
        Location mLastLocation;
        int mValidOfGPS = 1;
        int mValidOfNetwork = 1;

        public LocationListener(String provider) {
            mLastLocation = new Location(provider);
        }

        public Location current() {
            // Either state at 2 is enough. Non-short-circuit | gives the same result as || here
            // because both sides are plain comparisons.
            if ((mValidOfGPS == 2) | (mValidOfNetwork == 2)) {
                return mLastLocation;
            }
            return null;
        }

        public void onLocationChanged(Location location) {
            Log.v(TAG, "onLocationChanged");

            // A fix at exactly 0,0 is dropped: it is neither stored nor forwarded, and the
            // validity states stay unchanged.
            if (Util.doubleEquals(location.getLatitude(), 0) && Util.doubleEquals(location.getLongitude(), 0)) {
                return;
            }
            // The state set depends on the provider reported in the fix itself, not on the
            // provider this listener was constructed with.
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                mValidOfGPS = 2;
            } else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                mValidOfNetwork = 2;
            }

            mLastLocation.set(location);

            // This path has no geocoding, so listeners get a null address. Callbacks run while the
            // list lock is held, so a callback must not register or unregister a listener, because
            // the list is being iterated.
            synchronized (mLocationManagerListener) {
                for (LocationManagerListener LocationManagerListener : mLocationManagerListener) {
                    LocationManagerListener.onLocationChanged(location, null);
                }
            }
        }

        public void onProviderDisabled(String provider) {
            Log.v(TAG, "onProviderDisabled " + provider);

            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                mValidOfGPS = 1;
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                mValidOfNetwork = 1;
            }

            // Whichever provider was disabled, both states are reset when the network provider is
            // off; with network still on, only the named provider's state drops to 1.
            if (!isNetworkLocationProviderEnabled()) {
                reset();
            }
        }

        public void onProviderEnabled(String provider) {
            Log.v(TAG, "onProviderEnabled " + provider);
        }

        public void onStatusChanged(String provider, int state, Bundle bundle) {
            Log.v(TAG, "onStatusChanged - status[" + state + "] - provider[" + provider + "]");
            // After clear(), status changes are no longer recorded.
            if (mContext == null) {
                return;
            }

            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                mValidOfGPS = state;
            }
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                mValidOfNetwork = state;
            }
        }

        public void reset() {
            mValidOfGPS = 1;
            mValidOfNetwork = 1;
        }
    }

    /**
     * Creates a new listener on each call and registers it for updates with an address, replacing
     * the previous mSemLocationListener reference.
     */
    private void startAddressRequest() {
        if (mSemLocationManager != null) {
            mSemLocationListener = new SemLocationListener() {
                @Override
                public void onLocationAvailable(Location[] location) {
                    //not used
                }

                @Override
                public void onLocationChanged(Location location, Address address) {
                    Log.d(TAG, "onLocationChanged");
                    if (address != null) {
                        // The address string is rebuilt only when an address arrives; a callback
                        // with a null address keeps the previous string.
                        mAddressValue = "";

                        // Builds nine fields with eight separators, and getters that return null
                        // add the text "null". For example, country "France", admin area
                        // "Ile-de-France", locality "Paris" and all others null give
                        // "France|Ile-de-France|null|Paris|null|null|null|null|null".
                        for (int i = 0; i <= 8; i++) {
                            switch (i) {
                                case 0: // Country Name
                                    mAddressValue += address.getCountryName() + "|";
                                    break;
                                case 1: // State
                                    mAddressValue += address.getAdminArea() + "|";
                                    break;
                                case 2: // County
                                    mAddressValue += address.getSubAdminArea() + "|";
                                    break;
                                case 3: // City
                                    mAddressValue += address.getLocality() + "|";
                                    break;
                                case 4: // District
                                    mAddressValue += address.getSubLocality() + "|";
                                    break;
                                case 5: // Empty field
                                    mAddressValue += "null|";
                                    break;
                                case 6: // Street Name
                                    mAddressValue += address.getThoroughfare() + "|";
                                    break;
                                case 7: // Empty field
                                    mAddressValue += "null|";
                                    break;
                                case 8: // Empty last field
                                    mAddressValue += "null";
                                    break;
                            }
                        }
                    }

                    // A null location leaves the cached fix unchanged, but listeners are still
                    // called with it.
                    if (location != null) {
                        mSLocation = location;
                    }

                    synchronized (mLocationManagerListener) {
                        for (LocationManagerListener LocationManagerListener : mLocationManagerListener) {
                            LocationManagerListener.onLocationChanged(location, address);
                        }
                    }
                }
            };
            try {
                // A SecurityException clears the request flag so a later setLocationRequest
                // retries. An IllegalArgumentException leaves the flag set, so repeated requests
                // stay skipped until stopReceivingLocationUpdates runs.
                mSemLocationManager.requestLocationUpdates(true, mSemLocationListener);
                Log.d(TAG, "startAddressRequest : SemLocationManager");
            } catch (SecurityException ex) {
                Log.e(TAG, "fail to request location update, ignore", ex);
                mIsRequestLocation = false;
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "provider does not exist " + ex.getMessage());
            }
        }
    }

    private void startReceivingLocationUpdates() {
        Log.v(TAG, "startReceivingLocationUpdates");

        if (mContext == null) {
            Log.e(TAG, "context is null, return.");
            return;
        }

        initializeLocationManager();

        // The two paths are exclusive: on the Samsung path the platform listeners are never
        // registered, so getCurrentLocation reads only mSLocation there.
        if (Util.isSemLocationManagerSupported(mContext)) {
            startAddressRequest();
        } else {
            // Network is registered before GPS, each in its own try, so a failure for one provider
            // still lets the other register.
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[1]);
            } catch (SecurityException ex) {
                Log.e(TAG, "fail to request location update, ignore", ex);
                mIsRequestLocation = false;
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "provider does not exist " + ex.getMessage());
            }
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            } catch (SecurityException ex) {
                Log.e(TAG, "fail to request location update, ignore", ex);
                mIsRequestLocation = false;
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "provider does not exist " + ex.getMessage());
            }
        }
    }
}
