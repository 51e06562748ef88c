/* Stand-in for the scene-node handle functions of libVizARProcessor behind MetaDataPicking (a renderer, not rebuilt): the node's values live in SceneNodes. */
package shadows.libs;

import com.samsung.android.arscene.metadata.MetaDataPicking;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MetaDataPicking.class)
public class ShadowMetaDataPicking {
    @Implementation
    protected static long nCreateNativeHandle() {
        return SceneNodes.create(19);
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
    protected static void nSetPickingAnimation(long nativeHandle, int type) {
        SceneNodes.put(nativeHandle, "PickingAnimation", type);
    }

    @Implementation
    protected static void nSetScreenOrientation(long nativeHandle, float orientation) {
        SceneNodes.put(nativeHandle, "ScreenOrientation", orientation);
    }

    @Implementation
    protected static void nSetPickingAnimationOrientation(long nativeHandle, float orientation) {
        SceneNodes.put(nativeHandle, "PickingAnimationOrientation", orientation);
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
    protected static void nSetImageInfo(long nativeHandle, int width, int height, int format, byte[] buffer) {
        SceneNodes.put(nativeHandle, "ImageWidth", width); SceneNodes.put(nativeHandle, "ImageHeight", height); SceneNodes.put(nativeHandle, "ImageFormat", format); SceneNodes.put(nativeHandle, "ImageBuffer", buffer);
    }

    @Implementation
    protected static float[] nGetFaceAnchorFirstPosition(long nativeHandle) {
        return SceneNodes.fa(nativeHandle, "FaceAnchorFirstPosition");
    }

    @Implementation
    protected static int nGetPenType(long nativeHandle) {
        return SceneNodes.i(nativeHandle, "PenType");
    }

    @Implementation
    protected static float nGetPickingAnimationOrientation(long nativeHandle) {
        return SceneNodes.f(nativeHandle, "PickingAnimationOrientation");
    }
}
