// Stand-in for the Microsoft Maps SDK (com.microsoft.maps), which no registry serves. It draws no map
// tiles: a plain background with the layers' icons placed by Web Mercator projection around the scene's
// centre at its zoom level, and a tap on an icon reaches the layer's tapped listeners.
package com.microsoft.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final MapLayerCollection layers = new MapLayerCollection();
    private final MapUserInterfaceOptions userInterfaceOptions = new MapUserInterfaceOptions();
    private MapScene scene = MapScene.createFromLocationAndZoomLevel(new Geopoint(0, 0), 0);
    private String credentialsKey;

    /**
     * The render mode is ignored here and nothing but icons is drawn, while the SDK renders vector
     * or raster map tiles according to this mode.
     */
    public MapView(Context context, MapRenderMode renderMode) {
        super(context);
        setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD5));
    }

    /**
     * The key is stored but never read in this stub, while the SDK needs it to load map data.
     */
    public void setCredentialsKey(String key) {
        credentialsKey = key;
    }

    /**
     * The animation kind is ignored and the view jumps straight to the new scene, whereas the SDK
     * animates the move as the kind asks.
     */
    public void setScene(MapScene scene, MapAnimationKind animationKind) {
        this.scene = scene;
        invalidate();
    }

    public MapScene getScene() {
        return scene;
    }

    public double getZoomLevel() {
        return scene.zoomLevel;
    }

    public MapUserInterfaceOptions getUserInterfaceOptions() {
        return userInterfaceOptions;
    }

    public MapLayerCollection getLayers() {
        return layers;
    }

    public void onDestroy() {
        layers.clear();
    }

    /** Where an icon's anchor lies on this view, in pixels. */
    public PointF toScreen(Geopoint point) {
        double worldSize = 256 * Math.pow(2, scene.zoomLevel) * getResources().getDisplayMetrics().density;
        return new PointF((float) (getWidth() / 2.0 + (x(point) - x(scene.location)) * worldSize),
                (float) (getHeight() / 2.0 + (y(point) - y(scene.location)) * worldSize));
    }

    private static double x(Geopoint point) {
        return (point.getPosition().getLongitude() + 180) / 360;
    }

    private static double y(Geopoint point) {
        double lat = Math.toRadians(point.getPosition().getLatitude());
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    private RectF bounds(MapIcon icon) {
        if (icon.location == null || icon.image == null || icon.image.bitmap == null) {
            return null;
        }
        PointF p = toScreen(icon.location);
        float w = icon.image.bitmap.getWidth();
        float h = icon.image.bitmap.getHeight();
        float left = p.x - icon.anchor.x * w;
        float top = p.y - icon.anchor.y * h;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (MapElementLayer layer : layers) {
            for (MapElement element : layer.getElements()) {
                RectF r = element instanceof MapIcon ? bounds((MapIcon) element) : null;
                if (r != null) {
                    canvas.drawBitmap(((MapIcon) element).image.bitmap, r.left, r.top, null);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        for (int i = layers.size() - 1; i >= 0; i--) {
            MapElementLayer layer = layers.get(i);
            List<MapElement> tapped = new ArrayList<>();
            for (int j = layer.getElements().size() - 1; j >= 0; j--) {
                MapElement element = layer.getElements().get(j);
                RectF r = element instanceof MapIcon ? bounds((MapIcon) element) : null;
                if (r != null && r.contains(event.getX(), event.getY())) {
                    tapped.add(element);
                }
            }
            if (!tapped.isEmpty()) {
                for (OnMapElementTappedListener listener : new ArrayList<>(layer.tappedListeners)) {
                    if (listener.onMapElementTapped(new MapElementTappedEventArgs(tapped))) {
                        return true;
                    }
                }
                return true;
            }
        }
        return true;
    }
}
