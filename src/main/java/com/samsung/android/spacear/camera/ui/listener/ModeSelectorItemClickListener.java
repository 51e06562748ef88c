/*
 * Callback that reports which mode was picked in the mode selector.
 */
package com.samsung.android.spacear.camera.ui.listener;

public interface ModeSelectorItemClickListener {
    void onModeItemClick(int mode);
}
