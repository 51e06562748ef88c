/* Stand-in for the scene-node handle functions of libVizARProcessor behind MetaData3DText (a renderer, not rebuilt): the node's values live in SceneNodes. */
package shadows.libs;

import com.samsung.android.arscene.metadata.MetaData3DText;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MetaData3DText.class)
public class ShadowMetaData3DText {
    @Implementation
    protected static long nCreateNativeHandle() {
        return SceneNodes.create(10);
    }

    @Implementation
    protected static void nSetFaceAnchorFirstPosition(long hNativeHandle, float x, float y, float z) {
        SceneNodes.nSetFaceAnchorFirstPosition(hNativeHandle, x, y, z);
    }

    @Implementation
    protected static void nSetVextexColor(long hNativeHandle, float[] color) {
        SceneNodes.put(hNativeHandle, "VertexColor", color);
    }

    @Implementation
    protected static void nSetVertex(long hNativeHandle, int index, float[] position, float[] normal, float[] tangent, float[] uv) {
        SceneNodes.nSetVertex(hNativeHandle, index, position, normal, tangent, uv);
    }

    @Implementation
    protected static void nSetIndices(long hNativeHandle, int[] indices) {
        SceneNodes.put(hNativeHandle, "Indices", indices);
    }

    @Implementation
    protected static float[] nGetFaceAnchorFirstPosition(long hNativeHandle) {
        return SceneNodes.fa(hNativeHandle, "FaceAnchorFirstPosition");
    }

    @Implementation
    protected static void nSetPenType(long hNativeHandle, int penType, int capStyle) {
        SceneNodes.put(hNativeHandle, "PenType", penType); SceneNodes.put(hNativeHandle, "PenSubType", capStyle);
    }

    @Implementation
    protected static int nGetPenType(long hNativeHandle) {
        return SceneNodes.i(hNativeHandle, "PenType");
    }

    @Implementation
    protected static void nSetTextMode(long hNativeHandle, int textMode) {
        SceneNodes.put(hNativeHandle, "TextMode", textMode);
    }

    @Implementation
    protected static int nGetTextMode(long hNativeHandle) {
        return SceneNodes.i(hNativeHandle, "TextMode");
    }

    @Implementation
    protected static void nSetPenColor(long hNativeHandle, float[] color) {
        SceneNodes.nSetPenColor(hNativeHandle, color);
    }

    @Implementation
    protected static void nSetFontType(long hNativeHandle, int fontType) {
        SceneNodes.put(hNativeHandle, "FontType", fontType);
    }

    @Implementation
    protected static int nGetFontType(long hNativeHandle) {
        return SceneNodes.i(hNativeHandle, "FontType");
    }

    @Implementation
    protected static void nSetText(long hNativeHandle, String text, int[] spanPropertyIntList) {
        SceneNodes.put(hNativeHandle, "Text", text); SceneNodes.put(hNativeHandle, "SpanPropertyIntList", spanPropertyIntList);
    }

    @Implementation
    protected static String nGetText(long hNativeHandle) {
        return SceneNodes.s(hNativeHandle, "Text");
    }

    @Implementation
    protected static void nSetTextAlignment(long hNativeHandle, int alignment) {
        SceneNodes.put(hNativeHandle, "TextAlignment", alignment);
    }

    @Implementation
    protected static int nGetTextAlignment(long hNativeHandle) {
        return SceneNodes.i(hNativeHandle, "TextAlignment");
    }

    @Implementation
    protected static int[] nGetSpanPropertyIntList(long hNativeHandle) {
        return SceneNodes.ia(hNativeHandle, "SpanPropertyIntList");
    }

    @Implementation
    protected static float[] nGetColorList(long hNativeHandle) {
        return SceneNodes.fa(hNativeHandle, "ColorList");
    }

    @Implementation
    protected static void nSetScreenOrientation(long hNativeHandle, float orientation) {
        SceneNodes.put(hNativeHandle, "ScreenOrientation", orientation);
    }
}
