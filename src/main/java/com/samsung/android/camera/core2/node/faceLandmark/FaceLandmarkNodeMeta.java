/*
 * Integer values for the mode and type passed to setFaceLandmarkMode and setFaceLandmarkType:
 * modes run from 0 to 9, and types are 0 for 2D or 1 for 3D.
 */
package com.samsung.android.camera.core2.node.faceLandmark;

public class FaceLandmarkNodeMeta {
    /** FaceLandmark Modes **/
    public static final int FACE_LANDMARK_MODE_EMOJI = 0;
    public static final int FACE_LANDMARK_MODE_DOODLE = 1;
    public static final int FACE_LANDMARK_MODE_BEAUTY_PREV = 2;
    public static final int FACE_LANDMARK_MODE_BEAUTY_CAPT = 3;
    public static final int FACE_LANDMARK_MODE_FACE_CLUSTER = 4;
    public static final int FACE_LANDMARK_MODE_DEFAULT = 5;
    /**
     * STICKER shares the value 5 with DEFAULT, so the two cannot be told apart once stored.
     */
    public static final int FACE_LANDMARK_MODE_STICKER = FACE_LANDMARK_MODE_DEFAULT;
    public static final int FACE_LANDMARK_MODE_BESTPHOTO = 6;
    public static final int FACE_LANDMARK_MODE_FACE_CLUSTER_122PT = 7;
    public static final int FACE_LANDMARK_MODE_BESTPHOTO_TRACKING = 8;
    public static final int FACE_LANDMARK_MODE_FACE_CLUSTER_122PT_TRACKING = 9;

    /** FaceLandmark Types **/
    public static final int FACE_LANDMARK_TYPE_2D = 0;
    /**
     * The ArcSoft node starts at TYPE_2D and returns to it on deinitialization.
     */
    public static final int FACE_LANDMARK_TYPE_3D = 1;
}
