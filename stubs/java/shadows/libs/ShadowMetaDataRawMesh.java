/* Stand-in for the scene-node handle functions of libVizARProcessor behind MetaDataRawMesh (a renderer, not rebuilt): the node's values live in SceneNodes. */
package shadows.libs;

import com.samsung.android.arscene.metadata.MetaDataRawMesh;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MetaDataRawMesh.class)
public class ShadowMetaDataRawMesh {
    @Implementation
    protected static long nCreateNativeHandle() {
        return SceneNodes.create(13);
    }

    @Implementation
    protected static void nSetPenType(long nativeHandle, int penType, int penSubType) {
        SceneNodes.put(nativeHandle, "PenType", penType); SceneNodes.put(nativeHandle, "PenSubType", penSubType);
    }

    @Implementation
    protected static void nSetPenColor(long nativeHandle, float r, float g, float b, float a) {
        SceneNodes.nSetPenColor(nativeHandle, r, g, b, a);
    }

    @Implementation
    protected static void nSetFaceAnchorFirstPosition(long nativeHandle, float x, float y, float z) {
        SceneNodes.nSetFaceAnchorFirstPosition(nativeHandle, x, y, z);
    }

    @Implementation
    protected static void nSetVertex(long nativeHandle, int index, float[] position, float[] normal, float[] uv, float[] rgba) {
        SceneNodes.nSetVertex(nativeHandle, index, position, normal, uv, rgba);
    }

    @Implementation
    protected static void nSetVextexColor(long nativeHandle, float[] color) {
        SceneNodes.put(nativeHandle, "VertexColor", color);
    }

    @Implementation
    protected static void nSetIndices(long nativeHandle, int[] data) {
        SceneNodes.put(nativeHandle, "Indices", data);
    }

    @Implementation
    protected static float[] nGetFaceAnchorFirstPosition(long nativeHandle) {
        return SceneNodes.fa(nativeHandle, "FaceAnchorFirstPosition");
    }

    @Implementation
    protected static int nGetPenType(long nativeHandle) {
        return SceneNodes.i(nativeHandle, "PenType");
    }
}
