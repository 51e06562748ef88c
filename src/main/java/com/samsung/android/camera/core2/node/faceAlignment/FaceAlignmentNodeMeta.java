/*
 * Integer values for the face alignment type, used by setFaceAlignmentType and
 * getFaceAlignmentType.
 */
package com.samsung.android.camera.core2.node.faceAlignment;

public class FaceAlignmentNodeMeta {
    public static final int FACE_ALIGNMENT_TYPE_2D = 0;
    public static final int FACE_ALIGNMENT_TYPE_3D = 1;
}
