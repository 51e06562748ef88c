/*
 * Runs a dedicated GL thread that makes a VizARProcessor draw, either in a tight loop or once per
 * Choreographer vsync, and turns ARCore frame data into the camera matrices, plane meshes and
 * anchors that the processor consumes. Callers pass per-frame ARCore state through processARCore,
 * processPlanes and localization, which update the shared projection and view matrices, the plane
 * buffers and the first-plane notification. onDraw then hands the frame to the processor.
 * getPlaneAnchorPoint and getAnchorRoot convert between screen points and world poses using the
 * same matrices and the surface size set by initialize. release sets flags that end the draw loop,
 * after which run releases GL on this same thread.
 */
package com.samsung.android.arscene.vizar;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.SessionPausedException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance owns one GL context lifetime: GL is initialised at the start of run and released
 * at its end, so every native draw call happens on this thread.
 */
class VizARRendererThread extends Thread implements Choreographer.FrameCallback {
    private static final String TAG = "VizARRendererThread";

    public static final long SPATIAL_ID = -1;

    /**
     * Most recent anchor created by getPlaneAnchorPoint or a tap hit; the previous one is detached
     * before getPlaneAnchorPoint replaces it.
     */
    private Anchor mCameraAnchor = null;
    private Plane mTrackingPlane = null;
    private Pose mTrackingPose = null;
    private Camera mCamera = null;
    private Context mContext = null;
    /**
     * Handler on this thread's Looper, created only in Choreographer mode; a message to it quits
     * the loop, and quitSafely clears it so the quit is sent once.
     */
    private volatile Handler signal;
    private boolean mInitialized = false;
    private final VizAREnvironment mVizAREnvironment;

    private final boolean mARCoreMode;
    private VizARProcessor mVizARProcessor;

    private MotionEvent mEvent = null;

    /**
     * Running total of point cloud ids seen by localization, compared with POINT_CLOUD_COUNT and
     * reset once localization becomes stable.
     */
    private int mPointCloudIdsCount = 0;
    private boolean mLocalizationStable = false;
    /**
     * Stays true until localization has fired onPlaneAvailable; while true, getPlaneAnchorPoint
     * intersects taps with a default floor plane.
     */
    private boolean mFirstFrame = true;

    private static final int POINT_CLOUD_COUNT = 2000;

    /**
     * Zero means "not fetched yet"; onDraw keeps asking the processor until it returns a non-zero
     * id.
     */
    private int mBackgroundTextureID;

    private VizARProcessor.VizARCoreListener mVizARCoreListener;

    // AR Core
    private float[] mProjMatrix = new float[16];
    /**
     * Starts as identity and is overwritten in place by ARCore or replaced by a copy of the
     * caller's view matrix in processARCore.
     */
    private float[] mViewMatrix = new float[16];
    private float[] mAnchorMatrix = new float[16];

    private FloatBuffer quadCoords;
    private FloatBuffer quadTexCoords;
    /**
     * Corners of a full-screen quad in normalized device coordinates, two floats per corner, used
     * as the input of ARCore's UV transform.
     */
    private static final float[] QUAD_COORDS = new float[]{
            -1.0f, -1.0f, +1.0f, -1.0f, -1.0f, +1.0f, +1.0f, +1.0f,
    };

    /**
     * Maps each ARCore plane to the game node name it was added under, so later frames update or
     * remove the same node.
     */
    private final Map<Plane, String> planeGameNodeIDMap = new HashMap<>();

    // Each float takes 4 bytes.
    private static final int BYTES_PER_FLOAT = 4;
    // Each short takes 2 bytes.
    private static final int BYTES_PER_SHORT = 2;

    // Initial size of the buffers. These are grown in updatePlaneParameters if needed.
    private static final int INITIAL_BUFFER_BOUNDARY_VERTS = 64;
    /**
     * 4 bytes × 64 boundary vertices × 2 mesh vertices × 3 floats = 1536 bytes, which is 384
     * floats of capacity.
     */
    private static final int INITIAL_VERTEX_BUFFER_SIZE_BYTES =
            BYTES_PER_FLOAT * VizARRendererThread.INITIAL_BUFFER_BOUNDARY_VERTS
                    * VizARRendererThread.VERTS_PER_BOUNDARY_VERT * VizARRendererThread.PLANE_COORDS_PER_VERTEX;

    /**
     * Given in bytes, so the short view has a capacity of 576 indices.
     */
    private static final int INITIAL_INDEX_BUFFER_SIZE_BYTES = 1152;

