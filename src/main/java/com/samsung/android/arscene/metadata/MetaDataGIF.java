/*
 * Describes an animated GIF sticker as an object backed by native storage. Builder gathers the
 * asset location, anchor, corrections, screen orientation, first face position and shadow flag.
 * Its build method creates the native object and pushes each value through native setters, using a
 * package-asset path when an AssetManager was obtained and a plain file path otherwise.
 * DeserializeBuilder loads stored state and, if a package name comes back, looks up that package's
 * assets again and hands them to native code. Instance setters adjust the anchor, face info,
 * orientation, position and scale of an object that has already been built.
 */
package com.samsung.android.arscene.metadata;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.samsung.android.arscene.common.VizARConstants.AnchorType;

import javax.vecmath.Vector3f;

public class MetaDataGIF extends MetaData {

    /**
     * Holds the AssetManager that was handed to native code, keeping a Java reference to it for as
     * long as this object lives.
     */
    private AssetManager mAssetManager = null;

    private static native long nCreateNativeHandle();

    protected static native void nSetPackageAssetPath(long metaDataPtr, Object assetManager, String packageName, String filePath, String fileName);

    protected static native void nSetAssetManager(long metaDataPtr, Object assetManager);

    protected static native String nGetPackageName(long metaDataPtr);

    protected static native void nSetEmbededAsset(long metaDataPtr, boolean embededAsset);

    protected static native boolean nGetEmbededAsset(long metaDataPtr);

    protected static native void nSetStickerCenterPath(long metaDataPtr, String filePath, String fileName);

    protected static native void nSetScreenOrientation(long metaDataPtr, float screenOrientation);

    protected static native void nSetFaceAnchorFirstPosition(long metaDataPtr, float x, float y, float z);

    protected static native float[] nGetFaceAnchorFirstPosition(long metaDataPtr);


    public static final class Builder {

        private String mGameNodeID = "";

        private int mAnchorType = AnchorType.SPACE_ANCHOR;

        private String mFaceObjectID = "";

        private String mFaceID = "";

        private Vector3f mTranslateCorrection = new Vector3f(0.0f, 0.0f, 0.0f);

        private Vector3f mRotationCorrection = new Vector3f(0.0f, 0.0f, 0.0f);

        private float mScaleCorrection = 1.0f;

        /**
         * The -1 default is sent to native code unchanged when setScreenOrientation is not called.
         */
        private float mScreenOrientation = -1;

        private Vector3f mFaceAnchorFirstPosition = new Vector3f();

        /**
         * Stays null if setPackageAssetPath was never called or its package lookup failed; build
         * uses this to choose between the two native path setters.
         */
        private AssetManager mAssetManager = null;

        private String mPackageName = "";

        private String mFilePath = "";

        private String mURL = "";

        private boolean mEmbededAsset = false;

        private boolean mCastShadow = false;

        /**
         * If the package is not installed, the exception is only printed and mAssetManager keeps
         * its earlier value. The package name, path and file name are still recorded, so build
         * falls back to nSetStickerCenterPath unless an earlier call had found the package.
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
            mURL = fileName;
            return this;
        }

        /**
         * Overwrites the same path and file name fields as setPackageAssetPath but does not clear
         * mAssetManager. After a successful setPackageAssetPath, build therefore still takes the
         * package route, using these newer names.
         */
        public Builder setStickerCenterPath(String filePath, String fileName) {
            mFilePath = filePath;
            mURL = fileName;
            return this;
        }

        public Builder setEmbededAsset(boolean embededAsset) {
            mEmbededAsset = embededAsset;
            return this;
        }


        public Builder() {

        }

