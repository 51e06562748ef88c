/*
 * Wraps native meta data for a picking node that carries a mesh, an image and pen settings.
 * Builder gathers anchor, correction, face position, orientation, pen and shadow values and writes
 * them all into a new native object in build, under a timestamped node ID. DeserializeBuilder
 * instead restores one from saved data. After creation, the public setters pass mesh vertices,
 * indices, vertex color, image data and anchor changes straight to the native object. The getters
 * read face position, pen type and animation orientation back from it.
 */
package com.samsung.android.arscene.metadata;

import android.graphics.Color;

import com.samsung.android.arscene.common.VizARConstants.AnchorType;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * @class MetaDataPicking
 * @brief define the simple model and pen's shape for handwriting/picking
 */
public class MetaDataPicking extends MetaData {

    /**
     * Each instance creates its own native object; no constructor here wraps an existing handle.
     */
    protected MetaDataPicking() {
        mNativeHandle = nCreateNativeHandle();
    }

    /* BaseSet */
    @Override
    public void setAnchorType(int type) {
        // Unlike the builder, which only sets the anchor type, this setter also calls
        // nInitUserTranslateMatrix right after storing the new type, so that call runs with the
        // type already changed.
        nSetAnchorType(getNativeHandle(), type);
        nInitUserTranslateMatrix(getNativeHandle());
    }

    public void setAnchorFaceInfo(String faceObjectID, String faceID) {
        nSetAnchorFaceInfo(getNativeHandle(), faceObjectID, faceID);
    }

    public void setFaceAnchorFirstPosition(Vector3f facePosition) {
        // Coordinates are read at call time; a null vector throws before any native call.
        nSetFaceAnchorFirstPosition(getNativeHandle(), facePosition.x, facePosition.y, facePosition.z);
    }

    public void setPickingAnimation(int type) {
        nSetPickingAnimation(getNativeHandle(), type);
    }

    public void setScaleCorrection(float scale) {
        nSetScaleCorrection(getNativeHandle(), scale);
    }

    public void setScreenOrientation(float orientation) {
        nSetScreenOrientation(getNativeHandle(), orientation);
    }

    public void setVertex(int index, float[] position, float[] normal, float[] uv, float[] rgba) {
        // All arrays are passed to native code as given, with no length or null check on this
        // side.
        nSetVertex(getNativeHandle(), index, position, normal, uv, rgba);
    }

    public void setVextexColor(float[] color) {
        nSetVextexColor(getNativeHandle(), color);
    }

    public void setIndices(int[] data) {
        nSetIndices(getNativeHandle(), data);
    }

    public void setImageInfo(int width, int height, int format, byte[] data) {
        nSetImageInfo(getNativeHandle(), width, height, format, data);
    }
    /* ~BaseSet */

    /* BaseGet */
    public Vector3f getFaceAnchorFirstPosition() {
        // A null result from native code becomes a zero vector, so callers always get a non-null
        // Vector3f; a non-null array must have at least three elements.
        float[] position = nGetFaceAnchorFirstPosition(getNativeHandle());

        if(position != null) {
            return new Vector3f(position);
        } else {
            return new Vector3f();
        }
    }

    public int getPenType() {
        return nGetPenType(getNativeHandle());
    }

    public float getPickingAnimationOrientation() {
        return nGetPickingAnimationOrientation(getNativeHandle());
    }
    /* ~BaseGet */

    private static native long nCreateNativeHandle();
    /**
     * No public setter calls these or nSetPickingAnimationOrientation; in this class only
     * Builder.build uses them, so they are fixed when the node is built.
     */
    protected static native void nSetPenType   (long nativeHandle, int penType, int penSubType);
    protected static native void nSetPenColor  (long nativeHandle, float r, float g, float b, float a);
    protected static native void nSetFaceAnchorFirstPosition(long nativeHandle, float x, float y, float z);

    protected static native void nSetPickingAnimation(long nativeHandle, int type);
    protected static native void nSetScreenOrientation(long nativeHandle, float orientation);
    protected static native void nSetPickingAnimationOrientation(long nativeHandle, float orientation);

    protected static native void nSetVertex(long nativeHandle, int index, float[] position, float[] normal, float[] uv, float[] rgba);
    protected static native void nSetVextexColor(long nativeHandle, float[] color);
    protected static native void nSetIndices(long nativeHandle, int[] data);

    protected static native void nSetImageInfo(long nativeHandle, int width, int height, int format, byte[] buffer);

    protected static native float[] nGetFaceAnchorFirstPosition(long nativeHandle);
    protected static native int nGetPenType(long nativeHandle);
    protected static native float nGetPickingAnimationOrientation(long nativeHandle);

    /**
     * DeserializeBuilder
     */
    public static final class DeserializeBuilder {
        private String mDataPath = "";
        private String mDataName = "";

        public DeserializeBuilder setDataPath(String path, String name) {
            mDataPath = path;
            mDataName = name;
            return this;
        }

        public MetaDataPicking build() {
            if (!checkFields()) {
                return null;
            }

            // checkFields always returns true, so build never returns null; the native object is
            // created before deserialize fills it.
            MetaDataPicking metaData = new MetaDataPicking();
            metaData.deserialize(mDataPath, mDataName);

            return metaData;
        }

        private boolean checkFields() {
            /* Do nothing */
            return true;
        }
    }

    public static final class Builder {
        private String mGameNodeID                   = "";
        private int mAnchorType                      = AnchorType.SPACE_ANCHOR;

