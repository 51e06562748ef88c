/*
 * Negative error codes for facial attribute processing: engine failure, unrecognized mode and an
 * incompatible image buffer.
 */
package com.samsung.android.camera.core2.node.facialAttribute;

public class FacialAttributeNodeMeta {
    public static final int FACIAL_ATTRIBUTE_ERROR_ENGINE_FAIL = -1;
    public static final int FACIAL_ATTRIBUTE_ERROR_UNRECOGNIZED_MODE = -2;
    public static final int FACIAL_ATTRIBUTE_ERROR_INCOMPATIBLE_IMAGE_BUFFER = -3;
}
