/*
 * Holds the mesh buffers of a piece of 3D text and its placement: uniform scale, Z extrusion,
 * per-axis Euler angles, a 4x4 rotation and a translation. scaleMesh, extrudeMesh and rotate
 * accumulate into those fields, clamping or wrapping as they go. relocate sets the translation,
 * either from a touch point projected to mDepth or from a given vector. getModelMatrix composes
 * everything with android.opengl.Matrix into a fresh column-major matrix on each call.
 */
package com.zentetra.vig.research.doodle.textengine;

import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;

import java.util.Arrays;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class TextAttributes {

    /**
     * The tag takes TextEngineManager's name, so these log lines appear under that class.
     */
    private static String TAG = TextEngineManager.class.getSimpleName();

    public float[] mVertices;               // Array of vertices
    public float[] mUVCoords;               // Array of texture coordinates
    public float[] mTangents;               // Array of tangents
    public int[] mIndexOrder;               // Array of index order
    public float[] mNormals;                // Array of face normals
    public float[] mColorBuffer = null;

    // Transformations
    private float mScale = 1.0f;
    private float mExtrusion = 1.0f;

    /**
     * Angles are in degrees, the unit Matrix.rotateM expects.
     */
    private float mRotateZ = 0.0f;
    private float mRotateY = 0.0f;
    private float mRotateX = 0.0f;
    /**
     * Starts as identity, set in the constructor. Only the non-local model matrix uses it.
     * relocate(touch...) replaces it with a camera transformation.
     */
    private float[] mTextRotation = new float[16];
    private float[] mTextTranslation = new float[3];

    /**
     * Distance at which relocate projects a touch point; setDrawDistance changes it. The default
     * matches TEXT_DEPTH.
     */
    private float mDepth = 0.45f;

    private float mMinScale;
    private float mMaxScale;
    private float mMinExtrusion;
    private float mMaxExtrusion;

    /**
     * Alignment with respect to which the text will be displayed.
     * Unknown values fall back to CENTER.
     */
    public enum Alignment {
        RIGHT(Gravity.CENTER_VERTICAL | Gravity.RIGHT), LEFT(Gravity.CENTER_VERTICAL | Gravity.LEFT), CENTER(Gravity.CENTER_VERTICAL |

                Gravity.CENTER_HORIZONTAL);

        private final int val;

        Alignment(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }

        /**
         * Matches only the exact combined gravity flags, so a bare Gravity.RIGHT falls through to
         * CENTER with an error log. This overload sits beside the enum's built-in valueOf(String).
         */
        public static Alignment valueOf(int val) {
            if(val == RIGHT.val)
                return RIGHT;
            else if(val == LEFT.val)
                return LEFT;
            else if(val == CENTER.val)
                return CENTER;
            else {
                Log.e(TAG, "Returning Center. Wrong Alignment value received. Value = " + val);
                return CENTER;
            }
        }
    }

    public TextAttributes() {
        Matrix.setIdentityM(mTextRotation, 0);
        mMinScale = TextEngineConstants.TEXT_MIN_SCALE;
        mMaxScale = TextEngineConstants.TEXT_MAX_SCALE;
        mMaxExtrusion = TextEngineConstants.TEXT_MAX_EXTRUSION;
        mMinExtrusion = TextEngineConstants.TEXT_MIN_EXTRUSION;
    }

    void setDrawDistance(float distance)
    {
        mDepth = distance;
    }

    public void setVertices(float[] vertices) {
        if(vertices == null) return;
        this.mVertices = Arrays.copyOf(vertices, vertices.length) ;
    }

    public void setUVCoords(float[] uvCoords) {
        if(uvCoords == null) return;
        this.mUVCoords = Arrays.copyOf(uvCoords, uvCoords.length);
    }

    public void setTangents(float[] tangents) {
        if(tangents == null) return;
        this.mTangents = Arrays.copyOf(tangents, tangents.length);
    }

    public void setIndexOrder(int[] indexOrder) {
        if(indexOrder == null) return;
        this.mIndexOrder = Arrays.copyOf(indexOrder, indexOrder.length);
    }

    public void setNormals(float[] normals) {
        if(normals == null) return;
        this.mNormals = Arrays.copyOf(normals, normals.length);
    }

    public void setRotation(float[] tfm) {
        if(tfm == null) return;
        this.mTextRotation = Arrays.copyOf(tfm, tfm.length);
    }

    public void setTranslation(float[] tl) {
        if(tl == null) return;
        this.mTextTranslation = Arrays.copyOf(tl, tl.length);
    }

    public void setColorBuffer(float[] colors, boolean reset){
        if(colors==null)return;
        // The copy happens only when reset is true; with false, the existing buffer is kept
        // unchanged.
        if(reset == false)return;

        this.mColorBuffer = Arrays.copyOf(colors, colors.length);
    }

    /**
     * New bounds apply from the next scaleMesh call; the current mScale is not re-clamped here.
     */
    public void setMinMaxScale(float minVal, float maxVal){
        mMinScale = minVal;
        mMaxScale = maxVal;
    }

    public void setMinMaxExtrusion(float minVal, float maxVal){
        mMinExtrusion = minVal;
        mMaxExtrusion = maxVal;
    }

    /**
     * delta is a multiplier, not an increment. Factors with magnitude under TEXT_MIN_DELTA_SCALE,
     * including 0, are ignored, so scale is never collapsed to the minimum by a zero factor.
     * Example with default bounds: 3.8 * 1.1 = 4.18, clamped to 4.0.
     */
    public void scaleMesh(float delta)
    {
        if(Math.abs(delta) < TextEngineConstants.TEXT_MIN_DELTA_SCALE)
            return;

        mScale *= delta;

        if(mScale < mMinScale)
            mScale = mMinScale;
        if(mScale > mMaxScale)
            mScale = mMaxScale;

    }

    /**
     * Follows the same multiplicative and clamping rules as scaleMesh, including the scale
     * threshold, but changes depth only.
     */
    public void extrudeMesh(float delta)
    {
        if(Math.abs(delta) < TextEngineConstants.TEXT_MIN_DELTA_SCALE)
            return;

        mExtrusion *= delta;

        if(mExtrusion < mMinExtrusion)
            mExtrusion = mMinExtrusion;
        if(mExtrusion > mMaxExtrusion)
            mExtrusion = mMaxExtrusion;
    }

    /**
     * Each Matrix call post-multiplies, giving T * (R) * Rx * Ry * Rz * S * E. A vertex is
     * therefore stretched and scaled, then rotated about Z, Y and X, then translated. When isLocal
     * is true, mTextRotation is left out.
     */
    public float[] getModelMatrix(boolean isLocal)
    {
        if(isLocal)
        {
            float[] tfm = new float[16];
            Matrix.setIdentityM(tfm, 0);

            Matrix.translateM(tfm, 0, mTextTranslation[0], mTextTranslation[1], mTextTranslation[2]);

            Matrix.rotateM(tfm, 0, mRotateX, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(tfm, 0, mRotateY, 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(tfm, 0, mRotateZ, 0.0f, 0.0f, 1.0f);

            Matrix.scaleM(tfm, 0, mScale, mScale, mScale);

            // Applied after the uniform scale, so the net Z factor is mScale * mExtrusion, e.g. 2
            // * 1.5 = 3.
            Matrix.scaleM(tfm, 0, 1.0f, 1.0f, mExtrusion);

            return tfm;
        }
        else
        {
            float[] rotationMatrix = new float[16];
            float[] tempTransform = new float[16];

            Matrix.setIdentityM(rotationMatrix, 0);

            Matrix.translateM(rotationMatrix, 0, mTextTranslation[0], mTextTranslation[1], mTextTranslation[2]);

            // Putting mTextRotation after the translation in the product rotates the text about
            // its own origin rather than the world origin.
            Matrix.multiplyMM(tempTransform, 0, rotationMatrix, 0, mTextRotation, 0);

            float[] tfm = Arrays.copyOf(tempTransform, 16);

            Matrix.rotateM(tfm, 0, mRotateX, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(tfm, 0, mRotateY, 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(tfm, 0, mRotateZ, 0.0f, 0.0f, 1.0f);

            Matrix.scaleM(tfm, 0, mScale, mScale, mScale);

            Matrix.scaleM(tfm, 0, 1.0f, 1.0f, mExtrusion);

            return tfm;
        }
    }

    /**
     * Axis 0 is X, 1 is Y and 2 is Z, and clockwise adds the angle. Any other axis logs an error
     * and leaves every angle unchanged.
     */
    public void rotate(int rotateAxis, boolean clockwise, float angle) {
        switch (rotateAxis) {
            case 0:
                mRotateX = rotateUtil(mRotateX, clockwise, angle);
                break;
            case 1:
                mRotateY = rotateUtil(mRotateY, clockwise, angle);
                break;
            case 2:
                mRotateZ = rotateUtil(mRotateZ, clockwise, angle);
                break;
            default:
                Log.e(TAG, "Invalid rotation axis");
                break;
        }
    }

    /**
     * Keeps the first element of the pair that LineUtils returns as the world point at mDepth. It
     * also replaces mTextRotation with the first element of the camera transformation taken from
     * modelMatrix.
     */
    public void relocate(Vector2f touchPt, float screenWidth, float screenHeight, float[] modelMatrix, float[] projectionMatrix)
    {
        Vector3f centerPoint = LineUtils.GetWorldCoordsOnPlaneAtDistance(touchPt, screenWidth,
                screenHeight, projectionMatrix, modelMatrix, mDepth).first;

        mTextRotation = MathUtils.getCameraTransformation(modelMatrix).first;

        // Components are written into the existing translation array in place rather than
        // replacing it.
        mTextTranslation[0] = centerPoint.getX();
        mTextTranslation[1] = centerPoint.getY();
        mTextTranslation[2] = centerPoint.getZ();
    }

    public void relocate(float[] tl) {
        // Null input or a length other than 3 is silently ignored, whereas setTranslation accepts
        // any non-null length.
        if(tl != null && tl.length == 3) {
            this.mTextTranslation = Arrays.copyOf(tl, tl.length);
        }
    }

    /**
     * Clockwise adds the angle and wraps with %, which keeps the sign: 350 + 20 = 370 becomes 10.
     * Counter-clockwise subtracts and resets to 0 only once the angle goes below -360: -350 - 20 =
     * -370 becomes 0, not -10.
     */
    private float rotateUtil(float x, boolean clockwise, float angle) {
        float deltaDegrees = angle;
        if (clockwise) {
            x += deltaDegrees;
            x %= 360;
        } else {
            x -= deltaDegrees;
            if (x < (-360f))
                x = 0f;
        }
        return x;
    }

}
