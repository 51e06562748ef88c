// Stand-in for Google Maps (com.google.android.gms.maps), which is not served: called once the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
