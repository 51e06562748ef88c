/* Stand-in for the scene-node handle functions of libVizARProcessor behind MetaDataGLTF (a renderer, not rebuilt): the node's values live in SceneNodes. */
package shadows.libs;

import com.samsung.android.arscene.metadata.MetaDataGLTF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MetaDataGLTF.class)
public class ShadowMetaDataGLTF {
    @Implementation
    protected static long nCreateNativeHandle() {
        return SceneNodes.create(8);
    }

    @Implementation
    protected static void nSetAnimationFrequency(long metaDataPtr, int frequency) {
        SceneNodes.put(metaDataPtr, "AnimationFrequency", frequency);
    }

    @Implementation
    protected static void nSetSelectable(long metaDataPtr, boolean selectable) {
        SceneNodes.put(metaDataPtr, "Selectable", selectable);
    }

    @Implementation
    protected static boolean nGetSelectable(long metaDataPtr) {
        return SceneNodes.b(metaDataPtr, "Selectable");
    }

    @Implementation
    protected static void nSetAutoScale(long metaDataPtr, boolean autoScale) {
        SceneNodes.put(metaDataPtr, "AutoScale", autoScale);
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
    protected static void nSetGLTFSubtype(long metaDataPtr, int gltfSubFrameType) {
        SceneNodes.put(metaDataPtr, "GLTFSubtype", gltfSubFrameType);
    }

    @Implementation
    protected static void nSetImagePath(long metaDataPtr, String imagePath) {
        SceneNodes.put(metaDataPtr, "ImagePath", imagePath);
    }

    @Implementation
    protected static void nSetStickerCenterPath(long metaDataPtr, String filePath, String fileName) {
        SceneNodes.put(metaDataPtr, "FilePath", filePath); SceneNodes.put(metaDataPtr, "FileName", fileName);
    }

    @Implementation
    protected static void nSetPortraitMode(long metaDataPtr, boolean isPortrait) {
        SceneNodes.put(metaDataPtr, "PortraitMode", isPortrait);
    }

    @Implementation
    protected static void nSetImgPkgName(long metaDataPtr, String imagePkg) {
        SceneNodes.put(metaDataPtr, "ImgPkgName", imagePkg);
    }

    @Implementation
    protected static void nSetGLTFAnimation(long metaDataPtr, int animation_type) {
        SceneNodes.put(metaDataPtr, "GLTFAnimation", animation_type);
    }
}
