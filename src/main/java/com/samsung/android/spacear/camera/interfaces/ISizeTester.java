/*
 * Overloaded text-size probes, each returning an int from a maximum size, width, or height range.
 */
package com.samsung.android.spacear.camera.interfaces;

import android.graphics.RectF;

public interface ISizeTester {
    int onTestSize(int maxSize, String text);
    int onTestSize(int maxWidth, RectF textSize);
    int onTestSize(float textSize);
    int onTestSize(int heightViewMin, String text, int maxWidth, int heightViewMax);
}
