/*
 * Callbacks from a scene list item: opening a scene with its thumbnail view and bitmap,
 * downloading it, and switching or refreshing delete mode.
 */
package com.samsung.android.spacear.scene.ui.interfaces;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.samsung.android.spacear.scene.data.SceneItem;

public interface SceneItemClickListener {
    void setDeleteMode(boolean activate);

    void onSceneItemClicked(SceneItem sceneItem, ImageView thumbView,
                            Bitmap bitmap);

    void handleDeleteViewVisibility();

    void onSceneDownloadClicked(SceneItem sceneItem);
}
