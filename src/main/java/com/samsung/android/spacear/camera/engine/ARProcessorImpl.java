/*
 * Connects an ARCore session to a VizARProcessor scene engine and exposes the result through the
 * ARProcessor interface: placing stickers, images, glTF objects, text and doodles, handling touch
 * drags, undo/redo stacks, picture capture and saving or restoring scenes through cloud and local
 * anchors. createArProcessor builds the engine, the localization engine, the optional SMapper and
 * the affordance manager. startArProcessor then configures the session and the cloud anchor
 * manager. After that, mVizARCoreListener.onARCoreUpdate runs once per camera frame: it updates
 * mFrame and mViewMatrix, feeds the engine and mapper, and drives picking, ambient colour, hosting
 * progress and scene reloads through flags that other methods set. onPause saves the scene against
 * a local anchor and onResume restores it, and destroyArProcessor tears everything down.
 */
package com.samsung.android.spacear.camera.engine;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.location.Location;
import android.media.ExifInterface;
import android.media.Image;
import android.opengl.Matrix;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.example.dominantcolor.DominantColour;
import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.samsung.android.arscene.common.VizARConstants;
import com.samsung.android.arscene.metadata.MetaData;
import com.samsung.android.arscene.metadata.MetaData3DText;
import com.samsung.android.arscene.metadata.MetaData3DTextGroup;
import com.samsung.android.arscene.metadata.MetaDataDoodle;
import com.samsung.android.arscene.metadata.MetaDataGIF;
import com.samsung.android.arscene.metadata.MetaDataGLTF;
import com.samsung.android.arscene.metadata.MetaDataJPG;
import com.samsung.android.arscene.metadata.MetaDataPicking;
import com.samsung.android.arscene.vizar.VizARConfig;
import com.samsung.android.arscene.vizar.VizAREnvironment;
import com.samsung.android.arscene.vizar.VizARProcessor;
import com.samsung.android.camera.feature.Feature;
import com.samsung.android.spacear.camera.anchor.CloudAnchor;
import com.samsung.android.spacear.camera.anchor.CloudAnchorManager;
import com.samsung.android.spacear.camera.engine.request.RequestId;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.HitTestListener;
import com.samsung.android.spacear.camera.interfaces.SoundManager;
import com.samsung.android.spacear.camera.plugin.PlugInStickerStorage;
import com.samsung.android.spacear.camera.presenter.ObjectPickerPresenter;
import com.samsung.android.spacear.camera.ui.span.SpanProperty;
import com.samsung.android.spacear.camera.util.ImageUtils;
import com.samsung.android.spacear.camera.util.TextEditorUtils;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.common.manager.ArLocationManager;
import com.samsung.android.spacear.common.util.FileUtil;
import com.samsung.android.spacear.common.util.Util;
import com.samsung.android.spacear.db.scene.Scene;
import com.samsung.android.spacear.repository.SceneRepository;
import com.samsung.android.spacear.scene.util.SceneFiles;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.koin.java.KoinJavaComponent;

class ARProcessorImpl implements ARProcessor, HitTestListener {
    private static final String TAG = "ARProcessorImpl";

    /**
     * Alpha byte of an opaque colour (0xFF000000). getAmbientColorList ORs it into every packed
     * colour so the engine always receives fully opaque ARGB values.
     */
    private static final int COLOR_ALPHA = 0xFF << 24;
    private static final int MODE_RGB = 0;
    private static final int MODE_RGB_MOTION_DEPTH = 1;
    /**
     * Frame budget in milliseconds (33 ms is about 30 frames per second). When the mandatory
     * per-frame work in onARCoreUpdate takes longer than this, the optional tracking-only work for
     * that frame is skipped.
     */
    private static final int FPS_PROCESS_TIME_MS = 33; // 30FPS for processing
    /**
     * Minimum gap in milliseconds between two ambient colour tasks. At 30 frames per second this
     * starts a task roughly every 11th frame while ambient colour is required.
     */
    private static final long AMBIENT_COLOR_PROCESS_DELAY = 350;
    /**
     * The dominant colour grid is 1 row by 1 column, so each ambient task yields a single colour
     * for the whole camera image.
     */
    private static final int AMBIENT_COLOR_SEGMENT_ROWS = 1;
    private static final int AMBIENT_COLOR_SEGMENT_COLS = 1;
    /**
     * Threshold on the y component of a normalized surface normal. Above 0.7, a surface counts as
     * horizontal (its normal lies within about 45.6 degrees of straight up, since acos(0.7) is
     * about 45.57 degrees). makeAnchorMatrix, onHitTestComplete and handleTouchEvent all use it to
     * pick placement and shadow behaviour.
     */
    private static final float HORIZONTAL_SURFACE_NORMAL_THRESHOLD = 0.7f;
    /**
     * Action codes that the engine hands to onPictureTaken: MSG_SNAP_IMAGE marks a preview
     * snapshot with raw pixels, and MSG_STILL_IMAGE marks a full picture taken for a photo or
     * during recording.
     */
    private static final int MSG_SNAP_IMAGE = 3;
    private static final int MSG_STILL_IMAGE = 2;
    /**
     * Upper bound in milliseconds that stop() blocks while waiting for a pending picture callback,
     * so a missing callback cannot hang the caller.
     */
    private static final int PREVIEW_PICTURE_CALLBACK_LATCH_WAIT_TIMEOUT = 5000;
    /**
     * Tuning values passed unchanged to DominantColour.detectDominantColourSegmented in
     * getAmbientColorList.
     */
    private static final float mSaturationCorrection = 0.0f;
    private static final float mBrightnessCorrection = 0.1f;
    private static final int mQuantizationLevels = 10;
    private static final SparseIntArray mPenTypeArray = new SparseIntArray() {{
        put(1, 0);
    }};

    private CommonEngine mEngine;
    private ARLocalizationEngine mARLocalizationEngine;
    private ARProcessorImpl.CameraSettingsListener mCameraSettingsListener;
    private SurfaceTexture mSurfaceTexture;
    private CameraSettings mCameraSettings;
    private VizARProcessor mVizARProcessor;
    /**
     * Null until initializeSpacialAnchor runs with a live session during startArProcessor. Several
     * methods (cancelSceneLoading, resolveCloudAnchor, setAnchorType and the frame loop)
     * dereference it directly, so they must only be called after startArProcessor.
     */
    CloudAnchorManager mCloudAnchorManager = null;
    private final SceneRepository sceneRepository = KoinJavaComponent.get(SceneRepository.class);
    /**
     * Latest frame from Session.update(), replaced on every onARCoreUpdate. Placement and hit-test
     * methods read the camera pose from it on other calls, so it is null until the first
     * successful update.
     */
    private Frame mFrame;
    /**
     * Plain ArrayLists, unlike the copy-on-write listener lists below. Register and unregister
     * them on the thread that iterates them, which is the UI thread for undo/redo updates.
     */
    private List<ARProcessor.UndoRedoStateListener> mUndoRedoStateListener;
    private List<ARProcessor.ObjectScaleListener> mObjectScaleListener;
    private ARProcessor.DrawingStateListener mDrawingStateListener;
    private Anchor mResolveAnchor;

    /**
     * Screen position used by the placement hit tests in add3DTextByLetter, addImage and
     * addObject. It starts at 0.5/0.5 and is replaced by enableContinuousHitTest(x, y, enable).
     */
    private float mHitTestX = 0.5f;
    private float mHitTestY = 0.5f;
    /**
     * Starts with a count of 0 so stop() does not wait before any picture has been requested.
     * takePreviewPicture and takeVideoSnapshot replace it with a count of 1, and onPictureTaken
     * counts it down when the picture arrives.
     */
    private CountDownLatch mPreviewPictureCallbackLatch = new CountDownLatch(0);

    /**
     * Non-zero means an AR processor is required (see isArProcessorRequired). destroyArProcessor
     * resets it to 0.
     */
    private int mRenderType = 0;
    /**
     * Mode passed to createArProcessor. Value 1 makes startArProcessor use camera processing on
     * mSurfaceTexture, any other value uses ARCore processing, and isProcessorModeArCore reports
     * true only for 2.
     */
    private int mProcessorMode = MODE_RGB;

    /**
     * Cache of AssetManager per sticker package name, filled by setStickerEffect so each package's
     * resources are looked up only once.
     */
    private HashMap<String, AssetManager> mStickerAssetManagerList = new HashMap<>();
    /**
     * Copy-on-write lists let callbacks iterate listeners from the frame or engine threads while
     * registration happens on another thread, without locking and without
     * ConcurrentModificationException.
     */
    private final List<PlaneDetectListener> mPlaneDetectListeners = new CopyOnWriteArrayList<>();
    private final List<AnchorHostResolvedListener> mAnchorHostResolvedListener = new CopyOnWriteArrayList<>();
    private final List<ObjectPickingStateListener> mObjectPickingStateListener = new CopyOnWriteArrayList<>();
    private final List<ARProcessor.SceneObjectTouchListener> mSceneObjectDragListener = new CopyOnWriteArrayList<>();
    /**
     * Set from the engine's MAX_OBJECT message. While true, a new pen stroke in handleTouchEvent
     * is refused with a toast.
     */
    private boolean mIsMaxObjectReached = false;
    /**
     * Undo/redo availability flags. The Main pair tracks the "MAIN" stack, and the other pair is
     * shared by whichever non-main stack is active. onUndoRedoProcessed updates one flag and
     * reports both flags of that stack together.
     */
    private boolean mMainUndo = false;
    private boolean mMainRedo = false;
    private boolean mUndo = false;
    private boolean mRedo = false;
    private int mCameraMode = MODE_RGB;
    /**
     * Id of the scene being saved or loaded. hostCloudAnchor sets it (a new timestamp id or the
     * existing one in resave mode), and the preload and resolve paths copy it from the camera
     * context.
     */
    private String mSceneId;
    private String mHostAnchorId;
    private String mSceneName;
    private Session mArCoreSession = null;
    /**
     * One-shot request consumed by the next tracking frame in onARCoreUpdate, which then starts
     * hosting and scan-progress reporting. hostCloudAnchor and the scene-preview recording timer
     * set it.
     */
    private boolean mHostAnchorRequest = false;

    private static final int HOSTING_STATE_ERROR = 100;
    private static final int HOSTING_STATE_SUCCESS = 101;
    private static final int RESOLVING_STATE_ERROR = 200;
    private static final int RESOLVING_STATE_SUCCESS = 201;
    /**
     * Current cloud anchor phase: -1 when idle, otherwise one of the four constants above.
     * setAnchor and setAnchorId act only when it holds the matching success value, so the
     * completion callback must arrive before them.
     */
    private int mCloudHostingState;


    /**
     * mScanProgress is true while hosting progress is reported each tracking frame. mScanVal holds
     * the last reported value so listeners are only notified when it changes.
     */
    private boolean mScanProgress = false;
    private float mScanVal = 0.0f;
    private CountDownTimer mCountDownTimer = null;

    /**
     * Created only when the SMapper setting is on. Every hit-test path checks that setting before
     * using it.
     */
    private SMapper mSMapper = null;

    private VisualAffordanceManager mSaucerVaManager = null;
    /**
     * Scratch model matrix handed to the affordance manager. onHitTestComplete rewrites it as a
     * translation to each hit point.
     */
    private float[] mHitTestModelMat = new float[16];
    /**
     * Last horizontal surface hit found while touching, kept for anchor switching.
     * handleTouchEvent clears it on every ACTION_UP, and the surface-to-space message passes it to
     * onHitTestComplete, where null is only logged.
     */
    private float[] mAnchorSwitchHitTestPos = null;
    private boolean mSpaceToSurfaceSwitching = false;
    private boolean mSurfaceToSpaceSwitching = false;
    private String mSpaceSwitchActiveGameNodeID = "";
    /**
     * Camera pose recorded when a preloaded scene was loaded. applyResolvedPose later uses it with
     * the resolved or local anchor pose to move the loaded nodes into place.
     */
    private Pose mOrgCameraPose = null;
    /**
     * Restore flags. mPreloadScene asks the frame loop to load the saved scene at the current
     * camera pose. mResolveLocalAnchor asks it to reapply the scene once mLocalAnchor tracks.
     * mLocalAnchorSceneAvailable records that onPause saved a scene against mLocalAnchor.
     */
    private boolean mPreloadScene = false;
    private boolean mResolveLocalAnchor = false;
    private Anchor mLocalAnchor = null;
    private boolean mLocalAnchorSceneAvailable = false;
    private ShutterEventListener mShutterEventListener;

    /**
     * Required for Drag initiation
     */
    private float mDownEventX;
    /**
     * Down position and slop state in the rotated coordinates handleTouchEvent computes (x from
     * event Y, y from width minus event X). A single-finger drag starts only after movement from
     * this point exceeds the scaled touch slop.
     */
    private float mDownEventY;
    private boolean mSlopPass = false;
    /**
     * Must be set through setViewConfiguration before a selected object is dragged, because
     * handleTouchEvent reads its touch slop without a null check.
     */
    private ViewConfiguration mViewConfig = null;
    private PreviewSnapShotEventListener mPreviewSnapShotEventListener;
    /**
     * Pending asynchronous hit-test requests. hitTestAsync adds to the list while holding the
     * list's own monitor, so any reader must lock the same object.
     */
    private final ArrayList<ARProcessor.HitTestData> hitTestRequests = new ArrayList<>();
    /**
     * Camera view matrix refreshed every frame. When SMapper is on, it is multiplied by the
     * relocalization matrix before being handed to the engine.
     */
    private float[] mViewMatrix = new float[16];
    private float[] mZeroMatrix = new float[16];

    /**
     * Scratch buffer for the view matrix product, needed because Matrix.multiplyMM must not write
     * its result into one of its own inputs.
     */
    private float[] mViewTempMat = new float[16];
    /**
     * Set once localization becomes stable so onPlaneDetected fires a single time.
     * startArProcessor clears it so the event fires again for each new session.
     */
    private boolean mPlaneDetect = false;
    /**
     * Hosting completes only when both flags are true: scan progress has reached 1.0, and the
     * snapshot thumbnail has been written by saveBitmapImage.
     */
    private boolean mIsScanCompleted = false;
    private boolean mIsScreenShotSave = false;
    private boolean mIsTouchDownReceived = false;
    /**
     * True from the first surface drag step until ACTION_UP. While it is set, onHitTestComplete
     * keeps showing the affordance even on non-horizontal hits, and ACTION_UP commits
     * mPrevSurfaceDragAnchorMatrix.
     */
    private boolean mIsSurfaceDraggingOn = false;
    private float[] mPrevSurfaceDragAnchorMatrix = new float[16];

    /**
     * Default anchor type for new placements and hit tests. It starts at 2 and changes through
     * setSceneAnchorType.
     */
    private int mActiveSurfaceType = 2;
    private long mCurrAmbientTime = System.currentTimeMillis();
    private boolean mAmbientColor = false;
    /**
     * Undo/redo stack that edits currently go to. "MAIN" is the default, and any other id is a
     * temporary session opened by setActiveUndoRedoStack.
     */
    private String mActiveUndoRedoStackID = "MAIN";
    /**
     * Last orientation passed on, so onCameraOrientationChanged forwards a value only when it
     * differs. The initial -1 guarantees that the first call is forwarded.
     */
    private int mLastOrientation = -1; // record of latest land orientation
    /**
     * Touch position in view coordinates, written by getHitTestWithMotionEvent and converted into
     * mOnDragNormalizedOutput by transformCoordinates2d in the next onARCoreUpdate. Drag hit tests
     * therefore use the conversion made on the previous frame.
     */
    private float[] mOnDragViewInput = new float[2];
    private float[] mOnDragNormalizedOutput = new float[2];
    /**
     * mPostDelayedCallForMesh makes the startup wireframe flash happen once per instance.
     * mMeshVisibilityState mirrors what was last sent to setVisiblityRealWorldMesh so redundant
     * calls are skipped.
     */
    private boolean mPostDelayedCallForMesh = false;
    private boolean mMeshVisibilityState = false;
    /**
     * One-shot picking request: pickObject sets it, the next tracking frame clears it and submits
     * a GetMeshFromImageTask, and the task sets it again when no contour is found so the following
     * frame retries.
     */
    private boolean mPickingEnabled = false;
    /**
     * Bitmap sized to the camera texture with width and height swapped (texture height by width).
     * It serves as the pixel-copy destination template and as the reference size in
     * setRectForMeshFromImage. It is only created when startArProcessor has a session.
     */
    private Bitmap mSurfaceBitmap = null;
    /**
     * mMetadataDoodle lives from a pen ACTION_DOWN to its ACTION_UP. mMetadataPicking holds the
     * latest picking result until add2DContour consumes it.
     */
    private MetaDataDoodle mMetadataDoodle = null;
    private MetaDataPicking mMetadataPicking = null;
    /**
     * Pen settings saved by setPenProperties and applied when a new doodle stroke starts on
     * ACTION_DOWN.
     */
    private int mPenColor;
    private int mPenSize;
    private Pair<Integer, Integer> mDoodlePenType;

