/* Stand-in for the scene-node handle functions of libVizARProcessor behind MetaDataDoodleFill (a renderer, not rebuilt): the node's values live in SceneNodes. */
package shadows.libs;

import com.samsung.android.arscene.metadata.MetaDataDoodleFill;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MetaDataDoodleFill.class)
public class ShadowMetaDataDoodleFill {
    @Implementation
    protected static long nCreateNativeHandle() {
        return SceneNodes.create(18);
    }

    @Implementation
    protected static void nSetVertex(long metaDataPtr, int vertexId, float[] position, float[] normal, float[] texture, float[] color) {
        SceneNodes.nSetVertex(metaDataPtr, vertexId, position, normal, texture, color);
    }

    @Implementation
    protected static void nSetIndices(long metaDataPtr, int[] indices) {
        SceneNodes.put(metaDataPtr, "Indices", indices);
    }

    @Implementation
    protected static void nSetPenType(long metaDataPtr, int type, int subType) {
        SceneNodes.put(metaDataPtr, "PenType", type); SceneNodes.put(metaDataPtr, "PenSubType", subType);
    }

    @Implementation
    protected static void nSetPenColor(long metaDataPtr, float x, float y, float z, float intensity) {
        SceneNodes.nSetPenColor(metaDataPtr, x, y, z, intensity);
    }

    @Implementation
    protected static void nSetFaceAnchorFirstPosition(long metaDataPtr, float x, float y, float z) {
        SceneNodes.nSetFaceAnchorFirstPosition(metaDataPtr, x, y, z);
    }

    @Implementation
    protected static float[] nGetFaceAnchorFirstPosition(long metaDataPtr) {
        return SceneNodes.fa(metaDataPtr, "FaceAnchorFirstPosition");
    }

    @Implementation
    protected static int nGetPenType(long metaDataPtr) {
        return SceneNodes.i(metaDataPtr, "PenType");
    }

    @Implementation
    protected static void nSetVextexColor(long metaDataPtr, float[] color) {
        SceneNodes.put(metaDataPtr, "VertexColor", color);
    }
}
