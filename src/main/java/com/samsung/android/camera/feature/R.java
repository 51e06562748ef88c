package com.samsung.android.camera.feature;

/**
 * Class for features related resources
 */
public final class R {

    private R() {
    }
}