    /**
     * Holds the database save subscriptions from saveSceneAtDb. destroyArProcessor clears it only
     * when the activity is finishing.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Receives cloud anchor results. The host and resolve completion callbacks set
     * mCloudHostingState, and setAnchor and setAnchorId then act on that state, so the completion
     * callback must arrive first.
     */
    private final CloudAnchorManager.CloudAnchorListener mCloudAnchorListener = new CloudAnchorManager.CloudAnchorListener() {
        @Override
        public void onHostCompleted(Anchor anchor, Anchor.CloudAnchorState state) {

            // On success only the state is recorded; listeners are told later from setAnchorId
            // once the id is known. Error states other than the three listed leave
            // mCloudHostingState unchanged.
            if (state == Anchor.CloudAnchorState.SUCCESS) {
                mCloudHostingState = HOSTING_STATE_SUCCESS;
            } else if (state == Anchor.CloudAnchorState.ERROR_INTERNAL ||
                    state == Anchor.CloudAnchorState.ERROR_NOT_AUTHORIZED ||
                    state == Anchor.CloudAnchorState.ERROR_HOSTING_SERVICE_UNAVAILABLE) {
                mCloudHostingState = HOSTING_STATE_ERROR;

                for (AnchorHostResolvedListener listener : mAnchorHostResolvedListener) {
                    // Listeners receive 1 for hosting failures and 2 for resolving failures, the
                    // same codes used for start, progress and completion.
                    listener.onHostingOrResolvingFailed(1);
                }
            }
        }

        @Override
        public void onResolveCompleted(Anchor anchor, Anchor.CloudAnchorState state) {
            Log.v(TAG, "onResolveCompleted resolveAnchor : " + anchor + ", state : " + state);

            // A successful resolve is reported to listeners right away as (2, false). Loading the
            // scene at the resolved pose waits for setAnchorId.
            if (state == Anchor.CloudAnchorState.SUCCESS) {
                mCloudHostingState = RESOLVING_STATE_SUCCESS;
                SamsungAnalyticsLogUtil.sendSALog("0088");
                for (AnchorHostResolvedListener listener : mAnchorHostResolvedListener) {
                    listener.onHostedOrResolvedComplete(2, false);
                }
            } else if (state == Anchor.CloudAnchorState.ERROR_INTERNAL ||
                    state == Anchor.CloudAnchorState.ERROR_NOT_AUTHORIZED ||
                    state == Anchor.CloudAnchorState.ERROR_HOSTING_SERVICE_UNAVAILABLE) {
                mCloudHostingState = RESOLVING_STATE_ERROR;

                for (AnchorHostResolvedListener listener : mAnchorHostResolvedListener) {
                    listener.onHostingOrResolvingFailed(2);
                }
            }
        }

        @Override
        public void setAnchor(Anchor anchor) {
            Log.v(TAG, "setAnchor = " + anchor);
            if (mCloudHostingState == RESOLVING_STATE_SUCCESS)
                mResolveAnchor = anchor;
        }

        @Override
        public void setAnchorId(String anchorId, Object expireTime) {

            Log.v(TAG, "setAnchorId : " + anchorId);
            if (mCloudHostingState == HOSTING_STATE_SUCCESS) {
                Log.d(TAG, "hosting completed: " + anchorId);

                mHostAnchorId = anchorId;
                // A null or empty id counts as a hosting failure. The method returns before any
                // scene files are written.
                if (anchorId == null || anchorId.length() == 0) {
                    for (AnchorHostResolvedListener listener : mAnchorHostResolvedListener) {
                        listener.onHostingOrResolvingFailed(1);
                    }
                    return;
                }

                if (expireTime instanceof Date) {
                }
                // saveScene writes the scene relative to the host anchor pose. checkSaveReady then
                // saves to the database only if setSceneName has already supplied a name, since it
                // also needs mHostAnchorId, which was set just above.
                saveScene();
                checkSaveReady();
                mHostAnchorRequest = false;
                // Back to idle, so repeated or late callbacks fall through both branches.
                mCloudHostingState = -1;
            } else if (mCloudHostingState == RESOLVING_STATE_SUCCESS) {
                Log.d(TAG, "resolve completed: " + anchorId);

                // load scene in case not loaded
                if (mEngine.getCameraContext().isSceneLoading()) {
                    // Loading runs on a separate thread so the anchor callback returns at once.
                    // With preload, the nodes already loaded at mOrgCameraPose are moved by
                    // applyResolvedPose; otherwise the scene is loaded directly at the resolved
                    // pose.
                    Thread sceneLoadThread = new Thread(() -> {
                        Log.d(TAG, "resolved pose: " + mResolveAnchor.getPose().toString());
                        if (Feature.SUPPORT_SCENE_PRELOAD) {
                            applyResolvedPose(mOrgCameraPose,
                                    mResolveAnchor.getPose());
                        } else {
                            mSceneId = mEngine.getCameraContext().getSceneId();
                            mVizARProcessor.loadScene(SceneFiles.sceneDirectoryPath(mEngine.getCameraContext().getContext(),
                                    mSceneId),
                                    mResolveAnchor.getPose(), false);
                        }
                    });
                    sceneLoadThread.start();
                }
                mCloudHostingState = -1;
            }
        }
    };

    /**
     * Receives engine events. Each handler either updates a flag read by the frame loop or touch
     * code, or forwards the event to registered listeners.
     */
    private VizARProcessor.VizARProcessorListener mVizARProcessorListener = new VizARProcessor.VizARProcessorListener() {


        // Turns ambient colour sampling on or off. The frame loop reads mAmbientColor before
        // starting AmbientColorTask.
        @Override
        public void onAmbientColorRequirementChanged(boolean flag) {
            Log.d(TAG, "onAmbientColorRequirementChanged, flag: " + flag);
            mAmbientColor = flag;
        }

        public void onPickingStatusChanged(int pickingStatus) {
            Log.d(TAG, "onPickingStatusChanged " + pickingStatus);
            for (ObjectPickingStateListener mObjectPicking : mObjectPickingStateListener) {
                mObjectPicking.onPickingStatusChanged(pickingStatus);
            }
        }

        @Override
        public void onHostCompleted(int error) {
        }

        @Override
        public void onResolveCompleted(int error) {
        }

        @Override
        public void onPlaneAvailable() {
        }

        @Override
        public void onUndoRedoProcessed(int action, String stackId, int undoRedoState) {
            Log.d(TAG, "onUndoRedoProcessed, stackId: " + stackId + ", value: " + undoRedoState);
            switch (action) {
                case VizARConstants.MessageType.REDO_LIST: { // redo state changed
                    boolean undoEn;
                    boolean redoEn;
                    if (stackId.equals("MAIN")) {
                        // Any non-zero state means the action is available. For example, a redo
                        // state of 2 enables redo just like 1.
                        mMainRedo = (undoRedoState == 0) ? false : true;
                        undoEn = mMainUndo;
                        redoEn = mMainRedo;
                    } else {
                        mRedo = (undoRedoState == 0) ? false : true;
                        undoEn = mUndo;
                        redoEn = mRedo;
                    }
                    mEngine.postToUiThread(() -> {
                        for (UndoRedoStateListener listener : mUndoRedoStateListener) {
                            if (listener != null) {
                                listener.onUndoRedoStateUpdated(undoEn, redoEn, stackId);
                            }
                        }
                    });
                    break;
                }

                case VizARConstants.MessageType.UNDO_LIST: { // undo state changed
                    boolean undoEn;
                    boolean redoEn;
                    if (stackId.equals("MAIN")) {
                        mMainUndo = (undoRedoState == 0) ? false : true;
                        undoEn = mMainUndo;
                        redoEn = mMainRedo;
                    } else {
                        mUndo = (undoRedoState == 0) ? false : true;
                        undoEn = mUndo;
                        redoEn = mRedo;
                    }

                    mEngine.postToUiThread(() -> {
                        for (UndoRedoStateListener listener : mUndoRedoStateListener) {
                            if (listener != null) {
                                listener.onUndoRedoStateUpdated(undoEn, redoEn, stackId);
                            }
                        }
                    });
                    break;
                }
            }
        }

        @Override
        public void onInfo(int event, int extra, String gameNode) {
            Log.e(TAG, "VizARProcessorListener.onInfo : message = " + event + ", value = " + extra + " node id = " + gameNode);
            if (!isArProcessorActivated()) {
                return;
            }

            switch (event) {
                case VizARConstants.MessageType.ANIMATION_COMPLETED: // animation completed
                    mSaucerVaManager.onAnimationCompleted(gameNode);
                    break;

                // Object lifted off a surface into space: extra 1 also sends an analytics log.
                // Continuous affordance is turned off, the affordance is shown in lift state at
                // the last horizontal hit, and the node's shadow is disabled.
                case VizARConstants.MessageType.SURFACE_TO_SPACE_ANCHOR_SWITCH:
                    Log.d(TAG, "Anchor switch from surface to space");
                    if (extra == 1){
                        SamsungAnalyticsLogUtil.sendSALog("0023", 0L);
                    }
                    mSurfaceToSpaceSwitching = true;
                    mVizARProcessor.setContinousAffordance(false);
                    setVisibilityAffordance(true);
                    mSaucerVaManager.setSaucerState(VisualAffordanceManager.VisualAffordanceState.OBJ_LIFT, true);
                    onHitTestComplete(mAnchorSwitchHitTestPos);
                    mVizARProcessor.setCastShadow(mVizARProcessor.getActiveGameNodeID(),false);
                    break;
                case VizARConstants.MessageType.SPACE_TO_SURFACE_ANCHOR_SWITCH:
                    Log.d(TAG, "Anchor switch from space to surface " + extra);
                    if (extra == 1){
                        SamsungAnalyticsLogUtil.sendSALog("0023", 1L);
                    }
                    // Extra 0 starts a space-to-surface move. The node id is cleared so the next
                    // touch records the active node, and the affordance is shown in drag state.
                    // Whatever the extra, the node's shadow is turned back on.
                    if (extra == 0) {
                        mSpaceToSurfaceSwitching = true;
                        mSpaceSwitchActiveGameNodeID = "";
                        setVisibilityAffordance(true);
                        mVizARProcessor.setContinousAffordance(false);
                        mSaucerVaManager.setSaucerState(VisualAffordanceManager.VisualAffordanceState.OBJ_DRAG, false);
                    }
                    mVizARProcessor.setCastShadow(mVizARProcessor.getActiveGameNodeID(),true);
                    break;
                case VizARConstants.MessageType.MINMAX_SCALE_REACHED: // object scale
                    // Forwards the extra value of a min/max scale event to every scale listener.
                    if (mObjectScaleListener.size()>0)
                        for (ARProcessor.ObjectScaleListener listener : mObjectScaleListener) {
                            listener.onObjectScale(extra);
                        }
                    break;
                case VizARConstants.MessageType.OBJECT_TAP: // scene object tap
                    // Tap notifications are posted to the UI thread for each listener, because
                    // this callback does not run there.
                    for (SceneObjectTouchListener listener : mSceneObjectDragListener) {
                        mEngine.getCameraContext().getActivity().runOnUiThread(() -> listener.onSceneObjectTap(extra, gameNode));
                    }
                    break;
                // Marks drawing as floating. Extra 3 is also forwarded to listeners as a tap on
                // the node.
                case VizARConstants.MessageType.OBJECT_SELECT: // after doodle filling
                    if (mDrawingStateListener != null) {
                        mDrawingStateListener.onDrawingStateUpdated(DrawingState.FLOATING);
                    }
                    if (extra == 3) {
                        for (SceneObjectTouchListener listener : mSceneObjectDragListener) {
                            mEngine.getCameraContext().getActivity().runOnUiThread(() -> listener.onSceneObjectTap(extra, gameNode));
                        }
                    }
                    break;
                case VizARConstants.MessageType.MAX_OBJECT: // max objects
                    // Stores whether the object limit is reached (extra 1) and shows a toast on
                    // each such message.
                    mIsMaxObjectReached = extra == 1;
                    Toast.makeText(mEngine.getCameraContext().getContext(), "max object reached", Toast.LENGTH_SHORT).show();
                    break;
                // A doodle stroke has begun, so drawing state moves to PLACING.
                case VizARConstants.MessageType.START_STROKE: // doodle down
                    if (mDrawingStateListener != null) {
                        mDrawingStateListener.onDrawingStateUpdated(DrawingState.PLACING);
                    }
                    break;
            }
        }

        // Cycles FLAT to DARK to SINGLE and back to FLAT using modulo indexing. For example, DARK
        // at index 1 gives index 2, SINGLE. A mode not in the list comes back unchanged.
        private int getNextTextExtrusionType(int currTextExrtusionMode) {
            int[] extrusionTypes = new int[]{VizARConstants.Text.Mode.EXTRUSION_FLAT, VizARConstants.Text.Mode.EXTRUSION_DARK, VizARConstants.Text.Mode.EXTRUSION_SINGLE};
            for (int index = 0; index < extrusionTypes.length; ++index) {
                if (currTextExrtusionMode == extrusionTypes[index]) {
                    currTextExrtusionMode = extrusionTypes[(index + 1) % extrusionTypes.length];
                    break;
                }
            }

            return currTextExrtusionMode;
        }

        @Override
        public void onPictureTaken(int action, ByteBuffer jpegData, int captureCompleted) {
            Log.v(TAG, "VizARProcessorListener.onPictureTaken : message = " + action);
            if (action == MSG_SNAP_IMAGE &&
                    mEngine.getRequestQueue().isWaiting(RequestId.TAKE_PREVIEW_SNAPSHOT)) {
                // The buffer is read as raw ARGB_8888 pixels, so it must hold width times height
                // times 4 bytes. For a 1080x1920 surface that is 8,294,400 bytes. Listeners get
                // the unrotated bitmap, and the saved thumbnail is rotated 90 degrees.
                Bitmap bitmap = Bitmap.createBitmap(mEngine.getFixedSurfaceSize().getWidth(), mEngine.getFixedSurfaceSize().getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(jpegData);
                if (mPreviewSnapShotEventListener != null) {
                    mPreviewSnapShotEventListener.onPreviewSnapShotTaken(bitmap);
                }
                mEngine.getRequestQueue().notifyRequest(RequestId.TAKE_PREVIEW_SNAPSHOT);
                bitmap = ImageUtils.getRotateBitmap(bitmap, 90);
                saveBitmapImage(bitmap);
                // The snapshot path returns here without counting down the latch, which only the
                // picture methods arm.
                return;

            } else if (action == MSG_STILL_IMAGE) {
                if (mEngine.getCurrentCaptureState() == Engine.CaptureState.RECORDING) {
                    // The data is copied into a heap buffer the method owns before being handed to
                    // the picture processor. rewind() makes the copy start at position 0 whatever
                    // position earlier reads left.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(jpegData.capacity());
                    jpegData.rewind();
                    byteBuffer.put(jpegData);
                    mEngine.getPictureProcessor().process(byteBuffer, null, Util.getCurrentTimeInMillis());
                    mEngine.getRequestQueue().notifyRequest(RequestId.TAKE_VIDEO_SNAPSHOT);
                } else {
                    // The thumbnail size is chosen from the available sizes using the fixed
                    // surface size computed for the current preview ratio. The thumbnail is
                    // processed from the original buffer before it is copied.
                    int previewRatio = mCameraSettings.getPreviewRatio();
                    Rect previewRect = mEngine.getCameraContext().calculatePreviewLayoutRect(previewRatio);
                    Size backgroundSurfaceSize = mEngine.getCameraContext().calculateFixedSurfaceSize(previewRect);
                    List<Size> availableThumbnailSizes = mEngine.getCapability().getAvailableThumbnailSizes();
                    Size thumbnailSize = Util.findThumbnailSize(availableThumbnailSizes, backgroundSurfaceSize);
                    int thumbnailFraction = 256;
                    mEngine.getThumbnailProcessor().process(jpegData, thumbnailSize, thumbnailFraction, mEngine.getOrientationForContent());
                    ByteBuffer byteBuffer = ByteBuffer.allocate(jpegData.capacity());
                    jpegData.rewind();
                    byteBuffer.put(jpegData);
                    mEngine.getPictureProcessor().process(byteBuffer, null, Util.getCurrentTimeInMillis());
                    mEngine.getRequestQueue().notifyRequest(RequestId.TAKE_PREVIEW_PICTURE);
                    // Resets the auto-exposure and autofocus trigger after each still so the next
                    // capture starts fresh.
                    mEngine.resetAeAfTriggerForTakingPicture();
                }
            }
            mPreviewPictureCallbackLatch.countDown();
        }

        /**
         * Make the ImageBitmap to .jpeg image and save to File
         *
         * @param bitmap Image view's bitmap
         */
        private void saveBitmapImage(Bitmap bitmap) {
            File file = SceneFiles.thumbnailImageFile(mEngine.getCameraContext().getContext(), mSceneId, getWorkingDirectory());
            if (file.exists()) {
                if (file.delete()) {
                    Log.d(TAG, " Successfully deleted");
                }
            }

            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
            mIsScreenShotSave = true;
        }
    };

    private VizARProcessor.VizARCoreListener mVizARCoreListener =
            new VizARProcessor.VizARCoreListener() {

                // Starts at -1 so the first frame always passes the engine's texture id to the
                // session.
                private int textureID = -1;

                /**
                 * Called for every camera frame to update the ARCore session.
                 *
                 * @param cameraTextureID - Camera texture id .
                 * @return true when the frame was processed, false otherwise.
                 */
                @Override
                public boolean onARCoreUpdate(int cameraTextureID) {
                    long currTime = System.currentTimeMillis();

                    if (mArCoreSession == null) {
                        return false;
                    }
                    // setCameraTextureName is only called when the id changes. Without this call
                    // the session would not draw into the engine's camera texture.
                    if (textureID != cameraTextureID) {
                        textureID = cameraTextureID;
                        mArCoreSession.setCameraTextureName(textureID);
                    }
                    try {
                        Frame frame = mArCoreSession.update();
                        mFrame = frame;
                        // Converts the touch position stored by the last drag hit test into
                        // normalized image coordinates. The next drag hit test reads the result.
                        mFrame.transformCoordinates2d(Coordinates2d.VIEW, mOnDragViewInput,
                                Coordinates2d.IMAGE_NORMALIZED, mOnDragNormalizedOutput);

                        Camera camera = frame.getCamera();
                        camera.getViewMatrix(mViewMatrix, 0);


                        // Localization runs until it is stable. The first frame after that tells
                        // plane listeners once, guarded by mPlaneDetect.
                        if (!mARLocalizationEngine.isLocalizationStable()) {
                            mARLocalizationEngine.localization(camera);
                        } else if (!mPlaneDetect) {
                            for (PlaneDetectListener listener : mPlaneDetectListeners) {
                                listener.onPlaneDetected();
                            }
                            mPlaneDetect = true;
                        }

                        if (Feature.SUPPORT_CAMERA_TRACKING_INDICATOR) {
                            for (PlaneDetectListener listener : mPlaneDetectListeners) {
                                listener.onCameraModeChange(camera.getTrackingState(),camera.getTrackingFailureReason());
                            }
                        }

                        if (mCameraSettings.getSmapperSetting() == CameraSettings.SMAPPER_SUPPORT_ON) {
                            // View matrix times the relocalization matrix, computed into a temp
                            // buffer and copied back because multiplyMM must not overlap its
                            // inputs.
                            Matrix.multiplyMM(mViewTempMat, 0, mViewMatrix, 0, mSMapper.getRelocalizationMatrix(), 0);
                            System.arraycopy(mViewTempMat, 0, mViewMatrix, 0, 16);
                        }
                        mVizARProcessor.processARCore(mArCoreSession, mFrame, mViewMatrix);


                        // Spatial mapping is skipped while recording. Without a drawing tool, the
                        // selected node's anchor type is used; with one, the active surface type
                        // is used.
                        if ((mCameraSettings.getSmapperSetting() == CameraSettings.SMAPPER_SUPPORT_ON) && !mEngine.getCameraContext().isRecording()) {
                            int anchorType = mActiveSurfaceType;
                            if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_NONE) {
                                anchorType = mVizARProcessor.getSelectedNodeAnchorType();
                            }
                            mSMapper.processFrame(mArCoreSession, camera, frame, anchorType, ARProcessorImpl.this);
                            mSaucerVaManager.addVisualAffordanceObjects();
                        }

                        // Example: if the work above took 40 ms, that is more than the 33 ms
                        // budget, so the frame reports success but picking, ambient colour, cloud
                        // anchor processing and scene restore wait for a later frame.
                        if ((System.currentTimeMillis() - currTime) > FPS_PROCESS_TIME_MS) {
                            return true;
                        }
                        if (camera.getTrackingState() == TrackingState.TRACKING) {
                            // The flag is cleared before submitting, so only one picking task
                            // starts per request unless the task sets it again.
                            if (mPickingEnabled) {
                                mPickingEnabled = false;
                                SharedCamera sharedCam = mArCoreSession.getSharedCamera();
                                GetMeshFromImageTask task = new GetMeshFromImageTask(frame, sharedCam);
                                ImageToMeshTaskExecutor.getInstance().submitIfAlive(task);
                            }

                            if (mAmbientColor) {
                                if (System.currentTimeMillis() - mCurrAmbientTime >= AMBIENT_COLOR_PROCESS_DELAY) {
                                    mCurrAmbientTime = System.currentTimeMillis();
                                    // The acquired camera image is handed to AmbientColorTask,
                                    // which closes it. ARCore limits how many acquired images can
                                    // be open at once.
                                    Image image = frame.acquireCameraImage();
                                    AmbientColorTask task = new AmbientColorTask(image);
                                    TaskExecutor.getInstance().submitIfAlive(task);
                                }
                            }

                            if (mCameraSettings.getSmapperSetting() == CameraSettings.SMAPPER_SUPPORT_ON) {
                                // With wireframe enabled, the mesh is shown once and stays
                                // visible. Otherwise, with the startup feature on, the mesh is
                                // hidden while a tool is active or recording, and shown once for
                                // 15 seconds.
                                if (mCameraSettings.getSpatialMapWireframeSetting() == CameraSettings.WIREFRAME_ENABLED) {
                                    if (!mMeshVisibilityState) {
                                        mVizARProcessor.setVisiblityRealWorldMesh(true);
                                        mMeshVisibilityState = true;
                                    }
                                } else if (Feature.WIRE_MESH_RENDERING_ON_START) {
                                    if (camera.getTrackingState() == TrackingState.TRACKING) {
                                        if (mCameraSettings.getDrawingToolType() != CameraSettings.TOOL_TYPE_NONE || mEngine.getCameraContext().isRecording()) {
                                            if (mMeshVisibilityState) {
                                                mVizARProcessor.setVisiblityRealWorldMesh(false);
                                                mMeshVisibilityState = false;
                                            }
                                        }

                                        if (!mPostDelayedCallForMesh) {
                                            mVizARProcessor.setVisiblityRealWorldMesh(true);
                                            mMeshVisibilityState = true;
                                            // The no-argument Handler uses the current thread's
                                            // Looper, so this callback must run on a thread that
                                            // has one. The delayed task hides the mesh after 15000
                                            // ms.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mVizARProcessor != null) {
                                                        mVizARProcessor.setVisiblityRealWorldMesh(false);
                                                    }
                                                    mMeshVisibilityState = false;
                                                }
                                            }, 15000);

                                            mPostDelayedCallForMesh = true;
                                        }
                                    }
                                }
                            }