    private FloatBuffer vertexBuffer =
            ByteBuffer.allocateDirect(VizARRendererThread.INITIAL_VERTEX_BUFFER_SIZE_BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
    private ShortBuffer indexBuffer =
            ByteBuffer.allocateDirect(VizARRendererThread.INITIAL_INDEX_BUFFER_SIZE_BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer();

    /**
     * Suffix for new plane names, giving AR_PLANE0, AR_PLANE1 and so on in order of first
     * sighting.
     */
    private int mPlaneCounter = 0;
    private String mPlaneBaseName = "AR_PLANE";

    private static final int FLOAT_SIZE = 4;
    private static final int COORDS_PER_VERTEX = 2;
    private static final int TEXCOORDS_PER_VERTEX = 2;
    private static final int PLANE_COORDS_PER_VERTEX = 3; // x, y, alpha

    /**
     * Threshold for treating a homogeneous w as zero before dividing by it.
     */
    private static final float EPSILON = 0.0001f;
    public static final float[] IDENTITY_MATRIX = {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };

    private static final int VERTS_PER_BOUNDARY_VERT = 2;
    private static final int INDICES_PER_BOUNDARY_VERT = 3;

    /**
     * Width of the fade band inset from each plane edge; updatePlaneParameters shrinks the inner
     * ring by twice this value.
     */
    private static final float FADE_RADIUS_M = 0.25f;
    private boolean mRelease = true;

    public boolean mDoodleFillEnabled = false;

    /**
     * Static, so every instance shares this last plane model matrix.
     */
    private static final float[] planeModelMatrix = new float[16];
    private boolean mARCoreTracking = false;

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private boolean mPreviewNotiCallback = false;
    /**
     * Stop flag for the frame-pacing loop; atomic because release may set it from another thread
     * while run polls it.
     */
    private AtomicBoolean mStop = new AtomicBoolean(false);
    private final boolean mUseFramePacing;

    /**
     * Static time of the last throttled draw, shared by all instances and reset by each
     * constructor.
     */
    static long mPrevFrameTimeNanos = 0;

    /**
     * Only sets up buffers and state; no GL call happens here, since GL is initialised later in
     * run on the new thread.
     */
    VizARRendererThread(Context context, VizAREnvironment vizAREnvironment, VizARProcessor vizARProcessor, VizARProcessor.VizARCoreListener vizARCoreListener, boolean arcoreMode) {
        mVizARProcessor = vizARProcessor;
        mContext = context;
        mVizAREnvironment = vizAREnvironment;
        mRelease = false;
        mARCoreMode = arcoreMode;
        mBackgroundTextureID = 0;
        mPrevFrameTimeNanos=0;
        mVizARCoreListener = vizARCoreListener;

        // Direct native-order buffers are needed because ARCore's transformCoordinates2d reads and
        // writes them directly.
        ByteBuffer bbVertices = ByteBuffer.allocateDirect(QUAD_COORDS.length * FLOAT_SIZE);
        bbVertices.order(ByteOrder.nativeOrder());
        quadCoords = bbVertices.asFloatBuffer();
        quadCoords.put(QUAD_COORDS);
        quadCoords.position(0);

        // Same size as the corner quad (8 floats); filled with texture coordinates by
        // processARCore when the display geometry changes.
        ByteBuffer bbTexCoordsTransformed =
                ByteBuffer.allocateDirect(FLOAT_SIZE * QUAD_COORDS.length);
        bbTexCoordsTransformed.order(ByteOrder.nativeOrder());
        quadTexCoords = bbTexCoordsTransformed.asFloatBuffer();

        Arrays.fill( mProjMatrix, 0 );
        Arrays.fill( mViewMatrix, 0 );

        // Indices 0, 5, 10 and 15 are the diagonal, so both matrices start as identity until real
        // camera data arrives.
        mProjMatrix[0] = 1.0f;
        mProjMatrix[1*4+1] = 1.0f;
        mProjMatrix[2*4+2] = 1.0f;
        mProjMatrix[3*4+3] = 1.0f;

        mViewMatrix[0] = 1.0f;
        mViewMatrix[1*4+1] = 1.0f;
        mViewMatrix[2*4+2] = 1.0f;
        mViewMatrix[3*4+3] = 1.0f;

        // Fixed for the thread's lifetime; it decides which branch of run is used and whether
        // release sets mStop.
        mUseFramePacing = mVizARProcessor.nGetFrameFacingStatus();
        Log.i(TAG, "FramePacing : " + (mUseFramePacing == true ? "true" : "false"));
    }

    @Override
    public void run(){
        Log.i(TAG, "RendererThread run +++");

        if (mUseFramePacing) { // VizARRenderThread FramePacing
            // mStop starts false per instance; a release() made before this point is kept.
            if(mVizAREnvironment != null)
                mVizARProcessor.initializeGL( mVizAREnvironment.getEGLDisplay(), mVizAREnvironment.getEGLContext(), mVizAREnvironment.getEGLConfig());
            else
                mVizARProcessor.initializeGL();

            mInitialized = true;

            // Draws back to back with no vsync wait until release sets mStop.
            while (!mStop.get()) {
                onDraw();
            }

            // The listener is told before the native GL release, so it can still clean up its own
            // GL resources on this thread.
            if(mVizARCoreListener != null)
                mVizARCoreListener.onGLRelease();

            Log.i(TAG, "releaseGL");
            mVizARProcessor.nReleaseGL();
            mVizARProcessor = null;
            mVizARCoreListener = null;
        }
        else { // Choreographer FramePacing
            if(mVizAREnvironment != null)
                mVizARProcessor.initializeGL( mVizAREnvironment.getEGLDisplay(), mVizAREnvironment.getEGLContext(), mVizAREnvironment.getEGLConfig());
            else
                mVizARProcessor.initializeGL();

            mInitialized = true;

            // The Looper must exist before the Handler is created so the Handler binds to this
            // thread; loop() then blocks until the Handler quits it.
            Looper.prepare();
            signal = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Looper.myLooper().quitSafely();
                }
            };
            // Choreographer.getInstance() returns this thread's instance, so doFrame runs on the
            // renderer thread at every vsync.
            Choreographer.getInstance().postFrameCallback(this);
            Looper.loop();
            // Drops any callback that was posted but had not run when the loop quit.
            Choreographer.getInstance().removeFrameCallback(this);

            if(mVizARCoreListener != null)
                mVizARCoreListener.onGLRelease();

            Log.i(TAG, "releaseGL");
            mVizARProcessor.nReleaseGL();
            mVizARProcessor = null;
            mVizARCoreListener = null;
        }

        Log.i(TAG, "RendererThread run ---");
    }

