package com.samsung.android.arscene.vizar;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.Image;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.samsung.android.arscene.common.VizARConstants.AnchorType;
import com.samsung.android.arscene.common.VizARConstants.Doodle;
import com.samsung.android.arscene.common.VizARConstants.MessageType;
import com.samsung.android.arscene.common.VizARConstants.Node;
import com.samsung.android.arscene.common.VizARConstants.Shadow;
import com.samsung.android.arscene.common.VizARConstants.Text;
import com.samsung.android.arscene.gesture.RotationGestureDetector;
import com.samsung.android.arscene.gesture.ScaleListener;
import com.samsung.android.arscene.gesture.TapListener;
import com.samsung.android.arscene.gesture.TapTextListener;
import com.samsung.android.arscene.mesh.MeshManager;
import com.samsung.android.arscene.metadata.MetaData;
import com.samsung.android.arscene.metadata.MetaData3DText;
import com.samsung.android.arscene.metadata.MetaData3DTextGroup;
import com.samsung.android.arscene.metadata.MetaDataDoodle;
import com.samsung.android.arscene.metadata.MetaDataDoodleFill;
import com.samsung.android.arscene.metadata.MetaDataGIF;
import com.samsung.android.arscene.metadata.MetaDataGLTF;
import com.samsung.android.arscene.metadata.MetaDataJPG;
import com.samsung.android.arscene.metadata.MetaDataPicking;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

/**
 * Provides interfaces to process the camera input.
 */
public class VizARProcessor {

    static {
        System.loadLibrary("VizARProcessor");
    }

    private static final String TAG = "VizARProcessor";

    /**
     * Native handle. EventHandler treats zero as meaning native state is released.
     */
    private long mNativeContext; // accessed by native methods

    private EventHandler mEventHandler;

    private VizARRendererThread mVizARRendererThread = null;

    private MeshManager mMeshManager = null;

    private VizARProcessorListener mVizARProcessorListener = null;
    private TypefaceMapper mTypefaceMapper = null;

    private PointF mTouchMargin = new PointF(0.0f, 0.0f);
    private PointF mScreenSize = new PointF(0.0f, 0.0f);

    private boolean mIsProcessing = false;
    /**
     * -1 until setOrientationChanged is called.
     */
    private int mOrientation = -1;
    private boolean mObjectSelect = false;

    private boolean mSpaceToSurfaceDragFlag = false;

    private int mCameraFacing = 0;
    private String mFaceDoodleObjName = "";
    private String mSpaceDoodleObjName = "";

    private Surface mOutputSurface;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * -1 until setTouchState. It is reported as the status of info 8.
     */
    private int mTouchState = -1;
    /**
     * When false, rear-camera doodles and text are refused.
     */
    private boolean mIsTrackingState = true;
    private final String mDefaultScenePath;
    private VizARMetaData mVizARMetaData;
    public String mActive3DTextGameNodeID;
    private Context mContext;
    private AssetManager mAssetManager;
    private long mPrevTouchTime = 0;
    private float mEditTextTouchX = 0.0f;
    private float mEditTextTouchY = 0.0f;
    private float mObjectSelectTouchX = 0.0f;
    private float mObjectSelectTouchY = 0.0f;
    /**
     * Created in initializeGL and destroyed in release. undoAll on this key also clears metadata
     * and the saved scene.
     */
    private static final String MAIN_UNDO_REDO_STACK = "MAIN";

    private MotionEvent mAutoFillDownEvent;
    private MotionEvent mAutoFillPrevDownEvent;
    private MotionEvent mAutoFillCurrentDownEvent;

    private RotationGestureDetector mRotationDetector;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mTapGestureDetector;
    private TapTextListener mTapTextListener;
    private GestureDetector mTapGestureTextDetector;

    private float[] mProjMatrix;

    private float[] mFaceProjMatrix = new float[16];
    private float[] mFaceViewMatrix = new float[16];

    public boolean mIsPhysicsEnabled = false;
    public String mActiveFaceID;
    public ConcurrentHashMap<String, String> mArcDoodleID_GameNodeID;
    public ConcurrentHashMap<String, Boolean> mFaceGameNodeID_Visiblity;
    public ConcurrentHashMap<String, Boolean> mFaceGameNodeID_VisiblityMap;
    public ConcurrentHashMap<String, Boolean> mSpaceGameNodeID_Visiblity;

    public boolean mIsGroundPlaneCreated = false;

    public boolean mIsRotOn = false;//double finger rotate
    public boolean mIsScaleOn = false;// double finger scale
    public boolean mIsDragOn = false;//Taregt dragging on Phone
    public boolean mDraggable = false;// Applicaiton of Plane Anchor.
    /**
     * Last accepted drag point in surface coordinates, -1 until a drag starts.
     */
    private PointF mPrevTouchPoint = new PointF(-1, -1);
    private PointF mAnchorPoint = new PointF(-1, -1);

    private boolean mRealWorldMeshVisibility = false;
    private boolean mAffordanceVisiblity = false;

    private boolean mContinousAffordance = false;

    private boolean mRealWorldOcclusion = true;
    private int mShadowQuality = Shadow.Quality.NO_SHADOW;
    private boolean mGlowEnabled = false;
    private boolean mEnableShadowOnVirtualPlane = false;

    /**
     * A finger slot holds this value while no pointer is down.
     */
    private static final int INVALID_POINTER_ID = -1;
    private int mPtrID1 = INVALID_POINTER_ID;
    private int mPtrID2 = INVALID_POINTER_ID;
    private float mPrevPtrID1Touched_x = -1;
    private float mPrevPtrID1Touched_y = -1;
    private float mPrevPtrID2Touched_x = -1;
    private float mPrevPtrID2Touched_y = -1;
    private float mFirstTouchPoint_x = 0;
    private float mFirstTouchPoint_y = 0;
    private long mPrevEventTime = 0;
    private boolean mIsOnDragTouchDownSent = false;
    private boolean mIsSelectionAllowed = false;
    private boolean mIsAnchorTypeSwitched = false;
    /**
     * Consecutive same-direction two-finger moves needed before the anchor type switches.
     */
    private static final int CONT_DRAG_COUNT_THRESHOLD = 10;
    private int mContinuousDragCount = 0;
    /**
     * Minimum 3D point count for a doodle to be filled.
     */
    private static final int MIN_CONTOUR_LENGTH = 5;


    /**
     * Largest allowed move between two drag events, in surface pixels.
     */
    private static final float JUMP_THRESHOLD = 100;
    /**
     * Locks the thread join in stopProcessing against nRelease in release.
     */
    private Object mSyncStop = new Object();
    /**
     * Set when loadSceneToRenderer finishes. restoreUndoRedoStack polls it.
     */
    private boolean mIsLoadSceneFinished = false;

    Vector3f mPrevDragLocation;

    ArrayList<Typeface> mTypefaces;
    /**
     * Fur presets used in turn for each new fur stroke.
     */
    private final FurAdditionalInfo[] mFurInfo = {
            new FurAdditionalInfo("moss-alpha.png", "moss.png", Color.parseColor("#00A82D")),
            new FurAdditionalInfo("fur.png", "bigtiger.png", Color.parseColor("#00A82D")),
            new FurAdditionalInfo("even-alpha.png", "moss.png", Color.parseColor("#00A82D")),
            new FurAdditionalInfo("fur.png", "basecolor.png", Color.parseColor("#EA276F"))
    };
    private int mFurIndex = 0;

    /**
     * Textures and pen color for one fur preset.
     */
    private class FurAdditionalInfo {
        String furTextureFileName;
        String baseColorTextureFileName;
        int penColor;

        FurAdditionalInfo(String furTextureFileName, String baseColorTextureFileName, int penColor) {
            this.furTextureFileName = furTextureFileName;
            this.baseColorTextureFileName = baseColorTextureFileName;
            this.penColor = penColor;
        }
    }

    /**
     * Construct VizARProcessor
     *
     * @param activity Base activity
     * @param context  Application context
     * @param looper   The event looper
     */
    public VizARProcessor(Activity activity, Context context, Looper looper) {
        // Handler looper order: the given one, then this thread's, then the main looper.
        mVizARRendererThread = null;
        mMeshManager = null;
        mVizARProcessorListener = null;

        if (looper != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            Looper threadLooper = Looper.myLooper();
            if (threadLooper != null) {
                mEventHandler = new EventHandler(this, threadLooper);
            } else {
                Looper mainLooper = Looper.getMainLooper();
                if (mainLooper != null) {
                    mEventHandler = new EventHandler(this, mainLooper);
                } else {
                    mEventHandler = null;
                }
            }
        }
        // Native code gets only a weak reference, so it cannot keep the processor alive.
        // postEventFromNative unwraps it.
        nSetup(new WeakReference<>(this));

        mDefaultScenePath = context.getFilesDir().getAbsolutePath() + "/" + "viz_ar_scene";
        mVizARMetaData = new VizARMetaData(context);
        mContext = context;
        mAssetManager = context.getAssets();
        // The asset manager reaches native before any GL initialization.
        nSetAssetManger(mAssetManager);
        mRotationDetector = new RotationGestureDetector(this);
        Handler mainHandler = new Handler(mContext.getMainLooper());
        mScaleDetector = new ScaleGestureDetector(mContext, new ScaleListener(this), mainHandler);
        mainHandler = new Handler(mContext.getMainLooper());
        mTapGestureDetector = new GestureDetector(mContext, new TapListener(this), mainHandler);
        mTapTextListener = new TapTextListener(this);
        mTapGestureTextDetector = new GestureDetector(mContext, mTapTextListener, mainHandler);
        // Long press is off, so the text detector reports only taps.
        mTapGestureTextDetector.setIsLongpressEnabled(false);

        mArcDoodleID_GameNodeID = new ConcurrentHashMap<>();
        mFaceGameNodeID_Visiblity = new ConcurrentHashMap<>();
        mFaceGameNodeID_VisiblityMap = new ConcurrentHashMap<>();
        mSpaceGameNodeID_Visiblity = new ConcurrentHashMap<>();
        mPrevDragLocation = new Vector3f();

        mTypefaces = new ArrayList<>();
    }

