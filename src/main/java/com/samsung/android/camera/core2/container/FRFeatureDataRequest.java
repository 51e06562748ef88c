/*
 * Names the faces whose feature data is wanted: a count, face ids and tags.
 */
package com.samsung.android.camera.core2.container;

/**
 * Request for face recognition feature data of the given faces (MakerPrivateKey.REQUEST_FR_FEATURE_DATA).
 */
public class FRFeatureDataRequest {
    public int requestFaceCount;
    public int[] requestFaceIDs;
    public long[] requestTags;

    public FRFeatureDataRequest() {
    }

    /**
     * Both arrays are cloned, so later changes to either request leave the other untouched.
     */
    public FRFeatureDataRequest(FRFeatureDataRequest other) {
        requestFaceCount = other.requestFaceCount;
        requestFaceIDs = other.requestFaceIDs == null ? null : other.requestFaceIDs.clone();
        requestTags = other.requestTags == null ? null : other.requestTags.clone();
    }
}
