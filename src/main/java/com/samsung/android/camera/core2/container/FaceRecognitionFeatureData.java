package com.samsung.android.camera.core2.container;

/**
 * Face recognition feature result, created by the face recognition node's native library and
 * handed on to the maker's callback as it is.
 */
public class FaceRecognitionFeatureData {
}
