/*
 * Describes a glTF model placed in the scene as an object backed by native storage. Builder
 * gathers the asset location, anchor, corrections, auto-scale, selectability, animation frequency,
 * frame subtype, image path and package, portrait mode and shadow flag. Its build method creates
 * the native object, assigns an id from getUniqueGameNodeId and pushes every value to native code
 * through the static setters. DeserializeBuilder loads stored state and reattaches the
 * AssetManager of the named package. The static mLastAddedGameNodeID is shared by every Builder in
 * the process, so ids handed out back to back differ even within one millisecond.
 */
package com.samsung.android.arscene.metadata;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.samsung.android.arscene.common.VizARConstants.AnchorType;

import javax.vecmath.Vector3f;

public class MetaDataGLTF extends MetaData {

    /**
     * Holds the last id returned by getUniqueGameNodeId, shared across all builders; the next
     * candidate is compared with it case-insensitively.
     */
    private static String mLastAddedGameNodeID = "";

    /**
     * Keeps a Java reference to the AssetManager handed to native code for as long as this object
     * lives.
     */
    private AssetManager mAssetManager = null;

    /**
     * Changes the frame subtype of an already built object through the same native setter that
     * build uses for mGLTFFrameSubType.
     */
    public void updateFrameType(int newFType) {
        nSetGLTFSubtype(getNativeHandle(), newFType);
    }


    private static native long nCreateNativeHandle();

    protected static native void nSetAnimationFrequency(long metaDataPtr, int frequency);

    protected static native void nSetSelectable(long metaDataPtr, boolean selectable);

    protected static native boolean nGetSelectable(long metaDataPtr);

    protected static native void nSetAutoScale(long metaDataPtr, boolean autoScale);

    protected static native void nSetPackageAssetPath(long metaDataPtr, Object assetManager, String packageName, String filePath, String fileName);

    protected static native void nSetAssetManager(long metaDataPtr, Object assetManager);

    protected static native String nGetPackageName(long metaDataPtr);

    /*Set the subtype for GLTF frames*/
    protected static native void nSetGLTFSubtype(long metaDataPtr, int gltfSubFrameType);
    /*Set the image path to load in a GLTF frame*/
    protected static native void nSetImagePath(long metaDataPtr, String imagePath);

    protected static native void nSetStickerCenterPath(long metaDataPtr, String filePath, String fileName);

    /*Set the mode for Portraitmode sticker*/
    protected static native void nSetPortraitMode(long metaDataPtr, boolean isPortrait);
    /**
     * Sets the package of the image whose path nSetImagePath stores; build always sends both, and
     * both are empty by default.
     */
    protected static native void nSetImgPkgName(long metaDataPtr, String imagePkg);

    protected static native void nSetGLTFAnimation(long metaDataPtr, int animation_type);


    public static final class Builder {

        private String mGameNodeID = "";

        private int mAnchorType = AnchorType.SPACE_ANCHOR;

        private String mFaceObjectID = "";

        private String mFaceID = "";

        private Vector3f mTranslateCorrection = new Vector3f(0.0f, 0.0f, 0.0f);

        private Vector3f mRotationCorrection = new Vector3f(0.0f, 0.0f, 0.0f);

        private float mScaleCorrection = 1.0f;

        /**
         * Together with mSelectable, defaults to true, so a built model is auto-scaled and
         * selectable unless switched off.
         */
        private boolean mAutoScale = true;

        private boolean mSelectable = true;

        /**
         * The -1 default is sent to native code unchanged when setAnimationFrequency is not
         * called.
         */
        private int mAnimationFrequency = -1;
        /**
         * This default subtype is sent by build unless setmGLTFFrameSubType is called. That setter
         * and the two image setters return void, so they cannot be chained.
         */
        private int mGLTFFrameSubType = 23;
        private String mImagePath = "";
        private String mImagePkg = "";

        private AssetManager mAssetManager = null;

        private String mPackageName = "";

        private String mFilePath = "";

        private String mFileName = "";

