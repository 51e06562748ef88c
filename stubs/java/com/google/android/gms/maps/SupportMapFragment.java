// Stand-in for Google Maps (com.google.android.gms.maps), which is not served: the fragment that holds the map. Its view draws no tiles: a
// plain background with the markers placed by Web Mercator projection around the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view handles no touches, so the camera moves only through moveCamera, unlike Google
        // Maps, where users pan and zoom.
        View view = new MapCanvas(inflater.getContext());
        map.onChange = view::invalidate;
        return view;
    }

    private class MapCanvas extends View {
        MapCanvas(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD5));
        }

        private double x(LatLng p) {
            return (p.longitude + 180) / 360;
        }

        private double y(LatLng p) {
            double lat = Math.toRadians(p.latitude);
            return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            double world = 256 * Math.pow(2, map.camera.zoom) * getResources().getDisplayMetrics().density;
            for (Marker marker : map.markers) {
                // Markers without an icon are skipped here, while Google Maps draws its default
                // marker for them.
                if (marker.bitmap == null || marker.getPosition() == null) {
                    continue;
                }
                float px = (float) (getWidth() / 2.0 + (x(marker.getPosition()) - x(map.camera.target)) * world);
                float py = (float) (getHeight() / 2.0 + (y(marker.getPosition()) - y(map.camera.target)) * world);
                canvas.save();
                canvas.rotate(marker.getRotation(), px, py);
                canvas.drawBitmap(marker.bitmap, px - marker.anchorU * marker.bitmap.getWidth(),
                        py - marker.anchorV * marker.bitmap.getHeight(), null);
                canvas.restore();
            }
        }
    }
}
