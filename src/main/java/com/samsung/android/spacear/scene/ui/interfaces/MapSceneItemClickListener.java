/*
 * Callback for a scene item picked from the map.
 */
package com.samsung.android.spacear.scene.ui.interfaces;

import com.samsung.android.spacear.scene.data.SceneItem;

public interface MapSceneItemClickListener {
    void onSceneItemClicked(SceneItem sceneItem);
}