        private boolean mCastShadow = false;

        private boolean mIsPortriat = false;

        /*Set the subtype for GLTF frames*/
        public void setmGLTFFrameSubType(int gltfSubFrameType){mGLTFFrameSubType = gltfSubFrameType;}

        /*Set the Image path to load in a GLTF frame*/
        public void setImagePath(String imagepath){ mImagePath = imagepath;}

        /*Set the package of the image to load in a GLTF frame*/
        public void setmImagePkg(String imagepkg){ mImagePkg = imagepkg;}

        /**
         * If the package is not installed, the exception is only printed and mAssetManager keeps
         * its earlier value. The names are still recorded, so build uses nSetStickerCenterPath
         * unless an earlier call had found the package.
         */
        public Builder setPackageAssetPath(Context context, String packageName, String filePath, String fileName) {
            try {
                PackageManager packageManager = context.getPackageManager();
                mAssetManager = packageManager.getResourcesForApplication(packageName).getAssets();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            mPackageName = packageName;
            mFilePath = filePath;
            mFileName = fileName;
            return this;
        }

        /**
         * Does not clear mAssetManager, so after a successful setPackageAssetPath, build still
         * takes the package route with these newer names.
         */
        public Builder setStickerCenterPath(String filePath, String fileName) {
            mFilePath = filePath;
            mFileName = fileName;
            return this;
        }

        public Builder() {

        }

        public Builder setAnchorType(int anchorType) {
            mAnchorType = anchorType;
            return this;
        }
        public Builder setPortraitMode(boolean isPortrait){
            mIsPortriat = isPortrait;
            return this;
        }

        public Builder setTranslateCorrection(Vector3f translateCorrection) {
            mTranslateCorrection.set(translateCorrection);
            return this;
        }

        public Builder setRotationCorrection(Vector3f rotationCorrection) {
            mRotationCorrection.set(rotationCorrection);
            return this;
        }

        public Builder setScaleCorrection(float scaleCorrection) {
            mScaleCorrection = scaleCorrection;
            return this;
        }

        public Builder setAnchorFaceInfo(String faceObjectID, String faceID) {
            mFaceObjectID = faceObjectID;
            mFaceID = faceID;
            return this;
        }

        public Builder setAutoScale(boolean autoScale) {
            mAutoScale = autoScale;
            return this;
        }

        public Builder setSelectable(boolean selectable) {
            mSelectable = selectable;
            return this;
        }

        public Builder setAnimationFrequency(int frequency) {
            mAnimationFrequency = frequency;
            return this;
        }

        public Builder setCastShadow(boolean castShadow) {
            mCastShadow = castShadow;
            return this;
        }

        /**
         * Unlike the GIF builder, this sends the scale correction unscaled. Image path, image
         * package and portrait mode are sent even when left at their defaults.
         */
        public MetaDataGLTF build() {

            if (!checkFields()) {
                return null;
            }

            // anchor type 0 is the face anchor
            if (mAnchorType == AnchorType.FACE_ANCHOR) {
                // Face anchors get the GAME_NODE_FACE_OBJ prefix and every other anchor type gets
                // GAME_NODE_OBJ; there is no pet variant here.
                mGameNodeID = getUniqueGameNodeId("GAME_NODE_FACE_OBJ");
            } else {
                mGameNodeID = getUniqueGameNodeId("GAME_NODE_OBJ");
            }

            MetaDataGLTF metaData = new MetaDataGLTF();

            nSetGameNodeID(metaData.getNativeHandle(), mGameNodeID);

            metaData.mAssetManager = mAssetManager;
            if (mAssetManager != null) {
                nSetPackageAssetPath(metaData.getNativeHandle(), mAssetManager, mPackageName, mFilePath, mFileName);
            } else {
                nSetStickerCenterPath(metaData.getNativeHandle(), mFilePath, mFileName);
            }

            nSetAnchorType(metaData.getNativeHandle(), mAnchorType);

            float[] translateCorrectionFloats = {mTranslateCorrection.x, mTranslateCorrection.y, mTranslateCorrection.z};
            nSetTranslateCorrection(metaData.getNativeHandle(), translateCorrectionFloats);

            float[] rotationCorrectionArray = {mRotationCorrection.x, mRotationCorrection.y, mRotationCorrection.z};
            nSetRotationCorrection(metaData.getNativeHandle(), rotationCorrectionArray);

            nSetScaleCorrection(metaData.getNativeHandle(), mScaleCorrection);

            nSetAnchorFaceInfo(metaData.getNativeHandle(), mFaceObjectID, mFaceID);

            nSetAutoScale(metaData.getNativeHandle(), mAutoScale);

            nSetSelectable(metaData.getNativeHandle(), mSelectable);

            nSetAnimationFrequency(metaData.getNativeHandle(), mAnimationFrequency);

            nSetCastShadow(metaData.getNativeHandle(), mCastShadow);

            nSetGLTFSubtype(metaData.getNativeHandle(), mGLTFFrameSubType);

            nSetImagePath(metaData.getNativeHandle(), mImagePath);

            nSetImgPkgName(metaData.getNativeHandle(), mImagePkg);

            nSetPortraitMode(metaData.getNativeHandle(), mIsPortriat);
            return metaData;

        }

        // Spins until the timestamp-based id differs from the last one handed out
        private String getUniqueGameNodeId(String prefix) {
            // Example: if the last id was GAME_NODE_OBJ followed by millisecond t and this call
            // also reads t, the loop re-reads the clock until it shows t+1 or later. Because the
            // prefix is part of the string, a face id and a non-face id made in the same
            // millisecond never match and need no wait.
            String gameNodeId = prefix + System.currentTimeMillis();
            while (gameNodeId.equalsIgnoreCase(mLastAddedGameNodeID)) {
                gameNodeId = prefix + System.currentTimeMillis();
            }
            // Recorded before returning, so the next call from any builder is compared against
            // this id.
            mLastAddedGameNodeID = gameNodeId;
            return gameNodeId;
        }

        private boolean checkFields() {
            return true;
        }

    }

