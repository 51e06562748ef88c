/* Stand-in for the scene-node handle functions of libVizARProcessor behind MetaData3DTextGroup (a renderer, not rebuilt): the node's values live in SceneNodes. */
package shadows.libs;

import com.samsung.android.arscene.metadata.MetaData3DTextGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MetaData3DTextGroup.class)
public class ShadowMetaData3DTextGroup {
    @Implementation
    protected static long nCreateNativeHandle() {
        return SceneNodes.create(16);
    }

    @Implementation
    protected static void nSetFaceAnchorFirstPosition(long nativeHandle, float x, float y, float z) {
        SceneNodes.nSetFaceAnchorFirstPosition(nativeHandle, x, y, z);
    }

    @Implementation
    protected static void nSetScreenOrientation(long nativeHandle, float screenOrientation) {
        SceneNodes.put(nativeHandle, "ScreenOrientation", screenOrientation);
    }

    @Implementation
    protected static void nSetPenType(long nativeHandle, int penType, int penSubType) {
        SceneNodes.put(nativeHandle, "PenType", penType); SceneNodes.put(nativeHandle, "PenSubType", penSubType);
    }

    @Implementation
    protected static void nSetPenColor(long nativeHandle, float[] colors) {
        SceneNodes.nSetPenColor(nativeHandle, colors);
    }

    @Implementation
    protected static void nSetText(long nativeHandle, String text, int[] SpanPropertyIntList) {
        SceneNodes.put(nativeHandle, "Text", text); SceneNodes.put(nativeHandle, "SpanPropertyIntList", SpanPropertyIntList);
    }

    @Implementation
    protected static void nSetFontType(long nativeHandle, int fontType) {
        SceneNodes.put(nativeHandle, "FontType", fontType);
    }

    @Implementation
    protected static void nSetTextAlignment(long nativeHandle, int textAlignment) {
        SceneNodes.put(nativeHandle, "TextAlignment", textAlignment);
    }

    @Implementation
    protected static void nSetTextMode(long nativeHandle, int textMode) {
        SceneNodes.put(nativeHandle, "TextMode", textMode);
    }

    @Implementation
    protected static void nSetTextThickness(long nativeHandle, float textThickness) {
        SceneNodes.put(nativeHandle, "TextThickness", textThickness);
    }

    @Implementation
    protected static void nSetTextAnimation(long nativeHandle, int textAnimation) {
        SceneNodes.put(nativeHandle, "TextAnimation", textAnimation);
    }

    @Implementation
    protected static void nSetTextMeshID(long nativeHandle, String textMeshID) {
        SceneNodes.put(nativeHandle, "TextMeshID", textMeshID);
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
    protected static int nGetPenSubType(long nativeHandle) {
        return SceneNodes.i(nativeHandle, "PenSubType");
    }

    @Implementation
    protected static int[] nGetSpanPropertyIntList(long nativeHandle) {
        return SceneNodes.ia(nativeHandle, "SpanPropertyIntList");
    }

    @Implementation
    protected static String nGetText(long nativeHandle) {
        return SceneNodes.s(nativeHandle, "Text");
    }

    @Implementation
    protected static int nGetFontType(long nativeHandle) {
        return SceneNodes.i(nativeHandle, "FontType");
    }

    @Implementation
    protected static int nGetTextAlignment(long nativeHandle) {
        return SceneNodes.i(nativeHandle, "TextAlignment");
    }

    @Implementation
    protected static int nGetTextMode(long nativeHandle) {
        return SceneNodes.i(nativeHandle, "TextMode");
    }

    @Implementation
    protected static float nGetTextThickness(long nativeHandle) {
        return SceneNodes.f(nativeHandle, "TextThickness");
    }

    @Implementation
    protected static int nGetTextAnimation(long nativeHandle) {
        return SceneNodes.i(nativeHandle, "TextAnimation");
    }

    @Implementation
    protected static String nGetTextMeshID(long nativeHandle) {
        return SceneNodes.s(nativeHandle, "TextMeshID");
    }

    @Implementation
    protected static float[] nGetColorList(long nativeHandle) {
        return SceneNodes.fa(nativeHandle, "ColorList");
    }

    @Implementation
    protected static void nAddMesh(long nativeHandle, int textureType, float[] positionX, float[] normalZ, float[] texCoordXY, float[] tangentXYZ, float[] bitangentXYZ, float[] uvColorArray, int[] indices) {
        SceneNodes.nAddMesh(nativeHandle, textureType, positionX, normalZ, texCoordXY, tangentXYZ, bitangentXYZ, uvColorArray, indices);
    }

    @Implementation
    protected static void nUpdateMeshColor(long nativeHandle, int pageNum, int meshIndex, float[] uvColorArray) {
        SceneNodes.nUpdateMeshColor(nativeHandle, pageNum, meshIndex, uvColorArray);
    }

    @Implementation
    protected static void nClearMesh(long nativeHandle) {
        SceneNodes.nClearMesh(nativeHandle);
    }
}
