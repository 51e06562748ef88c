/*
 * Defines the contract for loading pen choice items for a pen and delivering them through a
 * callback.
 */
package com.samsung.android.spacear.camera.plugin.sub;

import android.content.Context;

import com.samsung.android.spacear.camera.plugin.PenItem;
import com.samsung.android.spacear.camera.plugin.SubItem;

import java.util.ArrayList;

public interface SubSource {

    interface LoadSubCallback {

        void onSubLoaded(ArrayList<SubItem> subItems);
    }

    void getSubs(Context context, PenItem penItem, LoadSubCallback loadSubCallback);
}
