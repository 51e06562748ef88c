/*
 * Gives callers a single shared entry point for pen choices by delegating to one
 * SubLocalDataSource that it creates. getSubs passes its arguments through and relays the loaded
 * list to the caller's callback, which may be null.
 */
package com.samsung.android.spacear.camera.plugin.sub;

import android.content.Context;

import com.samsung.android.spacear.camera.plugin.PenItem;
import com.samsung.android.spacear.camera.plugin.SubItem;

import java.util.ArrayList;

public class SubRepository implements SubSource {

    /**
     * Singleton instance
     */
    private static SubRepository subRepository;
    private SubLocalDataSource subLocalDataSource;

    private SubRepository() {
        subLocalDataSource = new SubLocalDataSource();
    }

    /**
     * The instance is created on the first call, and every later call returns that same object
     * along with its single data source.
     */
    public static SubRepository getInstance() {
        if (subRepository == null) {
            subRepository = new SubRepository();
        }
        return subRepository;
    }

    @Override
    public void getSubs(Context context, PenItem penItem,
                        LoadSubCallback loadSubCallback) {
        // The wrapper lets the caller pass a null callback: the data source still gets a non-null
        // one, and the result is only forwarded when the caller gave one.
        subLocalDataSource.getSubs(context, penItem, new LoadSubCallback() {
            @Override
            public void onSubLoaded(ArrayList<SubItem> subItems) {
                if (loadSubCallback != null) {
                    loadSubCallback.onSubLoaded(subItems);
                }
            }
        });
    }
}
