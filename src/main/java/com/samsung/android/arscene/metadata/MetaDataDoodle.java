/*
 * Wraps a doodle stroke held in native code, with getters that read pen settings and 3D points
 * back and a Builder that turns pen type, sub type, color and size into native mesh type, scale
 * and pen size values. The constructor is protected, so instances come from the builders, and each
 * method passes the handle created in that constructor. DeserializeBuilder restores an instance
 * from a stored path and name. Pen type 6 is handled as a stamp throughout build(), which changes
 * the generated ID, mesh type and scale correction.
 */
package com.samsung.android.arscene.metadata;

import android.graphics.Color;

import com.samsung.android.arscene.common.VizARConstants.AnchorType;

import java.util.ArrayList;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class MetaDataDoodle extends MetaData {

    /**
     * The handle must exist before any getter or setter runs, since each one forwards it to a
     * static native method.
     */
    protected MetaDataDoodle() {
        super();
        this.mNativeHandle = nCreateNativeHandle();
    }

    /*
        Getter functions
     */

    public int getPenType() {
        return nGetPenType(getNativeHandle());
    }

    public int getPenSubType() {
        return nGetPenSubType(getNativeHandle());
    }

    public float getPenSize() {
        return nGetPenSize(getNativeHandle());
    }

    public int getPenColor() {
        // The native color comes back as R, G, B, A floats and is repacked into an ARGB int with
        // Color.argb; a null or short array gives opaque white instead.
        float[] rgba = nGetPenColor(getNativeHandle());
        if (rgba != null && rgba.length >= 4) {
            return Color.argb(rgba[3], rgba[0], rgba[1], rgba[2]);
        } else {
            return Color.WHITE;
        }
    }

    public int getPoint3DListSize() {
        return nGetPoint3DListSize(getNativeHandle());
    }

    public ArrayList<Vector3f> getPoint3DList() {
        // The size is queried first so the list can be pre-sized; when it is zero or less, no fill
        // call is made and an empty list is returned.
        int size = nGetPoint3DListSize(getNativeHandle());
        if (size > 0) {
            ArrayList<Vector3f> point3DList = new ArrayList<>(size);
            // Native code fills point3DList in place rather than returning a new list.
            nGetPoint3DList(getNativeHandle(), point3DList);
            return point3DList;
        } else {
            return new ArrayList<>();
        }
    }

    public void setDoodleFillGameNodeID(String gameNodeID) {
        nSetDoodleFillGameNodeID(getNativeHandle(), gameNodeID);
    }

    public String getDoodleFillGameNodeID() {
        return nGetDoodleFillGameNodeID(getNativeHandle());
    }

    public void setFurInfo(int furType, float stroke, String texDir, String texDirProcess, int hairColor) {
        // The packed hair color is split into float components from 0 to 1 and stored as the pen
        // color before the fur parameters are sent.
        Vector4f furColor = new Vector4f(1.0f, 1.0f, 1.0f, 1.0f);
        furColor.x = Color.valueOf(hairColor).red();
        furColor.y = Color.valueOf(hairColor).green();
        furColor.z = Color.valueOf(hairColor).blue();
        furColor.w = Color.valueOf(hairColor).alpha();

        nSetPenColor(getNativeHandle(), furColor.x, furColor.y, furColor.z, furColor.w);
        nSetFurInfo(getNativeHandle(), furType, stroke, texDir, texDirProcess);

    }

    /**
     * Creates an instance whose state comes from the inherited deserialize(path, name);
     * checkFields() always returns true, so build() never returns null.
     */
    public static final class DeserializeBuilder {
        private String mDataPath = "";
        private String mDataName = "";

        public DeserializeBuilder setDataPath(String dataPath, String dataName) {
            mDataPath = dataPath;
            mDataName = dataName;
            return this;
        }

        public MetaDataDoodle build() {
            if (!checkFields()) {
                return null;
            }

            MetaDataDoodle metaDataDoodle = new MetaDataDoodle();
            metaDataDoodle.deserialize(mDataPath, mDataName);
            return metaDataDoodle;
        }

        private boolean checkFields() {
            return true;
        }
    }

    public static final class Builder {
        private String mGameNodeID = "";

        private int mAnchorType = AnchorType.SPACE_ANCHOR;
        private String mFaceObjectID = "";
        private String mFaceID = "";

        private int mPenType;
        private int mPenSubType;
        /**
         * Opaque white until setPenColor is called, kept as float components so build() can send
         * them without conversion.
         */
        private Vector4f mPenColor = new Vector4f(1.0f, 1.0f, 1.0f, 1.0f);
        private int mPenSize = 1;

        private boolean mCastShadow = false;

        public Builder() {
            // -1 means no pen type was chosen, and build() then uses the doodle ID prefix and mesh
            // type 2.
            mPenType = -1;
            mPenSubType = -1;
        }

        public Builder setAnchorType(int anchorType) {
            mAnchorType = anchorType;
            return this;
        }

        public Builder setAnchorFaceInfo(String faceObjectID, String faceID) {
            mFaceObjectID = faceObjectID;
            mFaceID = faceID;
            return this;
        }

        public Builder setPenType(int penType, int penSubType) {
            // The pen type is stored as given, with no fallback, unlike the text builder; only the
            // sub type is filtered.
            mPenType = penType;

            // Only some pen types carry a sub type
            if (penType == 2
                    || penType == 6
                    || penType == 7
                    || penType == 8) {
                mPenSubType = penSubType;
            } else {
                mPenSubType = -1;
            }
            return this;
        }

        public Builder setPenColor(int penColor) {
            mPenColor.x = Color.valueOf(penColor).red();
            mPenColor.y = Color.valueOf(penColor).green();
            mPenColor.z = Color.valueOf(penColor).blue();
            mPenColor.w = Color.valueOf(penColor).alpha();

            return this;
        }

        public Builder setPenSize(int penSize) {
            // Clamped to 1 to 100, so 0 becomes 1 and 150 becomes 100; build() maps this range
            // linearly onto a float pen size.
            mPenSize = Math.min(Math.max(penSize, 1), 100);
            return this;
        }

        /**
         * Pen types 0 and 10 start with mesh type 4 in build(), and every other type starts with
         * 2.
         */
        private boolean isAdaptiveMeshSupported() {
            return mPenType == 0
                    || mPenType == 10;
        }

        public Builder setCastShadow(boolean castShadow) {
            mCastShadow = castShadow;
            return this;
        }

        public MetaDataDoodle build() {
            if (!checkFields()) {
                return null;
            }

            // This builder has no manual ID, so each build generates one. The prefix depends on a
            // face anchor, a face ID containing "PET" and whether pen type 6 is used, and the
            // current milliseconds follow it.
            if (mAnchorType == AnchorType.FACE_ANCHOR) {
                if (mFaceID.contains("PET")) {
                    if (mPenType != 6) {
                        mGameNodeID = "GAME_NODE_PET_DOODLE" + System.currentTimeMillis();
                    } else {
                        mGameNodeID = "GAME_NODE_PET_STAMP" + System.currentTimeMillis();
                    }
                } else {
                    if (mPenType != 6) {
                        mGameNodeID = "GAME_NODE_FACE_DOODLE" + System.currentTimeMillis();
                    } else {
                        mGameNodeID = "GAME_NODE_FACE_STAMP" + System.currentTimeMillis();
                    }
                }
            } else {
                if (mPenType != 6) {
                    mGameNodeID = "GAME_NODE_DOODLE" + System.currentTimeMillis();
                } else {
                    mGameNodeID = "GAME_NODE_STAMP" + System.currentTimeMillis();
                }
            }

            MetaDataDoodle metaDataDoodle = new MetaDataDoodle();
            nSetGameNodeID(metaDataDoodle.getNativeHandle(), mGameNodeID);
            nSetAnchorType(metaDataDoodle.getNativeHandle(), mAnchorType);
            nSetAnchorFaceInfo(metaDataDoodle.getNativeHandle(), mFaceObjectID, mFaceID);

            nSetPenType(metaDataDoodle.getNativeHandle(), mPenType, mPenSubType);
            nSetPenColor(metaDataDoodle.getNativeHandle(), mPenColor.x, mPenColor.y, mPenColor.z, mPenColor.w);

            int meshType;
            // Mesh type is chosen in two steps, and the later checks override the first: type 3
            // gives 0, type 6 gives 1, type 8 with sub type 8 gives 0, and anything else keeps 4
            // or 2. For example, type 10 gives 4 and type 6 gives 1.
            if (isAdaptiveMeshSupported()) {
                meshType = 4;
            } else {
                meshType = 2;
            }

            if (mPenType == 3) {
                meshType = 0;
            } else if (mPenType == 6) {
                meshType = 1;
            } else if (mPenType == 8 && mPenSubType == 8) {
                meshType = 0;
            }
            nSetPenMeshType(metaDataDoodle.getNativeHandle(), meshType);

            // Only pen type 6 gets a reduced scale correction, 0.5 on a face anchor and 0.17
            // otherwise.
            if (mPenType == 6) {
                if (mAnchorType == AnchorType.FACE_ANCHOR) {
                    nSetScaleCorrection(metaDataDoodle.getNativeHandle(), 0.5f);
                } else {
                    nSetScaleCorrection(metaDataDoodle.getNativeHandle(), 0.17f);
                }
            } else {
                nSetScaleCorrection(metaDataDoodle.getNativeHandle(), 1.0f);
            }

            if (mAnchorType == AnchorType.FACE_ANCHOR) {
                // Face anchors map size 1 to 0.01 and size 100 to about 0.01 + 99 * 0.00215 =
                // 0.22285. Type 7 with sub type 7 reaches about 0.14365, and type 3 runs from 0.04
                // to about 0.66865.
                float scaleRatio = 0.01f + (mPenSize - 1) * 0.0021499998f;
                if (mPenType == 7
                        && mPenSubType == 7) {
                    scaleRatio = 0.010f + (mPenSize - 1) * 0.0013499999f;
                } else if (mPenType == 3) {
                    scaleRatio = 0.04f + (mPenSize - 1) * 0.006349999f;
                }

                nSetPenSize(metaDataDoodle.getNativeHandle(), scaleRatio);
            } else {
                // Other anchors use a smaller range: size 100 gives about 0.0025 + 99 * 0.000575 =
                // 0.059425, or 0.039625 for type 7 with sub type 7. Type 3 has no special case
                // here.
                float scaleRatio = 0.0025f + (mPenSize - 1) * 0.00057499995f;
                if (mPenType == 7
                        && mPenSubType == 7) {
                    scaleRatio = 0.0025f + (mPenSize - 1) * 0.00037499997f;
                }

                nSetPenSize(metaDataDoodle.getNativeHandle(), scaleRatio);
            }

            nSetCastShadow(metaDataDoodle.getNativeHandle(), mCastShadow);

            return metaDataDoodle;
        }

        private boolean checkFields() {
            return true;
        }
    }

    private static native long nCreateNativeHandle();

    protected static native void nSetPenType(long nativeHandle, int PenType, int PenSubType);

    protected static native void nSetPenColor(long nativeHandle, float red, float green, float blue, float alpha);

    protected static native void nSetPenSize(long nativeHandle, float penSize);

    protected static native int nGetPenType(long nativeHandle);

    protected static native int nGetPenSubType(long nativeHandle);

    protected static native float nGetPenSize(long nativeHandle);

    protected static native float[] nGetPenColor(long nativeHandle);

    protected static native void nSetPenMeshType(long nativeHandle, int meshType);

    protected static native int nGetPoint3DListSize(long nativeHandle);

    protected static native void nGetPoint3DList(long nativeHandle, ArrayList<Vector3f> point3DList);

    protected static native void nSetDoodleFillGameNodeID(long nativeHandle, String doodleFillGameNodeID);

    protected static native String nGetDoodleFillGameNodeID(long nativeHandle);

    protected static native void nSetFurInfo(long nativeHandle, int furType, float stroke, String texDir, String texDirProcess);

}
