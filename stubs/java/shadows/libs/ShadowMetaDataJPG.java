/* Stand-in for the scene-node handle functions of libVizARProcessor behind MetaDataJPG (a renderer, not rebuilt): the node's values live in SceneNodes. */
package shadows.libs;

import com.samsung.android.arscene.metadata.MetaDataJPG;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MetaDataJPG.class)
public class ShadowMetaDataJPG {
    @Implementation
    protected static long nCreateNativeHandle() {
        return SceneNodes.create(17);
    }

    @Implementation
    protected static void nSetAssetManager(long nativeHandle, Object assetManager) {
        SceneNodes.put(nativeHandle, "AssetManager", assetManager);
    }

    @Implementation
    protected static void nSetPackageAssetPath(long nativeHandle, Object assetManager, String packageName, String filePath, String url) {
        SceneNodes.put(nativeHandle, "PackageName", packageName); SceneNodes.put(nativeHandle, "FilePath", filePath); SceneNodes.put(nativeHandle, "FileName", url);
    }

    @Implementation
    protected static void nSetStickerCenterPath(long nativeHandle, String filePath, String url) {
        SceneNodes.put(nativeHandle, "FilePath", filePath); SceneNodes.put(nativeHandle, "FileName", url);
    }

    @Implementation
    protected static void nSetEmbededAsset(long nativeHandle, boolean embededAsset) {
        SceneNodes.put(nativeHandle, "EmbededAsset", embededAsset);
    }

    @Implementation
    protected static boolean nGetEmbededAsset(long nativeHandle) {
        return SceneNodes.b(nativeHandle, "EmbededAsset");
    }

    @Implementation
    protected static String nGetPackageName(long nativeHandle) {
        return SceneNodes.s(nativeHandle, "PackageName");
    }
}
