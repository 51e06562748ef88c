/*
 * Callback for a click on a drawing tool, identified by its id.
 */
package com.samsung.android.spacear.camera.ui.listener;

public interface DrawingToolItemClickListener {
    void onDrawingToolItemClick(int itemId);
}
