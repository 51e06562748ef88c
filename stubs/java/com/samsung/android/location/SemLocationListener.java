/* Stand-in: the Samsung framework's location listener: fixes with the address they resolve to. */
package com.samsung.android.location;

import android.location.Address;
import android.location.Location;

public interface SemLocationListener {
    void onLocationAvailable(Location[] locations);

    void onLocationChanged(Location location, Address address);
}
