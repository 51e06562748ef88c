/*
 * Callback for a click on a pen item.
 */
package com.samsung.android.spacear.camera.ui.listener;

import com.samsung.android.spacear.camera.plugin.PenItem;

public interface PenItemClickListener {
    void onPenItemClick(PenItem penItem);
}