    /**
     * Sends one empty message to the Handler, which quits this thread's Looper after pending
     * messages are handled; it returns true in every case.
     */
    private boolean quitSafely(){
        if(signal != null) {
            signal.sendEmptyMessage(0);
            signal = null;
        }
        return true;
    }

    private void onFinish(){
        boolean returnedFromQuitSafely = quitSafely();
        Log.i(TAG, "onFinish ("+returnedFromQuitSafely+")");
    }

    /**
     * Stores the surface size used by getPlaneAnchorPoint and getAnchorRoot to map between pixels
     * and normalized device coordinates.
     */
    public void initialize(int width, int height){
        Log.i(TAG, "initialize sufrace : " + width + " x " + height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // After release, the callback is not posted again; onFinish quits the Looper so run moves
        // on to GL release.
        if(mRelease){
            onFinish();
            return;
        }else {
            // Reposts before drawing so the next vsync is still requested even when this frame
            // skips its draw.
            Choreographer.getInstance().postFrameCallback(this);

            if(mARCoreMode) {
                onDraw();
            }else {
                // Outside ARCore mode, draws only when at least 32.5 ms have passed since the last
                // draw; at 60 Hz vsync a callback 16.7 ms later is skipped and one 33.3 ms later
                // draws, giving about 30 draws per second.
                if(frameTimeNanos - mPrevFrameTimeNanos >= 32500000L){
                    mPrevFrameTimeNanos = frameTimeNanos;
                    onDraw();
                }
            }
        }
    }

    private void onDraw(){
        if(mARCoreMode) {
            // The texture id is fetched lazily because the processor may only provide it after GL
            // setup; a zero result is retried on the next frame.
            if (mBackgroundTextureID == 0) {
                mBackgroundTextureID = mVizARProcessor.nGetARCoreBackgroundTextureID();
                Log.i(TAG, "BackgroundTexture id : " + mBackgroundTextureID);
            }

            if (mBackgroundTextureID != 0 && mVizARCoreListener != null) {
                // The listener updates ARCore with the camera texture and returns whether this
                // frame should be drawn; a false result skips nDraw.
                if (mVizARCoreListener.onARCoreUpdate(mBackgroundTextureID)) {
                    mVizARProcessor.nDraw();
                    if(mVizARProcessor.getProcessorListener() != null && mPreviewNotiCallback) {

                        mVizARProcessor.getProcessorListener().onInfo(
                                48, 1, "");
                    }
                }
            }
        }else{
            // non-arcore mode : make dummy camera proj/view

            float[] viewMatrix = new float[16];
            float[] projectionMatrix = new float[16];
            Matrix.setIdentityM(viewMatrix, 0);
            // Fixed camera 0.26 units behind the origin on the z axis, looking at the origin with
            // y up, since there is no ARCore pose in this mode.
            Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, -0.26f, 0.0f, 0f, 0f, 0f, 1f, 0f);
            Matrix.frustumM(projectionMatrix, 0, -0.069f, 0.069f, -0.031f, 0.031f, 0.1f, 10000.0f);

            // Copies are passed so the native side never sees later changes to these local arrays.
            mVizARProcessor.nSetCameraViewMatrix(Arrays.copyOf(viewMatrix, 16));
            mVizARProcessor.nSetCameraProjMatrix(Arrays.copyOf( projectionMatrix, 16));
            mVizARProcessor.nDraw();
            if(mVizARProcessor.getProcessorListener() != null && mPreviewNotiCallback) {

                mVizARProcessor.getProcessorListener().onInfo(
                        48, 1, "");
            }
            // Spatial game nodes stay hidden in this mode because there is no tracked world to
            // place them in.
            mVizARProcessor.setVisibilityOfSpaceGameNodes(false);

        }
    }