        private Vector3f mTranslateCorrection        = new Vector3f(0.0f, 0.0f, 0.0f);
        private Vector3f mRotationCorrection         = new Vector3f(0.0f, 0.0f, 0.0f);
        private float mScaleCorrection               = 1.0f;

        private String mFaceObjectID                 = "";
        private String mFaceID                       = "";

        /**
         * Defaults to the zero vector and is sent by build for every anchor type, not only for
         * face anchors.
         */
        private Vector3f mFaceAnchorFirstPosition    = new Vector3f();

        /**
         * Both type and sub type are -1 until setPenType is called, and build sends them either
         * way.
         */
        private int mPenType                         = -1;
        private int mPenSubType                      = -1;
        /**
         * Opaque white, in red, green, blue, alpha order, until a setPenColor overload changes it.
         */
        private Vector4f mPenColor                   = new Vector4f(1.f, 1.f, 1.f, 1.f);
        private boolean mCastShadow                  = false;
        /**
         * Stays -1.0 unless setScreenOrientation is called; build always sends it.
         */
        private float mScreenOrientation             = -1.0f;
        private float mPickingAnimationOrientation   = 0.0f;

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

        public Builder setFaceAnchorFirstPosition(Vector3f position) {
            mFaceAnchorFirstPosition.set(position);
            return this;
        }

        public Builder setAnchorFaceInfo(String faceObjectID, String faceID) {
            mFaceObjectID = faceObjectID;
            mFaceID       = faceID;
            return this;
        }

        public Builder setPenType(int type, int subtype) {
            // The type is always stored, but the sub type is kept only for the listed types; for
            // example, setPenType(6, 3) keeps 3 while setPenType(5, 3) stores -1.
            mPenType = type;

            // only pen types 2, 6, 7 and 8 carry a sub type
            if (type == 2 ||
                    type == 6 ||
                    type == 7 ||
                    type == 8 ) {
                mPenSubType = subtype;
            } else {
                mPenSubType = -1;
            }

            return this;
        }

        public Builder setPenColor(int argb) {
            // Color.valueOf splits the packed ARGB int into float components from 0 to 1; for
            // example, 0xFF8000FF gives red about 0.502, green 0, blue 1 and alpha 1. The int is
            // decoded once per channel.
            mPenColor.x = Color.valueOf(argb).red();
            mPenColor.y = Color.valueOf(argb).green();
            mPenColor.z = Color.valueOf(argb).blue();
            mPenColor.w = Color.valueOf(argb).alpha();
            return this;
        }

        public Builder setPenColor(float[] color) {
            // Arrays that are null or shorter than four entries are ignored and the previous color
            // stays; entries past the fourth are unused.
            if(color != null && color.length >= 4) {
                mPenColor.x = color[0];
                mPenColor.y = color[1];
                mPenColor.z = color[2];
                mPenColor.w = color[3];
            }
            return this;
        }

        public Builder setScreenOrientation(float orientation) {
            mScreenOrientation = orientation;
            return this;
        }

        public Builder setPickingAnimationOrientation(float orientation) {
            mPickingAnimationOrientation = orientation;
            return this;
        }

        public Builder setCastShadow(boolean castShadow) { mCastShadow = castShadow; return this; }

        public MetaDataPicking build() {
            if(!checkFields()) {
                return null;
            }

            // Generated on every build from the current time in milliseconds, for example
            // GAME_NODE_PICKING12345 at 12345 ms; the builder has no setter for it.
            mGameNodeID = "GAME_NODE_PICKING" + System.currentTimeMillis();

            MetaDataPicking metaData = new MetaDataPicking();
            // Object Instance State
            nSetGameNodeID(metaData.getNativeHandle(), mGameNodeID);

            nSetAnchorType(metaData.getNativeHandle(),  mAnchorType);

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

            // Both branches apply the same 0.24 factor, so a stored scale of 2.0 becomes 0.48 for
            // any anchor type.
            if(mAnchorType == AnchorType.FACE_ANCHOR) {
                nSetScaleCorrection(metaData.getNativeHandle(), mScaleCorrection * 0.24f);
            } else {
                nSetScaleCorrection(metaData.getNativeHandle(), mScaleCorrection * 0.24f);
            }

            nSetAnchorFaceInfo(metaData.getNativeHandle(), mFaceObjectID, mFaceID );

            nSetFaceAnchorFirstPosition(metaData.getNativeHandle(),
                    mFaceAnchorFirstPosition.x, mFaceAnchorFirstPosition.y, mFaceAnchorFirstPosition.z);

            // Both orientations are sent even when unset, as -1.0 and 0.0 respectively.
            nSetScreenOrientation(metaData.getNativeHandle(), mScreenOrientation);
            nSetPickingAnimationOrientation(metaData.getNativeHandle(), mPickingAnimationOrientation);

            // Pen type and sub type go out together, so a sub type dropped in setPenType reaches
            // native code as -1.
            nSetPenType(metaData.getNativeHandle(), mPenType, mPenSubType);
            nSetPenColor(metaData.getNativeHandle(), mPenColor.x, mPenColor.y, mPenColor.z, mPenColor.w);
            nSetCastShadow(metaData.getNativeHandle(), mCastShadow);

            return metaData;
        }

        /**
         * Always true.
         */
        private boolean checkFields() {
            /* Do nothing */
            return true;
        }

    }
}
