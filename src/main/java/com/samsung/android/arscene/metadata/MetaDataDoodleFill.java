/*
 * Describes a filled doodle for the scene as an object backed by native storage. Builder collects
 * anchor, correction, pen and shadow settings in Java fields. Its build method creates the native
 * object first, then pushes each setting through the static native setters using the object's
 * handle. DeserializeBuilder instead creates the object and loads its state with deserialize from
 * a directory and a file name. After either path, the mesh is filled through setVertex,
 * setVextexColor and setIndices, and values are read back from native storage by handle.
 */
package com.samsung.android.arscene.metadata;

import android.graphics.Color;

import com.samsung.android.arscene.common.VizARConstants.AnchorType;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class MetaDataDoodleFill extends MetaData {

    private static native long nCreateNativeHandle();

    /**
     * Sends one vertex's position, normal, texture and color arrays, keyed by vertexId, to the
     * native object; the arrays are passed as given, with no length check on the Java side.
     */
    protected static native void nSetVertex(long metaDataPtr, int vertexId, float[] position, float[] normal, float[] texture, float[] color);

    protected static native void nSetIndices(long metaDataPtr, int[] indices);

    protected static native void nSetPenType(long metaDataPtr, int type, int subType);

    protected static native void nSetPenColor(long metaDataPtr, float x, float y, float z, float intensity);

    protected static native void nSetFaceAnchorFirstPosition(long metaDataPtr, float x, float y, float z);

    protected static native float[] nGetFaceAnchorFirstPosition(long metaDataPtr);

    protected static native int nGetPenType(long metaDataPtr);

    protected static native void nSetVextexColor(long metaDataPtr, float[] color);

    public static final class Builder {

        private String mGameNodeID = "";

        private int mAnchorType = AnchorType.SPACE_ANCHOR;

        private String mFaceObjectID = "";

        private String mFaceID = "";

        private Vector3f mTranslateCorrection = new Vector3f(0.0f, 0.0f, 0.0f);

        private Vector3f mRotationCorrection = new Vector3f(0.0f, 0.0f, 0.0f);

        private float mScaleCorrection = 1.0f;

        /**
         * Stays -1 until setPenType is called; build passes it to native code unchanged.
         */
        private int mPenType = -1;

        /**
         * Stays -1 unless the pen type is 2, 6, 7 or 8; see setPenType.
         */
        private int mPenSubType = -1;

        /**
         * Defaults to opaque white (1, 1, 1, 1), so build has a color to send even if neither
         * setPenColor overload is called.
         */
        private Vector4f mPenColor= new Vector4f(1, 1, 1, 1);

        private boolean mCastShadow = false;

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

        public Builder setPenType(int type, int subType) {
            mPenType = type;
            // A subtype is kept only for pen types 2, 6, 7 and 8; any other type resets it to -1.
            // For example, setPenType(3, 5) stores type 3 and subtype -1, while setPenType(7, 5)
            // keeps 5.
            if (type == 2 || type == 6 || type == 7 || type == 8) {
                mPenSubType = subType;
            } else {
                mPenSubType = -1;
            }
            return this;
        }

        /**
         * Splits the packed ARGB int into float channels in the 0 to 1 range via Color.valueOf;
         * for example, 0xFF804000 gives x≈0.502, y≈0.251, z=0 and w=1.
         */
        public Builder setPenColor(int color) {
            mPenColor.x = Color.valueOf(color).red();
            mPenColor.y = Color.valueOf(color).green();
            mPenColor.z = Color.valueOf(color).blue();
            mPenColor.w = Color.valueOf(color).alpha();
            return this;
        }

        public Builder setPenColor(float[] color) {
            // A null array, or one with fewer than four values, leaves the current color
            // untouched; values past index 3 are ignored.
            if (color != null && color.length >= 4) {
                mPenColor.x = color[0];
                mPenColor.y = color[1];
                mPenColor.z = color[2];
                mPenColor.w = color[3];
            }
            return this;
        }

        public Builder setCastShadow(boolean castShadow) {
            mCastShadow = castShadow;
            return this;
        }

        /**
         * Returns null only when checkFields fails, and the checkFields shown here returns true.
         * The game node id is rebuilt on every call, so reusing one builder gives each object a
         * fresh id with a new timestamp suffix.
         */
        public MetaDataDoodleFill build() {

            if (!checkFields()) {
                return null;
            }

            // anchor type 0 is the face anchor
            if (mAnchorType == AnchorType.FACE_ANCHOR) {
                // The match is case-sensitive and may occur anywhere in the face id, so "MY_PET_2"
                // takes the pet prefix while "pet" does not.
                if (mFaceID.contains("PET")) {
                    mGameNodeID = "GAME_NODE_PET_DOODLE_FILL" + System.currentTimeMillis();
                } else {
                    mGameNodeID = "GAME_NODE_FACE_DOODLE_FILL" + System.currentTimeMillis();
                }
            } else {
                mGameNodeID = "GAME_NODE_DOODLE_FILL" + System.currentTimeMillis();
            }

            // The constructor allocates the native handle that every following native call uses,
            // so it must come before them.
            MetaDataDoodleFill metaData = new MetaDataDoodleFill();

            nSetGameNodeID(metaData.getNativeHandle(), mGameNodeID);

            nSetAnchorType(metaData.getNativeHandle(), mAnchorType);

            // Corrections cross to native code as plain three-float arrays in x, y, z order.
            float[] translateCorrectionFloats = {mTranslateCorrection.x, mTranslateCorrection.y, mTranslateCorrection.z};
            nSetTranslateCorrection(metaData.getNativeHandle(), translateCorrectionFloats);

            float[] rotationCorrectionArray = {mRotationCorrection.x, mRotationCorrection.y, mRotationCorrection.z};
            nSetRotationCorrection(metaData.getNativeHandle(), rotationCorrectionArray);

            nSetScaleCorrection(metaData.getNativeHandle(), mScaleCorrection);

            nSetAnchorFaceInfo(metaData.getNativeHandle(), mFaceObjectID, mFaceID);

            nSetPenType(metaData.getNativeHandle(), mPenType, mPenSubType);

            nSetPenColor(metaData.getNativeHandle(), mPenColor.x, mPenColor.y, mPenColor.z, mPenColor.w);

            nSetCastShadow(metaData.getNativeHandle(), mCastShadow);

            return metaData;
        }

        private boolean checkFields() {
            return true;
        }

    }

    /**
     * If setDataPath is never called, the empty default path and name are passed to deserialize as
     * they are.
     */
    public static final class DeserializeBuilder {
        private String mDataPath = "";
        private String mDataName = "";

        public DeserializeBuilder() {
        }

        public DeserializeBuilder setDataPath(String pathDirectory, String fileName) {
            mDataPath = pathDirectory;
            mDataName = fileName;
            return this;
        }

        public MetaDataDoodleFill build() {
            if (!checkFields()) {
                return null;
            }

            MetaDataDoodleFill metaData = new MetaDataDoodleFill();
            metaData.deserialize(mDataPath, mDataName);
            return metaData;
        }

        private boolean checkFields() {
            return true;
        }
    }

    /**
     * Both builders go through this constructor; the handle stored here is what getNativeHandle
     * supplies to every later native call.
     */
    protected MetaDataDoodleFill() {
        mNativeHandle = nCreateNativeHandle();
    }

    public void setFaceAnchorFirstPosition(Vector3f faceAnchorFirstPosition) {
        nSetFaceAnchorFirstPosition(getNativeHandle(), faceAnchorFirstPosition.x,
                faceAnchorFirstPosition.y, faceAnchorFirstPosition.z);
    }

    public void setVertex(int vertexId, float[] position, float[] normal, float[] texture, float[] color) {
        nSetVertex(getNativeHandle(), vertexId, position, normal, texture, color);
    }

    public void setVextexColor(float[] color) {
        nSetVextexColor(getNativeHandle(), color);
    }

    public void setIndices(int[] indices) {
        nSetIndices(getNativeHandle(), indices);
    }


    /**
     * Falls back to a zero vector when native code returns null; otherwise the first three floats
     * become x, y and z.
     */
    public Vector3f getFaceAnchorFirstPosition() {
        float[] pos = nGetFaceAnchorFirstPosition(getNativeHandle());
        if (pos != null) {
            return new Vector3f(pos);
        }
        return new Vector3f();
    }

    public int getPenType() {
        return nGetPenType(getNativeHandle());
    }
}
