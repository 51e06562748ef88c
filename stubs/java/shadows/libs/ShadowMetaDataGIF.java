/* Stand-in for the scene-node handle functions of libVizARProcessor behind MetaDataGIF (a renderer, not rebuilt): the node's values live in SceneNodes. */
package shadows.libs;

import com.samsung.android.arscene.metadata.MetaDataGIF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MetaDataGIF.class)
public class ShadowMetaDataGIF {
    @Implementation
    protected static long nCreateNativeHandle() {
        return SceneNodes.create(14);
    }

    @Implementation
    protected static void nSetPackageAssetPath(long metaDataPtr, Object assetManager, String packageName, String filePath, String fileName) {
        SceneNodes.put(metaDataPtr, "PackageName", packageName); SceneNodes.put(metaDataPtr, "FilePath", filePath); SceneNodes.put(metaDataPtr, "FileName", fileName);
    }

    @Implementation
    protected static void nSetAssetManager(long metaDataPtr, Object assetManager) {
        SceneNodes.put(metaDataPtr, "AssetManager", assetManager);
    }

    @Implementation
    protected static String nGetPackageName(long metaDataPtr) {
        return SceneNodes.s(metaDataPtr, "PackageName");
    }

    @Implementation
    protected static void nSetEmbededAsset(long metaDataPtr, boolean embededAsset) {
        SceneNodes.put(metaDataPtr, "EmbededAsset", embededAsset);
    }

    @Implementation
    protected static boolean nGetEmbededAsset(long metaDataPtr) {
        return SceneNodes.b(metaDataPtr, "EmbededAsset");
    }

    @Implementation
    protected static void nSetStickerCenterPath(long metaDataPtr, String filePath, String fileName) {
        SceneNodes.put(metaDataPtr, "FilePath", filePath); SceneNodes.put(metaDataPtr, "FileName", fileName);
    }

    @Implementation
    protected static void nSetScreenOrientation(long metaDataPtr, float screenOrientation) {
        SceneNodes.put(metaDataPtr, "ScreenOrientation", screenOrientation);
    }

    @Implementation
    protected static void nSetFaceAnchorFirstPosition(long metaDataPtr, float x, float y, float z) {
        SceneNodes.nSetFaceAnchorFirstPosition(metaDataPtr, x, y, z);
    }

    @Implementation
    protected static float[] nGetFaceAnchorFirstPosition(long metaDataPtr) {
        return SceneNodes.fa(metaDataPtr, "FaceAnchorFirstPosition");
    }
}