        public Builder setAnchorType(int anchorType) {
            mAnchorType = anchorType;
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

        public Builder setScreenOrientation(float screenOrientation) {
            mScreenOrientation = screenOrientation;
            return this;
        }

        public Builder setFaceAnchorFirstPosition(Vector3f faceAnchorFirstPosition) {
            mFaceAnchorFirstPosition.set(faceAnchorFirstPosition);
            return this;
        }

        public Builder setCastShadow(boolean castShadow) {
            mCastShadow = castShadow;
            return this;
        }

        public MetaDataGIF build() {

            if (!checkFields()) {
                return null;
            }

            // anchor type 0 is the face anchor
            if (mAnchorType == AnchorType.FACE_ANCHOR) {
                // The match is case-sensitive and may occur anywhere in the face id, so only ids
                // containing the exact text "PET" get the pet prefix.
                if (mFaceID.contains("PET")) {
                    mGameNodeID = "GAME_NODE_PET_GIF" + System.currentTimeMillis();
                } else {
                    mGameNodeID = "GAME_NODE_FACE_GIF" + System.currentTimeMillis();
                }
            } else {
                mGameNodeID = "GAME_NODE_GIF" + System.currentTimeMillis();
            }

            MetaDataGIF metaData = new MetaDataGIF();

            nSetGameNodeID(metaData.getNativeHandle(), mGameNodeID);

            // Copied to the instance so the Java reference lives as long as the object that native
            // code was given it through.
            metaData.mAssetManager = mAssetManager;
            if (mAssetManager != null) {
                nSetPackageAssetPath(metaData.getNativeHandle(), mAssetManager, mPackageName, mFilePath, mURL);
            } else {
                nSetStickerCenterPath(metaData.getNativeHandle(), mFilePath, mURL);
            }

            nSetEmbededAsset(metaData.getNativeHandle(), mEmbededAsset);

            nSetAnchorType(metaData.getNativeHandle(), mAnchorType);

            float[] translateCorrectionFloats = {mTranslateCorrection.x, mTranslateCorrection.y, mTranslateCorrection.z};
            nSetTranslateCorrection(metaData.getNativeHandle(), translateCorrectionFloats);

            float[] rotationCorrectionArray = {mRotationCorrection.x, mRotationCorrection.y, mRotationCorrection.z};
            nSetRotationCorrection(metaData.getNativeHandle(), rotationCorrectionArray);

            // Only build applies a factor here: face anchors get mScaleCorrection × 0.175 and
            // every other anchor type × 0.025. A correction of 2.0 therefore becomes 0.35 on a
            // face and 0.05 otherwise. The instance setScaleCorrection sends its value without
            // either factor.
            if (mAnchorType == AnchorType.FACE_ANCHOR) {
                nSetScaleCorrection(metaData.getNativeHandle(), mScaleCorrection * 0.175f);
            } else {
                nSetScaleCorrection(metaData.getNativeHandle(), mScaleCorrection * 0.025f);
            }

            nSetAnchorFaceInfo(metaData.getNativeHandle(), mFaceObjectID, mFaceID);

            nSetScreenOrientation(metaData.getNativeHandle(), mScreenOrientation);

            // Sent even if setFaceAnchorFirstPosition was never called, in which case it is the
            // zero vector.
            nSetFaceAnchorFirstPosition(metaData.getNativeHandle(), mFaceAnchorFirstPosition.x,
                    mFaceAnchorFirstPosition.y, mFaceAnchorFirstPosition.z);

            nSetCastShadow(metaData.getNativeHandle(), mCastShadow);

            return metaData;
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

        public MetaDataGIF build() {
            if (!checkFields()) {
                return null;
            }

            MetaDataGIF metaData = new MetaDataGIF();
            metaData.deserialize(mDataPath, mDataName);

            // The package name comes from the deserialized native state; an empty name skips the
            // lookup and leaves no AssetManager attached.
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

    protected MetaDataGIF() {
        mNativeHandle = nCreateNativeHandle();
    }

    public String getPackageName() {
        return nGetPackageName(getNativeHandle());
    }

    /**
     * Besides storing the new anchor type, this reinitialises the native user translate matrix;
     * the type is sent before nInitUserTranslateMatrix runs.
     */
    @Override
    public void setAnchorType(int anchorType) {
        nSetAnchorType(getNativeHandle(), anchorType);
        nInitUserTranslateMatrix(getNativeHandle());
    }

    public void setAnchorFaceInfo(String faceObjectID, String faceID) {
        nSetAnchorFaceInfo(getNativeHandle(), faceObjectID, faceID);
    }


    public void setFaceAnchorFirstPosition(Vector3f faceAnchorFirstPosition) {
        nSetFaceAnchorFirstPosition(getNativeHandle(), faceAnchorFirstPosition.x,
                faceAnchorFirstPosition.y, faceAnchorFirstPosition.z);
    }

    public void setScreenOrientation(float screenOrientation) {
        nSetScreenOrientation(getNativeHandle(), screenOrientation);
    }

    /**
     * Falls back to a zero vector when native code returns null.
     */
    public Vector3f getFaceAnchorFirstPosition() {
        float[] pos = nGetFaceAnchorFirstPosition(getNativeHandle());
        if (pos != null) {
            return new Vector3f(pos);
        }
        return new Vector3f();
    }

    /**
     * Sends the value as given, without the 0.175 or 0.025 factor that Builder.build applies.
     */
    public void setScaleCorrection(float scaleCorrection) {
        nSetScaleCorrection(getNativeHandle(), scaleCorrection);
    }
}
