/*
 * Callback for an imported media item, given its type and file path.
 */
package com.samsung.android.spacear.camera.ui.listener;

public interface ImportMediaClickListener {
    void onMediaItemClicked(int type, String filePath);
}
