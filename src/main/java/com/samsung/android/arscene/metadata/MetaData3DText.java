/*
 * Wraps a native object that holds the settings of one 3D text item: its text and span ranges,
 * colours, font, alignment, text mode, shadow flag, anchor and placement corrections. The class
 * declares no fields of its own; every value lives behind the inherited native handle and is
 * reached through static native calls that take that handle first. DeserializeBuilder makes an
 * empty native object and fills it with deserialize(path, name). Builder gathers values in Java
 * fields and writes them all to a new native object in one pass inside build(). Afterwards,
 * instance setters write straight to the handle, and getters read flat native arrays back into
 * Vector3f, Vector4f or (string, span type) pairs.
 */
package com.samsung.android.arscene.metadata;

import android.graphics.Color;
import android.util.Pair;

import com.samsung.android.arscene.common.VizARConstants.AnchorType;
import com.samsung.android.arscene.common.VizARConstants.Text;

import java.util.ArrayList;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class MetaData3DText extends MetaData {

    /**
     * Allocates the native object and stores its handle in the inherited mNativeHandle, which
     * every later native call reads through getNativeHandle().
     */
    protected MetaData3DText() {
        mNativeHandle = nCreateNativeHandle();
    }

    public static final class DeserializeBuilder {
        private String mDataPath = "";
        private String mDataName = "";

        public DeserializeBuilder setDataPath(String dataPath, String dataName) {
            mDataPath = dataPath;
            mDataName = dataName;
            return this;
        }

        /**
         * checkFields always returns true, so this creates an object and deserializes into it. If
         * setDataPath was never called, both path and name are empty strings.
         */
        public MetaData3DText build() {
            if (checkFields() == false) {
                return null;
            }

            MetaData3DText metaData3DText = new MetaData3DText();
            metaData3DText.deserialize(mDataPath, mDataName);

            return metaData3DText;
        }

        private boolean checkFields() {
            return true;
        }
    }

    /**
     * Defaults apply to any setter that is not called. mText and mSpanPropertyIntList stay null
     * until setText, and mFontType and mTextAlignment stay 0.
     */
    public static final class Builder {
        private String mGameNodeID = "";
        private int mAnchorType = AnchorType.SPACE_ANCHOR;
        private String mFaceObjectID = "";
        private String mFaceID = "";
        private Vector3f mTranslateCorrection = new Vector3f(0.0f, 0.0f, 0.0f);
        private Vector3f mRotationCorrection = new Vector3f(0.0f, 0.0f, 0.0f);
        private float mScaleCorrection = 1.0f;
        private float mScreenOrientation = -1.0f;
        private int mFontType;
        private String mText;
        private int mTextAlignment;
        private int[] mSpanPropertyIntList;
        /**
         * Each setTextColor call appends up to two colours and nothing clears the list. Two calls
         * with two colours each leave four entries, and build() sends all four to nSetPenColor.
         */
        ArrayList<Vector4f> mColorList = new ArrayList<Vector4f>();
        private Vector3f mFaceAnchorFirstPosition = new Vector3f();
        private int mTextMode = Text.Mode.NORMAL;
        private boolean mManualID = false;
        private boolean mCastShadow = false;

        /**
         * Marks the ID as manual, so build() keeps this value instead of generating a timestamped
         * one.
         */
        public Builder setNodeID(String gameNodeID) {
            mGameNodeID = gameNodeID;
            mManualID = true;
            return this;
        }

        public Builder setAnchorType(int anchorType) {
            mAnchorType = anchorType;
            return this;
        }

        /**
         * Copies the components into the builder's own vector, so later changes to the caller's
         * vector do not reach the builder.
         */
        public Builder setTranslateCorrection(Vector3f position) {
            mTranslateCorrection.set(position);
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

        public Builder setAnchorFaceInfo(String faceNodeID, String faceID) {
            mFaceObjectID = faceNodeID;
            mFaceID = faceID;
            return this;
        }

        public Builder setScreenOrientation(float orientation) {
            mScreenOrientation = orientation;
            return this;
        }

        public Builder setFaceAnchorFirstPosition(Vector3f position) {
            mFaceAnchorFirstPosition.set(position);
            return this;
        }

        public Builder setFontType(int fontType) {
            mFontType = fontType;
            return this;
        }

        /**
         * The span array is copied, so it must be non-null or reading its length throws.
         * getStringList reads it in groups of four ints: type at offset 0, start at 1, end at 2.
         */
        public Builder setText(String text, int alignment, int[] spanPropertyIntList) {
            mText = text;
            mTextAlignment = alignment;
            mSpanPropertyIntList = new int[spanPropertyIntList.length];
            System.arraycopy(spanPropertyIntList, 0, mSpanPropertyIntList, 0, spanPropertyIntList.length);
            return this;
        }

        /**
         * Color.valueOf(int) gives sRGB components as red, green, blue, alpha in the range 0 to 1.
         * For example, 0xFFFF0000 becomes (1, 0, 0, 1). Only the first two ints are used.
         */
        public Builder setTextColor(int[] colorList) {
            if (colorList == null || colorList.length < 1) {
                return this;
            }

            int size = Math.min(colorList.length, 2);
            for (int i = 0; i < size; i++) {
                Color color = Color.valueOf(colorList[i]);
                float[] components = color.getComponents();

                mColorList.add(new Vector4f(components));
            }
            return this;
        }

        /**
         * Reads whole RGBA groups of four floats and takes at most two. A length of 10 gives two
         * colours and drops the last two floats; a length of 7 gives one colour.
         */
        public Builder setTextColor(float[] colorList) {
            if (colorList == null || colorList.length < 4) {
                return this;
            }

            int size = Math.min(colorList.length / 4, 2);
            for (int i = 0; i < size; i++) {
                mColorList.add(new Vector4f(colorList[4 * i], colorList[4 * i + 1], colorList[4 * i + 2], colorList[4 * i + 3]));
            }
            return this;
        }

        public Builder setTextMode(int textMode) {
            mTextMode = textMode;
            return this;
        }

        public Builder setCastShadow(boolean isCastShadow) {
            mCastShadow = isCastShadow;
            return this;
        }

        /**
         * Native calls run in a fixed order on the new handle. Colour is sent only when at least
         * one colour was added, and text, font, alignment, mode and shadow are always sent,
         * including null text or spans if setText was never called.
         */
        public MetaData3DText build() {
            if (checkFields() == false) {
                return null;
            }

            // A generated ID is a prefix plus System.currentTimeMillis(). With a face anchor and a
            // face ID containing "PET", a clock reading of 12345 gives "GAME_NODE_PET_TEXT12345".
            // Two builds in the same millisecond get the same ID.
            if (mManualID == false) {
                if (mAnchorType == AnchorType.FACE_ANCHOR) {
                    // mFaceID defaults to "", so this check works when setAnchorFaceInfo was never
                    // called.
                    if (mFaceID.contains("PET")) {
                        mGameNodeID = "GAME_NODE_PET_TEXT" + System.currentTimeMillis();
                    } else {
                        mGameNodeID = "GAME_NODE_FACE_TEXT" + System.currentTimeMillis();
                    }
                } else {
                    mGameNodeID = "GAME_NODE_TEXT" + System.currentTimeMillis();
                }
            }

            MetaData3DText metaData3DText = new MetaData3DText();
            metaData3DText.nSetGameNodeID(metaData3DText.getNativeHandle(), mGameNodeID);
            metaData3DText.nSetAnchorType(metaData3DText.getNativeHandle(), mAnchorType);
            // The correction vectors are flattened into float[3] in x, y, z order because the
            // native setters take arrays.
            float[] translateCorrection = new float[3];
            translateCorrection[0] = mTranslateCorrection.x;
            translateCorrection[1] = mTranslateCorrection.y;
            translateCorrection[2] = mTranslateCorrection.z;
            metaData3DText.nSetTranslateCorrection(metaData3DText.getNativeHandle(), translateCorrection);
            float[] rotationCorrection = new float[3];
            rotationCorrection[0] = mRotationCorrection.x;
            rotationCorrection[1] = mRotationCorrection.y;
            rotationCorrection[2] = mRotationCorrection.z;
            metaData3DText.nSetRotationCorrection(metaData3DText.getNativeHandle(), rotationCorrection);
            // The user scale is multiplied by 0.56 for a face anchor and by 0.14 otherwise. A
            // scale of 2 becomes 1.12 or 0.28, so face text ends up four times larger for the same
            // input.
            if (mAnchorType == AnchorType.FACE_ANCHOR) {
                metaData3DText.nSetScaleCorrection(metaData3DText.getNativeHandle(), mScaleCorrection * 0.56f);
            } else {
                metaData3DText.nSetScaleCorrection(metaData3DText.getNativeHandle(), mScaleCorrection * 0.14f);
            }
            metaData3DText.nSetAnchorFaceInfo(metaData3DText.getNativeHandle(), mFaceObjectID, mFaceID);
            metaData3DText.nSetScreenOrientation(metaData3DText.getNativeHandle(), mScreenOrientation);
            metaData3DText.nSetFaceAnchorFirstPosition(metaData3DText.getNativeHandle(), mFaceAnchorFirstPosition.x, mFaceAnchorFirstPosition.y, mFaceAnchorFirstPosition.z);

            // Pen type 1 with cap style -1 is sent on every build; no builder field changes it.
            metaData3DText.nSetPenType(metaData3DText.getNativeHandle(), 1, -1);
            if (mColorList != null && mColorList.size() >= 1) {
                // Packs colours as consecutive RGBA floats: colour i fills indices 4i to 4i+3.
                float[] colorList = new float[mColorList.size() * 4];
                for (int i = 0; i < mColorList.size(); i++) {
                    colorList[4 * i] = mColorList.get(i).x;
                    colorList[4 * i + 1] = mColorList.get(i).y;
                    colorList[4 * i + 2] = mColorList.get(i).z;
                    colorList[4 * i + 3] = mColorList.get(i).w;
                }

                metaData3DText.nSetPenColor(metaData3DText.getNativeHandle(), colorList);

            }

            metaData3DText.nSetText(metaData3DText.getNativeHandle(), mText, mSpanPropertyIntList);
            metaData3DText.nSetFontType(metaData3DText.getNativeHandle(), mFontType);
            metaData3DText.nSetTextAlignment(metaData3DText.getNativeHandle(), mTextAlignment);
            metaData3DText.nSetTextMode(metaData3DText.getNativeHandle(), mTextMode);
            metaData3DText.nSetCastShadow(metaData3DText.getNativeHandle(), mCastShadow);
            return metaData3DText;
        }

        private boolean checkFields() {
            return true;
        }
    }

    /**
     * Overrides the base setter so that, after the new type is stored, nInitUserTranslateMatrix is
     * also called on the same handle.
     */
    @Override
    public void setAnchorType(int anchorType) {
        nSetAnchorType(getNativeHandle(), anchorType);
        nInitUserTranslateMatrix(getNativeHandle());
    }

    public void setAnchorFaceInfo(String faceNodeID, String faceID) {
        nSetAnchorFaceInfo(getNativeHandle(), faceNodeID, faceID);
    }

    public void setFaceAnchorFirstPosition(Vector3f position) {
        nSetFaceAnchorFirstPosition(getNativeHandle(), position.x, position.y, position.z);
    }

    /**
     * Unlike Builder.build(), this passes the scale through without the 0.56 or 0.14 factor.
     */
    public void setScaleCorrection(float scale) {
        nSetScaleCorrection(getNativeHandle(), scale);
    }

    public void setScreenOrientation(float orientation) {
        nSetScreenOrientation(getNativeHandle(), orientation);
    }

    public void setVertex(int index, float[] position, float[] normal, float[] tangent, float[] uv) {
        nSetVertex(getNativeHandle(), index, position, normal, tangent, uv);
    }

    public void setVextexColor(float[] color) {
        nSetVextexColor(getNativeHandle(), color);
    }

    public void setIndices(int[] indices) {
        nSetIndices(getNativeHandle(), indices);
    }

    /**
     * Falls back to a zero vector when the native side returns null. Otherwise the first three
     * floats become x, y and z.
     */
    public Vector3f getFaceAnchorFirstPosition() {
        float[] pos = nGetFaceAnchorFirstPosition(getNativeHandle());
        if (pos != null) {
            return new Vector3f(pos);
        }

        return new Vector3f();
    }

    // getter
    public int getPenType() { return nGetPenType(getNativeHandle());}
    public int getTextMode() { return nGetTextMode(getNativeHandle());}
    public int getFontType() { return nGetFontType(getNativeHandle());}

    /**
     * Each group of four span ints gives one pair of the text substring from start to end and the
     * span type. For "Hello world" with group {3, 0, 5, n}, the result is ("Hello", 3). A trailing
     * partial group is skipped, and empty text or a null span array gives an empty list.
     */
    public ArrayList<Pair<String, Integer>> getStringList() { // left :string / right span type
        ArrayList<Pair<String, Integer>> pair = new ArrayList<>();
        int[] spanPropertyList = nGetSpanPropertyIntList(getNativeHandle());
        String mText = nGetText(getNativeHandle());
        if(spanPropertyList != null && mText.length() > 0) {
            int spanListSize = spanPropertyList.length / 4;

            for(int i = 0; i < spanListSize; i++) {
                int offset = 4 * i;
                int START_INDEX = 1;
                int END_INDEX = 2;
                int START = spanPropertyList[offset + START_INDEX];
                int END = spanPropertyList[offset + END_INDEX];
                String text = mText.substring(START, END);

                int SPAN_TYPE_INDEX = 0;
                int SPAN_TYPE = spanPropertyList[offset + SPAN_TYPE_INDEX];
                Pair string = new Pair(text,SPAN_TYPE);
                pair.add(string);
            }

        }
        return pair;
    }

    public String getText() { return nGetText(getNativeHandle());}

    public int getTextAlignment() { return nGetTextAlignment(getNativeHandle());}

    /**
     * Returns at most two colours, taken from the first eight floats. If the native array holds
     * twelve floats, only two Vector4f are built; fewer than four floats gives an empty list.
     */
    public ArrayList<Vector4f> getColorList() {
        ArrayList<Vector4f> mColorList = new ArrayList<>();
        float [] color = nGetColorList(getNativeHandle());
        if(color != null){
           if(color.length >= 4) {
               mColorList.add(new Vector4f(color[0], color[1], color[2], color[3]));
           }
            if(color.length >= 8) {
                mColorList.add(new Vector4f(color[4], color[5], color[6], color[7]));
            }
        }

        return mColorList;
    }

    /**
     * Called only by the constructor; the returned long is the handle passed to every other native
     * method.
     */
    private static native long nCreateNativeHandle();

    protected static native void nSetFaceAnchorFirstPosition(long hNativeHandle, float x, float y, float z);

    protected static native void nSetVextexColor(long hNativeHandle, float[] color);

    protected static native void nSetVertex(long hNativeHandle, int index, float[] position, float[] normal, float[] tangent, float[] uv);

    protected static native void nSetIndices(long hNativeHandle, int[] indices);

    /**
     * May return null, which getFaceAnchorFirstPosition turns into a zero vector.
     */
    protected static native float[] nGetFaceAnchorFirstPosition(long hNativeHandle);

    protected static native void nSetPenType(long hNativeHandle, int penType, int capStyle);
    protected static native int nGetPenType(long hNativeHandle);

    protected static native void nSetTextMode(long hNativeHandle, int textMode);
    protected static native int nGetTextMode(long hNativeHandle);

    protected static native void nSetPenColor(long hNativeHandle, float[] color);

    protected static native void nSetFontType(long hNativeHandle, int fontType);
    protected static native int nGetFontType(long hNativeHandle);

    protected static native void nSetText(long hNativeHandle, String text, int[] spanPropertyIntList);
    protected static native String nGetText(long hNativeHandle);

    protected static native void nSetTextAlignment(long hNativeHandle, int alignment);
    protected static native int nGetTextAlignment(long hNativeHandle);

    /**
     * Both arrays are flat: spans in groups of four ints, colours in groups of four RGBA floats.
     */
    protected static native int[] nGetSpanPropertyIntList(long hNativeHandle);
    protected static native float[] nGetColorList(long hNativeHandle);
    protected static native void nSetScreenOrientation(long hNativeHandle, float orientation);
}
