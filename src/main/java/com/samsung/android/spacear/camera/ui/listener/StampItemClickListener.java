/*
 * Callback for a click on a stamp item.
 */
package com.samsung.android.spacear.camera.ui.listener;

import com.samsung.android.spacear.camera.plugin.StampItem;

public interface StampItemClickListener {
    void onStampClick(StampItem stampItem);
}
