/* Stand-in: the Samsung framework's location manager (system service "sec_location"). It takes its
   fixes from the stock LocationManager (GPS and network) and hands each on with the address that the
   stock Geocoder finds for it (null when none). */
package com.samsung.android.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SemLocationManager {
    private final Context mContext;
    private final Map<SemLocationListener, LocationListener> mListeners = new HashMap<>();

    public SemLocationManager(Context context) {
        mContext = context;
    }

    /** Returns 0 once the listener is registered. */
    public int requestLocationUpdates(boolean needAddress, SemLocationListener listener) {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        LocationListener stockListener = location -> listener.onLocationChanged(location,
                needAddress ? addressOf(location) : null);
        mListeners.put(listener, stockListener);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, stockListener, Looper.getMainLooper());
            }
        }
        return 0;
    }

    public int removeLocationUpdates(SemLocationListener listener) {
        LocationListener stockListener = mListeners.remove(listener);
        if (stockListener != null) {
            ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(stockListener);
        }
        return 0;
    }

    private Address addressOf(Location location) {
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
