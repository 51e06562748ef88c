/*
 * Builds and wraps native meta data for a JPG game node, which is drawn from a file path and URL
 * either inside another application's package assets or without a package. Builder collects
 * anchor, correction, shadow and asset settings in Java fields and writes them all to a new native
 * object in build, generating a timestamped node ID. DeserializeBuilder instead fills a new native
 * object from saved data. If the restored package name is non-empty, it then resolves that
 * package's AssetManager through the Context and hands it to native code. Either path also keeps
 * the AssetManager in mAssetManager on the built instance.
 */
package com.samsung.android.arscene.metadata;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.samsung.android.arscene.common.VizARConstants.AnchorType;

import javax.vecmath.Vector3f;

/**
 * @class MetaDataJPG
 * @brief define the meta data for JPG game node
 */
public class MetaDataJPG extends MetaData {

    /**
     * Holds the same AssetManager that was passed to native code, so the Java object stays
     * referenced as long as this instance is; it stays null when no package was resolved.
     */
    private AssetManager mAssetManager = null;

    protected MetaDataJPG() {
        mNativeHandle = nCreateNativeHandle();
    }

    private static native long nCreateNativeHandle();

    /**
     * Reads the package name from the native object; DeserializeBuilder calls isEmpty on the
     * result, so it relies on a non-null string here.
     */
    public String getPackageName() {
        return nGetPackageName(getNativeHandle());
    }

    protected static native void nSetAssetManager(long nativeHandle, Object assetManager);
    protected static native void nSetPackageAssetPath(long nativeHandle, Object assetManager, String packageName, String filePath, String url);
    protected static native void nSetStickerCenterPath(long nativeHandle, String filePath, String url);
    protected static native void nSetEmbededAsset(long nativeHandle, boolean embededAsset);
    protected static native boolean nGetEmbededAsset(long nativeHandle);

    protected static native String nGetPackageName(long nativeHandle);

    /**
     * DeserializeBuilder
     */
    public static final class DeserializeBuilder {
        private Context mContext = null;
        private String mDataPath = "";
        private String mDataName = "";

        /**
         * The Context is used only when the deserialized data names a package, so a null Context
         * fails only in that case.
         */
        public DeserializeBuilder(Context context) {
            mContext = context;
        }

        public DeserializeBuilder setDataPath(String path, String name) {
            mDataPath = path;
            mDataName = name;
            return this;
        }

        public MetaDataJPG build() {
            if (!checkFields()) {
                return null;
            }

            MetaDataJPG metaData = new MetaDataJPG();
            metaData.deserialize(mDataPath, mDataName);

            // An empty package name skips the asset lookup entirely, and the instance is returned
            // with mAssetManager still null.
            if(!metaData.getPackageName().isEmpty()) {
                try {
                    AssetManager assetManager = mContext.getPackageManager().getResourcesForApplication(metaData.getPackageName()).getAssets();
                    if (assetManager != null) {
                        metaData.mAssetManager = assetManager;
                        nSetAssetManager(metaData.getNativeHandle(), assetManager);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be found is only logged; the deserialized instance is
                    // still returned, without an asset manager.
                    e.printStackTrace();
                }
            }

            return metaData;
        }

        private boolean checkFields() {
            /* Do nothing */
            return true;
        }
    }

    public static final class Builder {
        private String      mGameNodeID             = "";

        private int         mAnchorType             = AnchorType.SPACE_ANCHOR;

        /**
         * The builder keeps its own vectors and copies into them through set, so later changes to
         * the caller's vectors do not reach it; passing null throws.
         */
        private Vector3f    mTranslateCorrection    = new Vector3f(0.0f, 0.0f, 0.0f);
        private Vector3f    mRotationCorrection     = new Vector3f(0.0f, 0.0f, 0.0f);
        private float       mScaleCorrection        = 1.0f;

        private AssetManager mAssetManager          = null;
        private String      mPackageName            = "";
        private String      mFilePath               = "";
        private String      mURL                    = "";
        private boolean     mEmbededAsset           = false;

        private String      mFaceObjectID           = "";
        private String      mFaceID                 = "";
        private boolean     mCastShadow             = false;

