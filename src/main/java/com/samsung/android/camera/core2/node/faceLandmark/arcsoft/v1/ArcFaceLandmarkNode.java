package com.samsung.android.camera.core2.node.faceLandmark.arcsoft.v1;

import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.arcsoft.ArcFaceLandmarkNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Version 1 of the ArcSoft face landmark node: the base alone, without face ids or hardware faces.
 */
public class ArcFaceLandmarkNode extends ArcFaceLandmarkNodeBase {
    private static final CLog.Tag ARC_FACE_LANDMARK_V1_TAG = new CLog.Tag("V1/" + ArcFaceLandmarkNode.class.getSimpleName());

    public ArcFaceLandmarkNode(FaceLandmarkNodeBase.FaceLandmarkInitParam faceLandmarkInitParam,
                               FaceLandmarkNodeBase.NodeCallback callback) {
        super(210100, ARC_FACE_LANDMARK_V1_TAG, faceLandmarkInitParam, callback);
    }
}