                            // Lets the cloud anchor manager process every tracking frame, which
                            // hosting and resolving need.
                            mCloudAnchorManager.anchorProcessing(camera, frame);

                            // Consumes a hosting request: progress reporting starts from 0 and
                            // hosting begins with the current camera and frame.
                            if (mHostAnchorRequest) {
                                mHostAnchorRequest = false;
                                mScanProgress = true;
                                mScanVal = 0.0f;
                                mCloudAnchorManager.hostCloudAnchor(camera, frame, null);
                            }

                            if (mScanProgress) {
                                float progressValue = mCloudAnchorManager.getScanProgress();
                                // Listeners are notified on the UI thread only when the value
                                // changes. Values at or above 1.0 are clamped to 1.0 and mark the
                                // scan as complete.
                                if (mScanVal != progressValue) {
                                    Log.d(TAG, "onARCoreUpdate: " + progressValue);
                                    mScanVal = progressValue;

                                    if (progressValue >= 1.0) {
                                        progressValue = 1.0f;
                                        mIsScanCompleted = true;
                                    }

                                    float finalScanValue = progressValue;
                                    mEngine.getCameraContext().getActivity().runOnUiThread(() -> {
                                        for (AnchorHostResolvedListener listener : mAnchorHostResolvedListener) {
                                            listener.onHostingProgress(1, finalScanValue);
                                        }
                                    });
                                }
                                // Hosting finishes only after both the scan and the thumbnail are
                                // done. The save screen opens and listeners receive completion (1,
                                // false) once, since mScanProgress is cleared first.
                                if (mIsScanCompleted && mIsScreenShotSave) {
                                    mScanProgress = false;
                                    mEngine.getCameraContext().getActivity().runOnUiThread(() -> {
                                        mEngine.getCameraContext().launchSaveScene(mSceneId);
                                        for (AnchorHostResolvedListener listener : mAnchorHostResolvedListener) {
                                            listener.onHostedOrResolvedComplete(1, false);
                                        }
                                    });
                                }
                            }

                            // Scene preload: the mesh is hidden if wireframe is disabled, the
                            // current camera pose is recorded as mOrgCameraPose, and the scene is
                            // loaded there. A later resolved or local anchor pose shifts it
                            // through applyResolvedPose.
                            if (mPreloadScene && (camera.getTrackingState() == TrackingState.TRACKING)) {
                                if ((mCameraSettings.getSpatialMapWireframeSetting() == CameraSettings.WIREFRAME_DISABLED) && mMeshVisibilityState) {
                                    mVizARProcessor.setVisiblityRealWorldMesh(false);
                                    mMeshVisibilityState = false;
                                }
                                mPreloadScene = false;
                                mOrgCameraPose = camera.getPose();
                                mSceneId = mEngine.getCameraContext().getSceneId();
                                mVizARProcessor.loadScene(
                                        SceneFiles.sceneDirectoryPath(mEngine.getCameraContext().getContext(), mSceneId),
                                        mOrgCameraPose, false);
                            }

