/*
 * Receives a hit-test result as a float array plane point.
 */
package com.samsung.android.spacear.camera.interfaces;

public interface HitTestListener {
    void onHitTestComplete(float[] planePoint);
}
