/*
 * Wraps native meta data for a raw mesh game node with pen settings. Builder collects node ID,
 * anchor, correction, face info, pen and shadow values and writes them into a new native object in
 * build. DeserializeBuilder instead fills a new native object from saved data. Once built, the
 * public setters push mesh vertices, indices, vertex color and the first face anchor position to
 * native code, and the getters read face position and pen type back.
 */
package com.samsung.android.arscene.metadata;

import android.graphics.Color;

import com.samsung.android.arscene.common.VizARConstants.AnchorType;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * @class MetaDataRawMesh
 * @brief define a raw mesh model together with its pen settings
 */
public class MetaDataRawMesh extends MetaData {

    /**
     * Every instance creates its own native object.
     */
    protected MetaDataRawMesh() {
        mNativeHandle = nCreateNativeHandle();
    }

    /* BaseSet */
    public void setFaceAnchorFirstPosition(Vector3f facePosition) {
        // Coordinates are read when called, and a null vector throws before the native call.
        // Builder has no matching field, so this setter is the only way this class sets the
        // position.
        nSetFaceAnchorFirstPosition(getNativeHandle(), facePosition.x, facePosition.y, facePosition.z);
    }

    public void setVertex(int index, float[] position, float[] normal, float[] uv, float[] rgba) {
        // Arrays are passed on as given, with no length or null check on this side.
        nSetVertex(getNativeHandle(), index, position, normal, uv, rgba);
    }

    public void setVextexColor(float[] color) {
        nSetVextexColor(getNativeHandle(), color);
    }

    public void setIndices(int[] data) {
        nSetIndices(getNativeHandle(), data);
    }
    /* ~BaseSet */

    /* BaseGet */
    public Vector3f getFaceAnchorFirstPosition() {
        // A null native result becomes a zero vector; otherwise the first three elements are used.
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
    /* ~BaseGet */

    private static native long nCreateNativeHandle();
    /**
     * In this class only Builder.build calls these two, so pen settings are fixed when the node is
     * built.
     */
    protected static native void nSetPenType   (long nativeHandle, int penType, int penSubType);
    protected static native void nSetPenColor  (long nativeHandle, float r, float g, float b, float a);
    protected static native void nSetFaceAnchorFirstPosition(long nativeHandle, float x, float y, float z);

    protected static native void nSetVertex(long nativeHandle, int index, float[] position, float[] normal, float[] uv, float[] rgba);
    protected static native void nSetVextexColor(long nativeHandle, float[] color);
    protected static native void nSetIndices(long nativeHandle, int[] data);

    protected static native float[] nGetFaceAnchorFirstPosition(long nativeHandle);
    protected static native int nGetPenType(long nativeHandle);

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

        public MetaDataRawMesh build() {
            if (!checkFields()) {
                return null;
            }

            // checkFields always returns true, so build never returns null; deserialize fills the
            // freshly created native object.
            MetaDataRawMesh metaData = new MetaDataRawMesh();
            metaData.deserialize(mDataPath, mDataName);

            return metaData;
        }

        private boolean checkFields() {
            /* Do nothing */
            return true;
        }
    }

    public static final class Builder {
        /**
         * Stays empty unless setNodeID is called, and build sends it as is.
         */
        private String mGameNodeID                   = "";
        private int mAnchorType                      = AnchorType.SPACE_ANCHOR;

        private Vector3f mTranslateCorrection        = new Vector3f(0.0f, 0.0f, 0.0f);
        private Vector3f mRotationCorrection         = new Vector3f(0.0f, 0.0f, 0.0f);
        private float mScaleCorrection               = 1.0f;

        private String mFaceObjectID                 = "";
        private String mFaceID                       = "";
        /**
         * Both stay -1 until setPenType is called, and build sends them either way.
         */
        private int mPenType                         = -1;
        private int mPenSubType                      = -1;
        private Vector4f mPenColor                   = new Vector4f(1.f, 1.f, 1.f, 1.f);
        private boolean mCastShadow                  = false;

        public Builder setNodeID(String nodeID) {
            // The timestamp is taken when this setter runs, not in build; for example,
            // setNodeID("MESH") at 12345 ms stores MESH12345. Calling it twice keeps only the
            // latest value.
            mGameNodeID = nodeID + System.currentTimeMillis();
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

        public Builder setPenType(int type, int subtype) {
            // The sub type survives only for the listed types; setPenType(2, 4) keeps 4, while
            // setPenType(3, 4) stores -1.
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
            // Channels come out as floats from 0 to 1, so 0x80FF0000 gives red 1, green 0, blue 0
            // and alpha about 0.502.
            mPenColor.x = Color.valueOf(argb).red();
            mPenColor.y = Color.valueOf(argb).green();
            mPenColor.z = Color.valueOf(argb).blue();
            mPenColor.w = Color.valueOf(argb).alpha();
            return this;
        }

        public Builder setPenColor(float[] color) {
            // Null arrays and arrays shorter than four leave the current color in place.
            if(color != null && color.length >= 4) {
                mPenColor.x = color[0];
                mPenColor.y = color[1];
                mPenColor.z = color[2];
                mPenColor.w = color[3];
            }
            return this;
        }

        public Builder setCastShadow(boolean castShadow) { mCastShadow = castShadow; return this; }

        public MetaDataRawMesh build() {
            if(!checkFields()) {
                return null;
            }

            MetaDataRawMesh metaData = new MetaDataRawMesh();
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

            // Unlike the JPG and picking builders, the scale is passed without any factor, so 2.0
            // reaches native code as 2.0.
            nSetScaleCorrection(metaData.getNativeHandle(), mScaleCorrection);
            nSetAnchorFaceInfo(metaData.getNativeHandle(), mFaceObjectID, mFaceID );
            // Pen settings are sent after the anchor data, and a sub type dropped by setPenType
            // arrives as -1.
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