                            // Restores the scene saved in onPause once the local anchor tracks
                            // again: nodes are shifted if a preload already loaded them, otherwise
                            // the scene is loaded at the anchor pose. The anchor is then detached
                            // and the request cleared.
                            if (mResolveLocalAnchor && (mLocalAnchor != null)) {
                                if (mLocalAnchor.getTrackingState() == TrackingState.TRACKING) {
                                    if (Feature.SUPPORT_SCENE_PRELOAD || mEngine.getCameraContext().isDynamicPreloadEnable()) {
                                        Log.v(TAG, "Applying Local anchor Pose");
                                        applyResolvedPose(mOrgCameraPose, mLocalAnchor.getPose());
                                    } else {
                                        Log.v(TAG, "Loading Scene on Resume with Local anchor Pose");
                                        mVizARProcessor.loadScene(getWorkingDirectoryPath(), mLocalAnchor.getPose(), true);
                                    }
                                    mLocalAnchor.detach();
                                    mLocalAnchor = null;
                                    mResolveLocalAnchor = false;
                                    return true;
                                }
                            }
                        }
                    } catch (SessionPausedException e) {
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean onGLRelease() {
                    Log.d(TAG, "onGLRelease");
                    return false;
                }
            };

    /**
     * Maps engine font ids to Typeface objects through TextEditorUtils, using the activity context
     * each time.
     */
    private VizARProcessor.TypefaceMapper mFontProvider = (int fontId) -> TextEditorUtils.getTextFont(mEngine.getCameraContext().getContext(), fontId);

    /**
     * Initializes the engine's native configuration for the activity; release() undoes it with
     * VizARConfig.nRelease. The matrices start as identity so an early read gets a valid
     * transform.
     */
    ARProcessorImpl(CommonEngine engine) {
        mEngine = engine;
        mCameraSettings = engine.getCameraContext().getCameraSettings();
        mUndoRedoStateListener = new ArrayList<>();
        mObjectScaleListener = new ArrayList<>();
        VizARConfig.nInitialize(mEngine.getCameraContext().getActivity());
        Matrix.setIdentityM(mViewMatrix, 0);
        Matrix.setIdentityM(mZeroMatrix, 0);
        Matrix.setIdentityM(mViewTempMat, 0);
    }

    /**
     * Copies one file by channel transfer, creating the parent directories and the target file
     * first. Any failure is logged and not thrown.
     */
    private static void copyFile(File sourceFile, File destinationFile) throws IOException {
        Log.d(TAG, sourceFile.toString());
        boolean isSuccess = true;
        if (!destinationFile.getParentFile().exists()) {
            isSuccess = destinationFile.getParentFile().mkdirs();
        }
        if (!destinationFile.exists()) {
            isSuccess = destinationFile.createNewFile();
        }

        if (!isSuccess) {
            Log.w(TAG, "File mkdir/create new file failed");
            return;
        }

        // try-with-resources closes both channels. transferFrom copies in.size() bytes starting at
        // position 0.
        try (FileChannel in = new FileInputStream(sourceFile).getChannel();
             FileChannel out = new FileOutputStream(destinationFile).getChannel()) {
            out.transferFrom(in, 0, in.size());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Copies a file into dstDir, or walks a directory and copies every regular file inside it.
     * Each file is written as dstDir plus its own name, so files from nested directories land
     * directly in dstDir.
     */
    private static void copyFileOrDirectory(String srcDir, String dstDir) {
        try {
            File src = new File(srcDir);

            if (src.isDirectory()) {
                File dst = new File(dstDir);
                String[] filesList = src.list();

                if (filesList != null) {
                    for (String file : filesList) {
                        String src1 = new File(src, file).getPath();
                        copyFileOrDirectory(src1, dst.getPath());
                    }
                }
            } else {
                File dest = new File(dstDir, src.getName());

                copyFile(src, dest);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Euclidean length of the vector. For example, [3, 4] gives 5.
     */
    private static float norm(float[] v) {
        float m = 0;
        for(float e : v) {
            m += e * e;
        }
        return (float)Math.sqrt(m);
    }

    /**
     * Scales the vector in place to unit length. Callers must pass a non-zero vector, because a
     * zero vector makes the divisor infinite and every component NaN.
     */
    private static void normalize(float[] v) {
        float divisor = 1 / ARProcessorImpl.norm(v);
        for (int i = 0; i < v.length; ++i) {
            v[i] *= divisor;
        }
    }

    /**
     * Builds the shortest-arc rotation taking direction aa to direction bb. Only the first three
     * components are used. The axis is a×b, the angle is atan2(|a×b|, a·b), and the quaternion is
     * (sin(θ/2)·axis, cos(θ/2)). Example: a=(0,0,1), b=(1,0,0) gives axis (0,1,0), angle π/2, and
     * s=w≈0.7071, a 90° turn about y. Parallel or opposite inputs give a zero axis, which
     * normalize turns into NaN.
     */
    private static Pose rotateBetween(float[] aa, float[] bb) {

        float[] a = Arrays.copyOf(aa, 3);
        normalize(a);

        float[] b = Arrays.copyOf(bb, 3);
        normalize(b);

        float[] axis = {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        float dotProduct = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];

        float angle = (float) Math.atan2(ARProcessorImpl.norm(axis), dotProduct);
        normalize(axis);

        float s = (float) Math.sin(angle / 2);
        float w = (float) Math.cos(angle / 2);
        return Pose.makeRotation(s * axis[0], s * axis[1], s * axis[2], w);
    }


    @Override
    public String add2DContour() {
        if (mMetadataPicking != null) {
            mVizARProcessor.addPicking(mMetadataPicking);
            String gameNodeId = mMetadataPicking.getGameNodeID();
            mMetadataPicking = null;
            return gameNodeId;
        }
        return null;
    }


    @Override
    public String add3DTextByLetter(String text, int size, float x, float y, int[] colorList, Typeface fontType, int fontTypeID, int alignment, List<SpanProperty> spanPropertyList, float extrusionValue, Pair<Integer, Integer> penType) {
        // Spans are flattened to four ints each (size, start, end, flags). For example, two spans
        // become an 8-element array.
        int[] flatSpanList = new int[4 * spanPropertyList.size()];
        if (mVizARProcessor == null) {
            Log.e(TAG, "VizARProcessor is null");
            return null;
        }
        int index = 0;
        for (SpanProperty span : spanPropertyList) {
            int offset = 4 * index;
            flatSpanList[offset] = span.getSize();
            flatSpanList[offset + 1] = span.getStart();
            flatSpanList[offset + 2] = span.getEnd();
            flatSpanList[offset + 3] = span.getFlags();
            index += 1;
        }

        Log.d(TAG, "text object hit test for " + mHitTestX + " and " + mHitTestY);
        // With no surface hit, the text floats with anchor type 1 at the engine's touch point for
        // (x, y). With a hit, it is anchored on the surface with the active type, a shadow and a
        // 1.1 scale correction. penType must be non-null on both paths.
        float[] result = getBasicHitTestResult(mHitTestX, mHitTestY, mActiveSurfaceType);
        String gameNodeId;
        if (result == null) {
            MetaData3DTextGroup metaData = new MetaData3DTextGroup.Builder()
                    .setAnchorType(1)
                    .setFontType(fontTypeID)
                    .setText(text, alignment, flatSpanList)
                    .setTextColor(colorList)
                    .setTextMode(VizARConstants.Text.Mode.EXTRUSION_FLAT)
                    .setTextThickness(extrusionValue)
                    .setPenType(penType.first, penType.second)
                    .build();

            PointF point = mVizARProcessor.getTouchPoint(x,y);
            float tx = point.x;
            float ty = point.y;
            Vector2f position = new Vector2f(tx,ty);
            mVizARProcessor.add3DText(metaData, position);
            gameNodeId = metaData.getGameNodeID();
        } else {
            // Uses the display-oriented camera pose so the anchor matrix turns the text toward the
            // viewer.
            float[] anchorMat = makeAnchorMatrix(mFrame.getCamera().getDisplayOrientedPose(), result);
            MetaData3DTextGroup metaData = new MetaData3DTextGroup.Builder()
                    .setAnchorType(mActiveSurfaceType)
                    .setCastShadow(true)
                    .setFontType(fontTypeID)
                    .setText(text, alignment, flatSpanList)
                    .setTextColor(colorList)
                    .setTextMode(VizARConstants.Text.Mode.EXTRUSION_FLAT)
                    .setTextThickness(extrusionValue)
                    .setScaleCorrection(1.1f)
                    .setPenType(penType.first, penType.second)
                    .build();

            mVizARProcessor.add3DText(metaData, new Matrix4f(anchorMat));
            gameNodeId = metaData.getGameNodeID();
        }

        return gameNodeId;
    }

    @Override
    public void addImage(String url, String packageName, String filePath, String fileName, float x, float y) {
        float degrees = 0.0f;
        int orientation = 0;
        String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (fileExtension.equalsIgnoreCase("gif")) {
            Log.d(TAG, "gif hit test for " + mHitTestX + " and " + mHitTestY);
            float[] result = getBasicHitTestResult(mHitTestX, mHitTestY, mActiveSurfaceType);
            // GIFs without a surface hit float with anchor type 1 at the engine's touch point and
            // scale correction 2.0. With a hit, they are anchored with shadow and scale correction
            // 4.4.
            if (result == null) {
                MetaDataGIF metaData = packageName.isEmpty() ? new MetaDataGIF.Builder()
                        .setStickerCenterPath(filePath + "/" + fileName, url)
                        .setEmbededAsset(true)
                        .setAnchorType(1)
                        .setScaleCorrection(2.0f)
                        .build() : new MetaDataGIF.Builder()
                        .setPackageAssetPath(mEngine.getCameraContext().getContext(), packageName, filePath + "/" + fileName, url)
                        .setAnchorType(1)
                        .setScaleCorrection(2.0f)
                        .build();

                PointF point = mVizARProcessor.getTouchPoint(x,y);
                float tx = point.x;
                float ty = point.y;
                Vector2f position = new Vector2f(tx,ty);
                mVizARProcessor.addGIF(metaData, position);
            } else {
                MetaDataGIF metaData = packageName.isEmpty() ? new MetaDataGIF.Builder()
                        .setStickerCenterPath(filePath + "/" + fileName, url)
                        .setEmbededAsset(true)
                        .setAnchorType(mActiveSurfaceType)
                        .setCastShadow(true)
                        .setScaleCorrection(4.4f)
                        .build() : new MetaDataGIF.Builder()
                        .setPackageAssetPath(mEngine.getCameraContext().getContext(), packageName, filePath + "/" + fileName, url)
                        .setAnchorType(mActiveSurfaceType)
                        .setCastShadow(true)
                        .setScaleCorrection(4.4f)
                        .build();

                float[] anchorMat = makeAnchorMatrix(mFrame.getCamera().getDisplayOrientedPose(), result);

                mVizARProcessor.addGIF(metaData, new Matrix4f(anchorMat));
            }
        } else if (fileExtension.equalsIgnoreCase("jpeg") || fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("png")) {

            // EXIF orientation becomes a negative rotation about z: 90 gives -90, 180 gives -180,
            // 270 gives -270, and anything else, including a failed read, gives 0.
            if (fileExtension.equalsIgnoreCase("jpeg") || fileExtension.equalsIgnoreCase("jpg")) {
                try {
                    ExifInterface exif = new ExifInterface(filePath + "/" + fileName);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degrees = -90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degrees = -180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degrees = -270;
                }
            }
            Log.d(TAG, "jpg hit test for " + mHitTestX + " and " + mHitTestY);
            float[] result = getBasicHitTestResult(mHitTestX, mHitTestY, mActiveSurfaceType);
            // Floating still images use the raw (x, y) position, unlike GIFs, which convert it
            // through getTouchPoint. Anchored images add a shadow and scale correction 1.57.
            if (result == null) {
                MetaDataJPG metaData = packageName.isEmpty() ? new MetaDataJPG.Builder()
                        .setStickerCenterPath(filePath + "/" + fileName, url)
                        .setEmbededAsset(true)
                        .setAnchorType(1)
                        .setRotationCorrection(new Vector3f(0, 0, degrees))
                        .build() : new MetaDataJPG.Builder()
                        .setPackageAssetPath(mEngine.getCameraContext().getContext(), packageName, filePath + "/" + fileName, url)
                        .setAnchorType(1)
                        .setRotationCorrection(new Vector3f(0, 0, degrees))
                        .build();

                mVizARProcessor.addJPG(metaData, new Vector2f(x, y));
            } else {
                MetaDataJPG metaData = packageName.isEmpty() ? new MetaDataJPG.Builder()
                        .setStickerCenterPath(filePath + "/" + fileName, url)
                        .setEmbededAsset(true)
                        .setAnchorType(mActiveSurfaceType)
                        .setCastShadow(true)
                        .setRotationCorrection(new Vector3f(0, 0, degrees))
                        .setScaleCorrection(1.57f)
                        .build() : new MetaDataJPG.Builder()
                        .setPackageAssetPath(mEngine.getCameraContext().getContext(), packageName, filePath + "/" + fileName, url)
                        .setAnchorType(mActiveSurfaceType)
                        .setCastShadow(true)
                        .setRotationCorrection(new Vector3f(0, 0, degrees))
                        .setScaleCorrection(1.57f)
                        .build();

                float[] anchorMat = makeAnchorMatrix(mFrame.getCamera().getDisplayOrientedPose(), result);

                mVizARProcessor.addJPG(metaData, new Matrix4f(anchorMat));
            }
        }
    }

    @Override
    public void addObject(String packageName, String filePath, String fileName, float x, float y) {
        Log.d(TAG, packageName + " , " + filePath);
        if (isArProcessorActivated()) {

            List<float[]> hitTestResultList = performHitTest(mHitTestX, mHitTestY, mActiveSurfaceType);
            Log.d(TAG, "is hitTest success: " + (hitTestResultList == null));

            if (hitTestResultList == null) {
                MetaDataGLTF metaData = packageName.isEmpty() ? new MetaDataGLTF.Builder()
                        .setStickerCenterPath(filePath, fileName)
                        .setAnchorType(1)
                        .setScaleCorrection(0.001f)
                        .build() : new MetaDataGLTF.Builder()
                        .setPackageAssetPath(mEngine.getCameraContext().getContext(), packageName, filePath, fileName)
                        .setAnchorType(1)
                        .setScaleCorrection(0.001f)
                        .build();

                mVizARProcessor.addObject(metaData, new Vector2f(x, y));
            } else {
                MetaDataGLTF metaData = packageName.isEmpty() ? new MetaDataGLTF.Builder()
                        .setStickerCenterPath(filePath, fileName)
                        .setAnchorType(2)
                        .setScaleCorrection(0.008f)
                        .build() : new MetaDataGLTF.Builder()
                        .setPackageAssetPath(mEngine.getCameraContext().getContext(), packageName, filePath, fileName)
                        .setAnchorType(2)
                        .setScaleCorrection(0.008f)
                        .build();

                float[] anchorMat = hitTestResultList.get(0);

                mVizARProcessor.addObject(metaData, new Matrix4f(anchorMat));
            }
        }
    }

    /**
     * Moves every loaded top-level node by resolved × inverse(original), so content placed
     * relative to the original pose ends up relative to the resolved one. Example with pure
     * translations: original (0,0,-1) and resolved (2,0,-1) give a net translation of (2,0,0).
     * With no original pose, the resolved pose is applied directly. It does nothing when no scene
     * metadata is loaded.
     */
    private void applyResolvedPose(Pose originalPose, Pose resolvedPose) {
        Log.v(TAG, "applyResolvedPose : " + resolvedPose);
        if (mVizARProcessor.getVizARMetaData() == null) {
            return;
        }

        float[] originalMat = new float[16];
        float[] inverseOriginalMat = new float[16];
        float[] transformMat = new float[16];
        resolvedPose.toMatrix(transformMat, 0);
        if (originalPose != null) {
            originalPose.toMatrix(originalMat, 0);
            Matrix.invertM(inverseOriginalMat, 0, originalMat, 0);
            float[] resolvedMat = transformMat.clone();
            Matrix.multiplyMM(transformMat, 0, resolvedMat, 0, inverseOriginalMat, 0);
        }

        mVizARProcessor.getVizARMetaData().mMetaDataLoadMap.forEach((s, metaData) -> {
            // Child mesh nodes follow their parent and are not transformed directly
            if (metaData.getGameNodeType() != VizARConstants.Node.Type.DOODLE || metaData.getParentGameNodeID().length() <= 0) {
                mVizARProcessor.transformGameNode(metaData.getGameNodeID(), transformMat);
            }
        });
    }

    @Override
    public void cancelPickingSession() {
        ImageToMeshTaskExecutor.getInstance().cancelCurrentTask();
        mPickingEnabled = false;
        mMetadataPicking = null;
        if (mVizARProcessor != null)
            mVizARProcessor.resetPickingStatus();
    }

    @Override
    public void cancelPlacing() {
        mVizARProcessor.deSelect();
        if (mActiveUndoRedoStackID != null && !mActiveUndoRedoStackID.equals("MAIN")) {
            mVizARProcessor.undoAll(mActiveUndoRedoStackID);
        }
    }

    @Override
    public void cancelSceneLoading() {
        Log.d(TAG, "CancelSceneLoading");
        CloudAnchor anchor = mCloudAnchorManager.getCloudAnchorImpl();
        if (anchor != null) anchor.cancelResolving();
    }

    @Override
    public void cancelSceneSaving() {
        Log.d(TAG, "CancelSceneSaving");
        mScanProgress = false;
        CloudAnchor anchor = mCloudAnchorManager.getCloudAnchorImpl();
        if (anchor != null) anchor.cancelHosting();
    }

    @Override
    public void captureScenePreviewScreen(boolean isRecordPreview) {
        Log.d(TAG, "captureScenePreviewScreen");
        if (isRecordPreview) {
            mEngine.setIsScenePreviewRecording(true);
            mEngine.getRecordingManager().setScenePreviewFilePath(getWorkingDirectoryPath());
            mEngine.handleRecordingReleased(CameraContext.CaptureMethod.BUTTON);

            mCountDownTimer = new CountDownTimer(6000L, 1000L) {
                @Override
                public final void onTick(long millisUntilFinished) {
                }

                @Override
                public final void onFinish() {
                    mEngine.handleRecordingReleased(CameraContext.CaptureMethod.BUTTON);
                    mEngine.setIsScenePreviewRecording(false);
                    mHostAnchorRequest = true;
                    mCloudHostingState = -1;
                }
            }.start();

        } else {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
                File tmpVideoFile = SceneFiles.videoFile(mEngine.getCameraContext().getContext(), mSceneId, getWorkingDirectory());
                if (tmpVideoFile.exists()) {
                    if (tmpVideoFile.delete()) {
                        Log.d(TAG, "Delete success");
                    }
                }
            }
        }
    }

    @Override
    public void checkSaveReady() {
        if ((mSceneName != null) && (mHostAnchorId != null)) {
            for (AnchorHostResolvedListener listener : mAnchorHostResolvedListener) {
                listener.onHostedOrResolvedComplete(1, true);
            }
            saveSceneAtDb();
        }
    }

    @Override
    public void createArProcessor(int mode, int renderType, int displayRotation, Handler handler) {
        Log.v(TAG, "createArProcessor - type : " + renderType + " / mode : " + mode + " / displayRotation : " + displayRotation);
        if (mVizARProcessor != null) {
            Log.w(TAG, "return because mVizARProcessor is not null.");
            return;
        }

        mPickingEnabled = false;
        ImageToMeshTaskExecutor.getInstance().createThreadPool();
        mRenderType = renderType;
        mProcessorMode = mode;
        mVizARProcessor = new VizARProcessor(mEngine.getCameraContext().getActivity(), mEngine.getCameraContext().getContext(),
                handler.getLooper());
        mVizARProcessor.setProcessorListener(mVizARProcessorListener);
        mVizARProcessor.setTypefaceMapper(mFontProvider);
        mVizARProcessor.setEnableShadowOnVirtualPlane(true, 3);
        createSurfaceTexture();


        Rect rect = mEngine.getCameraContext().calculatePreviewLayoutRect(mCameraSettings.getPreviewRatio());
        if (isArProcessorActivated()) {
            mVizARProcessor.setTouchMargin(rect.left, rect.top, rect.width(), rect.height());
        }

        mARLocalizationEngine = new ARLocalizationEngine(mEngine);
        // Camera mode 0 is used for the back camera and 1 for any other facing. startArProcessor
        // applies the same mapping to the engine.
        mARLocalizationEngine.setCameraMode((mCameraSettings.getCameraFacing() == CameraSettings.CAMERA_FACING_BACK) ? 0 : 1);
        mARLocalizationEngine.initialize();

        if (mCameraSettings.getSmapperSetting() == CameraSettings.SMAPPER_SUPPORT_ON) {
            mSMapper = new SMapper();
            mSMapper.create(mVizARProcessor);
            // The mapper keeps mesh data when wireframe, occlusion or the startup wireframe
            // feature needs it.
            mSMapper.setFeatureMeshDataUsage((mCameraSettings.getSpatialMapWireframeSetting() == CameraSettings.WIREFRAME_ENABLED) || (mCameraSettings.getOcclusionSetting() == CameraSettings.OCCLUSION_ENABLED) ||
                    Feature.WIRE_MESH_RENDERING_ON_START);
        }

        mSaucerVaManager = new VisualAffordanceManager(mEngine.getCameraContext().getContext(), mVizARProcessor);

        start();
    }

    @Override
    public void deleteActiveObject() {
        mVizARProcessor.deleteActiveObject();
        mVizARProcessor.deSelect();
        for (UndoRedoStateListener listener : mUndoRedoStateListener) {
            listener.onSingleObjectDeleted();
        }
    }

    @Override
    public void deleteAllGameNodes() {
        if (mVizARProcessor != null) {
            mVizARProcessor.deleteActiveObject();
            mVizARProcessor.deleteAllGameNodes();
            clearUndoRedoStack();
            mVizARProcessor.deSelect();
        }
        mSaucerVaManager.reset();
        for (UndoRedoStateListener listener : mUndoRedoStateListener) {
            listener.onSceneCleared();
        }
        mSaucerVaManager.addVisualAffordanceObjects();
    }

    public void deleteCloudAnchor(String anchorID) {
        // Asks the cloud anchor implementation to delete the given anchor. Both the manager and
        // its implementation must exist.
        Log.d(TAG, "deleteCloudAnchor");
        CloudAnchor anchor = mCloudAnchorManager.getCloudAnchorImpl();
        anchor.deleteAnchor(anchorID);
    }

    @Override
    public void deleteNode(String nodeID) {
        mVizARProcessor.deleteGameNode(nodeID);
        for (UndoRedoStateListener listener : mUndoRedoStateListener) {
            listener.onSingleObjectDeleted();
        }
    }

    @Override
    public void destroyArProcessor() {
        Log.v(TAG, "destroyArProcessor");
        if (isArProcessorActivated()) {
            if (mVizARProcessor != null) {
                mVizARProcessor.destroyUndoRedoSession("MAIN");
                mVizARProcessor.setProcessorListener(null);
                mVizARProcessor.stopProcessing();
                mVizARProcessor.release();
                mVizARProcessor = null;
            }

            if (mARLocalizationEngine != null) {
                mARLocalizationEngine.release();
                mARLocalizationEngine = null;
            }

            releaseSurfaceTexture();
            if (mCloudAnchorManager != null) {
                mCloudAnchorManager.release();
            }
            mRenderType = 0;
            mProcessorMode = 0;
        }

        if (mCameraSettings.getSmapperSetting() == CameraSettings.SMAPPER_SUPPORT_ON) {
            mSMapper.destroy();
        }

        if (mCameraSettingsListener != null) {
            mCameraSettingsListener.unregisterCameraSettingChangedListener();
        }
        if (mEngine.getCameraContext().getActivity().isFinishing()) {
            try {
                clearWorkingDirectory();
            } catch (Exception e) {
                Log.e(TAG, "Failed to clear working directory", e);
            }
            subscriptions.clear();
            ImageToMeshTaskExecutor.getInstance().shutdown();
            mPickingEnabled = false;
        }
    }

    @Override
    public void enableContinuousHitTest(float x, float y, boolean enable) {
        mHitTestX = x;
        mHitTestY = y;
        if (mSMapper != null) {
            mSMapper.setHitTestPosition(x, y);
        }
        enableContinuousHitTest(enable);
    }

    @Override
    public void enableOcclusion(boolean enable) {
        Log.v(TAG, "enableOcclusion:" + enable);
        mVizARProcessor.setRealWorldOcclusion(enable);
    }

    @Override
    public int getAllGameNodeCount() {
        if ((mVizARProcessor != null) && (mVizARProcessor.getVizARMetaData() != null)) {
            return mVizARProcessor.getVizARMetaData().getNoOfObjects();
        }

        return 0;
    }

    @Override
    public int getArProcessorMode() {
        return mProcessorMode;
    }

    @Override
    public MetaData getGameNode(String gameNodeId) {
        return mVizARProcessor.getGameNode(gameNodeId);
    }

    @Override
    public int getGameNodeType(String gameNodeId) {
        try {
            return mVizARProcessor.getGameNodeType(gameNodeId);
        } catch (Exception e) {
            Log.e(TAG, "error getting game node type, msg: " + e.getMessage());
            e.printStackTrace();
        }
        return -1;
    }

    public Anchor getHostAnchor() {
        return mCloudAnchorManager.getHostAnchor();
    }

    @Override
    public int getNodeAnchorType() {
        return mVizARProcessor.getSelectedNodeAnchorType();
    }

    public Anchor getResolveAnchor() {
        return mCloudAnchorManager.getResolveAnchor();
    }

    public Pose getResolveAnchorPose() {
        return mCloudAnchorManager.getResolveAnchorPose();
    }

    @Override
    public int getSceneObjectCount(List<Integer> nodeTypes) {

        int objCount = 0;
        if ((mVizARProcessor != null) && (mVizARProcessor.getVizARMetaData() != null)) {
            LinkedHashMap<String, MetaData> metaDataLinkedHashMap = mVizARProcessor.getVizARMetaData().mMetaDataMap;
            if (nodeTypes == null || nodeTypes.size() == 0) {
                for (MetaData metaData : metaDataLinkedHashMap.values()) {
                    if (!metaData.getGameNodeID().startsWith("doodleGroup")) {
                        ++objCount;
                    }
                }
            } else {
                for (MetaData metaData : metaDataLinkedHashMap.values()) {
                    if (nodeTypes.contains(metaData.getGameNodeType()))
                        ++objCount;
                }
            }
        }
        return objCount;
    }

    @Override
    public int getSelectedObjectNodeType() {
        return mVizARProcessor.getActiveGameNodeType();
    }

    @Override
    public String getTextFromTextNode(String textNode) {
        try {
            if (textNode != null) {
                MetaData metaData = mVizARProcessor.getGameNode(textNode);
                int metaDataType = metaData.getGameNodeType();
                switch(metaDataType) {
                    case VizARConstants.Node.Type.TEXT_3D:
                        MetaData3DText metaData3DText = (MetaData3DText) metaData;
                        return metaData3DText.getText();
                    case VizARConstants.Node.Type.TEXT_3D_GROUP:
                        MetaData3DTextGroup metaData3DTextGroup = (MetaData3DTextGroup) metaData;
                        return metaData3DTextGroup.getText();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while getting text from node, " + e.getMessage());
        }

        return null;
    }

    @Override
    public int getTextGameNodeExtrusionType(String gameNodeId) {
        try {
            MetaData metaData = mVizARProcessor.getGameNode(gameNodeId);
            int metaDataType = metaData.getGameNodeType();
            switch(metaDataType) {
                case VizARConstants.Node.Type.TEXT_3D:
                    MetaData3DText metaData3DText = (MetaData3DText) metaData;
                    return metaData3DText.getTextMode();
                case VizARConstants.Node.Type.TEXT_3D_GROUP:
                    MetaData3DTextGroup metaData3DTextGroup = (MetaData3DTextGroup) metaData;
                    return metaData3DTextGroup.getTextMode();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting extrusion type, msg: " + e.getMessage());
        }
        return -1;
    }

    @Override
    public void groupObjects() {
        mVizARProcessor.groupingOn();
        mVizARProcessor.deSelect();
        clearUndoRedoStack();
    }

    @Override
    public void hitTestAsync(HitTestData testData) {
        synchronized (hitTestRequests) {
            hitTestRequests.add(testData);
        }
    }

    @Override
    public void hostCloudAnchor() {
        for (AnchorHostResolvedListener listener : mAnchorHostResolvedListener) {
            listener.onHostedOrResolvedStart(1);
        }
        mIsScanCompleted = false;
        mIsScreenShotSave = false;
        if (mCameraSettings.isResaveMode()) {
            mSceneId = mEngine.getCameraContext().getSceneId();
        } else {
            mSceneId = createSceneId();
        }
        mEngine.takePreviewSnapshot();
        mHostAnchorRequest = true;
        mCloudHostingState = -1;
    }

    /**
     * Replaces the cloud anchor manager for the current session. The previous manager is released
     * first. Without a session the method returns before a new one is created.
     */
    public void initializeSpacialAnchor(CloudAnchorManager.CloudAnchorType cloudAnchorType) {
        Log.v(TAG, "initializeSpacialAnchor : Cloud Anchor - " + cloudAnchorType);
        if (mCloudAnchorManager != null) {
            mCloudAnchorManager.release();
        }
        if (mArCoreSession == null) {
            Log.w(TAG, "initializeSpacialAnchor : Returning , mArCoreSession is not valid ");
            return;
        }
        mCloudAnchorManager = new CloudAnchorManager(mEngine.getCameraContext().getContext(), mArCoreSession, cloudAnchorType);
        mCloudAnchorManager.initialize();
        mCloudAnchorManager.setCloudAnchorListener(mCloudAnchorListener);
    }

    @Override
    public boolean isArProcessorActivated() {
        return (mVizARProcessor != null);
    }

    @Override
    public boolean isArProcessorRequired() {
        return (mRenderType != 0);
    }

    @Override
    public boolean isProcessorModeArCore() {
        return ((isArProcessorActivated() && (mProcessorMode == 2)));
    }

    public void loadScene() {
        Log.d(TAG, "loadScene");
    }


    /**
     * Builds a model matrix at a hit result laid out as [x, y, z, nx, ny, nz]. On horizontal
     * surfaces, the model's +z axis is turned toward the device with height ignored. On other
     * surfaces, the node gets only a yaw around y derived from the angle between the normal and
     * the view vector (0,0,-1), plus 180 degrees.
     */
    public float[] makeAnchorMatrix(Pose devicePose, float[] hitResult) {

        Vector3f currentViewVector = new Vector3f((float) 0.0, (float) 0.0, (float) -1.0);
        float[] up = {0, 0, 1};
        float[] modelMat = new float[16];
        Matrix.setIdentityM(modelMat, 0);

        Vector3f surfaceNormal = new Vector3f(hitResult[3], hitResult[4], hitResult[5]);
        surfaceNormal.normalize();

        if (surfaceNormal.y > HORIZONTAL_SURFACE_NORMAL_THRESHOLD) {
            // Direction from the hit point to the device in world axes, with y zeroed so the
            // rotation stays level.
            final float[] deviceDirection = getPoseTranslation(
                    Pose.makeTranslation(hitResult[0], hitResult[1], hitResult[2]).inverse().compose(devicePose)
            );
            deviceDirection[1] = 0;
            Pose resultAnchorMat = Pose.makeTranslation(hitResult[0], hitResult[1], hitResult[2]).compose(rotateBetween(up, deviceDirection));
            resultAnchorMat.toMatrix(modelMat, 0);
        } else {
            final float[] deviceDirection = getPoseTranslation(
                    Pose.makeTranslation(hitResult[0], hitResult[1], hitResult[2]).inverse().compose(devicePose)
            );
            deviceDirection[1] = 0;

            Log.i(TAG, "Anchoring Surface_any HitTest Normal " + surfaceNormal.x + " " + surfaceNormal.y + " " + surfaceNormal.z);

            // Example: normal (1,0,0) gives dot 0 and angle 90°. The cross product view×normal is
            // (0,-1,0), pointing down, so the angle becomes -90°, and the final yaw is -90+180 =
            // 90° about y.
            float dotProductAngle = (float) Math.acos(surfaceNormal.dot(currentViewVector));
            Log.i(TAG, "Anchoring Surface_any DotProduct Angle " + dotProductAngle + " " + Math.toDegrees(dotProductAngle));

            Vector3f crossProduct = new Vector3f((float) 0, (float) 0, (float) 0);
            crossProduct.x = currentViewVector.y * surfaceNormal.z - currentViewVector.z * surfaceNormal.y;
            crossProduct.y = currentViewVector.z * surfaceNormal.x - currentViewVector.x * surfaceNormal.z;
            crossProduct.z = currentViewVector.x * surfaceNormal.y - currentViewVector.y * surfaceNormal.x;
            crossProduct.normalize();

            if (crossProduct.dot(new Vector3f((float) 0.0, (float) 1.0, (float) 0.0)) < 0.0f) {
                dotProductAngle *= -1.0f;
            }

            Matrix.translateM(modelMat, 0, hitResult[0], hitResult[1], hitResult[2]);
            Matrix.rotateM(modelMat, 0, (float) Math.toDegrees(dotProductAngle) + 180.0f, 0.0f, 1.0f, 0.0f);
        }
        return modelMat;
    }

    public void onCameraOrientationChanged(int orientation) {
        // Forwards only real orientation changes to the engine. Repeated values are dropped.
        if (mLastOrientation != orientation) {
            Log.d(TAG, "onCameraOrientationChanged : newOrientation=" + orientation);
            mLastOrientation = orientation;
            if (mVizARProcessor != null) {
                mVizARProcessor.setOrientationChanged(orientation);
            }
        }
    }

    @Override
    public void onHitTestComplete(float[] hitResult) {

        if (hitResult != null) {
            Matrix.setIdentityM(mHitTestModelMat, 0);
            Matrix.translateM(mHitTestModelMat, 0, hitResult[0], hitResult[1], hitResult[2]);
            Log.d(TAG, "onHitTestComplete "+ hitResult[0] + ", " + hitResult[1] + ", " + hitResult[2]);
            Vector3f sn = new Vector3f(hitResult[3], hitResult[4], hitResult[5]);
            sn.normalize();

            if ((sn.y > HORIZONTAL_SURFACE_NORMAL_THRESHOLD) || mIsSurfaceDraggingOn || mSpaceToSurfaceSwitching) {
                Log.d(TAG, "onHitTestComplete..  Setting Model matrix");
                mSaucerVaManager.setHitTestModelMatrix(mHitTestModelMat);
            } else {
                Log.d(TAG, "onHitTestComplete..  Not Horizontal surface");
                mSaucerVaManager.setAffordanceVisibility(false);
            }

            if ((sn.y > HORIZONTAL_SURFACE_NORMAL_THRESHOLD) && (mVizARProcessor.getSelectedNodeAnchorType() == 8)) {
                mVizARProcessor.setCastShadow(mVizARProcessor.getActiveGameNodeID(),true);
            } else {
                mVizARProcessor.setCastShadow(mVizARProcessor.getActiveGameNodeID(), false);
            }
        } else {
            Log.d(TAG, "onHitTestComplete..  null");
        }
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");

        mLocalAnchorSceneAvailable = false;

        if ((mLocalAnchor == null) && (mArCoreSession != null)) {
            try {
                if (mFrame != null) {
                    if (Feature.SUPPORT_SCENE_PRELOAD ||
                            !mEngine.getCameraContext().getResolveViewVisibility()) {
                        mLocalAnchor = mArCoreSession.createAnchor(mFrame.getCamera().getPose());
                    }
                }
            } catch (NotTrackingException | SessionPausedException e) {
                Log.v(TAG, "onPause Exception: " + Arrays.toString(e.getStackTrace()));
            }
        }

        if ((mVizARProcessor != null) && (mLocalAnchor != null)) {
            mVizARProcessor.saveScene(getWorkingDirectoryPath(), mLocalAnchor.getPose(), true);
            mLocalAnchorSceneAvailable = true;
        }
    }

    @Override
    public void onResume() {
        if (Feature.SUPPORT_SCENE_PRELOAD ||
                mEngine.getCameraContext().isDynamicPreloadEnable()) {
            if (mLocalAnchorSceneAvailable) {
                mPreloadScene = true;
                mLocalAnchorSceneAvailable = false;
            }
        }
        if (mLocalAnchor != null) {
            //Reload previous local anchor scene on resume
            mResolveLocalAnchor = true;
        }
    }

    @Override
    public void pickObject() {
        Log.d(TAG, "pickObject");
        mVizARProcessor.resetPickingStatus();
        mMetadataPicking = null;
        mPickingEnabled = true;
    }

    @Override
    public void redo(String stackID) {
        Log.e(TAG, "redo  " + stackID);
        if (stackID == null)
            stackID = "MAIN";
        mVizARProcessor.redo(stackID);
    }

    @Override
    public void registerAnchorHostResolvedListeners(AnchorHostResolvedListener listener) {
        mAnchorHostResolvedListener.add(listener);
    }

    @Override
    public void registerObjectScaleListener(ARProcessor.ObjectScaleListener listener) {
        if (listener != null) {
            mObjectScaleListener.add(listener);
        }
    }

    @Override
    public void registerPlaneDetectListeners(PlaneDetectListener listener) {
        mPlaneDetectListeners.add(listener);
    }

    @Override
    public void registerSceneObjectDragListener(ARProcessor.SceneObjectTouchListener listener) {
        if ((listener != null) && (!mSceneObjectDragListener.contains(listener))) {
            mSceneObjectDragListener.add(listener);
        }
    }

    @Override
    public void registerUndoRedoStateListener(UndoRedoStateListener listener) {
        if (listener != null) {
            mUndoRedoStateListener.add(listener);
        }
    }

    @Override
    public void release() {
        VizARConfig.nRelease();
    }

    @Override
    public void resolveCloudAnchor(String anchorId) {
        Log.d(TAG, "resolveCloudAnchor");
        mCloudHostingState = -1;
        if (Feature.SUPPORT_SCENE_PRELOAD || mEngine.getCameraContext().isDynamicPreloadEnable()) {
            mPreloadScene = true;
        }
        if (!mEngine.getCameraContext().isDynamicPreloadEnable()) {
            mCloudAnchorManager.resolveCloudAnchor(anchorId);
        }
    }

    /**
     * Writes the scene to the working directory relative to the host anchor pose. A failure, such
     * as a missing host anchor, is logged. The scene id is returned either way.
     */
    public String saveScene() {
        Log.d(TAG, "saveScene");
        String sceneSaveLocation;
        try {
            sceneSaveLocation = getWorkingDirectoryPath();
            mVizARProcessor.saveScene(sceneSaveLocation, getHostAnchor().getPose(), false);
            Log.d(TAG, "saveScene completed sceneSaveLocation = " + sceneSaveLocation);
        } catch (Exception e) {
            Log.e(TAG, "Error Saving Scene File failed", e);
        }
        return mSceneId;
    }

    @Override
    public void set3DTextColor(String gameNodeID, int[] colorList, Pair<Integer, Integer> penType) {
        if (mVizARProcessor != null) {
            if (penType.first == 13) {
                mVizARProcessor.set3DTextPenType(gameNodeID, 13, -1);
                mVizARProcessor.set3DTextColor(gameNodeID, colorList);
            } else {
                mVizARProcessor.set3DTextPenType(gameNodeID, penType.first, penType.second);
            }
        }
    }


    @Override
    public void set3DTextExtrusionMode(String gameNodeID, int extrusionMode) {
        if (mVizARProcessor != null) {
            mVizARProcessor.set3DTextExtrusionMode(gameNodeID, extrusionMode);
        }
    }

    @Override
    public void set3DTextFont(String gameNodeID, int fontTypeID, float extrusionThickness) {
        if (mVizARProcessor != null) {
            mVizARProcessor.set3DTextFont(gameNodeID, fontTypeID, extrusionThickness);
        }
    }

    @Override
    public void set3DTextString(String gameNodeID, String inputText, List<SpanProperty> spanPropertyList) {
        if (mVizARProcessor != null) {
            // Spans are flattened the same way as in add3DTextByLetter, four ints per span.
            int[] flatSpanList = new int[4 * spanPropertyList.size()];
            int index = 0;
            for (SpanProperty span : spanPropertyList) {
                int offset = 4 * index;
                flatSpanList[offset] = span.getSize();
                flatSpanList[offset + 1] = span.getStart();
                flatSpanList[offset + 2] = span.getEnd();
                flatSpanList[offset + 3] = span.getFlags();
                index += 1;
            }
            mVizARProcessor.set3DTextString(gameNodeID, inputText, flatSpanList);
        }
    }


    @Override
    public void setActiveUndoRedoStack(String stackID, boolean allowClubbing) {
        Log.e(TAG, "setActiveUndoRedoStack  " + stackID);

        if (stackID == null) {
            if (mActiveUndoRedoStackID != null && !mActiveUndoRedoStackID.equals("MAIN")) {
                if (mActiveUndoRedoStackID.equals(ObjectPickerPresenter.OBJECT_PICK_UNDO_REDO_STACK)) {
                    mPickingEnabled = false;
                    ImageToMeshTaskExecutor.getInstance().awaitTerminationAfterShutdown();
                    mPickingEnabled = false;
                }
                if (mVizARProcessor != null) {
                    mVizARProcessor.destroyUndoRedoSession(mActiveUndoRedoStackID);
                } else {
                    Log.w(TAG, "destroyUndoRedoSession not called since mVizARProcessor is null");
                }
            }
            mActiveUndoRedoStackID = "MAIN";
        } else {
            mActiveUndoRedoStackID = stackID;
            mVizARProcessor.initUndoRedoSession(stackID, allowClubbing);

            // Prepare the image-to-mesh executor for object picking
            if (stackID.equals(ObjectPickerPresenter.OBJECT_PICK_UNDO_REDO_STACK)) {
                ImageToMeshTaskExecutor.getInstance().createThreadPool();
            }
        }

        Log.e(TAG, " ActiveUndoRedo StackID  " + mActiveUndoRedoStackID);
    }

    public void setAnchorType(int anchorType) {
        mCloudAnchorManager.setAnchorType(anchorType);
    }

    @Override
    public void setDrawingStateListener(DrawingStateListener listener) {
        mDrawingStateListener = listener;
    }

    public void setHostTapEvent(MotionEvent event) {
        mCloudAnchorManager.setHostTapEvent(event);
    }


    @Override
    public void setNodeAnchorPoint(float[] position, float[] normal, float[] anchorMatrix) {
        mVizARProcessor.setAnchorPointForActiveGameNode(mVizARProcessor.getActiveGameNodeID(), anchorMatrix, position, normal);
    }

    @Override
    public void setObjectPickingStateListener(ObjectPickingStateListener listener) {
        if (mObjectPickingStateListener != null && !mObjectPickingStateListener.contains(listener)) {
            this.mObjectPickingStateListener.add(listener);
        }
    }

    @Override
    public void setPenProperties(int texture, int stroke, Pair<Integer, Integer> pair) {
        Log.d(TAG, " texture : " + texture + " stroke : " + stroke);
        mPenSize = stroke;
        mPenColor = texture;
        mDoodlePenType = pair;
    }

    @Override
    public void setPreviewSnapShotEventListener(PreviewSnapShotEventListener listener) {
        mPreviewSnapShotEventListener = listener;
    }

    @Override
    public void setRecommendedHostingDataLevel(float ratio) {

        Log.d(TAG, "Setting Recommended Hosting Data Level :" + ratio);
        if (mCloudAnchorManager != null) {
            CloudAnchor anchor = mCloudAnchorManager.getCloudAnchorImpl();
            anchor.setRecommendedHostingDataLevel(ratio);
        }
    }

    @Override
    public void setRecordingSurface(Surface recordingSurface) {
        Log.v(TAG, "setRecordingSurface");
        if (isArProcessorActivated()) {
            mVizARProcessor.setRecordingSurface(recordingSurface);
        } else {
            Log.w(TAG, "setRecordingSurface : Returned, because VizARProcessor is not activated.");
        }
    }

    @Override
    public void setRectForMeshFromImage(int x, int y, int w, int h) {


        Log.d(TAG, "setRectForMeshFromImage");

        if (mSurfaceBitmap != null) {
            Size fixedSurfaceSize = mEngine.getFixedSurfaceSize();
            float widthRatio = fixedSurfaceSize.getWidth() / (float) mSurfaceBitmap.getHeight();
            float heightRatio = fixedSurfaceSize.getHeight() / (float) mSurfaceBitmap.getWidth();
            int previewRatio = mCameraSettings.getPreviewRatio();
            Rect previewRect = mEngine.getCameraContext().calculatePreviewLayoutRect(previewRatio);
            int previewViewWidth = previewRect.width();
            int previewViewHeight = previewRect.height();
            int adjX = ((x * fixedSurfaceSize.getHeight()) / previewViewWidth);
            int adjY = ((y * fixedSurfaceSize.getWidth()) / previewViewHeight);
            int adjWidth = ((w * fixedSurfaceSize.getHeight()) / previewViewWidth);
            int adjHeight = ((h * fixedSurfaceSize.getWidth()) / previewViewHeight);
            mVizARProcessor.setRectForMeshFromImage((int) (adjX / heightRatio), (int) (adjY / widthRatio),
                    (int) (adjWidth / heightRatio), (int) (adjHeight / widthRatio));
        } else {
            mVizARProcessor.setRectForMeshFromImage(x, y, w, h);
        }

    }

    @Override
    public void setReeditGameNode(String gameNodeId) {

        Log.d(TAG, "setReeditGameNode, " + gameNodeId);
        if (mVizARProcessor != null) {
            mVizARProcessor.setExclusiveSelectionGameNodeID(gameNodeId);
        }

    }

    @Override
    public void setSceneAnchorType(int anchorType) {
        Log.v(TAG, "setSceneAnchorType " + anchorType);
        if (mVizARProcessor != null) {
            mActiveSurfaceType = anchorType;
            mVizARProcessor.setAnchorTypeForActiveGameNode(anchorType, "", "", -1, -1);
        }
    }

    @Override
    public void setSceneName(String sceneName) {
        if (sceneName == null) {
            mSceneName = null;
            mHostAnchorId = null;
        } else {
            mSceneName = sceneName.trim();
        }
    }

    @Override
    public void setShutterEventListener(ShutterEventListener listener) {
        this.mShutterEventListener = listener;
    }

    @Override
    public void setTextEffect(String nodeId, int textEffectId) {
        Log.d(TAG, "setTextEffect, nodeId: " + nodeId + ", textEffectId: " + textEffectId);
        if (mVizARProcessor != null && nodeId != null && !nodeId.isEmpty()) {
            mVizARProcessor.addAnimation(nodeId, textEffectId);
        }
    }

    @Override
    public void setViewConfiguration(ViewConfiguration vc) {
        mViewConfig = vc;
        Log.d(TAG, "setViewConfiguration:" + mViewConfig.getScaledTouchSlop());
    }

    @Override
    public void showObjectBoundingBox(boolean show) {
        if (!show && mVizARProcessor != null) {
            mVizARProcessor.hideBoundingBox();
        }
    }

    @Override
    public void takePreviewPicture() {
        Log.v(TAG, "takePreviewPicture");

        if (!mEngine.getCameraContext().isRunning()) {
            Log.w(TAG, "takePreviewPicture : SpaceArActivity is not running, return.");
            return;
        }

        mPreviewPictureCallbackLatch = new CountDownLatch(1);
        if (isArProcessorActivated()) {
            mVizARProcessor.takepicture();
            mEngine.getCameraContext().getSoundManager().playSound(SoundManager.SoundId.SINGLE_SHUTTER,0);

            if (null != mShutterEventListener) {
                mShutterEventListener.onShutter();
            }
        } else {
            Log.w(TAG, "takePreviewPicture : Returned, because Processor is not activated. VizARProcessor : " + isArProcessorActivated());
        }
    }

    @Override
    public void takePreviewSnapshot() {
        Log.v(TAG, "takePreviewSnapshot");

        if (isArProcessorActivated()) {
            mVizARProcessor.snapshot();
        } else {
            Log.e(TAG, "takePreviewSnapshot : Returned, because VizARProcessor is not activated.");
        }
    }

    @Override
    public void takeVideoSnapshot() {
        Log.i(TAG, "takeVideoSnapshot");

        if (!mEngine.getCameraContext().isRunning()) {
            Log.w(TAG, "takeVideoSnapshot : ArDrawingActivity is not running, return.");
            return;
        }

        if (!isArProcessorActivated()) {
            Log.w(TAG, "takeVideoSnapshot : Returned, because VizARProcessor is not activated.");
            return;
        }

        mPreviewPictureCallbackLatch = new CountDownLatch(1);
        mVizARProcessor.takepicture();

        if (null != mShutterEventListener) {
            mShutterEventListener.onShutter();
        }
    }

    @Override
    public void toggleAnchorType() {
        if (mVizARProcessor == null) {
            return;
        }
        int gameNodeAnchorType = mVizARProcessor.getSelectedNodeAnchorType();
        Log.i(TAG, "selected GameNode Anchor Type " + gameNodeAnchorType);
        if (gameNodeAnchorType == 1) {
            int newAnchorType = mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_NONE ? 8 : 2;
            this.mVizARProcessor.setAnchorTypeForActiveGameNode(newAnchorType, "", "", -1, -1);
            enableContinuousHitTest((mCameraSettings.getDrawingToolType() != CameraSettings.TOOL_TYPE_NONE &&
                    mCameraSettings.getDrawingToolType() != CameraSettings.TOOL_TYPE_TEXT));
        } else {
            enableContinuousHitTest(false);
            this.mVizARProcessor.setAnchorTypeForActiveGameNode(1, "", "", -1, -1);
        }
    }

    @Override
    public void unRegisterAnchorHostResolvedListeners(AnchorHostResolvedListener listener) {
        mAnchorHostResolvedListener.remove(listener);
    }

    @Override
    public void unRegisterObjectScaleListener(ARProcessor.ObjectScaleListener listener) {
        if (listener != null) {
            mObjectScaleListener.remove(listener);
        }
    }

    @Override
    public void unRegisterUndoRedoStateListener(UndoRedoStateListener listener) {
        if (listener != null) {
            mUndoRedoStateListener.remove(listener);
        }
    }

    @Override
    public void undo(String stackID) {
        Log.e(TAG, "undo " + stackID);
        if (stackID == null)
            stackID = "MAIN";
        mVizARProcessor.undo(stackID);
    }

    @Override
    public void unregisterPlaneDetectListeners(PlaneDetectListener listener) {
        mPlaneDetectListeners.remove(listener);
    }

    @Override
    public void unregisterSceneObjectDragListener(ARProcessor.SceneObjectTouchListener listener) {
        mSceneObjectDragListener.remove(listener);
    }

    protected void start() {
        // The settings listener is created once and reused, so repeated start() calls register the
        // same object again.
        if (mCameraSettingsListener == null) {
            mCameraSettingsListener = new CameraSettingsListener(this);
        }
        mCameraSettingsListener.registerCameraSettingChangedListener();
    }

    protected void stop() {
        // Blocks the caller until the pending picture arrives or 5000 ms pass. It only waits while
        // the processor exists and a request is pending.
        if (isArProcessorActivated() && mPreviewPictureCallbackLatch.getCount() != 0) {
            Log.d(TAG, "ARProcessor : preview picture callback latch - start");
            try {
                mPreviewPictureCallbackLatch.await(PREVIEW_PICTURE_CALLBACK_LATCH_WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while waiting preview picture callback latch.");
            }
            Log.d(TAG, "ARProcessor : preview picture callback latch - end");
        }
    }

    SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    boolean onActivityTouchEvent(MotionEvent event, int displayRotation, Size fixedSurfaceSize, DrawingState drawingState) {
        // Touch input goes to handleTouchEvent only while the processor exists. Otherwise it is
        // reported as not handled.
        if (isArProcessorActivated()) {

            return handleTouchEvent(event, drawingState);
        } else {
            return false;
        }
    }

    void startArProcessor(VizAREnvironment vizAREnv, Surface outputSurface) {
        // Starts processing without an ARCore session, so the session-dependent steps are skipped.
        startArProcessor(vizAREnv, outputSurface, null);
    }

    void startArProcessor(VizAREnvironment vizAREnv, Surface outputSurface, Session arCoreSession) {
        // Must follow createArProcessor. With a session, it configures ARCore, initializes and
        // sizes the engine, starts camera or ARCore processing and sizes mSurfaceBitmap. It then
        // creates the cloud anchor manager, which needs the session stored here.
        Log.v(TAG, "startArProcessor : arCoreSession - " + arCoreSession);
        if (!isArProcessorActivated()) {
            Log.w(TAG, "startArProcessor : Returned, because VizARProcessor is not activated.");
            return;
        }
        mArCoreSession = arCoreSession;

        if (mArCoreSession != null) {
            // ARCore runs with auto focus, and its own cloud anchor mode and light estimation
            // turned off. Depth is enabled only when the device supports automatic depth mode.
            Config config = mArCoreSession.getConfig();
            config.setFocusMode(Config.FocusMode.AUTO);
            config.setCloudAnchorMode(Config.CloudAnchorMode.DISABLED);
            config.setLightEstimationMode(Config.LightEstimationMode.DISABLED);

            if (mArCoreSession.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                Log.d(TAG, "isDepthModeSupported : MODE_RGB_MOTION_DEPTH");
                config.setDepthMode(Config.DepthMode.AUTOMATIC);
                mCameraMode = MODE_RGB_MOTION_DEPTH;
            } else {
                Log.d(TAG, "isDepthModeSupported NO. Change to MODE_RGB");
                config.setDepthMode(Config.DepthMode.DISABLED);
                mCameraMode = MODE_RGB;
            }

            // RGB mode is always used regardless of depth support
            mCameraMode = MODE_RGB;

            mArCoreSession.configure(config);
            CameraConfigFilter filter = new CameraConfigFilter(mArCoreSession);

            // Asks for 30 fps configs without the depth sensor, since mCameraMode is RGB at this
            // point. The first supported config is used; if none match, the session keeps its
            // default.
            filter.setTargetFps(EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_30));
            if (mCameraMode == ARProcessorImpl.MODE_RGB_MOTION_DEPTH) {
                filter.setDepthSensorUsage(EnumSet.of(CameraConfig.DepthSensorUsage.REQUIRE_AND_USE));
                Log.d(TAG, "setARCoreCameraConfig REQUIRE_AND_USE");
            } else {
                filter.setDepthSensorUsage(EnumSet.of(CameraConfig.DepthSensorUsage.DO_NOT_USE));
                Log.d(TAG, "setARCoreCameraConfig DO_NOT_USE");
            }

            List<CameraConfig> supportedConfigList = mArCoreSession.getSupportedCameraConfigs(filter);
            if (supportedConfigList != null && supportedConfigList.size() > 0)
                mArCoreSession.setCameraConfig(supportedConfigList.get(0));
            else
                Log.i(TAG, "ARCore init: Using default ARCore camera config!");
        }

        mVizARProcessor.initialize();
        mVizARProcessor.setOutputSurface(outputSurface);

        float touchMarginLeft = mEngine.getCameraContext().getPreviewLayoutRect().left;
        float touchMarginTop = mEngine.getCameraContext().getPreviewLayoutRect().top;
        float touchMarginWidth = mEngine.getCameraContext().getPreviewLayoutRect().width();
        float touchMarginHeight = mEngine.getCameraContext().getPreviewLayoutRect().height();
        int outputSurfaceWidth = mEngine.getFixedSurfaceSize().getWidth();
        int outputSurfaceHeight = mEngine.getFixedSurfaceSize().getHeight();

        // Touch margins come from the preview layout rectangle, so the engine can map touches to
        // the output surface.
        mVizARProcessor.setTouchMargin(touchMarginLeft, touchMarginTop, touchMarginWidth, touchMarginHeight);
        int cameraMode = mCameraSettings.getCameraFacing() == CameraSettings.CAMERA_FACING_BACK ? 0 : 1;
        mVizARProcessor.setCameraMode(cameraMode);
        mVizARProcessor.setOutputSurfaceSize(outputSurfaceWidth, outputSurfaceHeight);
        mVizARProcessor.setShadow(3);
        enableOcclusion(mCameraSettings.getOcclusionSetting() == CameraSettings.OCCLUSION_ENABLED);
        mVizARProcessor.enableBoundingBoxFeature(true);
        mActiveUndoRedoStackID = "MAIN";

        // Mode 1 renders from the camera surface texture. Any other mode uses ARCore, with display
        // geometry at ROTATION_90 and the preview height and width swapped to match that rotation.
        if (mProcessorMode == 1) {
            mVizARProcessor.setInputSurface(mSurfaceTexture);
            mVizARProcessor.startCameraProcessing(vizAREnv);
        } else {
            if (mArCoreSession != null) {
                mArCoreSession.setDisplayGeometry(Surface.ROTATION_90, (int) touchMarginHeight, (int) touchMarginWidth);
            }
            mVizARProcessor.startARCoreProcessing(vizAREnv, mVizARCoreListener);
        }

        if (mArCoreSession != null) {
            Size textureSize = mArCoreSession.getCameraConfig().getTextureSize();

            // Width and height are swapped against the texture size, matching the rotated preview.
            // The picking task and setRectForMeshFromImage depend on this orientation.
            mSurfaceBitmap = Bitmap.createBitmap(textureSize.getHeight(),
                    textureSize.getWidth(), Bitmap.Config.ARGB_8888);
        }

        // The vendor name only appears in the log. The anchor type passed on below is decided by
        // the same setting.
        String cloudVendor = "Google";
        if (mCameraSettings.getCloudAnchorService() != CameraSettings.CLOUD_ANCHOR_GOOGLE) {
            cloudVendor = "MS Azure";
        }

        Log.d(TAG, "Initializing spatial anchor with vendor: " + cloudVendor);
        initializeSpacialAnchor((mCameraSettings.getCloudAnchorService() == CameraSettings.CLOUD_ANCHOR_GOOGLE ? CloudAnchorManager.CloudAnchorType.GOOGLE : CloudAnchorManager.CloudAnchorType.AZURE));
        setRecommendedHostingDataLevel(mCameraSettings.getAzureHostingSetting() / 50.0f);


        // Cleared so the next stable localization notifies plane listeners again.
        mPlaneDetect = false;
    }

    void takePicture(ByteBuffer pictureData) {
        // Requests a still from the engine, which answers through onPictureTaken. The latch is not
        // armed here.
        Log.v(TAG, "takePicture");
        if (!isArProcessorActivated()) {
            Log.w(TAG, "takePicture : Returned, because Processor is not activated.");
            return;
        }

        mVizARProcessor.takepicture();
    }

    /**
     * Hit test that returns [anchor matrix, zero vector, zero vector], or null when SMapper is off
     * or nothing is hit. mFrame must be non-null. The device orientation is multiplied by a 90°
     * turn about z (Quat4f.mul right-multiplies, so the turn is applied in the device's own frame)
     * before being passed to SMapper.
     */
    private List<float[]> performHitTest(float x, float y, int surfaceType) {
        List<float[]> anchorData = null;

        if (mCameraSettings.getSmapperSetting() == CameraSettings.SMAPPER_SUPPORT_ON) {
            final Pose devicePose = mFrame.getCamera().getDisplayOrientedPose();
            Quat4f devicePoseQuat = new Quat4f(devicePose.qx(), devicePose.qy(), devicePose.qz(), devicePose.qw());
            Quat4f correctionQuat = new Quat4f();
            correctionQuat.set(new AxisAngle4f((float) 0.0, (float) 0.0, (float) 1.0, (float) Math.toRadians(90.0)));
            devicePoseQuat.mul(correctionQuat);

            final float[] hitResult = performHitTest(x, y, devicePose.tx(), devicePose.ty(), devicePose.tz(), devicePoseQuat.x, devicePoseQuat.y, devicePoseQuat.z, devicePoseQuat.w, surfaceType);

            if (hitResult != null) {
                anchorData = new ArrayList<>();
                Log.i(TAG, "hit_test_result " + hitResult[0] + " " + hitResult[1] + " " + hitResult[2]);
                float[] up = {0, 0, 1};
                float[] modelMat = new float[16];

                // Same horizontal orientation as makeAnchorMatrix: +z turned toward the device
                // with height ignored, whatever the surface normal.
                final float[] deviceDirection = getPoseTranslation(
                        Pose.makeTranslation(hitResult[0], hitResult[1], hitResult[2]).inverse().compose(devicePose)
                );
                deviceDirection[1] = 0;
                Pose resultAnchorMat = Pose.makeTranslation(hitResult[0], hitResult[1], hitResult[2]).compose(rotateBetween(up, deviceDirection));
                resultAnchorMat.toMatrix(modelMat, 0);
                anchorData.add(modelMat);
                anchorData.add(new float[]{0, 0, 0});
                anchorData.add(new float[]{0, 0, 0});
            } else {
                Log.i(TAG, "hit_test_result failed");
            }
        }

        return anchorData;
    }

    private float[] performHitTest(float screen_x, float screen_y, float tx, float ty,
                                   float tz, float qx, float qy, float qz,
                                   float qw, int anchorType) {
        float[] mat = mSMapper.performHitTest(screen_x, screen_y, tx, ty, tz, qx, qy, qz, qw, anchorType);
        onHitTestComplete(mat);
        return mat;
    }

    private void releaseSurfaceTexture() {
        // Releases the texture created in createSurfaceTexture. The field is nulled so a second
        // call does nothing.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    private void saveSceneAtDb() {
        // Location falls back to 0, 0 when none is available. In resave mode, the existing
        // database scene gets the new name, modified time and location. Otherwise a new scene with
        // the hosted anchor id is inserted. On success the scene list is refreshed and opened, and
        // on failure only a log is written.
        Location location = ArLocationManager.getInstance(mEngine.getCameraContext().getContext()).getCurrentLocation(false);
        double lat = 0;
        double longtitude = 0;
        if (location != null) {
            lat = location.getLatitude();
            longtitude = location.getLongitude();
        }

        if (mCameraSettings.isResaveMode()) {
            final double finalLat = lat;
            final double finalLongtitude = longtitude;

            // Scene files are moved before the database is touched, so a failed copy leaves the
            // database unchanged. The copy runs on whichever thread subscribes, because
            // moveTmpSceneFileIntoSceneDirectory only moves the later work to the main thread.
            subscriptions.add(moveTmpSceneFileIntoSceneDirectory()
                    .andThen(sceneRepository.getSceneSingle(mSceneId))
                    .flatMapCompletable((s) -> {
                                s.setName(mSceneName);
                                s.updateModifiedTime();
                                s.setLatitude(finalLat);
                                s.setLongitude(finalLongtitude);
                                return sceneRepository.updateScene(s);
                            }
                    )
                    .subscribe(
                            () -> {
                                Log.v(TAG, "saveSceneAtDb: updated scene " + mSceneId + " successfully");
                                ArLocalBroadcastManager.send(mEngine.getCameraContext().getContext(), new Intent("camera.action.ACTION_REFRESH_SCENE_LIST"));
                                mEngine.getCameraContext().launchSceneList();
                            },
                            (Throwable e) -> {
                                Log.e(TAG, "saveSceneAtDb: failed to save scene", e);
                            }
                    )
            );
        } else {
            Scene scene = Scene.create(mSceneId, mSceneName, mHostAnchorId, lat, longtitude, null, null, 0);
            subscriptions.add(moveTmpSceneFileIntoSceneDirectory()
                    .andThen(sceneRepository.addScene(scene))
                    .subscribe(
                            () -> {
                                Log.v(TAG, "saveSceneAtDb: saved scene " + mSceneId + " successfully");
                                ArLocalBroadcastManager.send(mEngine.getCameraContext().getContext(), new Intent("camera.action.ACTION_REFRESH_SCENE_LIST"));
                                mEngine.getCameraContext().launchSceneList();
                            },
                            (Throwable e) -> {
                                Log.e(TAG, "saveSceneAtDb: failed to save scene", e);
                            })
            );
        }
    }

    private void setSticker(int stickerId) {
        // Id 0 does nothing. Other ids need an active processor and are resolved through
        // PlugInStickerStorage.
        Log.v(TAG, "setSticker : stickerId=" + stickerId);
        if (0 == stickerId) {
        } else {
            if (!isArProcessorActivated()) {
                Log.w(TAG, "setSticker : Returned, because VizARProcessor is not activated.");
                return;
            }
            setStickerEffect(PlugInStickerStorage.getStickerItem(stickerId));
        }
    }

    /**
     * Preloaded stickers are read from their package's assets through a cached AssetManager.
     * Others come from an overlay directory chosen by sticker type. Both pass half the preview
     * height as x and half the width as y, which suits the rotated touch coordinates used
     * elsewhere.
     */
    private void setStickerEffect(PlugInStickerStorage.StickerItem item) {
        if (item.isPreload) {
            AssetManager am = null;
            try {
                am = mStickerAssetManagerList.get(item.packageName);
                if (am == null) {
                    Log.d(TAG, "get AssetManager for " + item.packageName);
                    PackageManager pm = mEngine.getCameraContext().getContext().getPackageManager();
                    am = pm.getResourcesForApplication(item.packageName).getAssets();
                }
                if (am != null) {
                    Log.d(TAG, "AssetManager for " + item.packageName + " is " + am);
                    mStickerAssetManagerList.put(item.packageName, am);
                    addObject(item.packageName, item.stickerName, "sticker.json", (mEngine.getCameraContext().getPreviewLayoutRect().height() / 2.f), (mEngine.getCameraContext().getPreviewLayoutRect().width() / 2.f));
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Failed get AssetManager");
            }
        } else {
            String fileName = item.type.equals("TypeD2") ?
                    "/data/overlays/sticker/0/TypeD2/" + item.packageName + "/assets/" + item.stickerName
                    : "/data/overlays/sticker/0/TypeD/" + item.packageName + "/assets/" + item.stickerName;
            addObject("", fileName, "sticker.json", (mEngine.getCameraContext().getPreviewLayoutRect().height() / 2.f), (mEngine.getCameraContext().getPreviewLayoutRect().width() / 2.f));
        }
    }

    private void createSurfaceTexture() {
        // The texture is created with name 0 and sized to the fixed surface size. In mode 1,
        // startArProcessor makes it the camera input.
        mSurfaceTexture = new SurfaceTexture(0);
        mSurfaceTexture.setDefaultBufferSize(mEngine.getFixedSurfaceSize().getWidth(), mEngine.getFixedSurfaceSize().getHeight());
    }

    /**
     * Returns the pose's x, y, z translation as a new array.
     */
    private float[] getPoseTranslation(Pose pose) {
        float[] translation = new float[3];
        pose.getTranslation(translation, 0);
        return translation;
    }

    private void setVisibilityAffordance(boolean visibility) {
        // Acts only when the engine's visibility differs from the requested one. The shared
        // hit-test matrix is reset to a translation of (100,100,100) first. Hiding also puts the
        // saucer back into SURFACE_FOUND state.
        if (mVizARProcessor.getVisiblityAffordance() != visibility) {
            Log.d(TAG, "setVisibilityAffordance.. " + visibility);
            Matrix.setIdentityM(mHitTestModelMat, 0);
            Matrix.translateM(mHitTestModelMat, 0, 100.0f, 100.0f, 100.0f);
            mVizARProcessor.setVisibilityAffordance(visibility);
            if (!visibility){
                mSaucerVaManager.setAffordanceVisibility(visibility);
                mSaucerVaManager.setSaucerState(VisualAffordanceManager.VisualAffordanceState.SURFACE_FOUND, false);
            }
        }
    }

    private void clearUndoRedoStack() {
        // Nothing to clear for "MAIN". For the picking stack, picking is stopped and the mesh
        // executor awaited, so no task finishes after the session ends.
        Log.e("clearUndoRedoStack", "clearUndoRedoStack" + mActiveUndoRedoStackID);

        if (mActiveUndoRedoStackID.equals("MAIN"))
            return;
        if (mActiveUndoRedoStackID.equals(ObjectPickerPresenter.OBJECT_PICK_UNDO_REDO_STACK)) {
            mPickingEnabled = false;
            ImageToMeshTaskExecutor.getInstance().awaitTerminationAfterShutdown();
            mPickingEnabled = false;
        }
        return;
    }

    private void clearWorkingDirectory() throws Exception {

        FileUtil.clearContents(getWorkingDirectory());
    }

    private String createSceneId() {
        // Scene ids are 14-digit local timestamps (yyyyMMddHHmmss). Two calls within the same
        // second give the same id.
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        return now.format(formatter);
    }

    private void enableContinuousHitTest(boolean enable) {
        // Shows or hides the affordance and turns continuous affordance on or off in the engine
        // together.
        Log.d(TAG, "enableHitTest");
        setVisibilityAffordance(enable);
        mVizARProcessor.setContinousAffordance(enable);
    }

    private float[] getBasicHitTestResult(float x, float y, int surfaceType) {
        // Returns the raw hit [x, y, z, nx, ny, nz], or null when SMapper is off, no frame has
        // arrived yet, or nothing is hit. The device orientation gets the same 90° z correction as
        // performHitTest.
        float[] hitResult = null;
        if (mCameraSettings.getSmapperSetting() == CameraSettings.SMAPPER_SUPPORT_ON && mFrame != null) {

            final Pose devicePose = mFrame.getCamera().getDisplayOrientedPose();
            Quat4f devicePoseQuat = new Quat4f(devicePose.qx(), devicePose.qy(), devicePose.qz(), devicePose.qw());
            Quat4f correctionQuat = new Quat4f();
            correctionQuat.set(new AxisAngle4f((float) 0.0, (float) 0.0, (float) 1.0, (float) Math.toRadians(90.0)));
            devicePoseQuat.mul(correctionQuat);
            hitResult = performHitTest(x, y,
                    devicePose.tx(), devicePose.ty(), devicePose.tz(),
                    devicePoseQuat.x, devicePoseQuat.y, devicePoseQuat.z, devicePoseQuat.w, surfaceType);

        }
        if (hitResult != null) {
            Vector3f surfaceNormal = new Vector3f(hitResult[3], hitResult[4], hitResult[5]);
            surfaceNormal.normalize();
            if (surfaceNormal.y > HORIZONTAL_SURFACE_NORMAL_THRESHOLD) {

            }
        }
        return hitResult;
    }

    private float[] getFloatArrayFromARGB(int color) {
        // Splits a packed colour into float components in red, green, blue, alpha order. For
        // example, 0xFFFF0000 gives [1, 0, 0, 1].
        Color colorValue = Color.valueOf(color);
        float[] colorValueFloatArray = colorValue.getComponents();
        return colorValueFloatArray;
    }

    private float[] getHitTestWithMotionEvent(MotionEvent event, Pose orientationPose, int surfaceType) {
        // Touch hit test in rotated view coordinates. With two fingers, their midpoint is used.
        // Example: preview width 1080 and touch (200, 900) store (900, 880). The normalized value
        // used is the one the last frame computed. If it is still (0, 0), meaning nothing has been
        // converted yet, the method returns null.
        float[] hitResult = null;

        if (mCameraSettings.getSmapperSetting() == CameraSettings.SMAPPER_SUPPORT_ON) {

            Quat4f devicePoseQuat = new Quat4f(orientationPose.qx(), orientationPose.qy(), orientationPose.qz(), orientationPose.qw());
            Quat4f correctionQuat = new Quat4f();
            correctionQuat.set(new AxisAngle4f((float) 0.0, (float) 0.0, (float) 1.0, (float) Math.toRadians(90.0)));
            devicePoseQuat.mul(correctionQuat);

            float touchY = event.getY();
            float touchX = event.getX();
            if (event.getPointerCount() == 2) {
                touchY = (event.getY(0) + event.getY(1)) / 2.0f;
                touchX = (event.getX(0) + event.getX(1)) / 2.0f;
            }
            mOnDragViewInput[0] = touchY;
            mOnDragViewInput[1] = (float) mEngine.getCameraContext().getPreviewLayoutRect().width() -
                    touchX;
            Log.d(TAG, "Output 0: " + mOnDragNormalizedOutput[0] + " output 1: " + mOnDragNormalizedOutput[1]);
            if (((mOnDragNormalizedOutput[0] == 0.0f) && (mOnDragNormalizedOutput[1] == 0.0f))) {
                Log.i(TAG, "mOnDragViewInput = " + (mOnDragViewInput[0]) + " " + (mOnDragViewInput[1]) +
                        " mOnDragNormalizedOutput = " + (mOnDragNormalizedOutput[0]) + " " + (mOnDragNormalizedOutput[1]));
                return hitResult;
            }

            hitResult = performHitTest(mOnDragNormalizedOutput[0], mOnDragNormalizedOutput[1], orientationPose.tx(), orientationPose.ty(), orientationPose.tz(),
                    devicePoseQuat.x, devicePoseQuat.y, devicePoseQuat.z, devicePoseQuat.w, surfaceType);

        }
        return hitResult;
    }

    private File getWorkingDirectory() {
        // Falls back to "viz_ar_scene" in the app's files directory when the camera context
        // supplies no working directory.
        File workingDirectory = mEngine.getCameraContext().getWorkingDirectory();
        if (workingDirectory == null) {
            Log.e(TAG, "getWorkingDirectory: using default scene directory");
            workingDirectory = new File(mEngine.getCameraContext().getContext().getFilesDir(), "viz_ar_scene");
        }

        return workingDirectory;
    }

    private String getWorkingDirectoryPath() {
        return getWorkingDirectory().getPath();
    }

    private boolean handleTouchEvent(MotionEvent event, DrawingState drawingState) {
        // Returns false when drawing state is NONE or there is no processor. With the pen tool in
        // PLACING, the event either feeds auto filling or draws a doodle stroke. Otherwise the
        // touch selects and gestures on nodes, drags the selected node along surfaces or the
        // screen, and on ACTION_UP commits drags and anchor switches.
        Log.v(TAG, "handleTouchEvent, drawingState = " + drawingState.name());

        if (drawingState == DrawingState.NONE || mVizARProcessor == null) {
            return false;
        }

        // Rotated coordinates: x is the event's Y, and y is the preview width minus the event's X.
        // The slop check uses these.
        float x = event.getY();
        float y = (float) mEngine.getCameraContext().getPreviewLayoutRect().width() - event.getX();
        PointF modifiedTouchPoint = mVizARProcessor.getSurfacePointFromEvent(event);
        boolean finalEventHandled = true;

        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_PEN) {
            if (drawingState == DrawingState.PLACING) {
                // New strokes are refused while the object limit is reached.
                if (mIsMaxObjectReached) {
                    Toast.makeText(mEngine.getCameraContext().getContext(), "max object reached", Toast.LENGTH_SHORT).show();
                    return false;
                }
                enableContinuousHitTest(false);
                finalEventHandled = true;
                mVizARProcessor.autoFilling(event);

                // While auto filling is active it consumes move and up events, so they do not also
                // draw a stroke.
                if (mVizARProcessor.isAutoFilling()) {
                    if ((event.getAction() == MotionEvent.ACTION_MOVE) ||
                            (event.getAction() == MotionEvent.ACTION_UP)) {
                        return finalEventHandled;
                    }
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stroke metadata is built only on ACTION_DOWN and only when a pen type
                        // has been set. Move and up events reuse whatever mMetadataDoodle holds,
                        // and ACTION_UP clears it.
                        if (mDoodlePenType != null) {
                            mMetadataDoodle = new MetaDataDoodle.Builder()
                                    .setAnchorType(1)
                                    .setPenType(mDoodlePenType.first, mDoodlePenType.second)
                                    .setPenColor(mPenColor)
                                    .setPenSize(mPenSize)
                                    .build();
                            mVizARProcessor.onDoodling(MotionEvent.ACTION_DOWN, new float[]{modifiedTouchPoint.x, modifiedTouchPoint.y}, mMetadataDoodle);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mVizARProcessor.onDoodling(MotionEvent.ACTION_MOVE, new float[]{modifiedTouchPoint.x, modifiedTouchPoint.y}, mMetadataDoodle);
                        break;
                    case MotionEvent.ACTION_UP:
                        mVizARProcessor.onDoodling(MotionEvent.ACTION_UP, new float[]{modifiedTouchPoint.x, modifiedTouchPoint.y}, mMetadataDoodle);
                        mMetadataDoodle = null;
                        break;
                }
                return finalEventHandled;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownEventX = x;
            mDownEventY = y;
            mSlopPass = false;
        }

        // Drag listeners hear about every event while a node is selected, before the engine
        // processes the gesture.
        if (mVizARProcessor.isObjectSelected()) {
            notifySceneObjectDrag(mVizARProcessor.getActiveGameNodeID(), event);
        }
        mVizARProcessor.gestureTouchWithSelectEvent(event);

        float[] surfaceHitResult = null;

        Camera camera = (mFrame != null) ? mFrame.getCamera() : null;
        // Searches for a surface (anchor type 8) when no switch position has been found yet or a
        // space-to-surface switch is in progress. Only horizontal hits are kept. The active node
        // id is recorded once per switch.
        if ((camera != null) && ((mAnchorSwitchHitTestPos == null) || mSpaceToSurfaceSwitching)) {
            surfaceHitResult = getHitTestWithMotionEvent(event, camera.getDisplayOrientedPose(), 8);
            if (null != surfaceHitResult) {
                Vector3f surfaceNormal = new Vector3f(surfaceHitResult[3], surfaceHitResult[4], surfaceHitResult[5]);
                surfaceNormal.normalize();
                if (surfaceNormal.y > HORIZONTAL_SURFACE_NORMAL_THRESHOLD) {
                    mAnchorSwitchHitTestPos = surfaceHitResult;
                }
            }

            if (mSpaceSwitchActiveGameNodeID.isEmpty()) {
                mSpaceSwitchActiveGameNodeID = mVizARProcessor.getActiveGameNodeID();
            }

            Log.d(TAG, "mSpaceToSurfaceSwitching: " + mSpaceToSurfaceSwitching + "HItestpos: " + Arrays.toString(mAnchorSwitchHitTestPos) + ",fingers = " + event.getPointerCount());
        }

        // Single-finger moves of a selected node, when it is neither rotating nor scaling, become
        // drags once the slop is passed. Doodles are excluded and reported as not handled.
        // Example: with a slop of 24 px, a 30 px move starts the drag.
        if (mVizARProcessor.isObjectSelected() && !mVizARProcessor.isRotationOn() && !mVizARProcessor.isScaleOn()) {

            if (mVizARProcessor.getActiveGameNodeType() == VizARConstants.Node.Type.DOODLE) {
                return false;
            }

            if ((event.getPointerCount() == 1) && !mSpaceToSurfaceSwitching) {
                if (!mSlopPass && (Math.abs(x - mDownEventX) > mViewConfig.getScaledTouchSlop() || Math.abs(y - mDownEventY) > mViewConfig.getScaledTouchSlop())) {
                    mSlopPass = true;
                }

                if (mSlopPass) {
                    // Surface-anchored nodes (type 8) follow surface hits. The first hit sends
                    // ACTION_DOWN to start the engine-side drag, and later hits pass the real
                    // action. Without a hit, the node is dragged in screen space and, on
                    // ACTION_UP, becomes floating (type 1).
                    if ((camera != null) && (mVizARProcessor.getSelectedNodeAnchorType() == 8)) {

                        setVisibilityAffordance(true);
                        mSaucerVaManager.setSaucerState(VisualAffordanceManager.VisualAffordanceState.OBJ_DRAG, true);
                        final Pose cameraPose = camera.getDisplayOrientedPose();
                        float[] hitResult = getHitTestWithMotionEvent(event, cameraPose, 8);
                        if (hitResult != null) {
                            try {
                                float[] anchorMatrix = makeAnchorMatrix(cameraPose, hitResult);
                                Vector3f surfaceNormal = new Vector3f(hitResult[3], hitResult[4], hitResult[5]);
                                surfaceNormal.normalize();
                                String gameNodeID = mVizARProcessor.getActiveGameNodeID();
                                if (mIsTouchDownReceived == false) {
                                    mVizARProcessor.transformGameNode(gameNodeID, anchorMatrix, MotionEvent.ACTION_DOWN);
                                    mIsTouchDownReceived = true;
                                    mIsSurfaceDraggingOn = true;
                                    enableContinuousHitTest(false); //Disable hit test if continuous is on
                                    setVisibilityAffordance(true);
                                    Log.i(TAG, "mIsSurfaceDraggingOn is true");
                                } else {
                                    mVizARProcessor.transformGameNode(gameNodeID, anchorMatrix, event.getAction());
                                }

                                if(event.getAction() == MotionEvent.ACTION_UP) {
                                    mIsTouchDownReceived = false;
                                }

                                // The last anchor matrix is kept so the final ACTION_UP can commit
                                // the same position.
                                mPrevSurfaceDragAnchorMatrix = anchorMatrix;
                            } catch (Exception e) {
                                Log.d(TAG, "Error while dragging, message: " + e.getMessage());
                            }
                        } else {
                            mVizARProcessor.dragActiveGameNode(event.getAction(), modifiedTouchPoint.x, modifiedTouchPoint.y);
                            mSaucerVaManager.setAffordanceVisibility(false);
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                mVizARProcessor.setAnchorTypeForActiveGameNode(1, "", "", -1, -1);
                            }
                        }
                    }
                } else {
                    // Below the slop, the event goes to the engine's gesture handling again.
                    mVizARProcessor.gestureTouchWithSelectEvent(event);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // After the lift, the affordance stays only if a drawing tool is active and
                    // the node is not floating.
                    setVisibilityAffordance((mCameraSettings.getDrawingToolType() != CameraSettings.TOOL_TYPE_NONE) && (mVizARProcessor.getSelectedNodeAnchorType() != 1));
                    mSlopPass = false;
                }
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Ends a surface drag at its last matrix. For the import and GIF tools, continuous hit
            // testing is turned back on; for other tools, the affordance is hidden.
            if (mIsSurfaceDraggingOn) {
                String gameNodeID = mVizARProcessor.getActiveGameNodeID();
                mVizARProcessor.transformGameNode(gameNodeID, mPrevSurfaceDragAnchorMatrix, MotionEvent.ACTION_UP);
                mIsSurfaceDraggingOn = false;
                mIsTouchDownReceived = false;
                mSlopPass = false;
                if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_IMPORT || mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_GIF)
                    enableContinuousHitTest(true);
                else
                    setVisibilityAffordance(false);
            }
            // Ends a space-to-surface switch by moving the recorded node to the stored hit point
            // with a translation-only matrix.
            if (mSpaceToSurfaceSwitching && (mAnchorSwitchHitTestPos != null)) {
                mSaucerVaManager.setSaucerState(VisualAffordanceManager.VisualAffordanceState.OBJ_PLACEMENT, false);
                onHitTestComplete(mAnchorSwitchHitTestPos);
                float[] modelMat = new float[16];
                Matrix.setIdentityM(modelMat, 0);
                Matrix.translateM(modelMat, 0, mAnchorSwitchHitTestPos[0], mAnchorSwitchHitTestPos[1], mAnchorSwitchHitTestPos[2]);
                mVizARProcessor.transformGameNode(mSpaceSwitchActiveGameNodeID, modelMat, MotionEvent.ACTION_UP);
                mSpaceToSurfaceSwitching = false;
            }

            if (mSurfaceToSpaceSwitching || mSpaceToSurfaceSwitching) {
                setVisibilityAffordance(false);
            }
            // Cleared on every lift so the next touch searches for a fresh surface.
            mAnchorSwitchHitTestPos = null;
        }

        return finalEventHandled;
    }

    @SuppressWarnings("java:S1602")
    private Completable moveTmpSceneFileIntoSceneDirectory() {
        return Completable.fromAction(() -> {
            File src = getWorkingDirectory();
            File out = SceneFiles.sceneDirectory(mEngine.getCameraContext().getContext(), mSceneId);
            if (out.exists()) {
                if (FileUtil.deleteRecursively(out)) {

                } else {
                    Log.e(TAG, "Failed to remove target scene directory: " + out.getName());
                }
            }
            copyFileOrDirectory(src.toString(), out.toString());
            Log.d(TAG, "Moved scene files to " + out);
        }).observeOn(AndroidSchedulers.mainThread());
    }

    private void notifySceneObjectDrag(String activeGameNodeId, MotionEvent event) {
        // Forwards the drag event to every registered touch listener on the calling thread.
        for (SceneObjectTouchListener listener : mSceneObjectDragListener) {
            listener.onSceneObjectDrag(activeGameNodeId, event);
        }
    }

    /**
     * One picking attempt. The camera pose and view matrices are captured at creation. run() asks
     * PixelCopy to copy the shared camera texture into a private bitmap on a dedicated thread, and
     * the callback runs picking on those pixels. A found contour is stored for add2DContour;
     * otherwise picking is re-enabled for the next frame. Each task owns its thread, and quitTask
     * ends it.
     */
    private class GetMeshFromImageTask implements Runnable, PixelCopy.OnPixelCopyFinishedListener {
        private final SharedCamera mSharedCamera;
        private final Bitmap mPickingBitmap;
        private final float[] mPoseMatrix = new float[16];
        private final float[] mViewMatrix = new float[16];
        private HandlerThread mPixelCopyThread;
        private final Handler mPixelCopyThreadHandler;
        private ByteBuffer mImageBuffer;

        GetMeshFromImageTask(Frame currentFrame, SharedCamera sharedCamera) {
            mSharedCamera = sharedCamera;
            mPixelCopyThread = new HandlerThread("PixelCopyThread");
            mPixelCopyThread.start();
            mPixelCopyThreadHandler = new Handler(mPixelCopyThread.getLooper());
            // mSurfaceBitmap must exist, so a session must have been started. The copy gives each
            // task its own destination bitmap.
            mPickingBitmap = mSurfaceBitmap.copy(mSurfaceBitmap.getConfig(), mSurfaceBitmap.isMutable());
            currentFrame.getCamera().getPose().toMatrix(mPoseMatrix, 0);
            currentFrame.getCamera().getViewMatrix(mViewMatrix, 0);
        }

        @Override
        public void onPixelCopyFinished(int copyResult) {
            Log.d(TAG, "onPixelCopyFinished, copyResult: " + copyResult);

            if (copyResult == PixelCopy.SUCCESS) {
                synchronized (this) {
                    Log.e(TAG, "onPixelCopyFinished : " + copyResult);
                    if (mPickingBitmap != null) {
                        // Buffer sized to the bitmap's byte count. For a 1080x1440 ARGB_8888
                        // bitmap that is 6,220,800 bytes.
                        int size = mPickingBitmap.getByteCount();
                        if (mImageBuffer != null) {
                            mImageBuffer.clear();
                            mImageBuffer = null;
                        }

                        mImageBuffer = ByteBuffer.allocate(size);
                        mPickingBitmap.copyPixelsToBuffer(mImageBuffer);

                        // If the camera is no longer running, the pixels are discarded without
                        // picking.
                        if (!mEngine.getCameraContext().isRunning()) {
                            quitTask();
                            return;
                        }

                        Log.d(TAG, "image width: " + mPickingBitmap.getWidth() + ", image height: " + mPickingBitmap.getHeight());
                        MetaDataPicking picking = mVizARProcessor.getPicking(mImageBuffer, mPickingBitmap.getWidth(), mPickingBitmap.getHeight(),
                                0, mPoseMatrix, mViewMatrix);
                        int pickingStatus = (mVizARProcessor != null) ? mVizARProcessor.getPickingStatus() : 0;
                        Log.e(TAG, "GetMeshFromImageTask::run() picking status = " + pickingStatus);
                        if (picking == null) {
                            Log.e(TAG, "GetMeshFromImageTask::run() - contour not found, re-enabling I2M flag");
                            // No contour found: the bitmap data is freed and the flag set, so the
                            // next tracking frame submits a new task.
                            clearBitmapData();
                            mPickingEnabled = true;
                        } else {
                            Log.e(TAG, "GetMeshFromImageTask::run() - contour found");
                            clearBitmapData();
                            mPickingEnabled = false;
                            mMetadataPicking = picking;
                        }
                        for (ObjectPickingStateListener mObjectPicking : mObjectPickingStateListener) {
                            mObjectPicking.onPickingStatusChanged(pickingStatus);
                        }
                    }
                }
            }

            // Runs for every copy result, successful or not, so the bitmap and thread are always
            // released.
            quitTask();
        }

        @Override
        public void run() {
            // A new Surface wraps the shared camera's SurfaceTexture as the copy source. The
            // result arrives through onPixelCopyFinished on mPixelCopyThreadHandler.
            PixelCopy.request(new Surface(mSharedCamera.getSurfaceTexture()),
                    mPickingBitmap, GetMeshFromImageTask.this, mPixelCopyThreadHandler);
        }


        /**
         * Drops the pixel buffer and recycles the bitmap. The bitmap cannot be used after this,
         * which is why it happens only once picking has finished.
         */
        private void clearBitmapData() {
            if (mImageBuffer != null) {
                mImageBuffer.clear();
                mImageBuffer = null;
            }
            if (mPickingBitmap != null) {
                mPickingBitmap.recycle();
            }
        }

        /**
         * quitSafely lets queued messages finish, and join waits for the thread to end before the
         * reference is dropped.
         */
        private void quitTask() {
            clearBitmapData();

            if (mPixelCopyThread != null) {
                mPixelCopyThread.quitSafely();
                try {
                    mPixelCopyThread.join();
                } catch (InterruptedException e) {
                    // Do nothing
                }
                mPixelCopyThread = null;
            }
        }
    }

    /**
     * Turns one camera image into a single dominant ambient colour and hands it to the engine. The
     * image is closed once the bitmap copy exists, or right away when conversion gives null.
     */
    private class AmbientColorTask implements Runnable {
        private final Image mImage;

        AmbientColorTask(Image image) {
            mImage = image;
        }

        @Override
        public void run() {
            try {
                Bitmap bitmap = ImageUtils.getBitmapFromImage(mImage);
                if (bitmap != null) {

                    Bitmap copied = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                    mImage.close();
                    ArrayList<Integer> ambientColor = getAmbientColorList(copied, AMBIENT_COLOR_SEGMENT_ROWS, AMBIENT_COLOR_SEGMENT_COLS);

                    // The colour is sent only if at least one was computed and the processor still
                    // exists.
                    if (ambientColor.size() >= AMBIENT_COLOR_SEGMENT_ROWS && mVizARProcessor != null) {
                        mVizARProcessor.updateAmbientColor(AMBIENT_COLOR_SEGMENT_ROWS, AMBIENT_COLOR_SEGMENT_COLS, ambientColor);
                    }

                } else {
                    mImage.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Packs each segment's [r, g, b] into an opaque ARGB int, masking each channel to its
         * byte. Example: r=200, g=100, b=50 gives 0xFFC86432. A null bitmap gives an empty list.
         */
        private ArrayList<Integer> getAmbientColorList(Bitmap bitmap, int segmentRows, int segmentCols) {
            ArrayList<Integer> ambientColorList = new ArrayList<>();
            if (bitmap != null) {
                int[][][] mAmbientColorList = DominantColour.detectDominantColourSegmented(bitmap, segmentRows, segmentCols, mQuantizationLevels, mBrightnessCorrection, mSaturationCorrection);
                for (int row = 0; row < segmentRows; row++) {
                    for (int col = 0; col < segmentCols; col++) {
                        int alphaR = COLOR_ALPHA | ((mAmbientColorList[row][col][0] << 16) & 0x00ff0000);
                        alphaR |= ((mAmbientColorList[row][col][1] << 8) & 0x0000ff00);
                        alphaR |= ((mAmbientColorList[row][col][2] << 0) & 0x000000ff);
                        ambientColorList.add(alphaR);
                    }
                }
            }
            return ambientColorList;
        }
    }

    /**
     * Reacts only to STICKER setting changes, calling setSticker with the new id, and ignores them
     * while the processor does not exist.
     */
    private static class CameraSettingsListener implements CameraSettings.CameraSettingChangedListener {
        private final WeakReference<ARProcessorImpl> mARProcessor;
        private final ARProcessorImpl arProcessorImpl;

        CameraSettingsListener(ARProcessorImpl arProcessor) {
            mARProcessor = new WeakReference<>(arProcessor);
            arProcessorImpl = mARProcessor.get();
        }

        @Override
        public void onCameraSettingChanged(CameraSettings.Key key, int value) {
            if (arProcessorImpl == null || !arProcessorImpl.isArProcessorActivated()) {
                return;
            }
            Log.d(TAG, "onCameraSettingChanged : key=" + key.name() + ", value=" + value);
            if (key == CameraSettings.Key.STICKER) {
                arProcessorImpl.setSticker(value);
            }
        }

        /**
         * register and unregister must be called in pairs with the same key. start() and
         * destroyArProcessor do so for STICKER.
         */
        private void registerCameraSettingChangedListener() {
            arProcessorImpl.mCameraSettings.registerCameraSettingChangedListener(CameraSettings.Key.STICKER, this);
        }

        private void unregisterCameraSettingChangedListener() {
            arProcessorImpl.mCameraSettings.unregisterCameraSettingChangedListener(CameraSettings.Key.STICKER, this);
        }
    }

    /**
     * Returns null whatever the arguments and adds nothing. Text placement goes through
     * add3DTextByLetter.
     */
    @Override
    public String add3DText(String text, int size, float x, float y, int[] colorList, Typeface fontType, int fontTypeID,
            int alignment, List<SpanProperty> spanPropertyList) {
        return null;
    }

    @Override
    public void setAnchorStateListener(AnchorStateListener listener) {
        // No-op
    }
}