        public Builder setPackageAssetPath(Context context, String packageName, String filePath, String url) {
            try {
                // If the lookup fails, the error is only logged and mAssetManager keeps its
                // previous value, but the path fields are still stored. When no earlier lookup
                // succeeded, build then takes the sticker center path branch.
                mAssetManager = context.getPackageManager().getResourcesForApplication(packageName).getAssets();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            mPackageName  = packageName;
            mFilePath     = filePath;
            mURL          = url;
            return this;
        }

        public Builder setStickerCenterPath(String filePath, String url) {
            // Only file path and URL change; an asset manager resolved by an earlier
            // setPackageAssetPath is kept, so build would still take the package asset branch with
            // these new paths.
            mFilePath = filePath;
            mURL = url;
            return this;
        }

        public Builder setEmbededAsset(boolean embededAsset) {
            mEmbededAsset = embededAsset;
            return this;
        }

        public Builder setAnchorType(int type) {
            mAnchorType = type;
            return this;
        }

        public Builder setTranslateCorrection(Vector3f translate) {
            mTranslateCorrection.set(translate);
            return this;
        }

        public Builder setRotationCorrection(Vector3f rotation) {
            mRotationCorrection.set(rotation);
            return this;
        }

        public Builder setScaleCorrection(float scale) {
            mScaleCorrection = scale;
            return this;
        }

        public Builder setAnchorFaceInfo(String faceObjectID, String faceID) {
            mFaceObjectID = faceObjectID;
            mFaceID       = faceID;
            return this;
        }
        public Builder setCastShadow(boolean castShadow) { mCastShadow = castShadow; return this; }

        public MetaDataJPG build() {
            if(!checkFields()) {
                return null;
            }

            // anchor type 0 is face tracking
            if( mAnchorType == AnchorType.FACE_ANCHOR ) {
                // The ID is chosen at build time from the anchor type and the current time in
                // milliseconds. For example, a face anchor built at 12345 ms gets
                // GAME_NODE_FACE_JPG12345, and any other anchor gets GAME_NODE_JPG12345.
                mGameNodeID = "GAME_NODE_FACE_JPG" + System.currentTimeMillis();
            }
            else {
                mGameNodeID = "GAME_NODE_JPG" + System.currentTimeMillis();
            }

            MetaDataJPG metaData = new MetaDataJPG();

            // Object Instance State
            nSetGameNodeID(metaData.getNativeHandle(), mGameNodeID);

            metaData.mAssetManager = mAssetManager;
            // Exactly one of the two path setters runs: with a resolved AssetManager, package
            // name, file path and URL go to native code together; otherwise only file path and URL
            // are sent.
            if(metaData.mAssetManager != null) {
                nSetPackageAssetPath(metaData.getNativeHandle(), mAssetManager, mPackageName, mFilePath, mURL);
            } else {
                nSetStickerCenterPath(metaData.getNativeHandle(), mFilePath, mURL);
            }

            nSetEmbededAsset(metaData.getNativeHandle(), mEmbededAsset);

            nSetAnchorType(metaData.getNativeHandle(), mAnchorType);

            // Translation and rotation are each packed into a fresh three-element array in x, y, z
            // order for native code.
            float correctionValue[] = new float[3];
            correctionValue[0] = mTranslateCorrection.x;
            correctionValue[1] = mTranslateCorrection.y;
            correctionValue[2] = mTranslateCorrection.z;
            nSetTranslateCorrection(metaData.getNativeHandle(), correctionValue);

            correctionValue = new float[3];
            correctionValue[0] = mRotationCorrection.x;
            correctionValue[1] = mRotationCorrection.y;
            correctionValue[2] = mRotationCorrection.z;
            nSetRotationCorrection(metaData.getNativeHandle(), correctionValue);

            // The stored scale is multiplied by a factor that depends on the anchor type, 0.7 for
            // a face anchor and 0.07 otherwise, so a scale of 2.0 becomes 1.4 or 0.14.
            if(mAnchorType == AnchorType.FACE_ANCHOR) {
                nSetScaleCorrection(metaData.getNativeHandle(), mScaleCorrection * 0.7f);
            } else {
                nSetScaleCorrection(metaData.getNativeHandle(), mScaleCorrection * 0.07f);
            }

            nSetAnchorFaceInfo(metaData.getNativeHandle(), mFaceObjectID, mFaceID );
            nSetCastShadow(metaData.getNativeHandle(), mCastShadow);
            return metaData;
        }

        /**
         * Always true, so build never returns null.
         */
        private boolean checkFields() {
            /* Do nothing */
            return true;
        }
    }
}
