/*
 * Contract for saving and loading scene metadata by scene id.
 */
package com.samsung.android.spacear.camera.anchor;

import com.samsung.android.arscene.vizar.VizARMetaData;

public interface SceneStorage {
    VizARMetaData loadScene(String sceneID);
    void saveScene(VizARMetaData metaDataClass, String sceneID);
}
