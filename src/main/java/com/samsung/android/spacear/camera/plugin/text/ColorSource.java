/*
 * Defines the contract for loading text color items and returning them through a callback, either
 * as the plain palette or as the extended text list.
 */
package com.samsung.android.spacear.camera.plugin.text;

import android.content.Context;

import com.samsung.android.spacear.camera.plugin.SubItem;

import java.util.ArrayList;

public interface ColorSource {

    interface LoadColorCallback {

        void onColorLoaded(ArrayList<SubItem> colorItems);
    }

    void getColors(Context context, int type, LoadColorCallback loadColorCallback);

    void getTextColors(Context context, int type, LoadColorCallback loadColorCallback);
}
