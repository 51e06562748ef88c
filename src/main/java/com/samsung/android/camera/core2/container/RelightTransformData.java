package com.samsung.android.camera.core2.container;

/**
 * Relight transform result of the beauty node, created by its native library and handed on to
 * the maker's BeautyEventCallback as it is.
 */
public class RelightTransformData {
}
