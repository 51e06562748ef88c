/* Stand-in for the scene-node handle functions of libVizARProcessor behind MetaDataDoodle (a renderer, not rebuilt): the node's values live in SceneNodes. */
package shadows.libs;

import com.samsung.android.arscene.metadata.MetaDataDoodle;

import java.util.ArrayList;

import javax.vecmath.Vector3f;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MetaDataDoodle.class)
public class ShadowMetaDataDoodle {
    @Implementation
    protected static long nCreateNativeHandle() {
        return SceneNodes.create(11);
    }

    @Implementation
    protected static void nSetPenType(long nativeHandle, int PenType, int PenSubType) {
        SceneNodes.put(nativeHandle, "PenType", PenType); SceneNodes.put(nativeHandle, "PenSubType", PenSubType);
    }

    @Implementation
    protected static void nSetPenColor(long nativeHandle, float red, float green, float blue, float alpha) {
        SceneNodes.nSetPenColor(nativeHandle, red, green, blue, alpha);
    }

    @Implementation
    protected static void nSetPenSize(long nativeHandle, float penSize) {
        SceneNodes.put(nativeHandle, "PenSize", penSize);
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
    protected static float nGetPenSize(long nativeHandle) {
        return SceneNodes.f(nativeHandle, "PenSize");
    }

    @Implementation
    protected static float[] nGetPenColor(long nativeHandle) {
        return SceneNodes.nGetPenColor(nativeHandle);
    }

    @Implementation
    protected static void nSetPenMeshType(long nativeHandle, int meshType) {
        SceneNodes.put(nativeHandle, "PenMeshType", meshType);
    }

    @Implementation
    protected static int nGetPoint3DListSize(long nativeHandle) {
        return SceneNodes.nGetPoint3DListSize(nativeHandle);
    }

    @Implementation
    protected static void nGetPoint3DList(long nativeHandle, ArrayList<Vector3f> point3DList) {
        SceneNodes.nGetPoint3DList(nativeHandle, point3DList);
    }

    @Implementation
    protected static void nSetDoodleFillGameNodeID(long nativeHandle, String doodleFillGameNodeID) {
        SceneNodes.put(nativeHandle, "DoodleFillGameNodeID", doodleFillGameNodeID);
    }

    @Implementation
    protected static String nGetDoodleFillGameNodeID(long nativeHandle) {
        return SceneNodes.s(nativeHandle, "DoodleFillGameNodeID");
    }

    @Implementation
    protected static void nSetFurInfo(long nativeHandle, int furType, float stroke, String texDir, String texDirProcess) {
        SceneNodes.put(nativeHandle, "FurType", furType); SceneNodes.put(nativeHandle, "FurStroke", stroke); SceneNodes.put(nativeHandle, "FurTexDir", texDir); SceneNodes.put(nativeHandle, "FurTexDirProcess", texDirProcess);
    }
}
