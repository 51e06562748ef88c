/*
 * Wraps a 3D text object held in native code. The constructor allocates a native handle, and each
 * setter and getter forwards to a static native method with that handle, so the outer class keeps
 * no text state in Java fields. Setters mostly pass values straight through: setPenType
 * substitutes pen type 13 for unsupported types, and setTextColor flattens packed colors into RGBA
 * float quadruples. Getters read native state back, rebuilding span substrings and up to two
 * colors. Builder collects settings in Java fields and pushes them all to a fresh instance in
 * build(), while DeserializeBuilder fills an instance from a stored path and name.
 */
package com.samsung.android.arscene.metadata;

import android.graphics.Color;
import android.util.Pair;

import com.samsung.android.arscene.common.VizARConstants.AnchorType;
import com.samsung.android.arscene.common.VizARConstants.Text;

import java.util.ArrayList;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class MetaData3DTextGroup extends MetaData {

    /**
     * Protected, so code outside the package gets instances through Builder or DeserializeBuilder.
     * The handle must be created here before any other method runs, since each one passes
     * getNativeHandle() to native code.
     */
    protected MetaData3DTextGroup() {
        super();
        this.mNativeHandle = nCreateNativeHandle();
    }

    @Override
    public void setAnchorType(int anchorType) {
        // Overrides the inherited setter so the anchor type reaches this class's native object
        // through nSetAnchorType.
        nSetAnchorType(getNativeHandle(), anchorType);
    }

    public void setAnchorFaceInfo(String faceObjectID, String faceID) {
        nSetAnchorFaceInfo(getNativeHandle(), faceObjectID, faceID);
    }

    public void setFaceAnchorFirstPosition(Vector3f position) {
        // The three components are passed separately rather than as an array, and position must be
        // non-null because its fields are read directly.
        nSetFaceAnchorFirstPosition(getNativeHandle(), position.x, position.y, position.z);
    }

    public void setTranslateCorrection(Vector3f translate) {
        // Copies x, y and z into a three-element array, the layout nSetTranslateCorrection takes;
        // Builder.build() sends the same layout.
        float[] translateFloat = new float[3];
        translateFloat[0] = translate.x;
        translateFloat[1] = translate.y;
        translateFloat[2] = translate.z;
        nSetTranslateCorrection(getNativeHandle(), translateFloat);
    }

    public void setRotationCorrection(Vector3f rotation) {
        // Uses the same x, y, z layout as the translation, and the values are passed without
        // conversion.
        float[] rotationFloat = new float[3];
        rotationFloat[0] = rotation.x;
        rotationFloat[1] = rotation.y;
        rotationFloat[2] = rotation.z;
        nSetRotationCorrection(getNativeHandle(), rotationFloat);
    }

    public void setScaleCorrection(float scaleCorrection) {
        // The value is sent unchanged, whereas Builder.build() first multiplies its scale by 0.56
        // or 0.056, so the same number gives different native scales through the two paths.
        nSetScaleCorrection(getNativeHandle(), scaleCorrection);
    }

    public void setScreenOrientation(float screenOrientation) {
        nSetScreenOrientation(getNativeHandle(), screenOrientation);
    }

    public void setPenType(int penType, int penSubType) {
        // Unsupported pen types fall back to pen type 13 without a sub type
        if (penType == 1
                || penType == 2
                || penType == 4
                || penType == 7
                || penType == 10
                || penType == 13) {

            // Accepted types 1, 2, 4, 7, 10 and 13 keep the caller's sub type unchanged.
            nSetPenType(getNativeHandle(), penType, penSubType);
        } else {
            // For example, setPenType(5, 3) stores pen type 13 with sub type -1, the same pair
            // Builder uses as its default.
            nSetPenType(getNativeHandle(), 13, -1);
        }
    }

    public void setTextColor(int[] colors) {
        // A null or empty array leaves the native pen color untouched instead of sending an empty
        // array.
        if (colors == null || colors.length < 1) {
            return;
        }

        // Each packed ARGB int becomes four floats in R, G, B, A order, so n colors give 4n
        // floats; two colors produce eight values, the most getColorList reads back.
        float[] colorFloat = new float[colors.length * 4];
        for (int i = 0; i < colors.length; ++i) {
            // Color.valueOf(int) yields sRGB components from 0 to 1 with alpha last, so opaque red
            // 0xFFFF0000 becomes 1, 0, 0, 1.
            float[] rgba = Color.valueOf(colors[i]).getComponents();
            colorFloat[i * 4] = rgba[0];
            colorFloat[i * 4 + 1] = rgba[1];
            colorFloat[i * 4 + 2] = rgba[2];
            colorFloat[i * 4 + 3] = rgba[3];
        }

        nSetPenColor(getNativeHandle(), colorFloat);
    }

    public void setText(String text, int[] spanPropertyIntList) {
        // The span array is sent as is; getStringList reads it back in groups of four ints, with
        // property, start and end in the first three slots.
        nSetText(getNativeHandle(), text, spanPropertyIntList);
    }

    public void setFontType(int fontType) {
        nSetFontType(getNativeHandle(), fontType);
    }

    public void setTextAlignment(int textAlignment) {
        nSetTextAlignment(getNativeHandle(), textAlignment);
    }

    public void setTextMode(int textMode) {
        nSetTextMode(getNativeHandle(), textMode);
    }

    public void setTextThickness(float textThickness) {
        nSetTextThickness(getNativeHandle(), textThickness);
    }

    public void setTextAnimation(int textAnimation) {
        nSetTextAnimation(getNativeHandle(), textAnimation);
    }

    public void setTextMeshID(String meshID) {
        nSetTextMeshID(getNativeHandle(), meshID);
    }

    public void addMesh(int meshType, float[] positions, float[] normals, float[] uvs, float[] tangents, float[] bitangents, float[] colors, int[] indices) {
        // All arrays go to native code unchanged in one call, and no length or null checks are
        // made on this side.
        nAddMesh(getNativeHandle(), meshType, positions, normals, uvs, tangents, bitangents, colors, indices);
    }

    public void updateMeshColor(int pageNum, int meshIndex, float[] uvColorArray) {
        nUpdateMeshColor(getNativeHandle(), pageNum, meshIndex, uvColorArray);
    }

    public void clearMesh() {
        nClearMesh(getNativeHandle());
    }

    /*
        Getter functions
     */

    public Vector3f getFaceAnchorFirstPosition() {
        // A null native result is replaced by a zero vector, so callers always receive a non-null
        // Vector3f; otherwise the first three floats become x, y and z.
        float[] position = nGetFaceAnchorFirstPosition(getNativeHandle());
        if (position != null) {
            return new Vector3f(position);
        } else {
            return new Vector3f();
        }
    }

    public int getPenType() {
        return nGetPenType(getNativeHandle());
    }

    public int getPenSubType() {
        return nGetPenSubType(getNativeHandle());
    }


    public int getTextMode() {
        return nGetTextMode(getNativeHandle());
    }

    public float getTextThickness() {
        return nGetTextThickness(getNativeHandle());
    }

    public int getTextAnimation() {
        return nGetTextAnimation(getNativeHandle());
    }

    public String getTextMeshID() {
        return nGetTextMeshID(getNativeHandle());
    }


    public int getFontType() {
        return nGetFontType(getNativeHandle());
    }


    /**
     * Splits the stored text into styled runs, pairing text.substring(start, end) with the
     * property from each group of four span ints. Example: text "HelloWorld" with spans {3, 0, 5,
     * 0, 7, 5, 10, 0} gives ("Hello", 3) and ("World", 7).
     */
    public ArrayList<Pair<String, Integer>> getStringList() {
        ArrayList<Pair<String, Integer>> stringList = new ArrayList<>();

        int[] spanPropertyIntList = nGetSpanPropertyIntList(getNativeHandle());
        String text = nGetText(getNativeHandle());

        // A null span list or empty text yields an empty list; start and end must lie within the
        // text with start not above end, or substring throws.
        if (spanPropertyIntList != null && text.length() > 0) {
            // Integer division drops any trailing ints that do not fill a whole group of four, and
            // the fourth slot of each group is not read here.
            int split = spanPropertyIntList.length / 4;

            for (int i = 0; i < split; ++i) {
                int div = i * 4;
                int start = spanPropertyIntList[div + 1];
                int end = spanPropertyIntList[div + 2];
                int propertyPos = spanPropertyIntList[div + 0];

                stringList.add(new Pair<>(text.substring(start, end), propertyPos));
            }
        }

        return stringList;
    }

    public String getText() {
        return nGetText(getNativeHandle());
    }

    public int getTextAlignment() {
        return nGetTextAlignment(getNativeHandle());
    }

    /**
     * Rebuilds at most two RGBA colors from the flat float array; floats past the eighth are
     * ignored, and a null array or fewer than four floats give an empty list.
     */
    public ArrayList<Vector4f> getColorList() {
        ArrayList<Vector4f> colorList = new ArrayList<>();

        float[] colors = nGetColorList(getNativeHandle());
        if (colors != null) {
            if (colors.length >= 4) {
                colorList.add(new Vector4f(colors[0], colors[1], colors[2], colors[3]));
            }

            if (colors.length >= 8) {
                colorList.add(new Vector4f(colors[4], colors[5], colors[6], colors[7]));
            }
        }

        return colorList;
    }

    /**
     * Creates an instance whose state comes from the inherited deserialize(path, name) rather than
     * from setters.
     */
    public static final class DeserializeBuilder {
        /**
         * Path and name stay empty strings if setDataPath is never called.
         */
        private String mDataPath = "";
        private String mDataName = "";

        public DeserializeBuilder setDataPath(String dataPath, String dataName) {
            mDataPath = dataPath;
            mDataName = dataName;
            return this;
        }

        public MetaData3DTextGroup build() {
            // checkFields() always returns true, so build() as written never returns null.
            if (!checkFields()) {
                return null;
            }

            MetaData3DTextGroup textGroup = new MetaData3DTextGroup();
            textGroup.deserialize(mDataPath, mDataName);
            return textGroup;
        }

        private boolean checkFields() {
            return true;
        }
    }


    /**
     * Holds every setting in plain fields until build(), so setters can be called in any order and
     * no native object exists before build().
     */
    public static final class Builder {
        /**
         * Empty until setNodeID is called; build() replaces it with a generated ID unless
         * mManualID is set.
         */
        private String mGameNodeID = "";

        private int mAnchorType = AnchorType.SPACE_ANCHOR;
        private String mFaceObjectID = "";
        private String mFaceID = "";

        /**
         * Vector fields are filled with set(), so later changes to the caller's vectors do not
         * reach the builder.
         */
        private Vector3f mTranslateCorrection = new Vector3f(0.0f, 0.0f, 0.0f);
        private Vector3f mRotationCorrection = new Vector3f(0.0f, 0.0f, 0.0f);
        /**
         * Raw ratio; build() multiplies it by an anchor-dependent factor before sending it.
         */
        private float mScaleCorrection = 1.0f;
        private float mScreenOrientation = -1.0f;
        private Vector3f mFaceAnchorFirstPosition = new Vector3f();

        private int mPenType;
        private int mPenSubType;
        /**
         * Package-private list that each setTextColor call appends to, so two calls can leave more
         * than two entries; build() sends every entry.
         */
        ArrayList<Vector4f> mColorList = new ArrayList<>();

        private String mText;
        private int mFontType;
        private int mTextAlignment;

        private int[] mSpanPropertyIntList;

        private int mTextMode = Text.Mode.NORMAL;
        private float mTextThickness = 1.0f;
        private int mTextAnimation = Text.Animation.NONE;

        private boolean mManualID = false;
        private boolean mCastShadow = false;

        /**
         * Defaults match the fallback pair used by setPenType: type 13 with no sub type.
         */
        public Builder() {
            mPenType = 13;
            mPenSubType = -1;
        }

        public Builder setNodeID(String gameNodeID) {
            mGameNodeID = gameNodeID;
            // Marks the ID as caller-chosen so build() keeps it instead of generating one.
            mManualID = true;
            return this;
        }

        public Builder setAnchorType(int anchorType) {
            mAnchorType = anchorType;
            return this;
        }

        public Builder setTranslateCorrection(Vector3f position) {
            mTranslateCorrection.set(position);
            return this;
        }

        public Builder setRotationCorrection(Vector3f quaternion) {
            mRotationCorrection.set(quaternion);
            return this;
        }

        public Builder setScaleCorrection(float scaleRatio) {
            mScaleCorrection = scaleRatio;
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

        public Builder setFaceAnchorFirstPosition(Vector3f position) {
            mFaceAnchorFirstPosition.set(position);
            return this;
        }

        public Builder setFontType(int fontType) {
            mFontType = fontType;
            return this;
        }

        public Builder setText(String text, int textAlignment, int[] spanPropertyIntList) {
            mText = text;
            mTextAlignment = textAlignment;

            // The span array is copied so later edits by the caller do not change what build()
            // sends, and it must be non-null because its length is read.
            mSpanPropertyIntList = new int[spanPropertyIntList.length];
            System.arraycopy(spanPropertyIntList, 0, mSpanPropertyIntList, 0, spanPropertyIntList.length);

            return this;
        }

        public Builder setTextColor(int[] colors) {
            if (colors == null || colors.length < 1) {
                return this;
            }

            // Only the first two packed colors are kept per call, converted to RGBA components
            // from 0 to 1; a third color is dropped.
            int size = Math.min(colors.length, 2);
            for (int i = 0; i < size; ++i) {
                mColorList.add(new Vector4f(Color.valueOf(colors[i]).getComponents()));
            }
            return this;
        }

        public Builder setTextColor(float[] colors) {
            // Fewer than four floats cannot form one RGBA color, so the call is ignored.
            if (colors == null || colors.length < 4) {
                return this;
            }

            // Whole RGBA groups are counted and capped at two; with ten floats, 10 / 4 = 2 groups
            // are read and the last two floats are ignored.
            int size = Math.min(colors.length / 4, 2);
            for (int i = 0; i < size; ++i) {
                mColorList.add(new Vector4f(colors[i * 4 + 0],
                        colors[i * 4 + 1],
                        colors[i * 4 + 2],
                        colors[i * 4 + 3]));
            }
            return this;
        }

        public Builder setTextMode(int textMode) {
            mTextMode = textMode;
            return this;
        }

        public Builder setTextThickness(float textThickness) {
            mTextThickness = textThickness;
            return this;
        }

        public Builder setPenType(int penType, int penSubType) {
            // Unsupported pen types fall back to pen type 13 without a sub type
            if (penType == 1
                    || penType == 2
                    || penType == 4
                    || penType == 7
                    || penType == 10
                    || penType == 13) {

                // Same accepted set as the instance setPenType, so both paths store identical
                // pairs.
                mPenType = penType;
                mPenSubType = penSubType;
            } else {
                mPenType = 13;
                mPenSubType = -1;
            }
            return this;
        }

        public Builder setCastShadow(boolean castShadow) {
            mCastShadow = castShadow;
            return this;
        }


        public MetaData3DTextGroup build() {
            if (!checkFields()) {
                return null;
            }

            // A generated ID is a prefix plus the current time in milliseconds; a face anchor
            // whose face ID contains "PET" at time 1000 gets "GAME_NODE_PET_TEXT1000". Two builds
            // with the same prefix in the same millisecond get the same ID.
            if (!mManualID) {
                if (mAnchorType == AnchorType.FACE_ANCHOR) {
                    if (mFaceID.contains("PET")) {
                        mGameNodeID = "GAME_NODE_PET_TEXT" + System.currentTimeMillis();
                    } else {
                        mGameNodeID = "GAME_NODE_FACE_TEXT" + System.currentTimeMillis();
                    }
                } else {
                    mGameNodeID = "GAME_NODE_TEXT" + System.currentTimeMillis();
                }
            }

            // Every stored setting is pushed to the new native object in this one pass, so Builder
            // setters called after build() do not affect the returned instance.
            MetaData3DTextGroup textGroup = new MetaData3DTextGroup();
            nSetGameNodeID(textGroup.getNativeHandle(), mGameNodeID);
            nSetAnchorType(textGroup.getNativeHandle(), mAnchorType);

            float[] translateCorrection = new float[3];
            translateCorrection[0] = mTranslateCorrection.x;
            translateCorrection[1] = mTranslateCorrection.y;
            translateCorrection[2] = mTranslateCorrection.z;
            nSetTranslateCorrection(textGroup.getNativeHandle(), translateCorrection);

            float[] rotationCorrection = new float[3];
            rotationCorrection[0] = mRotationCorrection.x;
            rotationCorrection[1] = mRotationCorrection.y;
            rotationCorrection[2] = mRotationCorrection.z;
            nSetRotationCorrection(textGroup.getNativeHandle(), rotationCorrection);

            // The scale is multiplied by 0.56 for face anchors and by 0.14 * 0.4 = 0.056
            // otherwise, so a ratio of 2 becomes 1.12 or 0.112.
            if (mAnchorType == AnchorType.FACE_ANCHOR) {
                nSetScaleCorrection(textGroup.getNativeHandle(), mScaleCorrection * 0.56f);
            } else {
                nSetScaleCorrection(textGroup.getNativeHandle(), mScaleCorrection * 0.14f * 0.4f);
            }

            nSetAnchorFaceInfo(textGroup.getNativeHandle(), mFaceObjectID, mFaceID);

            nSetScreenOrientation(textGroup.getNativeHandle(), mScreenOrientation);
            nSetFaceAnchorFirstPosition(textGroup.getNativeHandle(), mFaceAnchorFirstPosition.x, mFaceAnchorFirstPosition.y, mFaceAnchorFirstPosition.z);

            nSetPenType(textGroup.getNativeHandle(), mPenType, mPenSubType);

            // Pen color is sent only when at least one color was set, so with none the native
            // object keeps its own value; each entry is flattened as R, G, B, A, matching
            // setTextColor.
            if (mColorList != null && mColorList.size() >= 1) {
                float[] colors = new float[mColorList.size() * 4];

                for (int i = 0; i < mColorList.size(); ++i) {
                    colors[i * 4 + 0] = mColorList.get(i).x;
                    colors[i * 4 + 1] = mColorList.get(i).y;
                    colors[i * 4 + 2] = mColorList.get(i).z;
                    colors[i * 4 + 3] = mColorList.get(i).w;
                }

                nSetPenColor(textGroup.getNativeHandle(), colors);
            }

            nSetText(textGroup.getNativeHandle(), mText, mSpanPropertyIntList);
            nSetFontType(textGroup.getNativeHandle(), mFontType);
            nSetTextAlignment(textGroup.getNativeHandle(), mTextAlignment);
            nSetTextMode(textGroup.getNativeHandle(), mTextMode);
            nSetTextThickness(textGroup.getNativeHandle(), mTextThickness);

            nSetCastShadow(textGroup.getNativeHandle(), mCastShadow);

            return textGroup;
        }

        private boolean checkFields() {
            return true;
        }
    }


    private static native long nCreateNativeHandle();

    protected static native void nSetFaceAnchorFirstPosition(long nativeHandle, float x, float y, float z);

    protected static native void nSetScreenOrientation(long nativeHandle, float screenOrientation);

    protected static native void nSetPenType(long nativeHandle, int penType, int penSubType);

    protected static native void nSetPenColor(long nativeHandle, float[] colors);

    protected static native void nSetText(long nativeHandle, String text, int[] SpanPropertyIntList);

    protected static native void nSetFontType(long nativeHandle, int fontType);

    protected static native void nSetTextAlignment(long nativeHandle, int textAlignment);

    protected static native void nSetTextMode(long nativeHandle, int textMode);

    protected static native void nSetTextThickness(long nativeHandle, float textThickness);

    protected static native void nSetTextAnimation(long nativeHandle, int textAnimation);

    protected static native void nSetTextMeshID(long nativeHandle, String textMeshID);

    protected static native float[] nGetFaceAnchorFirstPosition(long nativeHandle);

    protected static native int nGetPenType(long nativeHandle);

    protected static native int nGetPenSubType(long nativeHandle);

    protected static native int[] nGetSpanPropertyIntList(long nativeHandle);

    protected static native String nGetText(long nativeHandle);

    protected static native int nGetFontType(long nativeHandle);

    protected static native int nGetTextAlignment(long nativeHandle);

    protected static native int nGetTextMode(long nativeHandle);

    protected static native float nGetTextThickness(long nativeHandle);

    protected static native int nGetTextAnimation(long nativeHandle);

    protected static native String nGetTextMeshID(long nativeHandle);

    protected static native float[] nGetColorList(long nativeHandle);

    protected static native void nAddMesh(long nativeHandle, int textureType, float[] positionX, float[] normalZ, float[] texCoordXY, float[] tangentXYZ, float[] bitangentXYZ, float[] uvColorArray, int[] indices);

    protected static native void nUpdateMeshColor(long nativeHandle, int pageNum, int meshIndex, float[] uvColorArray);

    protected static native void nClearMesh(long nativeHandle);
}