    public void addGroundPlane() {


        // Column-major transform whose last column puts the plane one unit below the origin.
        float [] groundPose = new float[] {
                1.0f, 0.0f,   0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, -1f, 0.0f, 1.0f
        };

        // Four corners of a 4 × 4 square as x, z pairs, which updatePlaneParameters reads as four
        // boundary vertices.
        FloatBuffer fb = FloatBuffer.allocate(2 * 4);
        fb.put(2.0f);
        fb.put(2.0f);
        fb.put(-2.0f);
        fb.put(2.0f);
        fb.put(-2.0f);
        fb.put(-2.0f);
        fb.put(2.0f);
        fb.put(-2.0f);
        fb.rewind();

        // Extents of 2 give an inner ring scale of (2 − 0.5) / 2 = 0.75, so the opaque inner
        // square spans ±1.5 and fades out to ±2.
        updatePlaneParameters(IDENTITY_MATRIX, 2, 2, fb);
        float[] normalVec = new float[] {0, 1.0f, 0};

        mVizARProcessor.addARPlane("GroundPlane", vertexBuffer, indexBuffer, groundPose, normalVec);

    }

    public boolean processARCore(Session session, Frame frame, float[] viewMatrix) {


        // Missing session or frame reports no update, the same result as a failure.
        if(session == null || frame == null) return false;

        try {

            // UVs only change when the display rotates or resizes, so the transform is skipped on
            // other frames.
            if (frame.hasDisplayGeometryChanged()) {
                frame.transformCoordinates2d(
                        Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                        quadCoords,
                        Coordinates2d.TEXTURE_NORMALIZED,
                        quadTexCoords);

                quadTexCoords.position(0);

                float[] texMatrix = new float[8];

                // Reads the 8 transformed texture coordinates, one u, v pair per quad corner in
                // QUAD_COORDS order.
                quadTexCoords.get(texMatrix);

                mVizARProcessor.nSetCameraUV(texMatrix);
            }

            mCamera = frame.getCamera();

            // When tracking is lost, nodes are hidden first, but the last projection and view are
            // still passed on below.
            if (mCamera.getTrackingState() != TrackingState.TRACKING) {
                mARCoreTracking=false;
                mVizARProcessor.setTrackingState(false);
                mVizARProcessor.setVisibilityOfSpaceGameNodes(false);
            }

            // Near plane 0.1 and far plane 100 in ARCore's world units.
            mCamera.getProjectionMatrix(mProjMatrix, 0, 0.1f, 100.0f);

            // A caller-supplied view matrix replaces the camera's own; the copy makes mViewMatrix
            // a new array, not the caller's.
            if (viewMatrix == null) {
                mCamera.getViewMatrix(mViewMatrix, 0);
            } else
                mViewMatrix = Arrays.copyOf(viewMatrix, viewMatrix.length);

            mVizARProcessor.nSetCameraProjMatrix(mProjMatrix);
            mVizARProcessor.setProjMatrix(mProjMatrix);
            mVizARProcessor.nSetCameraViewMatrix(mViewMatrix);

            // Tracking state is checked again after the matrices are set, so nodes become visible
            // only once valid matrices are in place.
            if(mCamera.getTrackingState() == TrackingState.TRACKING) {
                mARCoreTracking=true;
                mVizARProcessor.setTrackingState(true);
                mVizARProcessor.setVisibilityOfSpaceGameNodes(true);
            }

            // For this one package name, onPlaneAvailable is sent on every successful frame
            // instead of waiting for localization.
            if (mContext.getPackageName().compareTo("com.samsung.android.arscene.ats") == 0) {
                mVizARProcessor.onPlaneAvailable();

            }

        }catch (SessionPausedException e){
            return false; // occurred at session pause
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean isARCoreTrackingState(){
        return mARCoreTracking;
    }

    public boolean isARCoreMode(){
        return mARCoreMode;
    }

    public boolean isInitialized() { return mInitialized; }

    /**
     * Counts feature points over frames and fires onPlaneAvailable once, on the first tracking
     * frame after enough points have been seen.
     */
    public void localization(Camera camera, Frame frame) {
        PointCloud pointCloud = frame.acquirePointCloud();
        IntBuffer pointCloudId = pointCloud.getIds();
        int cnt = pointCloudId.limit();
        int[] pointCloudIdArr = new int[cnt];
        pointCloudId.get(pointCloudIdArr);
        pointCloud.close();

        // With 800 ids per frame the total reaches 800, 1600 and then 2400, so stability is set on
        // the third frame because 2400 > 2000.
        mPointCloudIdsCount += cnt;

        if (!mLocalizationStable) {
            if(mPointCloudIdsCount > POINT_CLOUD_COUNT) {
                mLocalizationStable = true;
                mPointCloudIdsCount = 0;
            }
        }

        // mFirstFrame makes this fire at most once per thread; later frames only keep counting.
        if(mFirstFrame && camera.getTrackingState() == TrackingState.TRACKING &&
                mLocalizationStable){
            mVizARProcessor.onPlaneAvailable();
            mFirstFrame = false;
        }
    }

    public void setPreviewNotiCallback(boolean enable){
        mPreviewNotiCallback = enable;
    }

    /**
     * Adds, updates or removes one processor plane node per ARCore plane, keyed by the plane
     * object; only planes in the passed collection are looked at, so a plane missing from it keeps
     * its node.
     */
    public void processPlanes(Collection<Plane> planes, Pose cameraPose, float[] view) {
        Log.i(TAG, "processPlanes plane");
        for (Plane plane : planes) {
            Log.i(TAG, "found a plane " + planes.size() );

            // check that the plane is usable
            if(plane.getTrackingState() == TrackingState.TRACKING && plane.getSubsumedBy() == null){
                // try to get the game node
                float [] modelMatrix = new float[16];
                // The center pose as a column-major matrix is the node's model matrix, and the
                // boundary polygon is given in that pose's local x, z plane.
                plane.getCenterPose().toMatrix(modelMatrix, 0);

                float[] normalVec = new float[3];
                // Axis 1 is the pose's local y axis, used as the plane normal.
                plane.getCenterPose().getTransformedAxis(1, 1.0f, normalVec, 0);

                String planeID = planeGameNodeIDMap.get(plane);

                FloatBuffer polygonList = plane.getPolygon();
                // A tracked plane with no polygon is skipped this frame without being added or
                // removed.
                if(polygonList == null) continue;

                updatePlaneParameters(modelMatrix, plane.getExtentX(), plane.getExtentZ(), plane.getPolygon());

                // First sighting creates a new name and node; later frames reuse the stored name
                // and only update the mesh and pose.
                if (planeID == null) {
                    String planeName = mPlaneBaseName + mPlaneCounter++;
                    planeGameNodeIDMap.put(plane, planeName);
                    mVizARProcessor.addARPlane(planeName, vertexBuffer, indexBuffer, modelMatrix, normalVec);
                }
                else
                    mVizARProcessor.updateARPlane(planeID, vertexBuffer, indexBuffer, modelMatrix, normalVec);

            }
            else
            {
                Log.i(TAG, "removing Plane 1");
                // Planes that stopped tracking or were merged into another plane lose their node
                // and map entry.
                String nodeID = planeGameNodeIDMap.get(plane);
                Log.i(TAG, "removing Plane 2 " + nodeID );
                if(nodeID != null) {
                    Log.i(TAG, "removing Plane 3" + nodeID );
                    mVizARProcessor.nRemoveGameNode(nodeID);
                    planeGameNodeIDMap.remove(plane);
                }
            }

        }
    }

    /**
     * Builds a ring mesh from a boundary polygon: each boundary point yields an outer vertex with
     * alpha 0 and an inset inner vertex with alpha 1, plus an index list of 3 entries per boundary
     * point. The results go into the shared vertexBuffer and indexBuffer fields, which are
     * refilled on every call.
     */
    private void updatePlaneParameters(float[] planeMatrix, float lengthX, float lengthZ, FloatBuffer boundary) {
        System.arraycopy(planeMatrix, 0, planeModelMatrix, 0, 16);
        // Without a boundary, both buffers are set to hold nothing.
        if (boundary == null) {
            vertexBuffer.limit(0);
            indexBuffer.limit(0);
            return;
        }

        // Copy the boundary polygon into the vertex buffer (x, z, alpha) and build the
        // index list, growing both buffers when they are too small.
        boundary.rewind();
        // The boundary holds x, z pairs, so 8 floats give 4 boundary vertices, 8 mesh vertices (24
        // floats) and 12 indices.
        int boundaryVertices = boundary.limit() / 2;
        int indexCount = boundaryVertices * VizARRendererThread.INDICES_PER_BOUNDARY_VERT;
        int vertexCount = boundaryVertices * VizARRendererThread.VERTS_PER_BOUNDARY_VERT;

        // Capacity doubles until it fits; 100 boundary vertices need 600 floats, so 384 grows to
        // 768. The field then points at the new buffer, which callers get after this returns.
        if (vertexBuffer.capacity() < vertexCount * VizARRendererThread.PLANE_COORDS_PER_VERTEX) {
            int size = vertexBuffer.capacity();
            while (size < vertexCount * VizARRendererThread.PLANE_COORDS_PER_VERTEX) {
                size *= 2;
            }
            vertexBuffer =
                    ByteBuffer.allocateDirect(BYTES_PER_FLOAT * size)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer();
        }
        vertexBuffer.rewind();
        vertexBuffer.limit(vertexCount * VizARRendererThread.PLANE_COORDS_PER_VERTEX);

        if (indexBuffer.capacity() < indexCount) {
            int size = indexBuffer.capacity();
            while (size < indexCount) {
                size *= 2;
            }
            indexBuffer =
                    ByteBuffer.allocateDirect(BYTES_PER_SHORT * size)
                            .order(ByteOrder.nativeOrder())
                            .asShortBuffer();
        }
        indexBuffer.rewind();
        indexBuffer.limit(indexCount);

        // Scales the inner ring toward the plane center to leave a FADE_RADIUS_M border on each
        // side; extents of 0.5 or less give 0, collapsing the inner ring to the center.
        float xScale = Math.max((lengthX - 2 * FADE_RADIUS_M) / lengthX, 0.0f);
        float zScale = Math.max((lengthZ - 2 * FADE_RADIUS_M) / lengthZ, 0.0f);

        // Mesh vertex 2i is the outer copy of boundary point i and 2i + 1 is its inset inner copy.
        while (boundary.hasRemaining()) {
            float x = boundary.get();
            float z = boundary.get();
            vertexBuffer.put(x);
            vertexBuffer.put(z);
            vertexBuffer.put(0.0f);    // alpha
            vertexBuffer.put(x * xScale);
            vertexBuffer.put(z * zScale);
            vertexBuffer.put(1.0f);    // alpha
        }

        // step 1, perimeter
        indexBuffer.put((short) ((boundaryVertices - 1) * 2));
        // For 4 boundary points the perimeter part emits 6, 0, 1, 2, 3, 4, 5, 6, 7, 1, alternating
        // outer and inner vertices around the ring and closing on the start.
        for (int i = 0; i < boundaryVertices; ++i) {
            indexBuffer.put((short) (i * 2));
            indexBuffer.put((short) (i * 2 + 1));
        }
        indexBuffer.put((short) 1);

        // step 2, interior
        for (int i = 1; i < boundaryVertices / 2; ++i) {
            // Zigzags across opposite inner vertices; for 4 points this adds 5, 3, giving 12
            // indices, and for any count the total equals indexCount exactly, with the odd case
            // adding one middle vertex.
            indexBuffer.put((short) ((boundaryVertices - 1 - i) * 2 + 1));
            indexBuffer.put((short) (i * 2 + 1));
        }
        if (boundaryVertices % 2 != 0) {
            indexBuffer.put((short) ((boundaryVertices / 2) * 2 + 1));
        }
    }

    /**
     * Can be called from another thread; it only sets flags, and the renderer thread does the GL
     * release when it next checks them.
     */
    void release(){
        if (mUseFramePacing) {
            mStop.set(true);
        }

        mRelease = true;
        mInitialized = false;
    }

    /**
     * Turns the stored tap into an anchor on the first hit that lies inside a tracked plane's
     * polygon; if nothing is hit, mEvent is kept and tried again on a later call.
     */
    private void handleSingleTaps(Frame frame, Camera camera) {
        Log.i(TAG, "handleSingleTaps " );
        if(mEvent != null) {
            // The copy swaps the event's x and y, the same convention getPlaneAnchorPoint uses for
            // screen points.
            MotionEvent event = MotionEvent.obtain(mEvent.getDownTime(), mEvent.getEventTime(), mEvent.getAction(),
                    mEvent.getY(), mEvent.getX(), mEvent.getMetaState());

            if (event!= null && camera.getTrackingState() == TrackingState.TRACKING) {
                List<HitResult> hitResult = frame.hitTest(event);
                for (HitResult hit : hitResult) {
                    Trackable trackable = hit.getTrackable();

                    if (trackable instanceof Plane) {
                        Plane plane = (Plane) trackable;
                        if (plane.isPoseInPolygon(hit.getHitPose())) {
                            mTrackingPlane = plane;
                            mCameraAnchor = hit.createAnchor();

                            // Only a successful anchor clears the pending tap; a null anchor lets
                            // later hits in the list be tried.
                            if(mCameraAnchor != null) {
                                Log.i(TAG, "HostAnchor :" + mCameraAnchor);
                                mEvent = null;
                                return;
                            }
                            Log.i(TAG, "HostAnchor is null");
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the tap for handleSingleTaps; it replaces any tap still waiting.
     */
    public void setHostTapEvent(MotionEvent event){
        Log.i(TAG, "setHostTapEvent : " + event);
        mEvent = event;
    }

    /**
     * Casts a ray from the screen point into the world, intersects it with a horizontal target
     * plane (or stops 3 units out), and places a new anchor there turned about the vertical axis
     * to face the camera. It returns mAnchorMatrix, which is overwritten by the next call.
     */
    public float[] getPlaneAnchorPoint(Session session, PointF p){
        float[] invertedProjectionViewMatrix = new float[16];
        float[] projectionViewMatrix = new float[16];

        // p.y maps across the width and p.x across the height; with width 1080, p.y = 540 gives an
        // NDC x of 0.
        float normalizedTapX1 = (2.0f * p.y / (float)mSurfaceWidth - 1.0f);
        float normalizedTapY1 = 2.0f * p.x / (float)mSurfaceHeight - 1.0f;
        // Depths 0.1 and 0.9 in NDC give two points on the same ray, so their difference is its
        // direction.
        float normalizedTapZ = 0.1f;
        float[] nearHomogeneousCoord1 = new float[]{normalizedTapX1, normalizedTapY1, normalizedTapZ, 1.0f};

        float normalizedTapX2 = (2 * p.y / (float)mSurfaceWidth - 1.0f);
        float normalizedTapY2 = 2.0f * p.x / (float)mSurfaceHeight - 1.0f;
        normalizedTapZ = 0.9f;
        float[] farHomogeneousCoord = new float[]{normalizedTapX2, normalizedTapY2, normalizedTapZ, 1.0f};

        // Set up our packet for unprojecting.
        Matrix.multiplyMM(projectionViewMatrix, 0, mProjMatrix, 0, mViewMatrix, 0);
        // The inverse of projection × view takes NDC points back to world space.
        Matrix.invertM(invertedProjectionViewMatrix, 0, projectionViewMatrix, 0);

        // Unproject our two points
        float[] nearPlanePointWorldSpace1 = new float[4];
        float[] farPlanePointWorldSpace = new float[4];
        Matrix.multiplyMV(nearPlanePointWorldSpace1, 0, invertedProjectionViewMatrix, 0, nearHomogeneousCoord1, 0);
        if(nearPlanePointWorldSpace1[3] <= EPSILON && nearPlanePointWorldSpace1[3] >= -EPSILON) /* To avoid divide by zero for degenerate vectors. */
            nearPlanePointWorldSpace1[3] = 1.0f;
        Matrix.multiplyMV(farPlanePointWorldSpace, 0, invertedProjectionViewMatrix, 0, farHomogeneousCoord, 0);
        if(farPlanePointWorldSpace[3] <= EPSILON && farPlanePointWorldSpace[3] >= -EPSILON) /* To avoid divide by zero for degenerate vectors. */
            farPlanePointWorldSpace[3] = 1.0f;

        // Divide by w to get the near and far points in world space.
        float[] nearP = new float[]{nearPlanePointWorldSpace1[0] / nearPlanePointWorldSpace1[3],
                nearPlanePointWorldSpace1[1] / nearPlanePointWorldSpace1[3],
                nearPlanePointWorldSpace1[2] / nearPlanePointWorldSpace1[3]};
        float[] farP = new float[]{farPlanePointWorldSpace[0] / farPlanePointWorldSpace[3],
                farPlanePointWorldSpace[1] / farPlanePointWorldSpace[3],
                farPlanePointWorldSpace[2] / farPlanePointWorldSpace[3]};

        // Direction from the near point to the far point, normalized below to unit length so t
        // measures distance along the ray.
        float[] nearPlaneFarPlaneVector = new float[]{-nearP[0] + farP[0],
                -nearP[1] + farP[1],
                -nearP[2] + farP[2]};

        float mag = (float)Math.sqrt(nearPlaneFarPlaneVector[0]*nearPlaneFarPlaneVector[0] +
                nearPlaneFarPlaneVector[1]*nearPlaneFarPlaneVector[1] +
                nearPlaneFarPlaneVector[2]*nearPlaneFarPlaneVector[2]);

        float[] nearPlaneFarPlaneVectorNormalized = new float[]{nearPlaneFarPlaneVector[0]/mag,
                nearPlaneFarPlaneVector[1]/mag,
                nearPlaneFarPlaneVector[2]/mag};

        Pose targetPlane;

        // Until localization has fired, taps are intersected with a level plane 0.5 units below
        // the world origin.
        if (mFirstFrame || mTrackingPose == null) {
            targetPlane = Pose.makeTranslation(0.0f, -0.5f, 0.0f);
        } else {
            targetPlane = mTrackingPose;
        }

        float[] planeNormalVector = new float[3];
        targetPlane.getTransformedAxis(1, 1.0f, planeNormalVector, 0);

        float[] planePoint = new float[]{targetPlane.tx(), targetPlane.ty(), targetPlane.tz()};

        float dot5 = dot3Product(planeNormalVector, nearP);
        float dot6 = dot3Product(planeNormalVector, planePoint);
        float dot7 = dot3Product(planeNormalVector, nearPlaneFarPlaneVectorNormalized);

        // Ray-plane intersection: the ray near + t·d meets the plane where n·(near + t·d) = n·P.
        // With near at the origin, d pointing straight down and P = (0, −0.5, 0), t = (−0.5 − 0) /
        // −1 = 0.5.
        float t = (dot6 - dot5)/dot7;
        t = Math.max(0.0f, Math.min(3.0f, t));

        // A hit behind the near point clamps to 0 and is moved to 3, and far hits are capped at 3,
        // so the anchor always lands between 0 and 3 units along the ray.
        if (t == 0.0f) {
            t = 3.0f;
        }

        float[] pointToPlace = new float[]{nearP[0] + nearPlaneFarPlaneVectorNormalized[0]*t,
                nearP[1] + nearPlaneFarPlaneVectorNormalized[1]*t,
                nearP[2] + nearPlaneFarPlaneVectorNormalized[2]*t};
        Pose newPlacePose = Pose.makeTranslation(pointToPlace[0], pointToPlace[1], pointToPlace[2]);
        Pose inverse_pose = newPlacePose.inverse();
        Pose cameraPose = mCamera.getPose();

        // Composing the inverse placement pose with the camera pose gives the camera's position
        // relative to the placement point.
        Pose aligned = inverse_pose.compose(cameraPose);

        float[] aligned_tran = getPoseTranslation(aligned);
        // Zeroing y keeps only the horizontal direction, so the rotation below is a yaw about the
        // vertical axis.
        aligned_tran[1] = 0f;

        float[] inferAxisZ = new float[] {0, 0, 1};
        Pose rotatedInfinityY = rotateBetween(inferAxisZ, aligned_tran);
        // The old anchor is detached so ARCore stops tracking it before it is replaced.
        if (mCameraAnchor != null) {
            mCameraAnchor.detach();
        }
        mCameraAnchor = session.createAnchor(Pose.makeTranslation(pointToPlace[0], pointToPlace[1], pointToPlace[2]).compose(rotatedInfinityY));
        // Written into the shared array in column-major order for OpenGL use; getAnchorRoot falls
        // back to this matrix.
        mCameraAnchor.getPose().toMatrix(mAnchorMatrix, 0);

        return mAnchorMatrix;
    }

    private float dot3Product(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private float[] getPoseTranslation(Pose pose) {
        float[] tran = new float[3];
        pose.getTranslation(tran, 0);

        return tran;
    }

    /**
     * Returns the rotation taking direction u onto v as an axis-angle quaternion, with axis u × v
     * and angle atan2(|u × v|, u · v). For u = (0, 0, 1) and v = (1, 0, 0) the axis is (0, 1, 0)
     * and the angle is π/2, a 90° turn about y.
     */
    private static Pose rotateBetween(float[] u, float[] v) {
        u = Arrays.copyOf(u, 3);
        normalize(u);
        v = Arrays.copyOf(v, 3);
        normalize(v);

        float[] crossVector =
                new float[]{u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
        float crossNorm = norm(crossVector);
        float dotProduct = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
        float theta = (float) Math.atan2(crossNorm, dotProduct);
        normalize(crossVector);

        float c = (float) Math.cos(theta / 2);
        float s = (float) Math.sin(theta / 2);
        // Pose.makeRotation takes x, y, z, w, so the half-angle sine scales the axis and the
        // cosine is w.
        return Pose.makeRotation(s * crossVector[0], s * crossVector[1], s * crossVector[2], c);
    }

    /** Normalize a 3D vector in-place. */
    private static void normalize(float[] v) {
        float scale = 1.0f / norm(v);
        for (int i = 0; i < v.length; i++) {
            v[i] *= scale;
        }
    }

    /** Compute the L2 norm of a 3D vector. */
    private static float norm(float[] v) {
        float norm = 0f;
        for (float x : v) {
            norm += x * x;
        }
        norm = (float) Math.sqrt(norm);
        return norm;
    }

    /**
     * Euclidean distance between the translation parts of two poses; rotation is ignored.
     */
    private float distance(Pose pose0, Pose pose1){
        return (float)Math.sqrt(Math.pow((pose0.tx() - pose1.tx()), 2) +
                        Math.pow((pose0.ty() - pose1.ty()), 2) +
                        Math.pow((pose0.tz() - pose1.tz()), 2)
        );
    }

    /**
     * Projects the origin of a model matrix to screen pixels through the current view and
     * projection, returning x and y swapped to match getPlaneAnchorPoint.
     */
    public PointF getAnchorRoot( float[] modelMatrix ){
        float[] mvpMatrix = new float[16];
        float[] mvMatrix = new float[16];
        float[] root = new float[4];
        float[] vec;

        // With no matrix given, the last anchor from getPlaneAnchorPoint is projected.
        if(modelMatrix == null)
            modelMatrix = mAnchorMatrix;

        Matrix.multiplyMM(mvMatrix, 0, mViewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, mProjMatrix, 0, mvMatrix, 0);

        float [] in = new float[] {0, 0, 0, 1};
        Matrix.multiplyMV(root, 0, mvpMatrix, 0, in, 0);

        if(root[3] <= EPSILON && root[3] >= -EPSILON) /* To avoid divide by zero for degenerate vectors. */
            root[3] = 1.0f;

        // Perspective divide to NDC, after a near-zero w was replaced by 1.
        vec = new float[] { root[0]/root[3], root[1]/root[3] };

        PointF p = new PointF();

        // w is negative behind
        int _z = root[3]<0f?-1:1;

        if( _z < 0f && 0f <= p.x && p.x < mSurfaceHeight && 0 <= p.y && p.y < mSurfaceWidth ) {
            // Moves each NDC coordinate 100 further from zero, keeping its sign, before the sign
            // flip, so the point ends up far outside the screen.
            float q0 = vec[0] >= 0 ? vec[0] + 100 : vec[0] - 100;
            float q1 = vec[1] >= 0 ? vec[1] + 100 : vec[1] - 100;
            p.y = (q0 * _z + 1f) * mSurfaceWidth / 2.0f;
            p.x = (q1 * _z + 1f) * mSurfaceHeight / 2.0f;
        }
        else {
            // NDC is scaled by the sign of w, so points behind the camera are mirrored; with vec =
            // (0.5, −0.5), w > 0, width 1080 and height 1920, p.y = 1.5 × 540 = 810 and p.x = 0.5
            // × 960 = 480.
            p.y = (vec[0] * _z + 1f) * mSurfaceWidth / 2.0f;
            p.x = (vec[1] * _z + 1f) * mSurfaceHeight / 2.0f;
        }

        return p;
    }

    /**
     * These return the live arrays, not copies, so callers see later in-place updates;
     * processARCore can replace mViewMatrix with a new array, and a reference taken before that no
     * longer changes.
     */
    float[] getProjMatrix(){ return mProjMatrix;}
    float[] getViewMatrix(){ return mViewMatrix;}

    /**
     * Reports false in every case.
     */
    private boolean hasTrackingPlane(){
        return false;
    }
}