    /**
     * Initialize the resources for camera processing
     */
    public void initialize() {
        Log.i(TAG, "Initialize");

        nInitialize();

        // The default face projection (ratio 0.25, near 1, far 101) is replaced by
        // setCameraProjMatFace.
        float ratio = 1.f / 4.0F;
        Matrix.frustumM(mFaceProjMatrix, 0, -ratio, ratio, 0.11251125f, -0.11251125f, 1, 101);

        float eyeX = 0;
        float eyeY = 0;
        float eyeZ = 4.0f;

        float lookX = 0;
        float lookY = 0;
        float lookZ = 0;

        float upX = 0;
        float upY = 1.0f;
        float upZ = 0;

        // The default face view looks from z = 4 at the origin with +Y up. setCameraViewMatFace
        // replaces it.
        Matrix.setLookAtM(mFaceViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
    }

    /**
     * Set the camera facing mode
     *
     * @param cameraFacing Set the camera facing for processing
     */
    public void setCameraMode(int cameraFacing) {
        Log.i(TAG, "setCameraMode :" + cameraFacing);
        mCameraFacing = cameraFacing;
        nSetCameraMode(cameraFacing);
    }

    /**
     * Set the input surface for camera input source.
     *
     * @param inputSurface The input surface
     */
    public void setInputSurface(SurfaceTexture inputSurface) {
        nSetInputSurface(inputSurface);
    }

    /**
     * Set the output surface for processed result. This surface will be used for camera review sreen.
     *
     * @param outputSurface The output surface
     */
    public void setOutputSurface(Surface outputSurface) {
        mOutputSurface = outputSurface;
        nSetOutputSurface(outputSurface);
    }

    /**
     * Set the surface size.
     *
     * @param width  Width of the surface
     * @param height Height of the surface
     */
    public void setOutputSurfaceSize(int width, int height) {
        Log.i(TAG, "setOutputSurfaceSize : " + width + ", " + height);

        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    /**
     * Set the recording surface.
     *
     * @param surface recording surface
     */
    public void setRecordingSurface(Surface surface) {
        nSetRecordingSurface(surface);
    }

    /**
     * Take snapshot.
     */
    public synchronized void snapshot() {
        nSnapShot();
    }

    /**
     * Take picture. This function will provide the callback onPictureTaken in {@link VizARProcessor.VizARProcessorListener}
     */
    public synchronized void takepicture() {
        nSnapCapture();
    }

    /**
     * If the input setting is Surface, this function can check whether the output surface is valid or not.
     *
     * @return Whether the output surface is valid
     */
    public boolean isSurfaceValid() {
        return (mOutputSurface != null && mOutputSurface.isValid());
    }

    /**
     * It gets Preview Window width
     *
     * @return Preview window width
     */
    public int getPreviewWindowWidth() {
        return mSurfaceWidth;
    }

    /**
     * It gets Preview Window height
     *
     * @return Preview window height
     */
    public int getPreviewWindowHeight() {
        return mSurfaceHeight;
    }

    synchronized public void setProcessorListener(VizARProcessorListener l) {
        mVizARProcessorListener = l;
    }

    VizARProcessorListener getProcessorListener() {
        return mVizARProcessorListener;
    }

    /**
     * Set the typeface mapper for generating text mesh.
     *
     * @param mapper a typeface mapper
     */
    synchronized public void setTypefaceMapper(TypefaceMapper mapper) {
        mTypefaceMapper = mapper;
    }

    /**
     * Pass an ARCore frame to the renderer thread.
     *
     * @return Whether the frame was processed
     */
    public boolean processARCore(Session session, Frame frame, float[] projMatrix) {
        // Returns false when no renderer thread has been created.
        if (mVizARRendererThread != null) {
            return mVizARRendererThread.processARCore(session, frame, projMatrix);
        }

        return false;
    }

    /**
     * Refuses a second start. The renderer is built with the size from setOutputSurfaceSize, so
     * that must be called first.
     */
    public synchronized boolean startCameraProcessing(VizAREnvironment environment) {
        if (mIsProcessing) {
            return false;
        }

        // The last argument is false here and true in startARCoreProcessing.
        mVizARRendererThread = new VizARRendererThread(mContext, environment, this, null, false);
        mVizARRendererThread.initialize(mSurfaceWidth, mSurfaceHeight);
        mVizARRendererThread.start();

        mIsProcessing = true;
        return true;

    }

    public synchronized boolean startARCoreProcessing(VizAREnvironment environment, VizARCoreListener listener) {
        if (mIsProcessing) {
            return false;
        }
        mVizARRendererThread = new VizARRendererThread(mContext, environment, this, listener, true);
        mVizARRendererThread.initialize(mSurfaceWidth, mSurfaceHeight);
        mVizARRendererThread.start();

        mIsProcessing = true;
        return true;
    }

    /**
     * Stop camera processing.
     *
     * @return Whether function success
     */
    public synchronized boolean stopProcessing() {
        if (!mIsProcessing) {
            return false;
        }

        // Cleared first, so a repeated call returns false.
        mIsProcessing = false;

        // Order: stop the native preview, release the renderer, then wait for its thread under
        // mSyncStop.
        nStopPreview();

        mVizARRendererThread.release();

        synchronized (mSyncStop) {
            try {
                mVizARRendererThread.join();
            } catch (InterruptedException e) {
                // An interrupted join is only logged, and the method still returns true.
                Log.w(TAG, "mVizARRendererThread join error");
            }

        }
        return true;
    }

    /**
     * Must run after setOutputSurfaceSize and setProjMatrix: MeshManager is built with the current
     * surface size and projection array.
     */
    public void initializeGL(long assetManager, long arcoreSession, long arcoreFrame) {
        Log.i(TAG, "ARSceneEngine VERSION_NAME : 2.0.45, API_TYPE : SPACE_AR");
        nInitializeGLEnv(assetManager, arcoreSession, arcoreFrame);
        nRegisterMetaDataCallback(mVizARMetaData);
        initUndoRedoSession(MAIN_UNDO_REDO_STACK, true);
        mMeshManager = new MeshManager(mContext, mSurfaceWidth, mSurfaceHeight, mProjMatrix, 0.06f);
    }

    public void initializeGL() {
        Log.i(TAG, "ARSceneEngine VERSION_NAME : 2.0.45, API_TYPE : SPACE_AR");
        nInitializeGL();
        nRegisterMetaDataCallback(mVizARMetaData);
        initUndoRedoSession(MAIN_UNDO_REDO_STACK, true);
        mMeshManager = new MeshManager(mContext, mSurfaceWidth, mSurfaceHeight, mProjMatrix, 0.06f);
    }

    /**
     * If the processor is started, it stops the camera processor and releases all resources.
     */
    public void release() {
        // Stops processing first, then destroys the MAIN undo stack before the native release.
        if (mIsProcessing) {
            stopProcessing();
        }

        destroyUndoRedoSession(MAIN_UNDO_REDO_STACK);
        // The native release holds the same lock as the thread join in stopProcessing.
        synchronized (mSyncStop) {
            nRelease();
        }

        if (mVizARMetaData != null) {
            mVizARMetaData.clearMetaData();
        }

        if (mMeshManager != null) {
            mMeshManager.clearAllTextFromManager();
        }

        mObjectSelect = false;
        if (mEventHandler != null) {
            // Drops pending posted work, such as scene-load retries.
            mEventHandler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Set the screen orientation changes.
     * This function will set the screen orientation of output image.
     *
     * @param orientation The screen orientation
     */
    public void setOrientationChanged(int orientation) {
        nSetOrientationChanged(orientation);
        mOrientation = orientation;
    }

    /** set Touch UI dimention
     *
     * @param marginX : unwanted X position of touch
     * @param marginY : unwanted Y position of
     * @param width : screen width
     * @param height : screen height
     */
    public void setTouchMargin(float marginX, float marginY, float width, float height) {

        mTouchMargin.x = marginX;
        mTouchMargin.y = marginY;
        mScreenSize.x = width;
        mScreenSize.y = height;
    }

    /** get TouchPont in real time
     * Removes the touch margin and, if a screen size is set, scales the point to the surface size
     * (x by surface height, y by surface width).
     *
     * @param x : unrotated x
     * @param y : unrotated y
     *
     * @return PointF touch point
     */
    public PointF getTouchPoint(float x, float y) {

        // The margin is removed first, then the result is scaled to the surface with the axes
        // crossed: x by surface height, y by surface width. For example, margin (0, 100), screen
        // 1080x2000 and surface 1920x1080 turn (540, 1100) into (540, 960).
        PointF point = new PointF(x, y);

        // A negative margin on either axis returns the point unchanged. A zero or unset screen
        // size removes the margin without scaling.
        if (mTouchMargin.x >= 0 && mTouchMargin.y >= 0) {
            if (mScreenSize.x > 0 && mScreenSize.y > 0) {
                point.x = (x - mTouchMargin.x) / mScreenSize.x * mSurfaceHeight;
                point.y = (y - mTouchMargin.y) / mScreenSize.y * mSurfaceWidth;
            } else {
                point.x = x - mTouchMargin.x;
                point.y = y - mTouchMargin.y;
            }
        }

        return point;
    }

    /**
     * Converts the event position to surface coordinates.
     *
     * @param event motion event
     * @return surface point
     */
    public PointF getSurfacePointFromEvent(MotionEvent event) {
        PointF point = getTouchPoint(event.getX(), event.getY());
        // Rotates a quarter turn into surface space, returning (y, height - x). With height 1080,
        // the touch point (540, 960) becomes (960, 540).
        return new PointF(point.y, mSurfaceHeight - point.x);
    }

    /**
     * Converts the position of the given pointer index to surface coordinates.
     *
     * @param ev  motion event
     * @param idx pointer index
     * @return surface point
     */
    public PointF getSurfacePointFromEvent(MotionEvent ev, int idx) {
        PointF point = getTouchPoint(ev.getX(idx), ev.getY(idx));
        return new PointF(point.y, mSurfaceHeight - point.x);
    }


    /**
     * Add a ARPlane to the renderer.
     * This function will call from ARCoreUpdate (or ARKitUpdate or other scene tracking API).
     *
     * @param planeID       The plane ID.
     * @param vertexBuffer  Vertex buffer of the plane mesh.
     * @param indicesBuffer Indices buffer of the plane mesh.
     * @param center        Center position of the plane (X, Y, Z).
     * @param extent        Plane size, extent (X, Y).
     */
    public void addARPlane(String planeID, FloatBuffer vertexBuffer, ShortBuffer indicesBuffer,
                           float[] center, float[] extent) {
        // The count is read from the buffer's position on entry: the flip sets the limit to it.
        // The caller must pass the buffer still positioned after its last write. The count is in
        // floats, not vertices.
        vertexBuffer.flip();
        int vertexCount = vertexBuffer.remaining();
        vertexBuffer.flip();

        // Same rule for the index buffer: the count is in shorts.
        indicesBuffer.flip();
        int indicesNum = indicesBuffer.remaining();
        indicesBuffer.flip();

        nAddARPlane(planeID, vertexBuffer, vertexCount, indicesBuffer, indicesNum, center, extent, true, 1);
    }

    /**
     * Update the ARPlane.
     * This function will call from ARCoreUpdate (or ARKitUpdate or other scene tracking API).
     *
     * @param planeID       The plane ID.
     * @param vertexBuffer  Vertex buffer of the plane mesh.
     * @param indicesBuffer Indices buffer of the plane mesh.
     * @param center        Center position of the plane (X, Y, Z).
     * @param extent        Plane size, extent (X, Y).
     */
    public void updateARPlane(String planeID, FloatBuffer vertexBuffer, ShortBuffer indicesBuffer,
                              float[] center, float[] extent) {

        vertexBuffer.flip();
        int vertexCount = vertexBuffer.remaining();
        vertexBuffer.flip();

        indicesBuffer.flip();
        int indicesNum = indicesBuffer.remaining();
        indicesBuffer.flip();

        nUpdateARPlane(planeID, vertexBuffer, vertexCount, indicesBuffer, indicesNum, center, extent, 1);
    }

    /**
     * Add GroundPlane for physics engine.
     */
    public void addGroundPlane() {
        // Needs processing to have started, since the renderer thread is used directly.
        mVizARRendererThread.addGroundPlane();

    }

    /**
     * Adds GLTF 3D Object to the renderer surface based on the touch location.
     *
     * @param metaData MetodataGLTF object that contains meta data information
     * @param touch    location where the object needs to be placed
     */
    public void addObject(MetaDataGLTF metaData, Vector2f touch) {
        Log.i(TAG, "AddingObject");

        // Only selectable GLTF objects are registered in metadata. Others are still added natively
        // but cannot be looked up or saved.
        if (metaData.getSelectable()) {
            mVizARMetaData.addMetaData(metaData);
        }

        // anchor type 0: anchored to a face
        if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
            Log.i(TAG, "Face hit Success szActionIDOutFace " + metaData.getFaceObjectID());
            // Keyed by face object ID, so a later object on the same face replaces this entry.
            mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), metaData.getGameNodeID());
            mFaceGameNodeID_VisiblityMap.put(metaData.getGameNodeID(), true);
            mVizARMetaData.mSelectedGameNodeAnchorType = AnchorType.FACE_ANCHOR;
        } else {
            Log.i(TAG, "Face hit fail , Space addition");
            if (metaData.getSelectable()) {
                mSpaceGameNodeID_Visiblity.put(metaData.getGameNodeID(), true);
            }
            mVizARMetaData.mSelectedGameNodeAnchorType = AnchorType.SPACE_ANCHOR;
        }
        float[] touchPosition = new float[3];
        touchPosition[0] = touch.x;
        touchPosition[1] = touch.y;
        touchPosition[2] = 0;
        // Type code 8 is the GLTF game node type, as in addAnimation.
        nAddObjectByTouch(Node.Type.GLTF3D, metaData.getNativeHandle(), touchPosition, false);

    }

    /**
     * Updates the frame type of a GLTF game node.
     *
     * @param gameNodeID game node ID
     * @param index      frame type
     */
    public void updateGLTFImage(String gameNodeID, int index) {
        // The ID must belong to a GLTF node. Any other stored type fails the cast.
        MetaData metaData = mVizARMetaData.mMetaDataMap.get(gameNodeID);
        MetaDataGLTF metaDataGLTF = (MetaDataGLTF) metaData;
        metaDataGLTF.updateFrameType(index);
        nUpdateGLTF(metaDataGLTF.getNativeHandle());
    }

    /**
     * Adds 3D Object to the renderer surface based on the transformation matrix
     *
     * @param metaData MetodataGLTF object that contains meta data information
     * @param mat      Transfomration matrix that will be applied to the game node
     */
    public void addObject(MetaDataGLTF metaData, Matrix4f mat) {
        Log.i(TAG, "AddingObject");

        if (metaData.getSelectable()) {
            mVizARMetaData.addMetaData(metaData);
        }

        if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
            Log.i(TAG, "Face hit Success szActionIDOutFace " + metaData.getFaceObjectID());
            mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), metaData.getGameNodeID());
            mFaceGameNodeID_VisiblityMap.put(metaData.getGameNodeID(), true);

        } else {
            Log.i(TAG, "Face hit fail , Space addition");
            if (metaData.getSelectable()) {
                mSpaceGameNodeID_Visiblity.put(metaData.getGameNodeID(), true);
            }
        }

        // Stores the object's own anchor type, whereas the touch variant stores only 0 or 1.
        mVizARMetaData.mSelectedGameNodeAnchorType = metaData.getAnchorType();
        float[] anchorMat = new float[16];
        // Matrix4f fields m<row><col> are copied row by row, so index 4*r + c holds m_rc. The
        // translation column m03, m13, m23 lands at indices 3, 7 and 11.
        anchorMat[0] = mat.m00;
        anchorMat[1] = mat.m01;
        anchorMat[2] = mat.m02;
        anchorMat[3] = mat.m03;
        anchorMat[4] = mat.m10;
        anchorMat[5] = mat.m11;
        anchorMat[6] = mat.m12;
        anchorMat[7] = mat.m13;
        anchorMat[8] = mat.m20;
        anchorMat[9] = mat.m21;
        anchorMat[10] = mat.m22;
        anchorMat[11] = mat.m23;
        anchorMat[12] = mat.m30;
        anchorMat[13] = mat.m31;
        anchorMat[14] = mat.m32;
        anchorMat[15] = mat.m33;

        nAddObjectByAnchor(Node.Type.GLTF3D, metaData.getNativeHandle(), anchorMat, false);


    }

    /**Add Jpg Image based on the touched location
     *
     * @param metaData MetodataJPG object that contains meta data information
     * @param touch location where the object needs to be placed
     */
    public void addJPG(MetaDataJPG metaData, Vector2f touch) {

        Log.i(TAG, "AddingJPG");
        // JPG objects are always registered, unlike GLTF, which needs getSelectable.
        mVizARMetaData.addMetaData(metaData);

        if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
            Log.i(TAG, "Face hit Success szActionIDOutFace " + metaData.getFaceObjectID());
            mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), metaData.getGameNodeID());
            mFaceGameNodeID_VisiblityMap.put(metaData.getGameNodeID(), true);
        } else {
            mSpaceGameNodeID_Visiblity.put(metaData.getGameNodeID(), true);
        }

        float[] touchPosition = new float[3];
        touchPosition[0] = touch.x;
        touchPosition[1] = touch.y;
        touchPosition[2] = 0;
        // 17 is the type code both JPG adds use. The GIF adds use 14.
        nAddObjectByTouch(Node.Type.JPG, metaData.getNativeHandle(), touchPosition, false);
    }

    /**Add Jpg Image based on the transformation matrix
     *
     * @param metaData MetodataJPG object that contains meta data information
     * @param mat Transfomration matrix that will be applied to the game node
     */
    public void addJPG(MetaDataJPG metaData, Matrix4f mat) {

        Log.i(TAG, "AddingJPG");
        mVizARMetaData.addMetaData(metaData);

        if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
            Log.i(TAG, "Face hit Success szActionIDOutFace " + metaData.getFaceObjectID());
            mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), metaData.getGameNodeID());
            mFaceGameNodeID_VisiblityMap.put(metaData.getGameNodeID(), true);

        } else {
            Log.i(TAG, "Face hit fail , Space addition");
            mSpaceGameNodeID_Visiblity.put(metaData.getGameNodeID(), true);
        }

        mVizARMetaData.mSelectedGameNodeAnchorType = metaData.getAnchorType();
        float[] anchorMat = new float[16];
        anchorMat[0] = mat.m00;
        anchorMat[1] = mat.m01;
        anchorMat[2] = mat.m02;
        anchorMat[3] = mat.m03;
        anchorMat[4] = mat.m10;
        anchorMat[5] = mat.m11;
        anchorMat[6] = mat.m12;
        anchorMat[7] = mat.m13;
        anchorMat[8] = mat.m20;
        anchorMat[9] = mat.m21;
        anchorMat[10] = mat.m22;
        anchorMat[11] = mat.m23;
        anchorMat[12] = mat.m30;
        anchorMat[13] = mat.m31;
        anchorMat[14] = mat.m32;
        anchorMat[15] = mat.m33;

        nAddObjectByAnchor(Node.Type.JPG, metaData.getNativeHandle(), anchorMat, false);
    }

    /**Add Gif Image based on the touched location
     *
     * @param metaData MetodataGIF object that contains meta data information
     * @param touch location where the object needs to be placed
     */
    public void addGIF(MetaDataGIF metaData, Vector2f touch) {

        Log.i(TAG, "AddingGIF");
        mVizARMetaData.addMetaData(metaData);

        if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
            Log.i(TAG, "Face hit Success szActionIDOutFace " + metaData.getFaceObjectID());
            mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), metaData.getGameNodeID());
            mFaceGameNodeID_VisiblityMap.put(metaData.getGameNodeID(), true);
        } else {
            mSpaceGameNodeID_Visiblity.put(metaData.getGameNodeID(), true);
        }

        float[] touchPosition = new float[3];
        touchPosition[0] = touch.x;
        touchPosition[1] = touch.y;
        touchPosition[2] = 0;
        nAddObjectByTouch(Node.Type.GIF, metaData.getNativeHandle(), touchPosition, false);
    }

    /**Add GIF Image based on the transformation matrix
     *
     * @param metaData MetodataGIF object that contains meta data information
     * @param mat Transfomration matrix that will be applied to the game node
     */
    public void addGIF(MetaDataGIF metaData, Matrix4f mat) {

        Log.i(TAG, "AddingGIF");
        mVizARMetaData.addMetaData(metaData);
        if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
            Log.i(TAG, "Face hit Success szActionIDOutFace " + metaData.getFaceObjectID());
            mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), metaData.getGameNodeID());
            mFaceGameNodeID_VisiblityMap.put(metaData.getGameNodeID(), true);

        } else {
            Log.i(TAG, "Face hit fail , Space addition");
            mSpaceGameNodeID_Visiblity.put(metaData.getGameNodeID(), true);
        }
        mVizARMetaData.mSelectedGameNodeAnchorType = metaData.getAnchorType();
        float[] anchorMat = new float[16];
        anchorMat[0] = mat.m00;
        anchorMat[1] = mat.m01;
        anchorMat[2] = mat.m02;
        anchorMat[3] = mat.m03;
        anchorMat[4] = mat.m10;
        anchorMat[5] = mat.m11;
        anchorMat[6] = mat.m12;
        anchorMat[7] = mat.m13;
        anchorMat[8] = mat.m20;
        anchorMat[9] = mat.m21;
        anchorMat[10] = mat.m22;
        anchorMat[11] = mat.m23;
        anchorMat[12] = mat.m30;
        anchorMat[13] = mat.m31;
        anchorMat[14] = mat.m32;
        anchorMat[15] = mat.m33;

        nAddObjectByAnchor(Node.Type.GIF, metaData.getNativeHandle(), anchorMat, false);
    }

    /**
     * @return Hashmap containing information regarding FaceDoodles(ArrcoreFaceID VS Doodle Object ID)
     */
    public ConcurrentHashMap<String, String> getFaceDoodleIDList() {
        // Returns the live map, so the caller sees later changes.
        return mArcDoodleID_GameNodeID;
    }

    /**Add 3DText based on the touched location
     *
     * @param metaData MetaData3DText object that contains meta data information
     * @param touch location where the object needs to be placed
     */
    public void add3DText(MetaData3DText metaData, Vector2f touch) {
        Log.i(TAG, "Adding 3D Text textMode " + metaData.getTextMode());
        // Registered before the tracking check, so it stays registered even when drawing is
        // refused below.
        mVizARMetaData.addMetaData(metaData);

        if (mCameraFacing == 0 && !mIsTrackingState) {
            Log.e(TAG, "Cannot draw because it is not tracking state");
            return;
        }
        if (mMeshManager != null && mMeshManager.supportText()) {

            Typeface typeface = Typeface.DEFAULT;
            if (mTypefaceMapper != null) {
                typeface = mTypefaceMapper.getTextTypeface(metaData.getFontType());
            }
            // The mesh is built first. If that fails, no native node or visibility entry is
            // created.
            if (mMeshManager.add3DText(metaData, typeface)) {
                String candidateGameNodeID = metaData.getGameNodeID();

                if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
                    Log.i(TAG, "Face hit Success szActionIDOutFace " + metaData.getFaceObjectID());
                    mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), candidateGameNodeID);
                    mFaceGameNodeID_VisiblityMap.put(candidateGameNodeID, true);
                    // Face-anchored text is placed at its stored 3D first position rather than the
                    // screen touch.
                    Vector3f faceanchorcorrectiontext = metaData.getFaceAnchorFirstPosition();
                    metaData.setScreenOrientation(mOrientation);
                    float[] touchPosition = new float[3];
                    touchPosition[0] = faceanchorcorrectiontext.x;
                    touchPosition[1] = faceanchorcorrectiontext.y;
                    touchPosition[2] = faceanchorcorrectiontext.z;
                    nAddObjectByTouch(Node.Type.TEXT_3D, metaData.getNativeHandle(), touchPosition, false);
                    mVizARMetaData.mSelectedGameNodeAnchorType = AnchorType.FACE_ANCHOR;
                } else {
                    int anchorType = metaData.getAnchorType();
                    mSpaceGameNodeID_Visiblity.put(candidateGameNodeID, true);
                    float[] touchPosition = new float[3];
                    touchPosition[0] = touch.x;
                    touchPosition[1] = touch.y;
                    touchPosition[2] = 0;
                    nAddObjectByTouch(Node.Type.TEXT_3D, metaData.getNativeHandle(), touchPosition, false);
                    mVizARMetaData.mSelectedGameNodeAnchorType = anchorType;
                }
                mActive3DTextGameNodeID = candidateGameNodeID;

            } else {
                Log.i(TAG, "Text creation failed");
            }
        } else {
            Log.e(TAG, "add3DText::TextEngineManager is not supported");
        }


    }

    /**Add 3DText based on the transformation matrix
     *
     * @param metaData MetaData3DText object that contains meta data information
     * @param mat Transfomration matrix that will be applied to the game node
     */
    public void add3DText(MetaData3DText metaData, Matrix4f mat) {
        Log.i(TAG, "Adding 3D Text textMode " + metaData.getTextMode());

        // Empty text destroys the metadata and returns without registering it.
        if (metaData.getText().isEmpty()) {
            metaData.destory();
            return;
        } else {
            mVizARMetaData.addMetaData(metaData);
        }

        if (mCameraFacing == 0 && !mIsTrackingState) {
            Log.e(TAG, "Cannot draw because it is not tracking state");
            return;
        }

        if (mMeshManager != null && mMeshManager.supportText()) {

            Typeface typeface = Typeface.DEFAULT;
            if (mTypefaceMapper != null) {
                typeface = mTypefaceMapper.getTextTypeface(metaData.getFontType());
            }

            if (mMeshManager.add3DText(metaData, typeface)) {

                float[] anchorMat = new float[16];
                anchorMat[0] = mat.m00;
                anchorMat[1] = mat.m01;
                anchorMat[2] = mat.m02;
                anchorMat[3] = mat.m03;
                anchorMat[4] = mat.m10;
                anchorMat[5] = mat.m11;
                anchorMat[6] = mat.m12;
                anchorMat[7] = mat.m13;
                anchorMat[8] = mat.m20;
                anchorMat[9] = mat.m21;
                anchorMat[10] = mat.m22;
                anchorMat[11] = mat.m23;
                anchorMat[12] = mat.m30;
                anchorMat[13] = mat.m31;
                anchorMat[14] = mat.m32;
                anchorMat[15] = mat.m33;

                String candidateGameNodeID = metaData.getGameNodeID();

                if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
                    Log.i(TAG, "Face hit Success szActionIDOutFace " + metaData.getFaceObjectID());
                    mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), candidateGameNodeID);
                    mFaceGameNodeID_VisiblityMap.put(candidateGameNodeID, true);
                    metaData.setScreenOrientation(mOrientation);
                    nAddObjectByAnchor(Node.Type.TEXT_3D, metaData.getNativeHandle(), anchorMat, false);
                    mVizARMetaData.mSelectedGameNodeAnchorType = AnchorType.FACE_ANCHOR;
                } else {

                    int anchorType = metaData.getAnchorType();

                    mSpaceGameNodeID_Visiblity.put(candidateGameNodeID, true);
                    nAddObjectByAnchor(Node.Type.TEXT_3D, metaData.getNativeHandle(), anchorMat, false);
                    mVizARMetaData.mSelectedGameNodeAnchorType = anchorType;

                }
                mActive3DTextGameNodeID = candidateGameNodeID;

            } else {
                Log.i(TAG, "Text creation failed");
            }

        } else {
            Log.e(TAG, "add3DText::TextEngineManager is not supported");
        }
    }

    /**
     * Add a game node to the renderer.
     *
     * @param metaData The MetaData3DText object that contains meta data information.
     */
    public void addGameNode(MetaData3DText metaData) {
        Log.i(TAG, "Adding 3D Text : " + metaData.getText() + ", textMode : " + metaData.getTextMode());

        if (metaData.getText().isEmpty()) {
            metaData.destory();
            return;
        }

        if (mMeshManager != null && mMeshManager.supportText()) {

            Typeface typeface = Typeface.DEFAULT;
            if (mTypefaceMapper != null) {
                typeface = mTypefaceMapper.getTextTypeface(metaData.getFontType());
            }

            if (mMeshManager.add3DText(metaData, typeface)) {

                if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
                    // The scale correction is set before nAddGameNode so the native node is
                    // created with it.
                    metaData.setScaleCorrection(0.56f);
                    mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), metaData.getGameNodeID());
                    mFaceGameNodeID_VisiblityMap.put(metaData.getGameNodeID(), true);
                } else {
                    mSpaceGameNodeID_Visiblity.put(metaData.getGameNodeID(), true);
                }
                // No touch or matrix is passed. Placement comes from the metadata itself.
                nAddGameNode(metaData.getNativeHandle());
            } else {
                Log.i(TAG, "Text creation failed");
            }

        } else {
            Log.e(TAG, "add3DText::TextEngineManager is not supported");
        }
    }

    /**Add 3DText Group based on the touched location
     *
     * @param metaData 3DText Group object that contains meta data information
     * @param touch location where the object needs to be placed
     */
    public void add3DText(MetaData3DTextGroup metaData, Vector2f touch) {
        Log.i(TAG, "Adding 3D Text textMode " + metaData.getTextMode());
        if (metaData.getText().isEmpty()) {
            metaData.destory();
            return;
        }

        mVizARMetaData.addMetaData(metaData);

        if (mCameraFacing == 0 && !mIsTrackingState) {
            Log.e(TAG, "Cannot draw because it is not tracking state");
            return;
        }

        if (mMeshManager != null && mMeshManager.supportText()) {

            Typeface typeface = Typeface.DEFAULT;
            if (mTypefaceMapper != null) {
                typeface = mTypefaceMapper.getTextTypeface(metaData.getFontType());
            }

            if (mMeshManager.add3DTextByLetter(metaData, typeface)) {
                String candidateGameNodeID = metaData.getGameNodeID();

                if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
                    Log.i(TAG, "Face hit Success szActionIDOutFace " + metaData.getFaceObjectID());
                    mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), candidateGameNodeID);
                    mFaceGameNodeID_VisiblityMap.put(candidateGameNodeID, true);
                    Vector3f faceanchorcorrectiontext = metaData.getFaceAnchorFirstPosition();
                    metaData.setScreenOrientation(mOrientation);
                    float[] touchPosition = new float[3];
                    touchPosition[0] = faceanchorcorrectiontext.x;
                    touchPosition[1] = faceanchorcorrectiontext.y;
                    touchPosition[2] = faceanchorcorrectiontext.z;
                    nAddObjectByTouch(Node.Type.TEXT_3D_GROUP, metaData.getNativeHandle(), touchPosition, false);
                    mVizARMetaData.mSelectedGameNodeAnchorType = AnchorType.FACE_ANCHOR;
                } else {
                    int anchorType = metaData.getAnchorType();
                    mSpaceGameNodeID_Visiblity.put(candidateGameNodeID, true);
                    float[] touchPosition = new float[3];
                    touchPosition[0] = touch.x;
                    touchPosition[1] = touch.y;
                    touchPosition[2] = 0;
                    nAddObjectByTouch(Node.Type.TEXT_3D_GROUP, metaData.getNativeHandle(), touchPosition, false);
                    mVizARMetaData.mSelectedGameNodeAnchorType = anchorType;
                }
                mActive3DTextGameNodeID = candidateGameNodeID;

            } else {
                Log.i(TAG, "Text creation failed");
            }
        } else {
            Log.e(TAG, "add3DText::TextEngineManager is not supported");
        }


    }

    /**Add 3DText Group based on the trasformation matrix
     *
     * @param metaData 3DText Group object that contains meta data information
     * @param mat Transfomration matrix that will be applied to the game node
     */
    public void add3DText(MetaData3DTextGroup metaData, Matrix4f mat) {
        Log.i(TAG, "Adding 3D Text textMode " + metaData.getTextMode());

        if (metaData.getText().isEmpty()) {
            metaData.destory();
            return;
        } else {
            mVizARMetaData.addMetaData(metaData);
        }

        if (mCameraFacing == 0 && !mIsTrackingState) {
            Log.e(TAG, "Cannot draw because it is not tracking state");
            return;
        }

        if (mMeshManager != null && mMeshManager.supportText()) {

            Typeface typeface = Typeface.DEFAULT;
            if (mTypefaceMapper != null) {
                typeface = mTypefaceMapper.getTextTypeface(metaData.getFontType());
            }

            if (mMeshManager.add3DTextByLetter(metaData, typeface)) {

                float[] anchorMat = new float[16];
                anchorMat[0] = mat.m00;
                anchorMat[1] = mat.m01;
                anchorMat[2] = mat.m02;
                anchorMat[3] = mat.m03;
                anchorMat[4] = mat.m10;
                anchorMat[5] = mat.m11;
                anchorMat[6] = mat.m12;
                anchorMat[7] = mat.m13;
                anchorMat[8] = mat.m20;
                anchorMat[9] = mat.m21;
                anchorMat[10] = mat.m22;
                anchorMat[11] = mat.m23;
                anchorMat[12] = mat.m30;
                anchorMat[13] = mat.m31;
                anchorMat[14] = mat.m32;
                anchorMat[15] = mat.m33;

                String candidateGameNodeID = metaData.getGameNodeID();

                if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
                    Log.i(TAG, "Face hit Success szActionIDOutFace " + metaData.getFaceObjectID());
                    mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), candidateGameNodeID);
                    mFaceGameNodeID_VisiblityMap.put(candidateGameNodeID, true);
                    metaData.setScreenOrientation(mOrientation);
                    nAddObjectByAnchor(Node.Type.TEXT_3D_GROUP, metaData.getNativeHandle(), anchorMat, false);
                    mVizARMetaData.mSelectedGameNodeAnchorType = AnchorType.FACE_ANCHOR;
                } else {

                    int anchorType = metaData.getAnchorType();

                    mSpaceGameNodeID_Visiblity.put(candidateGameNodeID, true);
                    nAddObjectByAnchor(Node.Type.TEXT_3D_GROUP, metaData.getNativeHandle(), anchorMat, false);
                    mVizARMetaData.mSelectedGameNodeAnchorType = anchorType;

                }
                mActive3DTextGameNodeID = candidateGameNodeID;

            } else {
                Log.i(TAG, "Text creation failed");
            }

        } else {
            Log.e(TAG, "add3DText::TextEngineManager is not supported");
        }
    }

    /**
     * Add a game node to the renderer.
     *
     * @param metaData The MetaData3DTextGroup object that contains meta data information.
     */
    public void addGameNode(MetaData3DTextGroup metaData) {
        Log.i(TAG, "Adding 3D Text : " + metaData.getText() + ", textMode : " + metaData.getTextMode());

        if (mMeshManager != null && mMeshManager.supportText()) {

            Typeface typeface = Typeface.DEFAULT;
            if (mTypefaceMapper != null) {
                typeface = mTypefaceMapper.getTextTypeface(metaData.getFontType());
            }

            if (mMeshManager.add3DTextByLetter(metaData, typeface)) {
                if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
                    metaData.setScaleCorrection(0.56f);
                    mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), metaData.getGameNodeID());
                    mFaceGameNodeID_VisiblityMap.put(metaData.getGameNodeID(), true);
                } else {
                    mSpaceGameNodeID_Visiblity.put(metaData.getGameNodeID(), true);
                }
                nAddGameNode(metaData.getNativeHandle());
            } else {
                Log.i(TAG, "Text creation failed");
            }

        } else {
            Log.e(TAG, "add3DText::TextEngineManager is not supported");
        }
    }

    /**
     * Add a animation effect.
     *
     * @param gameNodeID      Set the GameNode ID
     * @param animationEffect Set the animation effect.
     */
    public void addAnimation(String gameNodeID, int animationEffect) {
        Log.i(TAG, "addAnimation gameNodeID = " + gameNodeID + " animationEffect = " + animationEffect);
        MetaData metaData = mVizARMetaData.mMetaDataMap.get(gameNodeID);
        if (metaData != null) {
            switch (metaData.getGameNodeType()) {

                // 3D text group
                case Node.Type.TEXT_3D_GROUP:
                    mVizARMetaData.setGameNodeAnimation(gameNodeID, animationEffect);
                    // effect 9 is only tracked as ambient color, not sent to native
                    if (animationEffect != Text.Animation.AMBIENT_COLOR)
                        nAddAnimation(gameNodeID, animationEffect);

                    if (mVizARMetaData.mAmbientColorGameNodeIDs.isEmpty())
                        mVizARProcessorListener.onAmbientColorRequirementChanged(false);
                    else
                        mVizARProcessorListener.onAmbientColorRequirementChanged(true);
                    break;

                // picking
                case Node.Type.PICKING:
                    MetaDataPicking metaDataPicking = (MetaDataPicking) metaData;
                    metaDataPicking.setPickingAnimation(animationEffect);
                    // Picking animations also receive the current screen orientation, which is -1
                    // until one is set.
                    nAddAnimationWithOrientation(gameNodeID, animationEffect, mOrientation);

                    break;
                // GLTF 3D object
                case Node.Type.GLTF3D:
                    MetaDataGLTF metaDataGLTF = (MetaDataGLTF) metaData;
                    metaDataGLTF.setGLTFAnimation(animationEffect);
                    nAddAnimation(gameNodeID, animationEffect);
                    break;
            }
        }
    }

    /**
     * Update the ambient color effect
     *
     * @param avg_luminance    avg_luminance of the text
     * @param temperature      temperature of the text
     * @param colorTableARGB32 ColorTable of the text
     */
    public void updateAmbientColor(int avg_luminance, int temperature, ArrayList<Integer> colorTableARGB32) {
        // Only the first entry of the table is used, and every ambient-color node gets it. The
        // list must not be empty.
        for (String id : mVizARMetaData.mAmbientColorGameNodeIDs) {
            set3DTextColor(id, colorTableARGB32.get(0));
        }
    }

    /**
     * True only when text meshes are supported and the node is a text group (type 16).
     */
    private boolean canUpdate3DTextGroup(MetaData metaData) {
        if (mMeshManager == null || !mMeshManager.supportText()) {
            Log.e(TAG, "TextEngineManager is not supported");
            return false;
        }

        if (metaData == null || metaData.getGameNodeType() != Node.Type.TEXT_3D_GROUP) {
            Log.e(TAG, "game node doesn't have an associated text mesh");
            return false;
        }

        return true;
    }


    /**
     * Set the 3D Text group color
     *
     * @param gameNodeID Set the GameNode ID
     * @param colors     Set the color list
     */
    public boolean set3DTextColor(String gameNodeID, int[] colors) {
        MetaData metaData = mVizARMetaData.mMetaDataMap.get(gameNodeID);
        if (!canUpdate3DTextGroup(metaData)) {
            Log.e(TAG, "set3DTextColor:: cannot update " + gameNodeID);
            return false;
        }
        MetaData3DTextGroup textGroupMetaData = (MetaData3DTextGroup) metaData;
        textGroupMetaData.setTextColor(colors);
        // The letter mesh is rebuilt first, and native is told only if that succeeds.
        if (mMeshManager.update3DTextByLetterColor(textGroupMetaData)) {
            nUpdateGameNode(16, 1, textGroupMetaData.getNativeHandle());
            return true;
        } else {
            Log.e(TAG, "set3DTextColor:: Text update failed");
            return false;
        }
    }

    /**
     * Set text color for game node
     *
     * @param gameNodeID game node ID
     * @param color      Set the color for all characters
     */
    public boolean set3DTextColor(String gameNodeID, int color) {
        MetaData metaData = mVizARMetaData.mMetaDataMap.get(gameNodeID);
        if (!canUpdate3DTextGroup(metaData)) {
            Log.e(TAG, "set3DTextColor:: cannot update " + gameNodeID);
            return false;
        }
        MetaData3DTextGroup textGroupMetaData = (MetaData3DTextGroup) metaData;
        // The single color is wrapped in a one-element array. No mesh rebuild is needed, so native
        // is updated directly.
        textGroupMetaData.setTextColor(new int[]{color});
        nUpdateGameNode(16, 2, textGroupMetaData.getNativeHandle());

        return true;
    }

    /**
     * The pen type for shader effects.
     *
     * @param gameNodeID GameNode ID
     * @param penType    pen type
     * @param penSubType pen sub type
     */
    public boolean set3DTextPenType(String gameNodeID, int penType, int penSubType) {
        MetaData metaData = mVizARMetaData.mMetaDataMap.get(gameNodeID);
        if (!canUpdate3DTextGroup(metaData)) {
            Log.e(TAG, "set3DTextPenType:: cannot update " + gameNodeID);
            return false;
        }
        MetaData3DTextGroup textGroupMetaData = (MetaData3DTextGroup) metaData;
        // Setting the same pen types again is refused and returns false without a native call.
        if (penType == textGroupMetaData.getPenType() && penSubType == textGroupMetaData.getPenSubType()) {
            Log.e(TAG, "set3DTextPenType:: game node " + gameNodeID + " already has same pen types [" + penType + ", " + penSubType + "]");
            return false;
        }
        textGroupMetaData.setPenType(penType, penSubType);
        nUpdateGameNode(16, 3, textGroupMetaData.getNativeHandle());
        return true;
    }

    /**
     * Set the 3D Text type
     *
     * @param gameNodeID GameNode ID
     * @param textMode   Set the text mode
     */
    public boolean set3DTextExtrusionMode(String gameNodeID, int textMode) {
        MetaData metaData = mVizARMetaData.mMetaDataMap.get(gameNodeID);
        if (!canUpdate3DTextGroup(metaData)) {
            Log.e(TAG, "set3DTextExtrusionMode:: cannot update " + gameNodeID);
            return false;
        }
        MetaData3DTextGroup textGroupMetaData = (MetaData3DTextGroup) metaData;
        textGroupMetaData.setTextMode(textMode);
        if (mMeshManager.update3DTextByLetterMode(textGroupMetaData)) {
            nUpdateGameNode(16, 0, textGroupMetaData.getNativeHandle());
            return true;
        } else {
            Log.e(TAG, "set3DTextExtrusionMode:: Text update failed");
            return false;
        }
    }

    /* Set the 3D Text font type
     *
     * @param gameNodeID GameNode ID
     * @param fontType font type
     * @param thickness font thickness
     */
    public boolean set3DTextFont(String gameNodeID, int fontType, float thickness) {
        MetaData metaData = mVizARMetaData.mMetaDataMap.get(gameNodeID);
        if (!canUpdate3DTextGroup(metaData)) {
            Log.e(TAG, "set3DTextFont:: cannot update " + gameNodeID);
            return false;
        }
        MetaData3DTextGroup textGroupMetaData = (MetaData3DTextGroup) metaData;
        // Font and thickness are stored before the rebuild, so they stay changed even if the
        // rebuild fails.
        textGroupMetaData.setFontType(fontType);
        textGroupMetaData.setTextThickness(thickness);
        Typeface typeface = Typeface.DEFAULT;
        if (mTypefaceMapper != null) {
            typeface = mTypefaceMapper.getTextTypeface(textGroupMetaData.getFontType());
        }
        if (mMeshManager.update3DTextByLetterFontType(textGroupMetaData, typeface)) {
            nUpdateGameNode(16, 0, textGroupMetaData.getNativeHandle());
            return true;
        } else {
            Log.e(TAG, "set3DTextFont:: Text update failed");
            return false;
        }
    }

    /** Set the 3D Text string
     *
     * @param gameNodeID GameNode ID
     * @param text Set the text string
     * @param colors Set the color list for each characters
     */
    public boolean set3DTextString(String gameNodeID, String text, int[] colors) {
        MetaData metaData = mVizARMetaData.mMetaDataMap.get(gameNodeID);
        if (!canUpdate3DTextGroup(metaData)) {
            Log.e(TAG, "set3DTextString:: cannot update " + gameNodeID);
            return false;
        }
        MetaData3DTextGroup textGroupMetaData = (MetaData3DTextGroup) metaData;
        textGroupMetaData.setText(text, colors);
        if (mMeshManager.update3DTextByLetterText(textGroupMetaData)) {
            nUpdateGameNode(16, 0, textGroupMetaData.getNativeHandle());
            return true;
        } else {
            Log.e(TAG, "set3DTextString:: Text update failed");
            return false;
        }
    }

    /**
     * Has two paths. With a null fill, it builds a new fill mesh from the doodle and places it by
     * touch. With an existing fill, used during scene load, it re-adds that fill with the identity
     * matrix and forceAdd set.
     */
    private void addDoodleFillMesh(MetaDataDoodle metaDataDoodle, MetaDataDoodleFill metaDataDoodleFill) {
        Log.i(TAG, "addDoodleFillMesh " + metaDataDoodle.getGameNodeID() + ", " + (metaDataDoodleFill != null ? metaDataDoodleFill.getGameNodeID() : "null"));

        if (mMeshManager != null && mMeshManager.supportContour()) {

            // Doodles with fewer than MIN_CONTOUR_LENGTH 3D points are not filled.
            if (metaDataDoodle.getPoint3DListSize() < MIN_CONTOUR_LENGTH) {
                return;
            }
            Log.i(TAG, "addDoodleFillMesh: point3DList = " + metaDataDoodle.getPoint3DList().size());

            float[] viewMatrix = new float[16];
            float[] projMatrix = new float[16];
            // Face doodles use the face camera matrices, and space doodles use the renderer's
            // current ones. Both are copied, so later matrix updates cannot change them mid-build.
            if (metaDataDoodle.getAnchorType() == AnchorType.FACE_ANCHOR) {
                System.arraycopy(mFaceViewMatrix, 0, viewMatrix, 0, 16);
                System.arraycopy(mFaceProjMatrix, 0, projMatrix, 0, 16);
            } else {
                float[] vMat = mVizARRendererThread.getViewMatrix();
                System.arraycopy(vMat, 0, viewMatrix, 0, 16);

                float[] pMat = mVizARRendererThread.getProjMatrix();
                System.arraycopy(pMat, 0, projMatrix, 0, 16);
            }

            try {
                int penType = metaDataDoodle.getPenType();
                int penSubType = metaDataDoodle.getPenSubType();

                if (metaDataDoodleFill == null) {
                    MetaDataDoodleFill metaDataFill;
                    if (metaDataDoodle.getAnchorType() == AnchorType.FACE_ANCHOR) {
                        metaDataFill = new MetaDataDoodleFill.Builder()
                                .setAnchorType(AnchorType.FACE_ANCHOR)
                                .setScaleCorrection(0.50112f)
                                .setAnchorFaceInfo(metaDataDoodle.getFaceObjectID(), metaDataDoodle.getFaceID())
                                .setPenType(penType, penSubType)
                                .setPenColor(metaDataDoodle.getPenColor())
                                .build();
                    } else {
                        metaDataFill = new MetaDataDoodleFill.Builder()
                                .setAnchorType(AnchorType.SPACE_ANCHOR)
                                .setScaleCorrection(0.16703999f)
                                .setPenType(penType, penSubType)
                                .setPenColor(metaDataDoodle.getPenColor())
                                .build();
                    }

                    // first is the 3D position stored as the fill's face-anchor first position.
                    // second is the screen point used to place the fill.
                    Pair<Vector3f, Vector2f> touchResult = mMeshManager.addDoodleFillMesh(metaDataDoodle, metaDataFill, viewMatrix, projMatrix, mSurfaceWidth, mSurfaceHeight);
                    if (touchResult == null) {
                        Log.e(TAG, "addDoodleFillMesh::addDoodleFillMesh fail");
                        // On failure the new fill is destroyed and never registered.
                        metaDataFill.destory();
                        return;
                    }

                    float[] touchPosition = new float[3];
                    touchPosition[0] = touchResult.second.x;
                    touchPosition[1] = touchResult.second.y;
                    touchPosition[2] = 0;
                    metaDataFill.setFaceAnchorFirstPosition(touchResult.first);
                    // The fill is registered before the native add, and the doodle records the
                    // fill's ID. Scene load relies on that ID to pair them again.
                    mVizARMetaData.addMetaData(metaDataFill);
                    nAddObjectByTouch(Node.Type.DOODLE_FILL, metaDataFill.getNativeHandle(), touchPosition, false);
                    metaDataDoodle.setDoodleFillGameNodeID(metaDataFill.getGameNodeID());
                } else {
                    nAddObjectByAnchor(Node.Type.DOODLE_FILL, metaDataDoodleFill.getNativeHandle(), VizARRendererThread.IDENTITY_MATRIX, true);
                }

                // Info 22 is reported only for newly built fills, not for fills restored from a
                // saved scene.
                if (mVizARProcessorListener != null && metaDataDoodleFill == null)
                    mVizARProcessorListener.onInfo(MessageType.AUTOFILL, 1, metaDataDoodle.getGameNodeID());
            } catch (Exception ignored) {

            }
        } else {
            Log.e(TAG, "addDoodleFillMesh::MeshManager is not supported");
        }
    }

    /**
     * Get Picking meta data from a camera image.
     *
     * @param mediaImage Set the camera YUV420 image by using ImageReader
     * @param viewMatrix Set the view matrix of the camera
     * @param projMatrix Set the projection matrix of the camera
     * @return MetaData for picking.
     */
    public MetaDataPicking getPicking(Image mediaImage, float[] viewMatrix, float[] projMatrix) {
        Log.i(TAG, "getPicking");

        if (mMeshManager != null && mMeshManager.supportContour()) {
            return mMeshManager.addPickingMesh(mediaImage, viewMatrix, projMatrix);
        } else {
            Log.e(TAG, "getPicking::MeshManager is not supported");
            return null;
        }
    }

    /**
     * Get Picking meta data from an image buffer, using format 2.
     *
     * @param buffer          The camera RGBA image buffer
     * @param width           The image buffer width
     * @param height          The image buffer height
     * @param viewMatrix      The view matrix of the camera
     * @param projectionModel The projection matrix of the camera
     * @return Picking meta data
     */
    public MetaDataPicking getPicking(ByteBuffer buffer, int width, int height,
                                      float[] viewMatrix, float[] projectionModel) {
        return getPicking(buffer, width, height, 2, viewMatrix, projectionModel);
    }

    /**
     * Get Picking meta data from an image buffer.
     *
     * @param buffer          The camera RGBA image buffer
     * @param width           The image buffer width
     * @param height          The image buffer height
     * @param format          The picture format
     * @param viewMatrix      The view matrix of the camera
     * @param projectionModel The projection matrix of the camera
     * @return Picking meta data
     */
    public MetaDataPicking getPicking(ByteBuffer buffer, int width, int height, int format,
                                      float[] viewMatrix, float[] projectionModel) {
        Log.i(TAG, "getPicking");
        if (mMeshManager != null && mMeshManager.supportContour()) {
            return mMeshManager.addPickingMesh(buffer, width, height, format, viewMatrix, projectionModel);
        } else {
            Log.e(TAG, "getPicking::MeshManager is not supported");
            return null;
        }
    }

    /**
     * Add picking mesh to the processor.
     * After the processor done the picking process and provide a picking meta data, the activity
     * call this method to add a picking object to the processor.
     *
     * @param metaData MetaData for picking.
     */
    public void addPicking(MetaDataPicking metaData) {
        Log.i(TAG, "addPicking");

        if (mMeshManager != null && mMeshManager.supportContour()) {
            // A null result from getPicking is ignored.
            if (metaData == null) return;

            mVizARMetaData.addMetaData(metaData);

            mVizARMetaData.mSelectedGameNodeAnchorType = AnchorType.SPACE_ANCHOR;

            float[] touchPosition = new float[3];
            // Picking results are placed at the surface centre. For 1920x1080 that is (960, 540).
            touchPosition[0] = mSurfaceWidth / 2.0f;
            touchPosition[1] = mSurfaceHeight / 2.0f;
            touchPosition[2] = 0;
            nAddObjectByTouch(Node.Type.PICKING, metaData.getNativeHandle(), touchPosition, false);
        } else {
            Log.e(TAG, "addPickingMesh::MeshManager is not supported");
        }
    }

    /**
     * Gets Picking status
     *
     * @return picking status
     */
    public int getPickingStatus() {
        if (mMeshManager != null) {
            return mMeshManager.getPickingStatus();
        } else {
            return 0;
        }
    }

    /**
     * Resets Picking status
     */
    public void resetPickingStatus() {
        if (mMeshManager != null) {
            mMeshManager.resetPickingStatus();
        }
    }

    /**
     * Sets rectangle coordinates to generate mesh from image
     *
     * @param left   left x coordinate
     * @param top    top y coordinate
     * @param width  width
     * @param height height
     */
    public void setRectForMeshFromImage(int left, int top, int width, int height) {
        if (mMeshManager != null) {
            mMeshManager.setRect(left, top, width, height);
        }
    }

    /**
     * It should be called as soon as engine receives ACTION_DOWN, ACTION_MOVE, ACTION_UP touch events of doodling
     *
     * @param action        any of the action i.e MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP
     * @param point         doodle touch coordinates
     * @param metaDataDoodle MetaDataDoodle object that contains meta data information
     * @return whether doodling was successful
     */

    public boolean onDoodling(int action, float[] point, MetaDataDoodle metaDataDoodle) {

        // Each new fur stroke (pen 7, sub-type 0) takes the next preset. With four presets,
        // strokes one to five get presets 0, 1, 2, 3, 0.
        if (action == MotionEvent.ACTION_DOWN && metaDataDoodle.getPenType() == Doodle.Pen.ORGANIC && metaDataDoodle.getPenSubType() == Doodle.OrganicPen.FUR) {
            FurAdditionalInfo furInfo = mFurInfo[mFurIndex % mFurInfo.length];
            // The index stays within [0, length), so it never overflows.
            mFurIndex = (mFurIndex + 1) % mFurInfo.length;
            metaDataDoodle.setFurInfo(10, 0.005f, furInfo.furTextureFileName, furInfo.baseColorTextureFileName, furInfo.penColor);
        }

        if (action == MotionEvent.ACTION_DOWN) {
            // Registered only on ACTION_DOWN, so MOVE and UP for the same stroke do not add it
            // again.
            mVizARMetaData.addMetaData(metaDataDoodle);
        }


        // When drawing is refused this returns false, but on ACTION_DOWN the doodle was already
        // registered above.
        if (mCameraFacing == 0 && !mIsTrackingState) {
            Log.e(TAG, "Cannot draw because it is not tracking state");
            return false;
        }
        // Holds the node of the stroke in progress until ACTION_UP clears it.
        if (mSpaceDoodleObjName.length() == 0) {
            mSpaceDoodleObjName = metaDataDoodle.getGameNodeID();
        }

        // Only the rear camera (facing 0) forwards points natively. Other facings still return
        // true and mark the node visible.
        if (mCameraFacing == 0) {
            nOnDoodling(metaDataDoodle.getNativeHandle(), action, new float[]{point[0], point[1]}, mIsPhysicsEnabled);
        }

        mSpaceGameNodeID_Visiblity.put(metaDataDoodle.getGameNodeID(), true);

        if (action == MotionEvent.ACTION_UP) {
            mSpaceDoodleObjName = "";
        }
        return true;
    }

    /**
     * It should be called as soon as engine receives ACTION_DOWN, ACTION_MOVE, ACTION_UP touch events of face doodling
     *
     * @param action         any of the action i.e MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP
     * @param mainPoint      touch coordinates
     * @param metaDataDoodle MetaDataDoodle object that contains meta data information of a face doodling
     */
    public void onFaceDoodling(int action, float[] mainPoint, MetaDataDoodle metaDataDoodle) {

        if (action == MotionEvent.ACTION_DOWN) {
            mVizARMetaData.addMetaData(metaDataDoodle);
        }

        if (mFaceDoodleObjName.length() == 0) {
            mFaceDoodleObjName = metaDataDoodle.getGameNodeID();
        }

        // Face doodle points are sent with z = 0, and physics is always off for them.
        nOnDoodling(metaDataDoodle.getNativeHandle(), action, new float[]{mainPoint[0], mainPoint[1], 0}, false);

        mArcDoodleID_GameNodeID.put(metaDataDoodle.getFaceObjectID(), metaDataDoodle.getGameNodeID());
        mFaceGameNodeID_VisiblityMap.put(metaDataDoodle.getGameNodeID(), true);

        if (action == MotionEvent.ACTION_UP) {
            mFaceDoodleObjName = "";
        }
    }

    public void setHostTapEvent(MotionEvent ev) {
        mVizARRendererThread.setHostTapEvent(ev);
    }

    /**
     * Deletes Game Node
     *
     * @param gameNodeID game node ID
     */
    public void deleteGameNode(String gameNodeID) {
        MetaData metaData = mVizARMetaData.mMetaDataMap.get(gameNodeID);
        // A text group's letter mesh is removed from MeshManager before the native delete. The
        // metadata is dropped last.
        if (mMeshManager != null && metaData != null && metaData.getGameNodeType() == Node.Type.TEXT_3D_GROUP) {
            MetaData3DTextGroup textGroupMetaData = (MetaData3DTextGroup) metaData;
            mMeshManager.remove3DTextByLetter(textGroupMetaData.getTextMeshID());
        }
        nDeleteGameNode(gameNodeID);
        mVizARMetaData.deleteObject(gameNodeID);
    }

    /**
     * delete select object.
     */
    public void deleteSelectObject() {
        nDeleteSelectGameNode();
    }

    /**
     * Delete Action Object
     */
    public void deleteActiveObject() {
        // The active ID is read before the native delete, which changes the active node.
        String activeGameNodeID = nGetActiveGameNodeID();
        MetaData metaData = mVizARMetaData.mMetaDataMap.get(activeGameNodeID);
        if (mMeshManager != null && metaData != null && metaData.getGameNodeType() == Node.Type.TEXT_3D_GROUP) {
            MetaData3DTextGroup textGroupMetaData = (MetaData3DTextGroup) metaData;
            mMeshManager.remove3DTextByLetter(textGroupMetaData.getTextMeshID());
        }

        nDeleteActiveGameNode();
        mVizARMetaData.deleteObject(activeGameNodeID);
    }

    /**
     * @return Active GameNode ID
     */
    public String getActiveGameNodeID() {
            return nGetActiveGameNodeID();
    }

    /**
     * @return Active GameNode Type
     */
    public int getActiveGameNodeType() {
        return nGetActiveGameNodeType();
    }

    /**
     * Release Game Node
     *
     * @param gameNodeID game node ID
     */
    public void releaseGameNode(String gameNodeID) {
        nReleaseGameNode(gameNodeID);
    }

    /**
     * The test is strict: a distance equal to the limit is not allowed. From (0, 0) to (60, 80)
     * the distance is exactly 100, so it fails against JUMP_THRESHOLD.
     */
    private boolean isDragDistanceAllowed(PointF touchedPoint,float distance) {
        double dist = Math.sqrt((mPrevTouchPoint.x - touchedPoint.x) * (mPrevTouchPoint.x - touchedPoint.x) +
                (mPrevTouchPoint.y - touchedPoint.y) * (mPrevTouchPoint.y - touchedPoint.y));

        if(dist < distance){
            return true;
        }else{
            return false;
        }
    }

    /**This function should be called as soon as engine receives ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP
     * during a touch events for drag Operation for 3DText. If the tap event triggers on a target on screen,
     * Drag of Target will be enabled if the event is ACTION_DOWN.
     *
     * @param action MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP
     * @param x      Surface coordinate to be dropped at
     * @param y      Surface coordinate to be dropped at
     */
    public void onDrag(int action, float x, float y, Vector3f touchDragLocation) {

        // ACTION_DOWN always arms the drag. MOVE and UP are ignored until a drag has been armed.
        if (action == MotionEvent.ACTION_DOWN)
            mIsDragOn = true;

        if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && !mIsDragOn) {
            return;
        }

        // Face-anchored nodes (type 0) move to the given 3D location and ignore x and y. The
        // previous touch point is only kept for screen drags.
        if (mVizARMetaData.mSelectedGameNodeAnchorType == 0) {
            Log.i(TAG, "onDragFace " + touchDragLocation.x + " " + touchDragLocation.y + " " + touchDragLocation.z);
            nDragActiveGameNode3D(touchDragLocation.x, touchDragLocation.y, touchDragLocation.z);
        } else {
            nDragActiveGameNode(action, x, y);
            mPrevTouchPoint.x = x;
            mPrevTouchPoint.y = y;
        }

    }

    /**
     * Drag Operation for 3DText. If the tap event triggers on a target on screen,
     * Drag of Target will be enabled if the event is ACTION_DOWN.
     *
     * @param action        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP
     * @param x             Surface coordinate to be dropped at
     * @param y             Surface coordinate to be dropped at
     * @param touchDragLocation touchDragLocation
     */
    public void onDrag(int action, float x, float y, boolean touchUpWorldCordiantes, Vector3f touchDragLocation) {

        // No drag is started or continued while a two-finger rotation or scale is active.
        if (mIsScaleOn || mIsRotOn) return;


        if (action == MotionEvent.ACTION_DOWN)
            mIsDragOn = true;

        if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && !mIsDragOn)
            return;

        PointF touchedPoint = new PointF(x, y);

        if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {

            // A jump of JUMP_THRESHOLD or more between two events ends the drag with ACTION_UP at
            // the last accepted point. Later moves are ignored until the next ACTION_DOWN.
            if (!isDragDistanceAllowed(touchedPoint, JUMP_THRESHOLD)) {
                nDragActiveGameNode(MotionEvent.ACTION_UP, mPrevTouchPoint.x, mPrevTouchPoint.y);
                mIsDragOn = false;
                return;
            }
        }

        if (mVizARMetaData.mSelectedGameNodeAnchorType == 0) {
            Log.i(TAG, "onDragFace " + touchDragLocation.x + " " + touchDragLocation.y + " " + touchDragLocation.z);
            nDragActiveGameNode3D(touchDragLocation.x, touchDragLocation.y, touchDragLocation.z);
        } else {
            nDragActiveGameNode(action, touchedPoint.x, touchedPoint.y);
            mPrevTouchPoint.x = touchedPoint.x;
            mPrevTouchPoint.y = touchedPoint.y;
        }

    }

    /** Drag Operation for 3 with plane anchor.
     * This is to help the selected target to move accross the plane as soon an anchor is added
     *
     * @param event MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP
     */
    public void onDragOnPlane(MotionEvent event, Session session) {

        if (mIsScaleOn || mIsRotOn) {
            mIsDragOn = false;
            return;
        }

        PointF touchedPoint = getTouchPoint(event.getX(), event.getY());


        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsDragOn = true;
            // Captures the anchor's screen position at touch-down. Later moves offset this point
            // rather than using the finger position directly.
            mAnchorPoint = mVizARRendererThread.getAnchorRoot(null);
            mPrevTouchPoint.x = touchedPoint.x;
            mPrevTouchPoint.y = touchedPoint.y;
            return;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // ACTION_UP clears the flags but still falls through. The drag is already disarmed, so
            // the check below returns.
            mDraggable = false;
            mIsDragOn = false;
        }

        if (!mIsDragOn) return;

        // Until the finger has moved at least 50 from where it went down, the node does not move.
        // Once it has, every later move drags.
        if (!mDraggable) {

            if (isDragDistanceAllowed(touchedPoint, 50)) {
                return;
            } else
                mDraggable = true;
        }

        // The offset is measured from the touch-down point, not the previous event. Down at (100,
        // 100) and now at (180, 160), with the anchor at (500, 400), queries (580, 460).
        PointF delta = new PointF(touchedPoint.x - mPrevTouchPoint.x, touchedPoint.y - mPrevTouchPoint.y);

        float[] tempMatrix = mVizARRendererThread.getPlaneAnchorPoint(session, new PointF(mAnchorPoint.x + delta.x, mAnchorPoint.y + delta.y));
        nDragActiveGameNodeAnchorMatrix(event.getAction(), tempMatrix);
    }

    /**
     * Do Drag operation on image or doodle meshes for video asset and image bases on Touch Coordinates
     *
     * @param action MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP
     * @param x      Surface coordinate to be dropped at
     * @param y      Surface coordinate to be dropped at
     */
    public void dragActiveGameNode(int action, float x, float y) {

        // Info 24 with the active ID is reported before the native drag ends.
        if (action == MotionEvent.ACTION_UP) {
            if (mVizARProcessorListener != null) mVizARProcessorListener.onInfo(MessageType.TRANSLATE, 1, getActiveGameNodeID());
        }

        nDragActiveGameNode(action, x, y);
    }

    /**
     * Drag the active game node to the given 3D position.
     *
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     */
    public void dragActiveGameNode(float x, float y, float z) {
        nDragActiveGameNode3D(x, y, z);
    }

    /** Get Drag Text Indication for Erase and Draggable
     *
     * @return Drag Status
     */
    public int getDragState() {
        return mTapTextListener.getDragState();
    }

    /**
     * Drag Operation for 3DText. If the tap event triggers on a target on screen,
     * Drag of Target will be enabled if the event is ACTION_DOWN.
     *
     * @param action MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP
     * @param x      Surface coordinate to be dropped at
     * @param y      Surface coordinate to be dropped at
     * @param left   Left position
     * @param right  Right position
     * @param bottom bottom position
     */
    public void dragActiveGameNode(int action, float x, float y, float left, float right, float bottom) {

        if (action == MotionEvent.ACTION_UP) {
            if (mVizARProcessorListener != null) mVizARProcessorListener.onInfo(MessageType.TRANSLATE, 1, getActiveGameNodeID());
        }

        nDragActiveGameNodeText(action, x, y, left, right, bottom);
    }

    /** Touch Event implementation
     *
     * @param event Motion Event received from Native Screen
     * @param x Mapped x coordinates based on rotation(Landscape,Portrait,Potrait Invert etc.,)
     * @param y: Mapped y coordinates based on rotation(Landscape,Portrait,Potrait Invert etc.,)
     * @param session should be Tracking Session.
     * @return boolean true
     */
    public boolean setTouchEvent(MotionEvent event, float x, float y, Session session) {

        // Order matters: tap selection, then rotate and scale, then commit on ACTION_UP, then the
        // drag for the active node.
        objectSelect(event, x, y);
        gestureTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.i(TAG, "touchupApplied");
            applyTouchUp();
        }

        String activeNodeID = getActiveGameNodeID();
        // anchor type 7: anchored to a world plane
        if (mVizARMetaData.getGameNodeAnchorType(activeNodeID) == 7)
            onDragOnPlane(event, session);
        else onDrag(event.getAction(), x, y, false, new Vector3f(0, 0, 0));
        return true;
    }

    /** Gesture Event such as,
     *  1)Rotation
     *  2)Scaling
     *
     * @param event  Motion Event received from Native Screen
     * @return boolean true
     */

    public boolean gestureTouchEvent(MotionEvent event) {
        mRotationDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Stores finger positions only for exactly two pointers, looked up by pointer IDs 0 and 1. The
     * event time is always recorded.
     */
    public void setPrevTouchPoints(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            PointF pointF = getSurfacePointFromEvent(event, event.findPointerIndex(0));
            mPrevPtrID1Touched_x = pointF.x;
            mPrevPtrID1Touched_y = pointF.y;
            pointF = getSurfacePointFromEvent(event, event.findPointerIndex(1));
            mPrevPtrID2Touched_x = pointF.x;
            mPrevPtrID2Touched_y = pointF.y;
        }
        mPrevEventTime = event.getEventTime();
    }

    /**
     * Decides whether a two-finger pan has lasted long enough to switch the selected node's anchor
     * type. It is true only after CONT_DRAG_COUNT_THRESHOLD consecutive new events in which both
     * fingers move the same way on both axes.
     */
    public boolean isSwitchAnchorType(MotionEvent event) {
        // An event whose time equals the last recorded one was already counted, so it returns
        // false and does not bump the counter twice.
        if (mPrevEventTime == event.getEventTime()) {
            return false;
        }

        // Both finger IDs must be known, so a single-finger touch never switches the anchor type.
        if (mPtrID1 == INVALID_POINTER_ID || mPtrID2 == INVALID_POINTER_ID) {
            return false;
        }

        PointF pointF = getSurfacePointFromEvent(event, event.findPointerIndex(mPtrID1));
        float xVeloctiy1 = pointF.x - mPrevPtrID1Touched_x;
        float yVeloctiy1 = pointF.y - mPrevPtrID1Touched_y;

        pointF = getSurfacePointFromEvent(event, event.findPointerIndex(mPtrID2));
        float xVeloctiy2 = pointF.x - mPrevPtrID2Touched_x;
        float yVeloctiy2 = pointF.y - mPrevPtrID2Touched_y;

        // both fingers moving in the same direction
        if (xVeloctiy1 * xVeloctiy2 > 0 && yVeloctiy1 * yVeloctiy2 > 0) {
            mContinuousDragCount++;
            // The first matching event stores the first finger's surface position. After a switch,
            // the new drag starts from there instead of from the current point.
            if (mContinuousDragCount == 1) {
                pointF = getSurfacePointFromEvent(event, event.findPointerIndex(mPtrID1));
                mFirstTouchPoint_x = pointF.x;
                mFirstTouchPoint_y = pointF.y;
            }
        } else {
            mContinuousDragCount = 0;
        }

        // For example, ten consecutive same-direction moves return true. A move where either
        // finger is still on an axis makes that product zero, which resets the count.
        return mContinuousDragCount >= CONT_DRAG_COUNT_THRESHOLD ? true : false;
    }

    /**
     * @param event Motion Event received from Native Screen
     * @return boolean true
     */
    public boolean gestureTouchWithSelectEvent(MotionEvent event) {
        mTapGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                try {
                    mPtrID1 = event.getPointerId(event.getActionIndex());
                    PointF pointF = getSurfacePointFromEvent(event);
                    // Selection is allowed only while the first finger is down. EventHandler uses
                    // this flag to either mark the object selected on info 8 or deselect it.
                    mIsSelectionAllowed = true;
                    nSelectGameNode(pointF.x, pointF.y);
                    mPrevTouchPoint.x = pointF.x;
                    mPrevTouchPoint.y = pointF.y;
                    mPrevPtrID1Touched_x = pointF.x;
                    mPrevPtrID1Touched_y = pointF.y;
                    return true;
                } catch (IllegalArgumentException e) {
                }
                break;
            case MotionEvent.ACTION_UP:
                // The first finger leaving ends the drag and clears the per-gesture switch flags.
                // Rotation stays on only if the second finger is still down.
                mPtrID1 = INVALID_POINTER_ID;

                mIsSelectionAllowed = false;
                deSelect();
                PointF pointFUp = getSurfacePointFromEvent(event);
                Vector3f touchDragPos = new Vector3f(0f, 0f, 0f);
                onDrag(MotionEvent.ACTION_UP, pointFUp.x, pointFUp.y, touchDragPos);
                mIsOnDragTouchDownSent = false;
                mIsAnchorTypeSwitched = false;
                if (mPtrID2 == INVALID_POINTER_ID) {
                    mIsRotOn = false;
                }
                mContinuousDragCount = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                try {
                    mPtrID2 = event.getPointerId(event.getActionIndex());
                    if (mPtrID2 != INVALID_POINTER_ID) {
                        PointF pointF2 = getSurfacePointFromEvent(event);
                        // The second finger only selects a node when nothing is selected yet.
                        // Otherwise it would steal the selection from the first finger.
                        if (!mObjectSelect) {
                            nSelectGameNode(pointF2.x, pointF2.y);
                            mPrevTouchPoint.x = pointF2.x;
                            mPrevTouchPoint.y = pointF2.y;
                        }
                        mPrevPtrID2Touched_x = pointF2.x;
                        mPrevPtrID2Touched_y = pointF2.y;
                        mPrevEventTime = event.getEventTime();
                    }
                } catch (IllegalArgumentException e) {
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mPtrID2 = INVALID_POINTER_ID;
                // Lifting the second finger after a space-to-surface switch was flagged turns the
                // node into anchor type 8. It also reports info 51 with status 1, completing the
                // status-0 report sent when the flag was set.
                if (getSelectedNodeAnchorType() == AnchorType.SPACE_ANCHOR && mSpaceToSurfaceDragFlag) {
                    Log.i(TAG, "anchorType SPACE_TO_SURFACE changed to HORIZONTAL_SURFACE_UP");
                    if (mVizARProcessorListener != null) {
                        mVizARProcessorListener.onInfo(MessageType.SPACE_TO_SURFACE_ANCHOR_SWITCH, 1, "");
                    }
                    mVizARMetaData.mSelectedGameNodeAnchorType = 8;
                    setAnchorTypeForActiveGameNode(8, "", "", -1.0f, -1.0f);
                    mSpaceToSurfaceDragFlag = false;
                }
                if (mPtrID1 == INVALID_POINTER_ID) {
                    mIsRotOn = false;
                }
                break;
            // Cancel clears both fingers and rotation, then falls through to default.
            case MotionEvent.ACTION_CANCEL:
                mPtrID1 = INVALID_POINTER_ID;
                mPtrID2 = INVALID_POINTER_ID;
                mIsRotOn = false;
            default:
                break;
        }


        if (mObjectSelect) {
            // game node type 11: doodle
            if (getActiveGameNodeType() != Node.Type.DOODLE) {
                // At most one anchor switch happens per gesture. mIsAnchorTypeSwitched is only
                // cleared on ACTION_UP.
                if (!mIsAnchorTypeSwitched && isSwitchAnchorType(event)) {
                    // A space-anchored node (type 1) is only flagged here. The change to type 8
                    // happens when the second finger lifts. Any other type switches to 1 at once
                    // and reports info 50.
                    if (getSelectedNodeAnchorType() == AnchorType.SPACE_ANCHOR) {
                        mSpaceToSurfaceDragFlag = true;
                        if (mVizARProcessorListener != null) {
                            mVizARProcessorListener.onInfo(MessageType.SPACE_TO_SURFACE_ANCHOR_SWITCH, 0, "");
                        }
                    } else {
                        setAnchorTypeForActiveGameNode(AnchorType.SPACE_ANCHOR, "", "", -1.0f, -1.0f);
                        if (mVizARProcessorListener != null) {
                            mVizARProcessorListener.onInfo(MessageType.SURFACE_TO_SPACE_ANCHOR_SWITCH, 1, "");
                        }
                        mVizARMetaData.mSelectedGameNodeAnchorType = AnchorType.SPACE_ANCHOR;

                    }

                    mIsAnchorTypeSwitched = true;
                    setPrevTouchPoints(event);
                    if (!mSpaceToSurfaceDragFlag) {
                        // Ends the drag in progress at the current point, so the code below sends
                        // a fresh ACTION_DOWN.
                        PointF pointFSwitch = getSurfacePointFromEvent(event);
                        onDrag(MotionEvent.ACTION_UP, pointFSwitch.x, pointFSwitch.y, new Vector3f(0, 0, 0));
                        mIsOnDragTouchDownSent = false;
                    }
                }

                // Refreshes the stored finger positions, so the next isSwitchAnchorType compares
                // against this event.
                if (mPrevEventTime != event.getEventTime()) {
                    setPrevTouchPoints(event);
                }
                // After an anchor switch, rotation and scale stay off for the rest of the gesture,
                // so the node is only dragged.
                if (!mIsAnchorTypeSwitched) {
                    mRotationDetector.onTouchEvent(event, this.mPtrID1, this.mPtrID2);
                    mScaleDetector.onTouchEvent(event);
                } else {
                    mIsRotOn = false;
                    mIsScaleOn = false;
                }
            } else {
                // Doodles (type 11) do not rotate or scale. A second finger only reports info 52
                // and skips the drag. The listener must be set for this path.
                if (event.getPointerCount() == 2) {
                    mVizARProcessorListener.onInfo(52, -1, getActiveGameNodeID());
                    return true;
                }
            }

            // Single-finger drag. The first event after the gesture starts is sent as ACTION_DOWN,
            // at the stored first-touch point if the anchor was switched. Later events pass their
            // own action through.
            if (!mIsRotOn && !mIsScaleOn) {
                Vector3f touchDragPos = new Vector3f(0f, 0f, 0f);
                PointF pointF = getSurfacePointFromEvent(event);
                if (!mIsOnDragTouchDownSent) {
                    if (mIsAnchorTypeSwitched) {
                        onDrag(MotionEvent.ACTION_DOWN, mFirstTouchPoint_x, mFirstTouchPoint_y, touchDragPos);
                    } else {
                        onDrag(MotionEvent.ACTION_DOWN, pointF.x, pointF.y, touchDragPos);
                    }
                    mIsOnDragTouchDownSent = true;
                } else {
                    onDrag(event.getAction(), pointF.x, pointF.y, touchDragPos);
                }

            }

        }

        return true;
    }

    /**
     * @return Whether Rotation is enabled
     */
    public boolean isRotationOn() {
        return mIsRotOn;
    }

    /**
     * @return Whether scale is enabled
     */
    public boolean isScaleOn() {
        return mIsScaleOn;
    }

    /**
     * Select a GNode on Object Seclect Event
     *
     * @param event MotionEvent.ActionDown
     * @param x     Screen Coordinate
     * @param y     Screen Coordinate
     */
    public void objectSelect(MotionEvent event, float x, float y) {
        mTapGestureDetector.onTouchEvent(event);

        // Stored for selectGameNode and tapGameNode, which use these coordinates instead of their
        // event argument.
        mObjectSelectTouchX = x;
        mObjectSelectTouchY = y;
    }

    /**
     * Allow 3DText Edit mode on a screen
     *
     * @param event MotionEvent.ActionDown
     * @param x     Screen Coordinate
     * @param y     Screen Coordinate
     */
    public void textEdit(MotionEvent event, float x, float y) {
        mTapGestureTextDetector.onTouchEvent(event);

        mEditTextTouchX = x;
        mEditTextTouchY = y;
    }

    /**
     * Callback for selecting All Text
     *
     * @param event MotionEvent.Long Press
     */
    public void editTextNode(MotionEvent event) {
        // Uses the coordinates stored by the last textEdit call. The event is ignored.
        nEditTextNode(mEditTextTouchX, mEditTextTouchY);
    }

    /**
     * Select a GNode on Object Seclect Event
     *
     * @param event MotionEvent.ActionDown
     */
    public void selectGameNode(MotionEvent event) {
        nSelectGameNode(mObjectSelectTouchX, mObjectSelectTouchY);
    }

    public void tapGameNode(MotionEvent event) {
        nTapGameNode(mObjectSelectTouchX, mObjectSelectTouchY);
    }

    /**
     * Rotate the GNode
     *
     * @param radianAngle Rotation angle in Radians
     */
    public void rotateActiveGameNode(float radianAngle) {
        nRotateGameNode(getActiveGameNodeID(), radianAngle);
    }

    /**
     * Scale the Active GNode by the given value
     *
     * @param scaleVal scale value
     */
    public void scaleActiveGameNode(float scaleVal) {
        nScaleGameNode(getActiveGameNodeID(), scaleVal);
    }

    /**
     * Drag start or stop for the selected object using screen point
     * (Title - Drag - Text)
     *
     * @param gameNodeID game node ID
     * @param x          screen point x
     * @param y          screen point y
     */

    public void dragGameNode(String gameNodeID, float x, float y) {
        nDragGameNode(gameNodeID, x, y);
    }

    public void rotateGameNode(String gameNodeID, float redianAngle) {
        nRotateGameNode(gameNodeID, redianAngle);
    }

    /**
     * Scale the GNode by the given value
     *
     * @param scaleVal scale value
     */
    public void scaleGameNode(String gameNodeID, float scaleVal) {
        nScaleGameNode(gameNodeID, scaleVal);
    }

    /**
     * Set the userScale to the game node
     *
     * @param gameNodeID game node ID
     * @param userScale  scale value
     */
    public void setGameNodeUserScale(String gameNodeID, float userScale) {
        nSetGameNodeUserScale(gameNodeID, userScale);
    }

    public float[] getUserTransformMatrix(String gameNodeID) {
        return nGetUserTransformMatrix(gameNodeID);
    }

    /**
     * Set a transformation matrix to the game node.
     *
     * @param gameNodeID game node ID
     * @param mat4x4Val  4X4 matrix(float[])
     * @param type       transform type
     */
    public void transformGameNode(String gameNodeID, float[] mat4x4Val, int type) {
        nTransformGameNodeByAnchor(gameNodeID, mat4x4Val, type);
    }

    public void transformGameNode(String gameNodeID, float[] mat4x4Val) {
        nTransformGameNode(gameNodeID, mat4x4Val);
    }

    /**
     * listens to touch events and adds doodle fill mesh if doodles are recognized.
     *
     * @param motionEvent motion event
     */
    public boolean autoFilling(MotionEvent motionEvent) {
        // Watches a doodle stroke and fills it once the finger rests near the stroke's start. It
        // always returns false and swallows every exception, so the caller keeps handling the
        // event.
        try {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The copies are kept across events. The down event marks the stroke start,
                    // and the "prev" copy is the reference point for stillness.
                    mAutoFillDownEvent = MotionEvent.obtain(motionEvent);
                    mAutoFillPrevDownEvent = MotionEvent.obtain(motionEvent);

                    mVizARRendererThread.mDoodleFillEnabled = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    mAutoFillCurrentDownEvent = MotionEvent.obtain(motionEvent);

                    // Deltas are truncated to int before the distance is taken. Moving more than
                    // 10 from the reference restarts the still-timer at the new position.
                    int deltaX = (int) (mAutoFillPrevDownEvent.getX() - mAutoFillCurrentDownEvent.getX());
                    int deltaY = (int) (mAutoFillPrevDownEvent.getY() - mAutoFillCurrentDownEvent.getY());
                    double distance = Math.sqrt((deltaX * deltaX + deltaY * deltaY));

                    if (distance > 10) {
                        mAutoFillPrevDownEvent = MotionEvent.obtain(motionEvent);
                        mPrevTouchTime = 0;
                    } else {
                        // The timer starts on the first move that stays within 10 of the
                        // reference.
                        if (mPrevTouchTime == 0) {
                            mPrevTouchTime = System.currentTimeMillis();
                        }

                        long elapsedTime = System.currentTimeMillis() - mPrevTouchTime;

                        // finger held still for a while near the start point: fill the doodle
                        if (elapsedTime > 500) {
                            // Closure is measured against the stroke start. For example, a start
                            // at (100, 100) and a finger at (200, 200) are about 141 apart, under
                            // 170, so the loop counts as closed.
                            deltaX = (int) (mAutoFillDownEvent.getX() - mAutoFillCurrentDownEvent.getX());
                            deltaY = (int) (mAutoFillDownEvent.getY() - mAutoFillCurrentDownEvent.getY());
                            distance = (int) Math.sqrt((deltaX * deltaX + deltaY * deltaY));
                            // mDoodleFillEnabled limits filling to one per stroke. It is reset on
                            // the next DOWN or UP.
                            if (distance < 170 && !mVizARRendererThread.mDoodleFillEnabled) {
                                MetaData metaData = mVizARMetaData.getLastAddedDoodle();
                                if (metaData != null && metaData.getGameNodeType() == Node.Type.DOODLE) {
                                    MetaDataDoodle metaDataDoodle = (MetaDataDoodle) metaData;

                                    // Only the most recently added doodle is filled, and only with
                                    // more than MIN_CONTOUR_LENGTH points.
                                    if (metaDataDoodle.getPoint3DListSize() > MIN_CONTOUR_LENGTH) {
                                        addDoodleFillMesh(metaDataDoodle, null);
                                        mVizARRendererThread.mDoodleFillEnabled = true;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Releases the references at stroke end and re-arms filling for the next
                    // stroke.
                    mAutoFillDownEvent = null;
                    mAutoFillPrevDownEvent = null;
                    mAutoFillCurrentDownEvent = null;
                    mPrevTouchTime = 0;
                    mVizARRendererThread.mDoodleFillEnabled = false;
                    break;
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }


    /**
     * get mVizARRenderThread.mDoodleFillEnabled parameter
     *
     * @return whether doodle filling is enabled
     */
    public boolean isAutoFilling() {
        if (mVizARRendererThread != null)
            return mVizARRendererThread.mDoodleFillEnabled;
        else return false;
    }

    /**
     * Save the scene. This function will save the scene to the default path.
     *
     * @param saveUndoRedoStack Whether save the undo redo stack
     */
    public void saveScene(boolean saveUndoRedoStack) {
        saveScene(mDefaultScenePath, null, saveUndoRedoStack);
    }

    /**
     * Save the scene. This function will save the scene to the default path.
     *
     * @param pose              Pose for tagging position
     * @param saveUndoRedoStack Whether save the undo redo stack
     */
    public void saveScene(Pose pose, boolean saveUndoRedoStack) {
        saveScene(mDefaultScenePath, pose, saveUndoRedoStack);
    }

    /**
     * Save the scene. This function will save the scene to the pass path.
     *
     * @param scenePath         Save scene path.
     * @param saveUndoRedoStack Whether save the undo redo stack
     */
    public void saveScene(String scenePath, boolean saveUndoRedoStack) {
        saveScene(scenePath, null, saveUndoRedoStack);
    }

    /**
     * Save the scene. This function will save the scene to the pass path.
     *
     * @param scenePath         Save scene path.
     * @param pose              Pose for tagging position
     * @param saveUndoRedoStack Whether save the undo redo stack
     */
    public void saveScene(String scenePath, Pose pose, boolean saveUndoRedoStack) {
        Log.i(TAG, "saveScene(Pose, " + scenePath + ")");

        int metaDataLoadSize = mVizARMetaData.mMetaDataLoadMap.size();
        int metaDataSize = mVizARMetaData.mMetaDataMap.size();
        for (Map.Entry<String, MetaData> entry : mVizARMetaData.mMetaDataLoadMap.entrySet()) {
            MetaData loadMetaData = entry.getValue();
            if (loadMetaData.getGameNodeType() == -1) continue;

            MetaData metaData = mVizARMetaData.mMetaDataMap.get(entry.getKey());
            if (metaData == null) continue;

            if (metaData.getGameNodeState() == 0) {
                break;
            }
        }

        for (Map.Entry<String, MetaData> entry : mVizARMetaData.mMetaDataMap.entrySet()) {
            MetaData metaData = entry.getValue();
            if (metaData.getGameNodeType() == -1) continue;

            if (metaData.getGameNodeState() == 5) {
                break;
            }
        }
        // Metadata is always saved. The undo/redo stack goes to the same path only when requested.
        mVizARMetaData.saveMetaData(scenePath, pose);


        if (saveUndoRedoStack)
            nSaveUndoRedoStack(scenePath);
    }

    /**
     * Load the scene. This function will load the scene from the default path.
     *
     * @param loadUndoRedoStack Whether load the undo redo stack
     */
    public void loadScene(boolean loadUndoRedoStack) {
        loadScene(mDefaultScenePath, null, loadUndoRedoStack);
    }

    /**
     * Load the scene. This function will load the scene from the & send pose as argument
     *
     * @param pose              Pose used for tagging objects
     * @param loadUndoRedoStack Whether load the undo redo stack
     */
    public void loadScene(Pose pose, boolean loadUndoRedoStack) {
        loadScene(mDefaultScenePath, pose, loadUndoRedoStack);
    }

    /**
     * Load the scene. This function will load the scene from the pass path.
     *
     * @param scenePath         Load the scene path.
     * @param loadUndoRedoStack Whether load the undo redo stack
     */
    public void loadScene(String scenePath, boolean loadUndoRedoStack) {
        loadScene(scenePath, null, loadUndoRedoStack);
    }

    /**
     * Load the scene. This function will load the scene from the pass path & pose tagged across objects
     *
     * @param scenePath         Load the scene path.
     * @param pose              Pose for tagging
     * @param loadUndoRedoStack Whether load the undo redo stack
     */
    public void loadScene(final String scenePath, Pose pose, final boolean loadUndoRedoStack) {
        // Loading is split into steps. Metadata is read now, nodes are added after 700 ms on the
        // handler thread, and the undo/redo stack is restored only after loading finishes.
        // mEventHandler must exist here.
        Log.i(TAG, "loadScene(Pose, " + scenePath + ")");

        // Cleared first, so restoreUndoRedoStack waits for this load rather than an earlier one.
        mIsLoadSceneFinished = false;

        mVizARMetaData.loadMetaData(scenePath, pose);

        mEventHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mVizARMetaData != null) {
                    loadSceneToRenderer();
                }
            }
        }, 700);


        restoreUndoRedoStack(scenePath, loadUndoRedoStack);
    }

    /**
     * Polls every 500 ms until loadSceneToRenderer finishes, then restores the stack 1000 ms
     * later. An empty path is passed when the stack is not wanted.
     */
    private void restoreUndoRedoStack(final String dataPath, final boolean restoreUndoRedoStack) {
        if (!mIsLoadSceneFinished) {
            mEventHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreUndoRedoStack(dataPath, restoreUndoRedoStack);
                }
            }, 500);
        } else {
            mEventHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (restoreUndoRedoStack)
                        nRestoreUndoRedoStack(dataPath);
                    else nRestoreUndoRedoStack("");
                }
            }, 1000);
            // Cleared right after scheduling, so the next load has to set it again before another
            // restore can run.
            mIsLoadSceneFinished = false;
        }

    }

    /**
     * Clear Entire Metadata
     */
    public void clearMetaData() {
        mVizARMetaData.clearMetaData();
        if (mMeshManager != null) {
            mMeshManager.clearAllTextFromManager();
        }
    }

    /**
     * Apply a touch on screen. This function will apply the results to the model information and deselect.
     */
    public void applyTouchUp() {
        nCommitTouchEvent();
    }

    /**
     * Creates group of Nodes
     */
    public void groupingOn() {
        nGroupingOn();
        mObjectSelect = false;
        setDoodleGroupingState(false);
    }

    /**
     * Deselect the selected Gnode
     */
    public void deSelect() {
        nDeselect();
        mObjectSelect = false;
    }


    public boolean isObjectSelected() {
        return mObjectSelect;
    }

    /**
     * Delete all game nodes.
     */
    public void deleteAllGameNodes() {
        nDeleteAllGameNodes();
        mVizARMetaData.deleteAllObjects();
    }

    /**
     * Hide target bounding box either for color selection or cursor
     */
    public void hideBoundingBox() {
        nHideBoundingBox();
    }

    /**
     * Remove all media Surface.
     * This function will not remove the Doodle
     */
    public void hideAllGameNodes() {
        nHideAllGameNodes();
    }

    /**
     * Add all media Surface.
     */
    public void showAllGameNodes() {
        nShowAllGameNodes();
    }

    /**
     * Undo all operation for selected object
     *
     * @param keyName undo redo key
     */
    public void undoAll(String keyName) {
        nUndoAll(keyName);
        if (keyName.equals(MAIN_UNDO_REDO_STACK)) {
            mVizARMetaData.clearMetaData();
            if (mMeshManager != null) {
                mMeshManager.clearAllTextFromManager();
            }
            // The same path as mDefaultScenePath, so undoing all also deletes the default saved
            // scene.
            mVizARMetaData.deleteMetaData(mContext.getFilesDir().getAbsolutePath() + "/" + "viz_ar_scene");
        }
    }

    /**
     * Set Preview callback for the renderer
     */
    public void setPreviewNotiCallback(boolean enabled) {
        if (mVizARRendererThread != null)
            mVizARRendererThread.setPreviewNotiCallback(enabled);
    }

    /**
     * Reset visibility of the Face gameNodes
     */
    public void resetVisiblityOfFaceGameNodes() {
        if (mFaceGameNodeID_Visiblity == null) {
            return;
        }
        // Only the requested state is reset. Nothing is sent to native until
        // applyVisiblityOfFaceGameNodes runs.
        for (String name : mFaceGameNodeID_Visiblity.keySet()) {
            mFaceGameNodeID_Visiblity.put(name, false);
        }
    }

    /**
     * set visibility of the Face gameNodes
     */
    public void setVisibilityOfFaceGameNodes(ArrayList<String> faceDoodleCurrentIDList, Boolean isShow) {
        if (mFaceGameNodeID_Visiblity == null || mArcDoodleID_GameNodeID == null) {
            return;
        }
        for (int i = 0; i < faceDoodleCurrentIDList.size(); i++) {
            mFaceGameNodeID_Visiblity.put(faceDoodleCurrentIDList.get(i), isShow);
        }
    }

    /**
     * Apply visibility of the Face gameNodes
     */
    public void applyVisiblityOfFaceGameNodes() {
        if (mFaceGameNodeID_Visiblity == null) {
            return;
        }
        // Compares the requested visibility with the last applied one and calls native only on a
        // change, for a node not yet applied, or for the face doodle being drawn.
        for (String name : mFaceGameNodeID_Visiblity.keySet()) {
            if (name == null)
                continue;
            Boolean visiblity = mFaceGameNodeID_Visiblity.get(name);
            Boolean oldValue = mFaceGameNodeID_VisiblityMap.get(name);
            if (oldValue == null || (oldValue != null && oldValue != visiblity) || name.equals(mFaceDoodleObjName)) {
                mFaceGameNodeID_VisiblityMap.put(name, visiblity);
                // The face doodle currently being drawn is always shown, whatever its requested
                // visibility.
                if (name.equals(mFaceDoodleObjName) || visiblity == Boolean.TRUE) {
                    nShowGameNode(name);
                } else {
                    nHideGameNode(name);
                }
            }

        }
    }

    /**
     * Apply visibility of the space gameNodes
     */
    public void setVisibilityOfSpaceGameNodes(Boolean show) {
        if (mSpaceGameNodeID_Visiblity.size() == 0) {
            return;
        }
        for (String name : mSpaceGameNodeID_Visiblity.keySet()) {
            if (name == null)
                continue;
            Boolean changed = mSpaceGameNodeID_Visiblity.get(name);
            // Only nodes whose stored value differs from the request are shown or hidden natively.
            if (changed != show) {
                mSpaceGameNodeID_Visiblity.put(name, show);
                if (show == true) {
                    nShowGameNode(name);
                } else {
                    nHideGameNode(name);
                }
            }
        }
    }

    /**
     * Apply transform matrix of a gameNode list
     *
     * @param gameNodeID game node ID list
     * @param transform  transform matrix list
     */
    public void transformGameNode(ArrayList<String> gameNodeID, ArrayList<float[]> transform) {
        if (mArcDoodleID_GameNodeID == null) {
            return;
        }

        // The size is read before the loop. Fill entries appended below are not visited again, but
        // they are still sent to native.
        int size = gameNodeID.size();
        for (int i = 0; i < size; i++) {
            MetaData metaData = mVizARMetaData.mMetaDataMap.get(gameNodeID.get(i));
            // A face-anchored doodle that has a fill (ID longer than one character) adds an entry
            // for the fill. That entry uses the doodle's transform translated by the fill's first
            // position, or by zero if the fill metadata is gone.
            if (metaData != null && metaData.getAnchorType() == AnchorType.FACE_ANCHOR && metaData.getGameNodeType() == Node.Type.DOODLE) {
                MetaDataDoodle metaDataDoodle = (MetaDataDoodle) metaData;
                String metaDataDoodleFillID = metaDataDoodle.getDoodleFillGameNodeID();
                if (metaDataDoodleFillID.length() > 1) {
                    Vector3f metaDataDoodleFillTrans = new Vector3f();

                    metaData = mVizARMetaData.mMetaDataMap.get(metaDataDoodleFillID);
                    if (metaData != null) {
                        MetaDataDoodleFill doodleFillMetaData = (MetaDataDoodleFill) metaData;
                        metaDataDoodleFillTrans = doodleFillMetaData.getFaceAnchorFirstPosition();
                    }

                    float[] originalMat = transform.get(i);
                    float[] copyMat = new float[16];
                    // Translates a copy so the caller's matrix stays as passed.
                    System.arraycopy(originalMat, 0, copyMat, 0, 16);
                    Matrix.translateM(copyMat, 0, copyMat, 0, metaDataDoodleFillTrans.x, metaDataDoodleFillTrans.y, metaDataDoodleFillTrans.z);
                    gameNodeID.add(metaDataDoodleFillID);
                    transform.add(copyMat);
                }
            }
        }
        nTransformGameNodeList(gameNodeID, transform);
    }

    /**
     * Get selected node anchor type
     */
    public int getSelectedNodeAnchorType() {
        return mVizARMetaData.mSelectedGameNodeAnchorType;
    }

    /**@codeCoverageIgnore
     * Set anchorType for active game node
     *
     * @param anchorType : value would be {@link MetaData}
     */
    public void setAnchorTypeForActiveGameNode(int anchorType, String selectedFaceObjectID, String currentID, float x, float y, Vector3f delta) {
        // Does nothing when both the anchor type and the face ID are unchanged.
        if ((mVizARMetaData.mSelectedGameNodeAnchorType == anchorType) &&
                (currentID.equals(mActiveFaceID))) {
            return;
        }
        mVizARMetaData.mSelectedGameNodeAnchorType = anchorType;
        mVizARMetaData.setGameNodeAnchorType(mVizARMetaData.mSelectedGameNodeID, anchorType);

        if (anchorType == 0) {
            MetaData metaData = mVizARMetaData.getLastAddedDoodle();
            // The last added doodle entry is treated as the text being re-anchored when its ID
            // contains one of these text markers. Here it must be a MetaData3DText.
            if (metaData != null && metaData.getGameNodeID() != null && (metaData.getGameNodeID().contains("GAME_NODE_TEXT") || metaData.getGameNodeID().contains("GAME_NODE_FACE_TEXT") || metaData.getGameNodeID().contains("GAME_NODE_PET_TEXT"))) {
                MetaData3DText metaDataText = (MetaData3DText) metaData;
                metaDataText.setAnchorType(anchorType);
                metaDataText.setAnchorFaceInfo(selectedFaceObjectID, currentID);
                metaDataText.setFaceAnchorFirstPosition(delta);
            }

            mActiveFaceID = currentID;
            // Drops any earlier face mapping of the active text before mapping it to the new face.
            // ConcurrentHashMap allows removal while iterating.
            for (Map.Entry<String, String> entry : mArcDoodleID_GameNodeID.entrySet()) {
                String temp = entry.getValue();
                if (temp.equals(mActive3DTextGameNodeID)) {
                    mArcDoodleID_GameNodeID.remove(entry.getKey());
                }
            }
            mArcDoodleID_GameNodeID.put(selectedFaceObjectID, mActive3DTextGameNodeID);
            mFaceGameNodeID_VisiblityMap.put(mActive3DTextGameNodeID, true);
        } else {
            MetaData metaData = mVizARMetaData.getLastAddedDoodle();
            if (metaData != null && metaData.getGameNodeID() != null && (metaData.getGameNodeID().contains("GAME_NODE_TEXT") || metaData.getGameNodeID().contains("GAME_NODE_FACE_TEXT") || metaData.getGameNodeID().contains("GAME_NODE_PET_TEXT"))) {
                //3D Text
                if (metaData.getGameNodeType() == Node.Type.TEXT_3D) {
                    MetaData3DText metaData3DText = (MetaData3DText) metaData;
                    metaData3DText.setAnchorType(anchorType);
                    metaData3DText.setAnchorFaceInfo("", "");
                    metaData3DText.setFaceAnchorFirstPosition(new Vector3f(0, 0, 0));
                }
                //3D Text Group
                else if (metaData.getGameNodeType() == Node.Type.TEXT_3D_GROUP) {
                    MetaData3DTextGroup metaData3DTextGroup = (MetaData3DTextGroup) metaData;
                    metaData3DTextGroup.setAnchorType(anchorType);
                    metaData3DTextGroup.setAnchorFaceInfo("", "");
                    metaData3DTextGroup.setFaceAnchorFirstPosition(new Vector3f(0, 0, 0));
                }
            }

            if (selectedFaceObjectID != null && selectedFaceObjectID != "") {
                mArcDoodleID_GameNodeID.remove(selectedFaceObjectID);
                mFaceGameNodeID_Visiblity.remove(mActive3DTextGameNodeID);
            }
        }
        // The native anchor change comes first. For a face anchor with a delta, a text drag is
        // then started at (x, y).
        nSetAnchorTypeForActiveGameNode(anchorType, x, y);
        if (anchorType == 0 && delta != null) {
            nDragActiveGameNodeText(MotionEvent.ACTION_DOWN, x, y, delta.x, delta.y, delta.z);
        }
    }

    /**@codeCoverageIgnore
     * Set anchorType for active game node
     *
     * @param anchorType : value would be {@link MetaData}
     */
    public void setAnchorTypeForActiveGameNode(int anchorType, String selectedFaceObjectID, String currentID, float x, float y) {
        setAnchorTypeForActiveGameNode(anchorType, selectedFaceObjectID, currentID, x, y, null);
    }

    /**
     * The copy is also used for face doodle fills.
     */
    public void setCameraViewMatFace(float[] faceMat) {
        System.arraycopy(faceMat, 0, mFaceViewMatrix, 0, 16);
        nSetCameraViewMatrixFace(faceMat);
    }

    public void setCameraProjMatFace(float[] faceMat) {
        System.arraycopy(faceMat, 0, mFaceProjMatrix, 0, 16);
        nSetCameraProjMatrixFace(faceMat);
    }

    public void loadSceneToRenderer() {
        Log.d(TAG, "loadSceneToRenderer +++");

        if (mVizARMetaData == null || mVizARRendererThread == null) {
            return;
        }

        // Retries every 300 ms while ARCore mode is not yet tracking, or while the renderer is not
        // initialized at all.
        if (mVizARRendererThread.isARCoreMode()
                && !mVizARRendererThread.isARCoreTrackingState()
                || !mVizARRendererThread.isInitialized()) {
            mEventHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVizARMetaData != null) {
                        loadSceneToRenderer();
                    }
                }
            }, 300);
        } else {

            // Re-adds every loaded node to the renderer by type and rebuilds the face-ID map for
            // face-anchored nodes.
            mVizARMetaData.mMetaDataLoadMap.forEach((name, metaData) -> {
                switch (metaData.getGameNodeType()) {
                    //Group
                    case -1:
                        Log.d(TAG, "loadSceneToRenderer GROUP : " + metaData.getGameNodeID());
                        nAddGameNode(metaData.getNativeHandle());
                        break;
                    //Text
                    case Node.Type.TEXT_3D:
                        MetaData3DText metaDataText = (MetaData3DText) metaData;
                        Log.d(TAG, "loadSceneToRenderer TEXT_3D : " + metaDataText.getGameNodeID() + " " + metaDataText.getText() + " " + metaDataText.getTextMode());
                        addGameNode(metaDataText);
                        if (metaDataText.getAnchorType() == AnchorType.FACE_ANCHOR) {
                            mArcDoodleID_GameNodeID.put(metaDataText.getFaceObjectID(), metaDataText.getGameNodeID());
                        }
                        break;
                    //TextGroup
                    case Node.Type.TEXT_3D_GROUP:
                        MetaData3DTextGroup metaDataTextGroup = (MetaData3DTextGroup) metaData;
                        Log.d(TAG, "loadSceneToRenderer TEXT_3D_GROUP : " + metaDataTextGroup.getGameNodeID() + " " + metaDataTextGroup.getText() + " " + metaDataTextGroup.getTextMode());
                        // Translation and rotation corrections are zeroed before a text group is
                        // re-added.
                        metaDataTextGroup.setTranslateCorrection(new Vector3f(0, 0, 0));
                        metaDataTextGroup.setRotationCorrection(new Vector3f(0, 0, 0));
                        addGameNode(metaDataTextGroup);
                        if (metaDataTextGroup.getAnchorType() == AnchorType.FACE_ANCHOR) {
                            mArcDoodleID_GameNodeID.put(metaDataTextGroup.getFaceObjectID(), metaDataTextGroup.getGameNodeID());
                        }
                        break;
                    //Doodle
                    case Node.Type.DOODLE:
                        Log.i(TAG, "loadSceneToRenderer DOODLE : " + metaData.getGameNodeID());
                        MetaDataDoodle metaDataDoodle = (MetaDataDoodle) metaData;
                        nAddGameNode(metaDataDoodle.getNativeHandle());
                        // A doodle fill is restored together with its doodle, which is why type 18
                        // entries are skipped below.
                        MetaData fillMetaData = mVizARMetaData.mMetaDataLoadMap.get(metaDataDoodle.getDoodleFillGameNodeID());
                        if (fillMetaData != null) {
                            Log.i(TAG, "loadSceneToRenderer DOODLE_FILL : " + fillMetaData.getGameNodeID());
                            MetaDataDoodleFill metaDataDoodleFill = (MetaDataDoodleFill) fillMetaData;
                            addDoodleFillMesh(metaDataDoodle, metaDataDoodleFill);
                            nDeleteAutoFillingGameNode(metaDataDoodle.getGameNodeID(), metaDataDoodleFill.getGameNodeID());
                        }
                        if (metaDataDoodle.getAnchorType() == AnchorType.FACE_ANCHOR) {
                            mArcDoodleID_GameNodeID.put(metaDataDoodle.getFaceObjectID(), metaDataDoodle.getGameNodeID());
                        }
                        break;
                    //Doodle fill is added together with its doodle
                    case Node.Type.DOODLE_FILL:
                        break;
                    //Picking
                    case Node.Type.PICKING:
                        Log.i(TAG, "loadSceneToRenderer PICKING : " + metaData.getGameNodeID());
                        nAddGameNode(metaData.getNativeHandle());
                        if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
                            mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), metaData.getGameNodeID());
                        }
                        break;
                    default:
                        Log.i(TAG, "loadSceneToRenderer [" + metaData.getGameNodeType() + "] : " + metaData.getGameNodeID());
                        nAddGameNode(metaData.getNativeHandle());
                        if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
                            mArcDoodleID_GameNodeID.put(metaData.getFaceObjectID(), metaData.getGameNodeID());
                        }
                        break;
                }

                // Loaded face nodes start hidden until face visibility is applied. Any loaded
                // space node sets the tracking state to false, which blocks rear-camera drawing
                // until setTrackingState(true) is called.
                if (metaData.getAnchorType() == AnchorType.FACE_ANCHOR) {
                    mFaceGameNodeID_Visiblity.put(metaData.getGameNodeID(), false);
                } else {
                    mSpaceGameNodeID_Visiblity.put(metaData.getGameNodeID(), true);
                    setTrackingState(false);
                }
            });

            nHideBoundingBox();

            // Without a listener the method returns before marking the load finished, so the
            // undo/redo restore keeps polling.
            if (mVizARProcessorListener != null) {
                if (mVizARMetaData.mAmbientColorGameNodeIDs.isEmpty())
                    mVizARProcessorListener.onAmbientColorRequirementChanged(false);
                else
                    mVizARProcessorListener.onAmbientColorRequirementChanged(true);
            } else {
                Log.e(TAG, "Error loading scene");
                return;
            }

            mIsLoadSceneFinished = true;

            Log.d(TAG, "loadSceneToRenderer ---");
        }

    }

    public void setTrackingState(boolean isTrackingState) {
        mIsTrackingState = isTrackingState;
    }

    /**
     * Scale completed in NDK
     * @param flag unused
     */
    public void scaleCompleted(boolean flag) {
        if (mVizARProcessorListener != null) {
            mVizARProcessorListener.onInfo(MessageType.SCALE, 1, "");
        }
    }

    /**
     * Rotation completed in NDK
     */
    public void rotateCompleted() {
        if (mVizARProcessorListener != null) {
            mVizARProcessorListener.onInfo(MessageType.ROTATE, 1, getActiveGameNodeID());
        }
    }

    public void setAnchorPointForActiveGameNode(String planeID, float[] translateCorrection, float[] rotationAngle, float[] scale) {
        nSetAnchorPointForActiveGameNode(planeID, translateCorrection, rotationAngle, scale);
    }

    public void updateAnchorMatrix(String planeID, float[] mat) {
        nUpdateAnchorMatrix(planeID, mat);
    }

    public void setProjMatrix(float[] projMatrix) {
        mProjMatrix = projMatrix;
    }

    public VizARMetaData getVizARMetaData() {
        return mVizARMetaData;
    }

    public void onHostCompleted(Anchor.CloudAnchorState cloudAnchorState) {
        // Cloud anchor and plane callbacks are moved onto the handler thread as messages 5, 6 and
        // 9.
        Message msg = mEventHandler.obtainMessage(MessageType.HOST_COMPLETED, cloudAnchorState);
        mEventHandler.sendMessage(msg);
    }

    public void onResolveCompleted(Anchor.CloudAnchorState cloudAnchorState) {
        Message msg = mEventHandler.obtainMessage(MessageType.RESOLVE_COMPLETED, cloudAnchorState);
        mEventHandler.sendMessage(msg);
    }

    public void onPlaneAvailable() {
        Message msg = mEventHandler.obtainMessage(MessageType.PLANE_AVAILABLE);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Undo last operation. This function is available for all operation
     *
     * @param keyName undo redo key
     */
    public void undo(String keyName) {
        nUndo(keyName);
    }

    /**
     * Redo last operation. This function is available for all operation
     *
     * @param keyName undo redo key
     */
    public void redo(String keyName) {
        nRedo(keyName);
    }

    /**
     * Initialize undo redo stack
     *
     * @param keyName undo redo key
     * @param checkRedo whether support redo (true) or not (false)
     */
    public void initUndoRedoSession(String keyName, boolean checkRedo) {
        nInitUndoRedoSession(keyName, checkRedo);
    }

    /**
     * Destory undo redo stack
     *
     * @param keyName undo redo key
     */
    public void destroyUndoRedoSession(String keyName) {
        nDestroyUndoRedoSession(keyName);
    }

    /**
     * Set visibility of the real world mesh
     *
     * @param visible show (true) or hide (false)
     */
    public void setVisiblityRealWorldMesh(boolean visible) {
        mRealWorldMeshVisibility = visible;
        nSetVisibilityRealWorldMesh(mRealWorldMeshVisibility);
    }

    /**
     * Set visibility of the position affordance
     *
     * @param visible show (true) or hide (false)
     */
    public void setVisibilityAffordance(boolean visible) {
        mAffordanceVisiblity = visible;
        nSetVisibilityAffordance(mAffordanceVisiblity);
    }

    /**
     * Get the shadow quality
     *
     * @return shadow quality
     */
    public int getShadow() {
        return mShadowQuality;
    }

    /**
     * Set the shadow quality
     *
     * @param shadowQuality shadow quality
     */
    public void setShadow(int shadowQuality) {
        mShadowQuality = shadowQuality;
        nSetShadow(mShadowQuality);
    }

    /**
     * Get visibility of the glow
     *
     * @return show (true) or hide (false)
     */
    public boolean isGlowEnabled() {
        return mGlowEnabled;
    }

    /**
     * Set visibility of the glow
     *
     * @param enabled show (true) or hide (false)
     */
    public void setGlowEffect(boolean enabled) {
        mGlowEnabled = enabled;
        nSetGlowEffect(enabled);
    }

    /**
     * Clamps val into [min, max]: clamp(9, 0, 7) is 7, and clamp(-2, 0, 7) is 0.
     */
    private int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    /**
     * Get visibility of the shadow on virutal plane
     *
     * @return show (true) or hide (false)
     */
    public boolean isEnableShadowOnVirtualPlane() {
        return mEnableShadowOnVirtualPlane;
    }

    /**
     * Set cast shadow of a game node
     * @param gameNodeID GameNode ID
     * @param castShadow cast shadow (true) or not cast shadow (false)
     */
    public void setCastShadow(String gameNodeID, boolean castShadow) {
        nSetCastShadow(gameNodeID, castShadow);
    }

    /**
     * Set visibility of the shadow on virutal plane
     *
     * @param enable show (true) or hide (false)
     * @param blurIntensity Shadow blur intensity, [0, 7]
     */
    public void setEnableShadowOnVirtualPlane(boolean enable, int blurIntensity) {
        mEnableShadowOnVirtualPlane = enable;
        blurIntensity = clamp(blurIntensity, 0, 7);
        nSetShadowOnVirtualPlane(mEnableShadowOnVirtualPlane, blurIntensity);
    }

    /**
     * Set visibility of the shadow on virutal plane
     *
     * @param enable show (true) or hide (false)
     */
    public void setEnableShadowOnVirtualPlane(boolean enable) {
        mEnableShadowOnVirtualPlane = enable;
        // Uses the maximum blur of 7.
        nSetShadowOnVirtualPlane(mEnableShadowOnVirtualPlane, 7);
    }

    /**
     * Get Shadow Blur Intensity on virutal plane
     *
     * @return Shadow Blur Intensity
     */
    public int getShadowBlurIntensity() {
        return nGetShadowBlurIntensity();
    }

    /**
     * Set exclusive selected GameNode Id
     *
     * @param activeGameNodeId active GameNode Id
     */
    public void setExclusiveSelectionGameNodeID(String activeGameNodeId) {
        nSetExclusiveSelectionGameNodeID(activeGameNodeId);
    }

    /**
     * Set continuous creation of anchors.
     *
     * @param value a value for continuous creation (true) or termination (false) of anchors
     */
    public void setContinousAffordance(boolean value) {
        mContinousAffordance = value;
    }

    /**
     * Get 'ContinousAffordance' value
     *
     * @return the current value
     */
    public boolean getContinousAffordance() {
        return mContinousAffordance;
    }

    /**
     * Get visibility of the real world mesh
     *
     * @return show (true) or hide (false)
     */
    public boolean getVisiblityRealWorldMesh() {
        return mRealWorldMeshVisibility;
    }

    /**
     * Get visibility of the position affordance
     *
     * @return show (true) or hide (false)
     */
    public boolean getVisiblityAffordance() {
        return mAffordanceVisiblity;
    }

    /**
     * Set real world ocllusion
     *
     * @param enable (true) or disable (false)
     */
    public void setRealWorldOcclusion(boolean enable) {
        mRealWorldOcclusion = enable;
        nSetRealWorldOcclusion(mRealWorldOcclusion);
    }

    /**
     * Get real world ocllusion
     *
     * @return (true) or disable (false)
     */
    public boolean getRealWorldOcclusion() {
        return mRealWorldOcclusion;
    }

    /**
     * Set visibility of the bounding box
     *
     * @param isOn show (true) or hide (false)
     */
    public void setActiveGameNodeBoundingBoxVisible(boolean isOn) {
        if (isOn) {
            nShowBoundingBox();
        } else {
            nHideBoundingBox();
        }
    }
    /**
     * Enable or disable BoundingBox Feature
     *
     * @param isOn - enabled (true) or disabled(false)
     *
     */
    public void enableBoundingBoxFeature(boolean isOn) {
            nEnableBoundingBoxFeature(isOn);
    }

    /**
     * Set Outline Values in native engine to display as individual or group.
     *
     * @param index - indicates individual(0) or group(1)
     * @param outlineWidth - outline width.
     */
    public void setOutlineValues(int index, float outlineWidth) {
        nSetOutlineValues(index, outlineWidth);
    }
    /**
     * Get visibility of the bounding box.
     *
     * @return isOn show (true) or hide (false)
     */
    public boolean isActiveGameNodeBoundingBoxVisible() {
        return nIsBoundingBoxVisible();
    }

    public MetaData getGameNode(String id) {
        return mVizARMetaData.mMetaDataMap.get(id);
    }


    /**
     * Get GameNode type
     *
     * @param gameNodeID gameNodeID
     * @return GameNode type
     */
    public int getGameNodeType(String gameNodeID) {
        // Unknown IDs return -1, the same value group nodes use.
        MetaData metaData = mVizARMetaData.mMetaDataMap.get(gameNodeID);
        if (metaData != null) return metaData.getGameNodeType();
        else return -1;
    }
    /**
     * Set the touch state.
     *
     * @param touchState touch state reported with the object selected info
     */
    public void setTouchState(int touchState) {
        Log.d(TAG, "state is " + touchState);
        mTouchState = touchState;
    }

    public void setDoodleGroupingState(boolean disableGrouping) {
        nSetDoodleGroupingState(disableGrouping);
    }

    /**
     *Interface definition for a callback to be invoked when a client process image from VizARProcessor.
     */
    public interface VizARProcessorListener {

        void onInfo(int event, int status, String msg);

        void onPictureTaken(int event, ByteBuffer data, int imageFormat);

        void onUndoRedoProcessed(int event, String keyName, int status);

        void onHostCompleted(int info);

        void onResolveCompleted(int info);

        void onPlaneAvailable();

        void onAmbientColorRequirementChanged(boolean isEnabled);
    }

    public interface VizARCoreListener {

        boolean onARCoreUpdate(int flag);

        boolean onGLRelease();
    }

    /**
     * It maps font type with appropriate typeface object
     */
    public interface TypefaceMapper {

        Typeface getTextTypeface(int fontType);
    }


    /**
     * Delivers native and cloud-anchor events to the listener on the looper chosen in the
     * constructor.
     */
    public class EventHandler extends Handler {
        private VizARProcessor mVizARProcessor;

        public EventHandler(VizARProcessor mp, Looper looper) {
            super(looper);
            mVizARProcessor = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            // A zero native context means native state is gone, so queued events are dropped.
            if (mVizARProcessor.mNativeContext == 0) {
                Log.w(TAG, "VizARProcessor went away with unhandled events");
                return;
            }

            // Events
            switch(msg.what) {
                // info
                case MessageType.INFO:
                    if (mVizARProcessorListener != null) {
                        // info 8: object selected
                        if (msg.arg1 == MessageType.OBJECT_SELECT)
                            msg.arg2 = mTouchState;
                        if (msg.obj != null)
                            mVizARProcessorListener.onInfo(msg.arg1, msg.arg2, (String) msg.obj);
                        else
                            mVizARProcessorListener.onInfo(msg.arg1, msg.arg2, "");
                        // When selection is allowed, info 8 marks the object selected. When it is
                        // not, any info message deselects.
                        if (msg.arg1 == MessageType.OBJECT_SELECT && mIsSelectionAllowed)
                            mObjectSelect = true;
                        else if (!mIsSelectionAllowed)
                            deSelect();
                    }
                    return;

                // picture taken / snapshot
                case MessageType.STILL_IMAGE:
                case MessageType.SNAP_IMAGE:
                    if (msg.obj != null && mVizARProcessor != null) {
                        try {
                            // The byte array is wrapped, not copied, and reported with image
                            // format 2.
                            mVizARProcessorListener.onPictureTaken(msg.what,
                                    ByteBuffer.wrap((byte[]) msg.obj), 2);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return;

                // cloud anchor host completed
                case MessageType.HOST_COMPLETED:
                    if (msg.obj != null && mVizARProcessorListener != null) {
                        Anchor.CloudAnchorState info = (Anchor.CloudAnchorState) msg.obj;
                        // The state's enum ordinal is passed, so it depends on the declaration
                        // order of CloudAnchorState.
                        mVizARProcessorListener.onHostCompleted(info.ordinal());
                    }
                    return;

                // cloud anchor resolve completed
                case MessageType.RESOLVE_COMPLETED:
                    if (msg.obj != null && mVizARProcessorListener != null) {
                        Anchor.CloudAnchorState info = (Anchor.CloudAnchorState) msg.obj;
                        mVizARProcessorListener.onResolveCompleted(info.ordinal());
                    }
                    return;

                // plane available
                case MessageType.PLANE_AVAILABLE:
                    if (mVizARProcessorListener != null) {
                        mVizARProcessorListener.onPlaneAvailable();
                    }
                    return;

                // undo / redo processed
                case MessageType.UNDO_LIST:
                    if (mVizARProcessorListener != null) {
                        // Events 16 and 17 are both undo/redo results: msg.obj is the stack key
                        // and arg1 the status.
                        mVizARProcessorListener.onUndoRedoProcessed(MessageType.UNDO_LIST, (String) msg.obj, msg.arg1);
                    }

                    return;
                case MessageType.REDO_LIST:
                    if (mVizARProcessorListener != null) {
                        mVizARProcessorListener.onUndoRedoProcessed(MessageType.REDO_LIST, (String) msg.obj, msg.arg1);
                    }

                    return;

                default:
                    Log.e(TAG, "Unknown message type " + msg.what);
                    return;
            }
        }
    };

    /**
     * Called from native with the weak reference given to nSetup. A null or cleared reference
     * drops the event.
     */
    private static void postEventFromNative(Object vizarprocessor_ref, int what, int arg1, int arg2, Object obj) {
        if (vizarprocessor_ref == null) {
            return;
        }

        VizARProcessor mp = (VizARProcessor)((WeakReference)vizarprocessor_ref).get();
        if (mp == null) {
            return;
        }

        if (mp.mEventHandler != null) {
            Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.mEventHandler.sendMessage(m);
        } else {
            Log.e(TAG, "mEventHandler is null");
        }
    }

    /**
     *
     * @return Version Name
     */
    public static String getVersionName() {
        // Kept equal to the version logged in initializeGL.
        return "2.0.45";
    }

    private native final void nSetup(Object vizarprocessor_this) throws IllegalStateException;
    public native void nAddObjectByTouch(int type, long metaDataHandle, float[] touchPosition ,boolean forceAdd);
    public native void nAddObjectByAnchor(int type, long metaDataHandle, float[] mat ,boolean forceAdd);
    private native void nAddARPlane(String planeID, FloatBuffer vertexBuffer, int vertexCount, ShortBuffer indicesBuffer, int indicesNum, float[] center, float[] extent, boolean isBlend, int type);
    private native void nUpdateARPlane(String planeID, FloatBuffer vertexBuffer, int vertexCount, ShortBuffer indicesBuffer, int indicesNum, float[] center, float[] extent, int type);
    private native void nSetAssetManger(Object mAssetManger);
    public native void nSelectGameNode(float x, float y);
    private native void nEditTextNode(float x, float y);
    public native void nTapGameNode(float x, float y);
    private native void nDragGameNode(String gameNodeID, float x, float y);
    private native void nDragActiveGameNode(int action, float x, float y);
    private native void nDragActiveGameNode3D(float x, float y, float z);
    private native void nDragActiveGameNodeText(int action, float x, float y, float left, float right, float zcoordinate);
    private  native void nDragActiveGameNodeAnchorMatrix(int action, float[] mat);

    private native void nInitialize();
    private native void nRelease();
    protected native void nInitializeGLEnv(long assetManager, long arcodeSession, long arcodeFrame);
    protected native void nInitializeGL();
    private native void nSetOutputSurface(Object outputSurface);
    private native void nSetRecordingSurface(Object recordSurface);
    private native void nSetCameraMode(int cameraMode);
    private native void nSetInputSurface(Object inputSurface);
    private native void nSetOrientationChanged(int orientation);
    protected native void nReleaseGL();
    private native void nStopPreview();
    private native void nSnapShot();
    private native void nSnapCapture();
    protected native void nSetCameraProjMatrix(float[] projMatrix);
    protected native void nSetCameraViewMatrix(float[] viewMatrix);
    protected native void nSetCameraUV(float[] uv);
    protected native void nDraw();
    public native void nReleaseGameNode(String gameNodeID);
    protected native void nRemoveGameNode(String id);
    public native void nUpdateGameNode(int dataType, int subModeType, long metaDataHandle);
    public native void nUpdateGLTF(long metaDataHandle);
    private native void nGroupingOn();
    private native void nCommitTouchEvent();
    private native void nDeselect();
    public  native int  nGetActiveGameNodeType();
    private native String nGetActiveGameNodeID();

    private native void nDeleteGameNode(String gameNodeID);
    private native void nDeleteSelectGameNode();
    private native void nDeleteActiveGameNode();
    private native void    nAddAnimation(String gameNodeID, int animationType);
    private native void    nAddAnimationWithOrientation(String gameNodeID, int animationType, int orientation);


    private native void nDeleteAllGameNodes();
    private native void nRotateGameNode(String gameNodeID, float radianAngle);
    private native void nScaleGameNode(String gameNodeID, float scaleVal);
    private native void nSetGameNodeUserScale(String gameNodeID, float scaleVal);
    private native float[] nGetUserTransformMatrix(String gameNodeID);
    private native void nTransformGameNode(String gameNodeID, float[] mat4x4Val);
    private native void nTransformGameNodeByAnchor(String gameNodeID, float[] mat4x4Val, int type);
    private native void nTransformGameNodeList(Object gameNodeID, Object transform);

    private native void nUndo(String keyName);
    private native void nRedo(String keyName);
    private native void nInitUndoRedoSession(String keyName, boolean checkRedo);
    private native void nDestroyUndoRedoSession(String keyName);
    private native void nSaveUndoRedoStack(String dataPath);
    private native void nRestoreUndoRedoStack(String dataPath);
    private native void nClearUndoRedoStack();
    private native void nUndoAll(String keyName);
    private native void nHideBoundingBox();
    private native void nShowBoundingBox();
    private native boolean nIsBoundingBoxVisible();
    private native void nHideAllGameNodes();
    private native void nShowAllGameNodes();
    public  native void nHideGameNode(String gameNodeID);
    public  native void nShowGameNode(String gameNodeID);
    private native void nSetVisibilityRealWorldMesh(boolean visible);
    private native void nSetVisibilityAffordance(boolean visible);
    private native void nSetShadowOnVirtualPlane(boolean enable, int blurIntensity);
    private native void nSetCastShadow(String gameNodeID, boolean castShadow);
    private native int  nGetShadowBlurIntensity();
    private native void nSetShadow(int option);
    private native void nSetGlowEffect(boolean enable);
    private native void nSetRealWorldOcclusion(boolean occlusion);
    private native void nSetAnchorTypeForActiveGameNode(int anchorType, float x, float y);
    private native void nSetAnchorPointForActiveGameNode(String planeID, float[] translateCorrection, float[] rotationAngle, float[] scale);
    private native void nUpdateAnchorMatrix(String planeID, float[] mat);
    private native void nSetExclusiveSelectionGameNodeID(String activeGameNodeId);
    private native void nAddGameNode(long metaDataHandle);
    private native void nEnableBoundingBoxFeature(boolean isOn);
    private native void nSetOutlineValues(int index, float outlineWidth);
    private native void nDeleteAutoFillingGameNode(String doodleGameNodeID, String fillGameNodeID);
    private native void nRegisterMetaDataCallback(Object metaDataCB);
    protected native void nSetDirLightEstimation(float[] lightDirection, float[] lightColor);
    public native void nSetHitTestModelMatrix(float[] castMat);
    protected native int nGetARCoreBackgroundTextureID();
    private native void nSetCameraViewMatrixFace(float[] mat);
    private native void nSetCameraProjMatrixFace(float[] mat);
    private native void nSetDoodleGroupingState(boolean enable);
    private native void nOnDoodling(long metaDataHandle, int action, float[] mainPoint, boolean enableDoodlePhysics);
    protected native boolean nGetFrameFacingStatus();
}
