/*
 * Builds 3D text meshes and keeps the current one in mText for later edits. Lines of text become
 * contours through ContourGenerator, and a native MeshEngineNative turns those contours into a
 * mesh behind a numeric handle. The manager reads the vertex, index, UV, normal and tangent
 * buffers back from that handle, places them in world space, frees the handle and wraps the result
 * in TextAttributes. The camera's view matrix supplies the rotation, and the screen centre
 * unprojected at the draw distance supplies the translation. Set the screen size, matrices, font,
 * colours and scale before calling addTextMesh with regenerate true, because generation reads them
 * at that moment. Scale, extrude, rotate, relocate and min/max calls then act on mText, and each
 * does nothing or returns false while mText is null.
 */
package com.zentetra.vig.research.doodle.textengine;

import android.content.Context;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.util.Log;
import android.util.Pair;

import com.zentetra.vig.research.doodle.textengine.jni.MeshEngineNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class TextEngineManager {
    /**
     * Log tag used by every message this class writes.
     */
    private String TAG = TextEngineManager.class.getSimpleName();
    private Context mContext = null;
    /**
     * Half of this height is the starting y for contours, and half of each dimension gives the
     * screen centre used for mesh translation.
     */
    private float mScreenHeight = 0.0f; // Unit: world coordinates
    private float mScreenWidth = 0.0f; // Unit: world coordinates
    /**
     * No method here changes it, so it stays 1.0. It still divides the extrusion depth and the
     * world mesh scale, and it is passed to the contour generator as the text size factor.
     */
    private float mTextScaleFactor = 1.0f;
    /**
     * Current mesh, or null. Only addTextMesh with regenerate true replaces it, and a failed
     * generation also sets it to null.
     */
    private TextAttributes mText = null;
    /**
     * After a successful addTextMesh, exactly one of mFaceText and mSpaceText is true. Both start
     * as false.
     */
    private boolean mFaceText = false;
    private boolean mSpaceText = false;
    /**
     * A new engine instance is created at the start of every mesh generation, so this holds the
     * engine from the latest run.
     */
    private MeshEngineNative mFontMeshEngine = new MeshEngineNative();
    /**
     * Divisor of the extrusion depth for user-drawn and picking meshes. setLineWidth accepts only
     * positive values, which keeps that division finite.
     */
    private float mLineWidth = 0.015f;

    private float[] mProjMtx;
    private float[] mViewMtx;
    /**
     * Guards mViewMtx so that setViewMatrix and the touch-based relocateMesh do not overlap.
     */
    private Object mViewMtxLock = new Object();

    /**
     * Set only through postProcessContours. The atomic type makes a value written on one thread
     * visible to others.
     */
    AtomicBoolean mIntersectingContours = new AtomicBoolean(false);

    /**
     * May be null. It is handed unchanged to ContourGenerator together with the alignment, which
     * defaults to CENTER.
     */
    Typeface mFontType;
    TextAttributes.Alignment mFontAlignment;

    /**
     * Gradient pair. setColorForGradientEffect keeps these either both set or both null.
     */
    float[] mColor1;
    float[] mColor2;

    /**
     * Front/back colours used by the extrusion modes and text colours used by plate mode. The
     * setters store them without a null check.
     */
    float[] mTextColor1;
    float []mTextColor2;
    float[] mPlateColor1;
    float[] mPlateColor2;

    String versionName = "3.0.5";
    int versionCode = 12;

    /** Stores line spacing for text */
    private final float mLineSpaceValue = 15.0f;
    /** The variable is for depth of geometry of text */
    private final float mExtrusionParam = 8.0f;

    /** Scaling factor. */
    private float mscaleFactor;
    /** Current pen type */
    private int mCurrPenType;

    /**
     * Pairs the face and non-face cases with their boolean values, true for FACE and false for
     * NO_FACE.
     */
    public enum Text3D {
        FACE(true),
        NO_FACE(false);

        private final boolean val;
        Text3D (boolean val)
        {
            this.val = val;
        }
        public boolean getVal() {
            return val;
        }
    }

    /**
     * Text mesh generation modes.
     */
    public enum MODES {
        NORMAL_MODE(0),
        PLATE_MODE(1),
        EXTRUSION_MODE_DARK(2),
        EXTRUSION_MODE_CONTRAST(3),
        EXTRUSION_MODE_SINGLE(4),
        FLAT_MODE(5),
        TEXTURE_MODE(6),
        STROKE_MODE(7);

        public final int val;

        MODES(int val) {
            this.val = val;
        }

        public int getVal() {
            return this.val;
        }
    }

    /** Min and max text scale */
    private float mMinScale;
    private float mMaxScale;

    /**
     * The view matrix starts as identity until setViewMatrix is called. The projection is copied
     * from the argument, or is identity if the argument is null.
     */
    public TextEngineManager(Context context, float screenWidth, float screenHeight, float[] projMtx, int pen) {
        Log.d(TAG, "Hello. Library Version Number is : " + versionName);
        mContext = context;
        mScreenHeight = screenHeight;// Unit is World Coordinate
        mScreenWidth = screenWidth;
        mCurrPenType = pen;
        mFaceText = false;
        mSpaceText = false;
        if (projMtx != null) {
            // Copying means later changes to the caller's array do not move the mesh.
            mProjMtx = Arrays.copyOf(projMtx, projMtx.length);
        }else {
            mProjMtx = new float[16];
            Matrix.setIdentityM(mProjMtx, 0);
        }
        mViewMtx = new float[16];
        Matrix.setIdentityM(mViewMtx, 0);
        mFontType = null;
        mColor1 = null;
        mColor2 = null;
        mscaleFactor = 3.0f;
        mFontAlignment = TextAttributes.Alignment.CENTER;
    }

    public void setProjectionMatrix(float[] projMtx){
        // A null argument is ignored, so the previous projection stays in use.
        if (projMtx != null) {
            mProjMtx = Arrays.copyOf(projMtx, projMtx.length);
        }
    }

    public void setViewMatrix(float[] viewMtx){
        if (viewMtx != null) {
            // The swap happens under the same lock that relocateMesh holds, so a relocation uses
            // one matrix for its whole call.
            synchronized (mViewMtxLock) {
                mViewMtx = Arrays.copyOf(viewMtx, viewMtx.length);
            }
        }
    }

    public void setLineWidth(float lineWidth) {
        // Zero and negative widths are logged and ignored, leaving the previous width in place.
        if(lineWidth > 0) {
            mLineWidth = lineWidth;
        }else{
            Log.d(TAG,"setLineWidth: line width needs to be greater than 0");
        }
    }

    public void setCurrPenType(int penType){
        mCurrPenType = penType;
    }

    /**
     * Updates the screen dimensions (in world coordinates).
     * @param w new screen width
     * @param h new screen height
     */
    public void setScreenResolution(float w, float h) {
        mScreenWidth = w;
        mScreenHeight = h;
    }

    /**
     * Toggle for avoiding intersection while post processing the contours.
     * @param check true if avoiding intersection is desired.
     */
    public void postProcessContours(boolean check) {
        mIntersectingContours.set(check);
    }

    /**
     * Sets the current font type.
     * @param typeface
     */
    public void setFontType(Typeface typeface) {
        mFontType = typeface;
    }

    /**
     * Sets the alignment of text.
     * @param alignment
     */
    public void setFontAlignment(int alignment) {
        mFontAlignment = TextAttributes.Alignment.valueOf(alignment);
    }

    /**
     * Returns false and keeps the old factor for zero or negative input. For example, 0 is
     * rejected and 1.5 is stored.
     */
    public boolean setScaleFactor(float scaleFac) {
        if (scaleFac > 0) {
            mscaleFactor = scaleFac;
            return true;
        } else {
            Log.e(TAG, "setScaleFactor: scaleFactor should be greater than 0");
            return false;
        }
    }
    public float getScaleFactor(){
        // The setter admits only positive values, so the 0.0 branch is reached only if the field
        // was never given a positive value.
        if(mscaleFactor > 0) {
            return mscaleFactor;
        } else {
            return 0.0f;
        }
    }

    public float getMinScaleFacor(){
        return mMinScale;
    }

    public float getmMaxScaleFactor(){
        return mMaxScale;
    }

    /**
     * Requires an existing mesh and minScale no larger than maxScale, with equal values allowed.
     * For example, (0.5, 2) is stored here and forwarded to the mesh, while (2, 0.5) returns false
     * and changes nothing.
     */
    public boolean setMinMaxScale(float minScale, float maxScale){
        if(mText == null){
            Log.e(TAG,"setMinMaxScale: Unable to set the values");
            return false;
        }
        if(minScale > maxScale){
            Log.e(TAG,"setMinMaxScale: Min value larger than Max value");
            return false;
        }
        mMinScale = minScale;
        mMaxScale = maxScale;
        mText.setMinMaxScale(minScale,maxScale);
        return true;
    }

    /**
     * Same checks as setMinMaxScale, but the limits are only forwarded to the mesh and not kept in
     * this class.
     */
    public boolean setMinMaxExtrusion(float minExtrusion, float maxExtrusion){
        if(mText == null){
            Log.e(TAG,"setMinMaxExtrusion: Unable to set the values");
            return false;
        }
        if(minExtrusion > maxExtrusion){
            Log.e(TAG,"setMinMaxExtrusion: Min value larger than Max value");
            return false;
        }
        mText.setMinMaxExtrusion(minExtrusion, maxExtrusion);
        return true;
    }

    /**
     * Returns null before any mesh exists. Otherwise the mesh builds the matrix for the extruded
     * or plain case.
     */
    public float[] getModelMatrix(boolean isExtrude) {
        if (mText == null) {
            return null;
        }
        return mText.getModelMatrix(isExtrude);
    }

    /**
     * Returns the live mesh reference, so changes made through it affect this manager's mesh.
     */
    public TextAttributes get3DMesh() {
        return mText;
    }

    /**
     * We expect this function to be called on touch.
     * pt in pixel coordinates
     * Once we have the mesh in place, we call this function
     * with proper mesh transformations and projection matrices.
     * It relocates the mesh to where the user touches on screen.
     * @param pt Touched point on screen
     */
    public void relocateMesh(Vector2f pt) {
        if(mText != null) {
            synchronized (mViewMtxLock) {
                // Uses the current screen size and both matrices to turn the touch point into a
                // new position for the mesh.
                mText.relocate(pt, mScreenWidth, mScreenHeight, mViewMtx, mProjMtx);
            }
        }
    }

    /**
     * The relocated mesh is provided as 4x4 relocation matrix.
     * Push it directly to the mesh.
     *
     * @param relocation
     */
    public void relocateMesh(float[] relocation) {
        // Does nothing if there is no mesh or no matrix.
        if (mText != null && relocation != null) {
            mText.relocate(relocation);
        }
    }

    public boolean textExists(boolean isFace) {
        return (isFace ? mFaceText : mSpaceText);
    }

    /**
     * Negative factors are rejected, but zero passes through to scaleMesh.
     */
    public void scaleText(float scaleF) {
        if (mText == null) {
            return;
        }
        if (scaleF < 0) {
            Log.e(TAG, "Scale Factor is negative. Abort.");
            return;
        }
        mText.scaleMesh(scaleF);
    }

    /**
     * Extrudes the mesh.
     * @param scaleF amount of extrusion
     */
    public void extrudeText(float scaleF) {
        if (mText == null) {
            return;
        }
        // As with scaling, zero is allowed and only negative amounts are refused.
        if (scaleF < 0) {
            Log.e(TAG, "Scale Factor is negative. Abort.");
            return;
        }
        mText.extrudeMesh(scaleF);
    }

    /**
     * Rotates the text mesh.
     * @param axisToRotFrom axis to rotate about
     * @param sign direction of rotation
     * @param angle rotation angle
     */
    public void rotateText(int axisToRotFrom, boolean sign, float angle) {
        if (mText == null) {
            return;
        }
        mText.rotate(axisToRotFrom, sign, angle);
    }

    public boolean addTextMesh(ArrayList<Pair<String,Integer>> inputTextData, float distance,
                               boolean isItFace, boolean regenerate) {
        // Uses NORMAL_MODE, so the gradient colours, when set, colour the mesh.
        return addTextMesh(inputTextData, distance, isItFace, regenerate, MODES.NORMAL_MODE);
    }

    /**
     * Generates the text mesh (if requested) and marks it as face or space text.
     * @param inputTextData
     * @param distance
     * @param isItFace
     * @param regenerate
     * @param mode
     * @return true if a text mesh is available
     */
    public boolean addTextMesh(ArrayList<Pair<String,Integer>> inputTextData, float distance,
                               boolean isItFace, boolean regenerate, MODES mode) {
        // With regenerate false the existing mesh is kept, but its flags and draw distance are
        // still updated. With regenerate true, a failed generation leaves mText null and returns
        // false without touching the flags.
        if (regenerate) {
            mText = generateRawMesh(inputTextData, distance, mode);
        }

        if (mText != null) {
            // Marks the mesh as face or space text. The two flags always end opposite, so
            // textExists answers for one kind at a time.
            if (isItFace) {
                mFaceText = true;
                mSpaceText = false;
            } else {
                mSpaceText = true;
                mFaceText = false;
            }
            mText.setDrawDistance(distance);
            return true;
        }
        return false;
    }

    /**
     * Computes the world position at the given distance in front of the screen centre.
     * @return translation (x, y, z)
     */
    protected float[] getMeshTranslation(float distance) {
        // Unprojects the screen centre onto the plane at the given distance and keeps only the
        // first point of the returned pair. For example, a 2 by 1 screen unprojects (1, 0.5).
        Pair<Vector3f, Vector3f> unProjectedPts = LineUtils.GetWorldCoordsOnPlaneAtDistance(
                new Vector2f(mScreenWidth/2, mScreenHeight/2),
                mScreenWidth, mScreenHeight, mProjMtx, mViewMtx, distance);
        float[] translate = {unProjectedPts.first.x, unProjectedPts.first.y, unProjectedPts.first.z};
        return translate;
    }

    /**
     * Creates the contour generator for the given text data.
     * @param inputTextData
     * @return
     */
    private ContourGenerator getContourGenerator(ArrayList<Pair<String,Integer>> inputTextData) {
        // Contours start at x 0 and at half the screen height, with the current font and
        // alignment.
        ContourGenerator cg = new ContourGenerator(inputTextData, 0f,
                mScreenHeight / 2, mFontType, mFontAlignment);
        cg.setLineSpaceValue(mLineSpaceValue);
        cg.setTextSizeFactor(mTextScaleFactor);
        return cg;
    }

    /**
     * Extracts the mesh from Contour representation to flat vectors.
     * @param inputTextData
     * @param outMesh
     * @param textSizeForEachLine
     * @param textLengthForEachLine
     */
    private void extractTextData(ArrayList<Pair<String,Integer>> inputTextData,
                                 ArrayList<ArrayList<ArrayList<Vector3f>>> outMesh,
                                 float[] textSizeForEachLine,
                                 int[] textLengthForEachLine) {
        ContourGenerator cg = getContourGenerator(inputTextData);
        AtomicInteger contourWidth = new AtomicInteger(0);
        ArrayList<Float> listOfTextSize = new ArrayList<Float>();
        ArrayList<Integer> listOfTextLength = new ArrayList<Integer>();
        // Each pass collects one line's contours along with the size and length the generator
        // reports for that line.
        while(cg.isNextLineAvailable()==true)
        {
            ArrayList<ArrayList<Vector3f>> lineMesh = cg.getNextLineContour();
            listOfTextSize.add(cg.getTextSizeForCurrentLine());
            listOfTextLength.add(cg.getCurrentTextLength());
            outMesh.add(lineMesh);
        }
        // The copy runs over the caller's array length, one slot per input entry. The generator
        // must produce at least that many lines, or get(index) throws IndexOutOfBoundsException.
        // Extra lines stay in outMesh without copied sizes.
        for(int index = 0; index< textSizeForEachLine.length; index++) {
            textSizeForEachLine[index] =  listOfTextSize.get(index);
            textLengthForEachLine[index] = listOfTextLength.get(index);
        }
    }

    /**
     * Returns four margin values for plate mode. RIGHT and LEFT swap the first two values, and
     * both CENTER and any other alignment give all 0.5.
     */
    private float[] getMargins(TextAttributes.Alignment alignment) {
        float[] margins = null;
        if (alignment == TextAttributes.Alignment.RIGHT) {
            margins = new float[]{0.75f, 0.25f, 0.5f, 0.5f};
        } else if(alignment == TextAttributes.Alignment.LEFT) {
            margins = new float[]{0.25f, 0.75f, 0.5f, 0.5f};
        } else if (alignment == TextAttributes.Alignment.CENTER) {
            margins = new float[]{0.5f, 0.5f, 0.5f, 0.5f};
        } else {
            Log.e(TAG, "Unknown Alignment. Setting Alignment to be center");
            margins = new float[]{0.5f, 0.5f, 0.5f, 0.5f};
        }
        return margins;
    }

    /**
     * Prepares the text mesh for the given mode.
     * @param inputTextData text data to be created by contour generator
     * @param distance draw distance of the mesh
     * @param mode mesh generation mode
     */
    protected TextAttributes generateRawMesh(ArrayList<Pair<String,Integer>> inputTextData, float distance, MODES mode) {
        ArrayList<ArrayList<ArrayList<Vector3f>>> outMesh = new ArrayList<ArrayList<ArrayList<Vector3f>>>();
        // One size slot and one length slot per input text entry, filled by extractTextData.
        float []textSizeForEachLine = new float[inputTextData.size()];
        int []textLengthForEachLine = new int[inputTextData.size()];

        extractTextData(inputTextData, outMesh, textSizeForEachLine, textLengthForEachLine);
        // A gradient applies only when both colours are set.
        boolean isGradient = (mColor1 != null && mColor2 != null);
        ArrayList<float[]> arrayListOfColor = null;
        mFontMeshEngine = new MeshEngineNative();
        // A handle of 0 means no mesh was produced. It also stays 0 when the mode matches no
        // branch.
        long rawMeshDataPointerAddress = 0;

        if (mode == MODES.NORMAL_MODE) {
            Log.d(TAG, "[Text Mode] : Normal Mode");
            // Without a gradient the list is passed empty.
            arrayListOfColor = new ArrayList<float[]>();

            if (isGradient) {
                Log.d(TAG, "[Text Mode] : Gradient Mode");
                arrayListOfColor.add(mColor1);
                arrayListOfColor.add(mColor2);
            }


            // Extrusion depth is 8.0 / 1.0 = 8.0 with the default scale factor.
            rawMeshDataPointerAddress = mFontMeshEngine.GetMeshEngineNormalMode(
                    outMesh, textSizeForEachLine, textLengthForEachLine, mExtrusionParam / mTextScaleFactor, 1.0f, 3.0f, true, arrayListOfColor);
        } else if (mode == MODES.PLATE_MODE) {
            Log.d(TAG, "[Text Mode] : Plate Mode");
            rawMeshDataPointerAddress = mFontMeshEngine.GetMeshEnginePlateMode(
                    outMesh, textSizeForEachLine, textLengthForEachLine, mExtrusionParam / mTextScaleFactor, 1.0f,
                    3.0f, true, mTextColor1, mTextColor2, mPlateColor1, mPlateColor2, getMargins(mFontAlignment));
        } else if (mode == MODES.STROKE_MODE) {
            // Both gradient colours are added regardless of whether they are set, so this list
            // always has two entries, and either may be null.
            arrayListOfColor =  new ArrayList<float[]>();
            arrayListOfColor.add(mColor1);
            arrayListOfColor.add(mColor2);

            rawMeshDataPointerAddress = mFontMeshEngine.GetMeshEngineStrokeMode(
                    outMesh, textSizeForEachLine, textLengthForEachLine, mExtrusionParam / mTextScaleFactor, 1.0f,
                    3.0f, true, arrayListOfColor);
        } else if (mode == MODES.EXTRUSION_MODE_DARK ||
                mode == MODES.EXTRUSION_MODE_SINGLE ||
                mode == MODES.EXTRUSION_MODE_CONTRAST) {
            Log.d(TAG, "[Text Mode] : Extrusion Color Mode");
            // Text colour 1 and text colour 2 are passed as a two-entry list together with the
            // specific extrusion mode.
            ArrayList<float[]> arrayOfColorFrontBack =  new ArrayList<float[]>();
            arrayOfColorFrontBack.add(mTextColor1);
            arrayOfColorFrontBack.add(mTextColor2);
            rawMeshDataPointerAddress = mFontMeshEngine.GetMeshEngineExtrusionMode(
                    outMesh, textSizeForEachLine, textLengthForEachLine, mExtrusionParam / mTextScaleFactor, 1.0f, 3.0f, true,
                    arrayOfColorFrontBack, mode);
        } else {
            Log.e(TAG, "[Text Mode] Unsupported mode");
        }


        // Stop before reading any buffer, because there is no native mesh to read from.
        if (rawMeshDataPointerAddress == 0) {
            return null;
        }
        float[] vertices = mFontMeshEngine.getMeshVertices(rawMeshDataPointerAddress);
        int[] indexOrder = mFontMeshEngine.getMeshIndexOrder(rawMeshDataPointerAddress);
        float[] uvCoords = mFontMeshEngine.getUVCoords(rawMeshDataPointerAddress);
        float[] normals = mFontMeshEngine.getNormalBuffer(rawMeshDataPointerAddress);
        float[] tangents = mFontMeshEngine.getTangentBuffer(rawMeshDataPointerAddress);
        float[] colorBuffer= mFontMeshEngine.getColorBuffer(rawMeshDataPointerAddress);
        // Three floats per vertex, so a buffer of 36 floats gives 12 vertices.
        int vertexCount = (vertices != null) ? vertices.length/ 3 : 0;

        mFontMeshEngine.CreateMeshObjFile("_Font23D","modelMesh.obj",vertices,indexOrder, uvCoords, normals, tangents,false);

        // Rotation axis is x. With the -180 angle below, the raw mesh is turned half a turn about
        // x while being scaled into world space.
        float [] angleAroundAxisToClockWiseRotate = new float[]{1.f, 0.0f, 0.0f};
        float[] worldMeshVertices = null;
        float[] worldMeshNormals = null;
        float[] worldMeshTangents = null;
        if((vertices != null) && (indexOrder != null)) {
            // The output arrays match the input sizes, and GetWorldMesh fills them. The scale
            // passed is mscaleFactor / mTextScaleFactor, which is 3.0 by default.
            worldMeshVertices = new float[vertices.length];
            worldMeshNormals = new float[normals.length];
            worldMeshTangents= new float[tangents.length];

            float angleInDegrees = ((float) -180);
            boolean meshSetupSuccess = mFontMeshEngine.GetWorldMesh(
                    vertices, normals, tangents, angleInDegrees, angleAroundAxisToClockWiseRotate,
                    worldMeshVertices, worldMeshNormals, worldMeshTangents, mscaleFactor / mTextScaleFactor);

            // The native handle is released before returning on failure, so no engine memory is
            // left behind.
            if (!meshSetupSuccess) {
                Log.e(TAG, "GetWorldMesh failed. Aborting.");
                mFontMeshEngine.destroyEngine(rawMeshDataPointerAddress);
                return null; //Nothing much for me to do here.
            }

            // Only the rotation part of the camera transformation is used. The translation comes
            // from unprojecting the screen centre instead.
            Pair<float[], float[]> cameraTransformationMatrices = MathUtils.getCameraTransformation(mViewMtx);
            float[] rotation = cameraTransformationMatrices.first;
            float[] translate = getMeshTranslation(distance);
            mFontMeshEngine.CreateMeshObjFile("_Font23D", "worldMesh.obj", worldMeshVertices, indexOrder,
                    uvCoords, worldMeshNormals, worldMeshTangents, false);

            // All buffers have already been read at this point. After destroyEngine the handle
            // must not be used again.
            mFontMeshEngine.destroyEngine(rawMeshDataPointerAddress);
            TextAttributes textMesh = new TextAttributes();
            textMesh.setVertices(worldMeshVertices);
            textMesh.setNormals(worldMeshNormals);
            textMesh.setTangents(worldMeshTangents);
            textMesh.setUVCoords(uvCoords);

            textMesh.setIndexOrder(indexOrder);
            textMesh.setRotation(rotation);
            textMesh.setTranslation(translate);
            // Only this path attaches a colour buffer. Meshes from generateMesh carry none.
            textMesh.setColorBuffer(colorBuffer, true);
            return textMesh;
        } else{
            // The raw mesh returned no vertices or indices, but the handle is still freed.
            Log.e(TAG,"Mesh is empty.");
            mFontMeshEngine.destroyEngine(rawMeshDataPointerAddress);
            return null;
        }
    }

    /**
     * Generates a mesh from the given contours.
     * @param outMesh
     * @param sizePerContour
     * @param lengthPerContour
     * @param extrude
     * @return the generated mesh, or null on failure
     */
    private TextAttributes generateMesh(ArrayList<ArrayList<ArrayList<Vector3f> > > outMesh,
                                                float []sizePerContour,
                                                int []lengthPerContour,
                                                float extrude,
                                                float chamferAngle,
                                                float chamferRatio,
                                        float distance)
    {
        // Shared by the user-drawn and picking paths. Unlike generateRawMesh, it passes chamfer
        // settings, an empty colour list, rotation angle 0 and an unscaled mscaleFactor. The
        // result is returned without being stored in mText.
        Log.d(TAG, "ExtrudeValue : " + extrude + ", chamferAngle : " + chamferAngle + ", chamferRatio : " + chamferRatio);
        mFontMeshEngine = new MeshEngineNative();
        ArrayList<float[]> arrayListOfColor = new ArrayList<float[]>();

        long rawMeshDataPointerAddress = mFontMeshEngine.GetMeshEngineNormalMode(
                outMesh, sizePerContour, lengthPerContour, extrude, 1.0f, 1.0f, true, arrayListOfColor, chamferAngle, chamferRatio);

        if (rawMeshDataPointerAddress == 0) {
            return null;
        }
        float[] vertices = mFontMeshEngine.getMeshVertices(rawMeshDataPointerAddress);
        int[] indexOrder = mFontMeshEngine.getMeshIndexOrder(rawMeshDataPointerAddress);
        float[] uvCoords = mFontMeshEngine.getUVCoords(rawMeshDataPointerAddress);
        float[] normals = mFontMeshEngine.getNormalBuffer(rawMeshDataPointerAddress);
        float[] tangents = mFontMeshEngine.getTangentBuffer(rawMeshDataPointerAddress);
        Log.d(TAG, "model vertices = " + (vertices == null ? 0 : vertices.length));
        Log.d(TAG, "indices = " + (indexOrder == null ? 0 : indexOrder.length));
        Log.d(TAG, "uv coords = " + uvCoords.length);
        Log.d(TAG, "normals = " + normals.length);
        Log.d(TAG, "tangents = " + tangents.length);

        mFontMeshEngine.CreateMeshObjFile("_Font23D","modelMesh.obj",vertices,indexOrder, uvCoords, normals, tangents,false);

        float [] angleAroundAxisToClockWiseRotate = new float[]{1.f, 0.0f, 0.0f};
        float[] worldMeshVertices = null;
        float[] worldMeshNormals = null;
        float[] worldMeshTangents = null;
        // A mesh missing vertices or indices is treated as empty and yields null.
        if((vertices != null) && (indexOrder != null)) {
            worldMeshVertices = new float[vertices.length];
            worldMeshNormals = new float[normals.length];
            worldMeshTangents = new float[tangents.length];
            // Zero angle, so the mesh is only scaled, with no turn about x.
            float angleInDegrees = ((float) 0.0);
            boolean meshSetupSuccess = mFontMeshEngine.GetWorldMesh(
                    vertices, normals, tangents, angleInDegrees, angleAroundAxisToClockWiseRotate,
                    worldMeshVertices, worldMeshNormals, worldMeshTangents, mscaleFactor);

            mFontMeshEngine.CreateMeshObjFile("_Font23D", "worldMesh.obj", worldMeshVertices, indexOrder,
                    uvCoords, worldMeshNormals, worldMeshTangents, false);

            if (!meshSetupSuccess) {
                Log.e(TAG, "GetWorldMesh failed. Aborting.");
                mFontMeshEngine.destroyEngine(rawMeshDataPointerAddress);
                return null; //Nothing much for me to do here.
            }

            // Placement is the same as in generateRawMesh: camera rotation plus the translation at
            // the given distance.
            Pair<float[], float[]> cameraTransformationMatrices = MathUtils.getCameraTransformation(mViewMtx);
            float[] rotation = cameraTransformationMatrices.first;
            float[] translate = getMeshTranslation(distance);

            // The native handle is released once every buffer has been copied out.
            mFontMeshEngine.destroyEngine(rawMeshDataPointerAddress);
            TextAttributes textMesh = new TextAttributes();
            textMesh.setVertices(worldMeshVertices);
            textMesh.setNormals(worldMeshNormals);
            textMesh.setTangents(worldMeshTangents);
            textMesh.setUVCoords(uvCoords);

            textMesh.setIndexOrder(indexOrder);
            textMesh.setRotation(rotation);
            textMesh.setTranslation(translate);
            return textMesh;
        } else{
            Log.e(TAG,"Mesh is empty.");
            mFontMeshEngine.destroyEngine(rawMeshDataPointerAddress);
            return null;
        }
    }

    /**
     * Function to generate the mesh from user input contour
     * in the draw on AR mode, the contour is obtained by projecting
     * the 3D coordinates to a 3D plane.
     * @param contours
     * @param distance
     * @return
     */
    public TextAttributes generateUserDrawnMesh(ArrayList<ArrayList<ArrayList<Vector3f>>> contours, float distance)
    {
        // Reads contours.get(0), so an empty list throws IndexOutOfBoundsException. Only the first
        // group's curve sizes are logged.
        for(ArrayList<Vector3f> curve : contours.get(0))
        {
            Log.d(TAG, "contour size = " + curve.size());
        }

        // One entry per contour group, each with size 1.0 and length 1, so the engine sees neutral
        // per-line values.
        float textSizeForEachLine[] = new float[contours.size()];
        int textLengthForEachLine[] = new int[contours.size()];
        Arrays.fill(textSizeForEachLine, 1.0f);
        Arrays.fill(textLengthForEachLine, 1);
        // Extrusion follows the width of the pen
        float extrude = (0.008f / 2.0f) / mLineWidth;
        //The chamfer width is 1/4 th of the extrusion.
        float chamferRatio = 0.25f;
        // A wide chamfer with ratio 0.25 for drawn strokes. Picking uses 0.02 and 5 instead.
        float chamferAngle = 60f;
        return generateMesh(contours,textSizeForEachLine,textLengthForEachLine,extrude,chamferAngle,chamferRatio,distance);
    }

    /*
    *  Function for Picking the Generated Mesh
    *  Calls GenerateMesh Function.
    * */
    public TextAttributes generatePickingMesh(ArrayList<ArrayList<ArrayList<Vector3f>>> contours, float distance)
    {
        for(ArrayList<Vector3f> curve : contours.get(0))
        {
            Log.d(TAG, "contour size = " + curve.size());
        }

        // Same neutral per-group sizes and lengths as generateUserDrawnMesh.
        float textSizeForEachLine[] = new float[contours.size()];
        int textLengthForEachLine[] = new int[contours.size()];
        Arrays.fill(textSizeForEachLine, 1.0f);
        Arrays.fill(textLengthForEachLine, 1);
        // Extrusion follows the width of the pen
        float extrude = (0.008f / 2.0f) / mLineWidth;
        //There shouldn't be much chamfer
        float chamferRatio = 0.02f;
        float chamferAngle = 5f;
        return generateMesh(contours,textSizeForEachLine,textLengthForEachLine,extrude,chamferAngle,chamferRatio,distance);
    }
    /**
     * Both colours must be non-null to be stored. Otherwise both are cleared, which turns off the
     * gradient in NORMAL_MODE.
     */
    public void setColorForGradientEffect(float[] color1, float[] color2) {
        if (color1 != null && color2 != null) {
            mColor1 = color1;
            mColor2 = color2;
        } else {
            mColor1 = null;
            mColor2 = null;
            Log.e(TAG, "Either color is NULL. Abort.");
        }
    }

    /**
     * Stored by reference and without checks. Plate mode and the extrusion modes read these
     * colours.
     */
    public void setColorForText(float[] color1, float[] color2) {
        mTextColor1 = color1;
        mTextColor2 = color2;
    }

    /**
     * Read only by plate mode, together with the text colours and the alignment margins.
     */
    public void setColorForPlate(float[] color1, float[] color2) {
        mPlateColor1 = color1;
        mPlateColor2 = color2;
    }
}
