/*
 * Acts as a single shared entry point for text color lists and forwards both requests to one
 * ColorLocalDataSource that it creates. Each method passes its arguments through unchanged and
 * relays the loaded list to the caller's callback only when that callback is non-null.
 */
package com.samsung.android.spacear.camera.plugin.text;

import android.content.Context;

import com.samsung.android.spacear.camera.plugin.SubItem;

import java.util.ArrayList;

public class ColorRepository implements ColorSource {

    /**
     * Singleton instance
     */
    private static ColorRepository colorRepository;
    private ColorLocalDataSource colorLocalDataSource;

    private ColorRepository() {
        colorLocalDataSource = new ColorLocalDataSource();
    }

    /**
     * The instance is created on the first call, and every later call returns that same object
     * along with its single local data source.
     */
    public static ColorRepository getInstance() {
        if (colorRepository == null) {
            colorRepository = new ColorRepository();
        }
        return colorRepository;
    }

    @Override
    public void getColors(Context context, int type, LoadColorCallback loadColorCallback) {
        // The anonymous callback handles a null callback from the caller, so the local source
        // always receives a non-null listener.
        colorLocalDataSource.getColors(context, type, new LoadColorCallback() {
            @Override
            public void onColorLoaded(ArrayList<SubItem> colorItems) {
                if (loadColorCallback != null) {
                    loadColorCallback.onColorLoaded(colorItems);
                }
            }
        });
    }

    @Override
    public void getTextColors(Context context, int type, LoadColorCallback loadColorCallback) {
        // Works the same as getColors, but requests the extended list that holds the ambient entry
        // and the materials.
        colorLocalDataSource.getTextColors(context, type, new LoadColorCallback() {
            @Override
            public void onColorLoaded(ArrayList<SubItem> colorItems) {
                if (loadColorCallback != null) {
                    loadColorCallback.onColorLoaded(colorItems);
                }
            }
        });
    }
}
