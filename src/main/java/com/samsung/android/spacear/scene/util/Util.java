package com.samsung.android.spacear.scene.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Helpers of the scene screens.
 */
public class Util {
    private static final String TAG = "SceneUtil";

    private Util() {
    }

    /**
     * Reverse geocodes a scene's coordinates to the address line shown with it. It blocks, so
     * callers off the main thread are preferred. 0,0 counts as no location, and an address that
     * can't be found gives "".
     */
    public static String getAddressValue(Context context, double latitude, double longitude) {
        if (latitude == 0d && longitude == 0d) {
            return "";
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "getAddressValue : " + e.getMessage());
        }
        return "";
    }
}