    public static final class DeserializeBuilder {
        private Context mContext;
        private String mDataPath = "";
        private String mDataName = "";

        public DeserializeBuilder(Context context) {
            this.mContext = context;
        }

        public DeserializeBuilder setDataPath(String pathDirectory, String fileName) {
            mDataPath = pathDirectory;
            mDataName = fileName;
            return this;
        }

        public MetaDataGLTF build() {
            if (!checkFields()) {
                return null;
            }

            MetaDataGLTF metaData = new MetaDataGLTF();
            metaData.deserialize(mDataPath, mDataName);

            // An empty deserialized package name skips the lookup. A missing package is only
            // logged, and the object is returned without an AssetManager.
            if (!metaData.getPackageName().isEmpty()) {
                try {
                    PackageManager packageManager = mContext.getPackageManager();
                    AssetManager assetManager = packageManager.getResourcesForApplication(metaData.getPackageName()).getAssets();
                    if (assetManager != null) {
                        metaData.mAssetManager = assetManager;
                        nSetAssetManager(metaData.getNativeHandle(), assetManager);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return metaData;
        }

        private boolean checkFields() {
            return true;
        }
    }

    /**
     * Allocates the native handle that every native call in this class and its builders depends
     * on.
     */
    protected MetaDataGLTF() {
        mNativeHandle = nCreateNativeHandle();
    }

    /**
     * Acts on the built object directly; Builder has no animation-type setting, so in this class
     * this is where the type is set.
     */
    public void setGLTFAnimation(int animation_type){nSetGLTFAnimation(getNativeHandle(),animation_type);}
    public String getPackageName() {
        return nGetPackageName(getNativeHandle());
    }

    /**
     * Reads the flag back from native state, which holds either the value build sent from
     * setSelectable or the deserialized value.
     */
    public boolean getSelectable() {
        return nGetSelectable(getNativeHandle());
    }
}
