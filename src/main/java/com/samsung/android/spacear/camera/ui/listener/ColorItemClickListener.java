/*
 * Callback for a click on a color sub-item.
 */
package com.samsung.android.spacear.camera.ui.listener;

import com.samsung.android.spacear.camera.plugin.SubItem;

public interface ColorItemClickListener {
    void onSubItemClick(SubItem colorItem);
}
