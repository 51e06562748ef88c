/*
 * Contract for scene previews that show a path and stop.
 */
package com.samsung.android.spacear.common.scene;

public interface SceneThumbnail {
    void displayThumbnail(String path);

    void stopView();

    enum Type {
        IMAGE,
        VIDEO,
    }
}
