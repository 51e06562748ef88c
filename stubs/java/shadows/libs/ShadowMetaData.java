/* Stand-in for the scene-node handle functions of libVizARProcessor behind MetaData (a renderer, not rebuilt): the node's values live in SceneNodes. */
package shadows.libs;

import com.samsung.android.arscene.metadata.MetaData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MetaData.class)
public class ShadowMetaData {
    @Implementation
    protected static void nDestoryNativeHandle(long nativeHandle) {
        SceneNodes.nDestoryNativeHandle(nativeHandle);
    }

    @Implementation
    protected static void nSerialize(long nativeHandle, String file) {
        SceneNodes.nSerialize(nativeHandle, file);
    }

    @Implementation
    protected static void nDeserialize(long nativeHandle, String jsonPath, String anchorPath) {
        SceneNodes.nDeserialize(nativeHandle, jsonPath, anchorPath);
    }

    @Implementation
    protected static void nSetGameNodeID(long nativeHandle, String gameNodeID) {
        SceneNodes.put(nativeHandle, "GameNodeID", gameNodeID);
    }

    @Implementation
    protected static String nGetGameNodeID(long nativeHandle) {
        return SceneNodes.s(nativeHandle, "GameNodeID");
    }

    @Implementation
    protected static void nSetParentGameNodeID(long nativeHandle, String gameNodeParentID) {
        SceneNodes.put(nativeHandle, "ParentGameNodeID", gameNodeParentID);
    }

    @Implementation
    protected static String nGetParentGameNodeID(long nativeHandle) {
        return SceneNodes.s(nativeHandle, "ParentGameNodeID");
    }

    @Implementation
    protected static void nSetGameNodeState(long nativeHandle, int gameNodeState) {
        SceneNodes.put(nativeHandle, "GameNodeState", gameNodeState);
    }

    @Implementation
    protected static int nGetGameNodeState(long nativeHandle) {
        return SceneNodes.i(nativeHandle, "GameNodeState");
    }

    @Implementation
    protected static int nGetGameNodeType(long nativeHandle) {
        return SceneNodes.i(nativeHandle, "GameNodeType");
    }

    @Implementation
    protected static void nSetAnchorFaceInfo(long nativeHandle, String strFaceID, String strFaceObjectID) {
        SceneNodes.put(nativeHandle, "FaceID", strFaceID); SceneNodes.put(nativeHandle, "FaceObjectID", strFaceObjectID);
    }

    @Implementation
    protected static String nGetFaceID(long nativeHandle) {
        return SceneNodes.s(nativeHandle, "FaceID");
    }

    @Implementation
    protected static String nGetFaceObjectID(long nativeHandle) {
        return SceneNodes.s(nativeHandle, "FaceObjectID");
    }

    @Implementation
    protected static void nSetAnchorType(long nativeHandle, int anchorType) {
        SceneNodes.put(nativeHandle, "AnchorType", anchorType);
    }

    @Implementation
    protected static int nGetAnchorType(long nativeHandle) {
        return SceneNodes.i(nativeHandle, "AnchorType");
    }

    @Implementation
    protected static void nSetAnchorMatrix(long nativeHandle, float[] matrixData) {
        SceneNodes.put(nativeHandle, "AnchorMatrix", matrixData);
    }

    @Implementation
    protected static float[] nGetAnchorMatrix(long nativeHandle) {
        return SceneNodes.fa(nativeHandle, "AnchorMatrix");
    }

    @Implementation
    protected static void nSetTranslateCorrection(long nativeHandle, float[] matrixData) {
        SceneNodes.put(nativeHandle, "TranslateCorrection", matrixData);
    }

    @Implementation
    protected static float[] nGetUserTranslateMatrix(long nativeHandle) {
        return SceneNodes.nGetUserTranslateMatrix(nativeHandle);
    }

    @Implementation
    protected static float[] nGetUserRotationMatrix(long nativeHandle) {
        return SceneNodes.nGetUserRotationMatrix(nativeHandle);
    }

    @Implementation
    protected static float[] nGetUserScaleMatrix(long nativeHandle) {
        return SceneNodes.nGetUserScaleMatrix(nativeHandle);
    }

    @Implementation
    protected static void nSetRotationCorrection(long nativeHandle, float[] matrixData) {
        SceneNodes.put(nativeHandle, "RotationCorrection", matrixData);
    }

    @Implementation
    protected static void nSetScaleCorrection(long nativeHandle, float fScalebyKnob) {
        SceneNodes.put(nativeHandle, "ScaleCorrection", fScalebyKnob);
    }

    @Implementation
    protected static void nInitUserTranslateMatrix(long nativeHandle) {
        SceneNodes.nInitUserTranslateMatrix(nativeHandle);
    }

    @Implementation
    protected static void nSetCastShadow(long nativeHandle, boolean isShadowEnabled) {
        SceneNodes.put(nativeHandle, "CastShadow", isShadowEnabled);
    }

    @Implementation
    protected static void nUpdateAnchorMatrixToPose(long nativeHandle, float[] matrixData) {
        SceneNodes.nUpdateAnchorMatrixToPose(nativeHandle, matrixData);
    }

    @Implementation
    protected static void nUpdateAnchorMatrixFromPose(long nativeHandle, float[] matrixData) {
        SceneNodes.nUpdateAnchorMatrixFromPose(nativeHandle, matrixData);
    }
}
