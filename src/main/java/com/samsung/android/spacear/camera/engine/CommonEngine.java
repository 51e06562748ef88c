/*
 * Runs the camera lifecycle by turning high-level calls (start, connect, switch camera, shutter,
 * record, stop) into ordered RequestId sequences on a RequestQueue, which runs them against the
 * MakerHolder. Callbacks from the camera device, the preview surface and the maker come back into
 * the same queue through notifyRequest, which wakes requests waiting for a surface, an open or
 * closed device, or a connection. Errors become HANDLE_CAMERA_ERROR requests. Engine state and
 * capture state are plain fields set through changeState and changeCaptureState, and they gate
 * shutter, orientation and surface handling. startEngine must run before the engine is used, and
 * prepareToStopEngine and stopEngine take it down again.
 */
package com.samsung.android.spacear.camera.engine;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.ar.core.Session;
import com.samsung.android.arscene.vizar.VizAREnvironment;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.engine.request.CameraHolder;
import com.samsung.android.spacear.camera.engine.request.MakerHolder;
import com.samsung.android.spacear.camera.engine.request.MakerPrivateSetting;
import com.samsung.android.spacear.camera.engine.request.RequestId;
import com.samsung.android.spacear.camera.engine.request.RequestQueue;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CallbackManager;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Capability;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.samsung.android.spacear.camera.interfaces.RecordingManager;
import com.samsung.android.spacear.camera.provider.CameraOrientationEventManager;
import com.samsung.android.spacear.camera.util.ImageUtils;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.util.Util;
import com.sec.android.app.TraceWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fills four roles: the engine interface, the listener for an empty request queue (onEmpty), the
 * listener for device orientation changes, and the maker connection listener (onConnected,
 * onConnectFailed, onDisconnected).
 */
public class CommonEngine implements InternalEngine, RequestQueue.EmptyListener, CameraOrientationEventManager.CameraOrientationEventListener,
        MakerHolder.MakerEventListener {
    private static final String TAG = "ARCommonEngine";

    private CameraContext mCameraContext;
    private CameraSettings mCameraSettings;
    private RequestQueue mRequestQueue;
    /**
     * Copy-on-write, so onEmpty can iterate on the UI thread while listeners register or
     * unregister from other threads without a ConcurrentModificationException.
     */
    private final List<Engine.RequestQueueEmptyListener> mRequestQueueEmptyListeners = new CopyOnWriteArrayList<>();
    /**
     * Guards mUiThreadRunnableList, which is touched from postToUiThread on arbitrary threads and
     * from prepareToStopEngine.
     */
    private final Object mUiThreadRunnableListLock = new Object();
    /**
     * Null before startEngine and after prepareToStopEngine. While it is non-null, runnables
     * posted from background threads while the context is not running are held here until
     * prepareToStopEngine flushes them.
     */
    private List<Runnable> mUiThreadRunnableList;
    private RequestEventManager mRequestEventManager;
    /**
     * Both states start at IDLE and are changed only through changeState and changeCaptureState,
     * which do not check the order of transitions.
     */
    private Engine.State mCurrentState = Engine.State.IDLE;
    private Engine.CaptureState mCurrentCaptureState = Engine.CaptureState.IDLE;
    private PictureProcessor mPictureProcessor;
    private Session mArCoreSession = null;
    private VizAREnvironment mVizAREnv = null;
    /**
     * Stays 0x0 until setArCorePreviewCbSize stores a real size.
     */
    private Size mArCorePreviewCbSize = new Size(0, 0);

    /**
     * The fan-out list used by ThumbnailProcessor. It is separate from the single
     * mThumbnailEventListener below, which is only stored and returned here.
     */
    private final List<Engine.ThumbnailEventListener> mThumbnailEventListeners = new CopyOnWriteArrayList<>();
    private ThumbnailProcessor mThumbnailProcessor;
    private Engine.ThumbnailEventListener mThumbnailEventListener;
    private PreviewCallbackManager mPreviewCallbackManager;
    private ThumbnailCallbackManager mThumbnailCallbackManager;
    private MakerHolder mMakerHolder;
    private CameraDeviceStateCallbackManager mCameraDeviceStateCallbackManager;
    private ArCoreCameraDeviceStateCallbackManager mArCoreCameraDeviceStateCallbackManager;

    private ARProcessorImpl mARProcessor;
    private AeAfManagerImpl mAeAfManager;
    private CallbackManagerImpl mCallbackManager;
    private RecordingManagerImpl mRecordingManager;
    private Engine.GenericEventListener mGenericEventListener;
    private Engine.MakerEventListener mMakerEventListener;
    /**
     * Created in startEngine, so clearLastContentData is the only user here that tolerates null.
     * setVideoFilePath and getLastContentData rely on startEngine having run.
     */
    private LastContentData mLastContentData;
    private SurfaceView mSurfaceView;
    private boolean mIsScenePreviewRecording = false;
    private boolean mIsRecaptureRecording = false;
    /**
     * -1 means no orientation event has arrived yet. updateOrientationForContent does nothing
     * while it is -1, but onConnected still forwards it to SET_ORIENTATION.
     */
    private int mLastOrientation = -1;
    /**
     * Stays -1 until updateOrientationForContent computes it, so thumbnails taken before then
     * carry -1.
     */
    private int mLastOrientationForContent = -1;
    /**
     * Starts at 0x0 until setFixedSurfaceSize is called. It is passed to the AR processor with
     * every touch event.
     */
    private Size mFixedSurfaceSize = new Size(0, 0);
    /**
     * Written only by the surface callbacks below and read through isPreviewSurfaceCreated.
     */
    private boolean mIsPreviewSurfaceCreated = false;
    /**
     * Registered on the preview SurfaceView's holder in the constructor. It links surface lifetime
     * to the request queue.
     */
    private final SurfaceHolder.Callback2 mSurfaceCallback2 = new SurfaceHolder.Callback2() {
        @Override
        public void surfaceRedrawNeeded(SurfaceHolder h) {
            Log.d(TAG, "surfaceRedrawNeeded");
        }

        @Override
        public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
            // Only a portrait-shaped surface (height greater than width) ends the CreateSurface
            // trace started in startEngine. A landscape-sized change leaves the trace open.
            if (height > width) {
                TraceWrapper.asyncTraceEnd("CreateSurface", 0);
                Log.i("SpaceARPerformance", "Surface - CreateSurface : End[" + System.currentTimeMillis() + "]");
            }
            Log.d(TAG, "surfaceChanged : width=" + width + " height=" + height);
            mSurfaceView.setVisibility(View.VISIBLE);
        }

        @Override
        public void surfaceCreated(SurfaceHolder h) {
            Log.d(TAG, "surfaceCreated");
            // The flag is set before the queue is notified, so isPreviewSurfaceCreated already
            // returns true for anything woken by the notification.
            mIsPreviewSurfaceCreated = true;

            // Wake up the request waiting for the preview surface.
            mRequestQueue.notifyRequest(RequestId.WAIT_PREVIEW_SURFACE);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder h) {
            Log.d(TAG, "surfaceDestroyed");
            mIsPreviewSurfaceCreated = false;
            // The reaction depends on the engine state. While connecting, the pending
            // CONNECT_MAKER is interrupted so it does not wait on a surface that is gone. While
            // previewing, a STOP_PREVIEW is queued. Every other state ignores the loss.
            switch (getCurrentState()) {
                case CONNECTING:
                    mRequestQueue.interruptRequest(RequestId.CONNECT_MAKER);
                    break;
                case PREVIEWING:
                    mRequestQueue.addRequest(RequestId.STOP_PREVIEW);
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
    };

    /**
     * Only wires collaborators; nothing starts until startEngine. The order matters: MakerHolder
     * is built before RequestQueue, which takes it as an argument. The SurfaceView is looked up
     * before ARProcessorImpl, whose ViewConfiguration comes from the view's context.
     * AeAfManagerImpl is built before CallbackManagerImpl, which takes it.
     */
    public CommonEngine(CameraContext cameraContext) {
        TraceWrapper.traceBegin("Create CommonEngine");

        mCameraContext = cameraContext;
        mCameraSettings = mCameraContext.getCameraSettings();
        mCameraSettings.setEngine(this);

        mMakerHolder = new MakerHolder(this);
        mRequestQueue = new RequestQueue(this, mMakerHolder);
        mRequestQueue.setEmptyListener(this);

        // Requires the activity's current layout to hold a SurfaceView with id camera_preview.
        // Otherwise the cast or the later getHolder calls fail.
        mSurfaceView = (SurfaceView) mCameraContext.getActivity().findViewById(R.id.camera_preview);
        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        // The surface callback is attached only when the holder is non-null.
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(mSurfaceCallback2);
        }

        mCameraDeviceStateCallbackManager = new CameraDeviceStateCallbackManager();
        mArCoreCameraDeviceStateCallbackManager = new ArCoreCameraDeviceStateCallbackManager();
        mPreviewCallbackManager = new PreviewCallbackManager();
        mThumbnailCallbackManager = new ThumbnailCallbackManager();

        mARProcessor = new ARProcessorImpl(this);
        mARProcessor.setViewConfiguration(ViewConfiguration.get(mSurfaceView.getContext()));
        mAeAfManager = new AeAfManagerImpl(this);
        mRecordingManager = new RecordingManagerImpl(this);
        mCallbackManager = new CallbackManagerImpl(this, mAeAfManager);
        mRequestEventManager = new RequestEventManager(this);

        TraceWrapper.traceEnd();
    }

    @Override
    public void changeAfTriggerState(InternalEngine.AeAfTriggerState state) {
        mAeAfManager.changeAfTriggerState(state);
    }

    @Override
    public void changeCaptureState(Engine.CaptureState newCaptureState) {
        // Null is rejected with an exception, but any non-null state is accepted from any current
        // state.
        if (newCaptureState == null) {
            throw new IllegalArgumentException("newCaptureState is null");
        }

        Log.d(TAG, "changeCaptureState : " + mCurrentCaptureState.name() + " -> " + newCaptureState.name());

        mCurrentCaptureState = newCaptureState;
    }

    @Override
    public void changeState(Engine.State newState) {
        // Same rule as changeCaptureState: only null is rejected, and no transition order is
        // enforced.
        if (newState == null) {
            throw new IllegalArgumentException("newState is null");
        }

        Log.d(TAG, "changeState : " + mCurrentState.name() + " -> " + newState.name());

        mCurrentState = newState;
    }

    @Override
    public void changeToCameraPreview() {
        Log.v(TAG, "changeToCameraPreview");
        if (mARProcessor.isArProcessorActivated()) {
            applySettings(settings -> {
                settings.set(MakerPublicKey.SEM_REQUEST_CONTROL_LIGHT_CONDITION_ENABLE_MODE, 1);
                Range<Integer> aeFpsRange = getCapability().getAvailableEffectPreviewFpsRange();
                if (aeFpsRange != null && !settings.equals(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE, aeFpsRange)) {
                    settings.set(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE, aeFpsRange);
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void changeToRecordingPreview() {
        Log.v(TAG, "changeToRecordingPreview");
        if (mARProcessor.isArProcessorActivated()) {
            applySettings(settings -> {
                settings.set(MakerPublicKey.SEM_REQUEST_CONTROL_LIGHT_CONDITION_ENABLE_MODE, 0);
                Range<Integer> aeFpsRange = getCapability().getAvailableEffectRecordingFpsRange();
                if (aeFpsRange != null && !settings.equals(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE, aeFpsRange)) {
                    settings.set(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE, aeFpsRange);
                }
                return true;
            });
        }
    }

    @Override
    public void clearArCoreSession() {
        if (mArCoreSession != null) {
            Log.d(TAG, "close session");
            mArCoreSession.close();
            mArCoreSession = null;
        }
        if (mVizAREnv != null) {
            mVizAREnv.release();
            mVizAREnv = null;
        }
        if (mARProcessor != null) {
            mARProcessor.release();
        }
    }

    @Override
    public void clearLastContentData() {
        if (mLastContentData != null) {
            mLastContentData.clear();
        }
    }

    @Override
    public void connectMaker(boolean facingSwitch) {
        Log.d(TAG, "connectMaker : isFacingSwitch=" + facingSwitch);
        int lastFacing = mCameraSettings.getCameraFacing();
        int nextCameraId = getNextCameraId(facingSwitch);
        switchCamera(nextCameraId, facingSwitch);

        // facing 1 is back, 0 is front
        int newFacing = facingSwitch
                ? (lastFacing == 1 ? 0 : 1) : lastFacing;
        mRequestQueue.addRequest(RequestId.STOP_PREVIEW);
        mRequestQueue.addRequest(RequestId.START_CONNECTING_MAKER);

        // The back camera goes through the ARCore maker initialization; the front camera uses the
        // plain maker initialization.
        if (newFacing == 1) {
            mRequestQueue.addRequest(RequestId.INITIALIZE_ARCORE_MAKER);
        } else {
            mRequestQueue.addRequest(RequestId.INITIALIZE_MAKER);
        }

        // Connecting waits for the preview surface to exist before the surface is resized and the
        // maker is prepared and connected.
        mRequestQueue.addRequest(RequestId.WAIT_PREVIEW_SURFACE);

        int previewRatio = newFacing == 1
                ? mCameraSettings.getBackPreviewRatio() : mCameraSettings.getFrontPreviewRatio();
        // The preview ratio is taken from the facing being connected, not the facing in settings
        // at the time of the call.
        mRequestQueue.addRequest(RequestId.CHANGE_PREVIEW_SURFACE_SIZE, previewRatio);
        mRequestQueue.addRequest(RequestId.PREPARE_MAKER);
        mRequestQueue.addRequest(RequestId.CONNECT_MAKER);
        mRequestQueue.addRequest(RequestId.PREPARE_START_PREVIEW);
        mRequestQueue.addRequest(RequestId.START_PREVIEW);
    }

    @Override
    public ARProcessor getARProcessor() {
        return mARProcessor;
    }

    @Override
    public CamDevice.StateCallback getArCoreCameraDeviceStateCallback() {
        return mArCoreCameraDeviceStateCallbackManager;
    }

    @Override
    public Size getArCorePreviewCbSize() {
        return mArCorePreviewCbSize;
    }

    @Override
    public void setArCorePreviewCbSize(Size size) {
        // Stored as given, with no null or size check.
        mArCorePreviewCbSize = size;
    }

    @Override
    public Session getArCoreSession() {
        return mArCoreSession;
    }

    @Override
    public void setArCoreSession(Session arCoreSession) {
        if (mVizAREnv == null) {
            mVizAREnv = VizAREnvironment.getInstance();
        }
        mArCoreSession = arCoreSession;
    }

    @Override
    public List<Size> getAvailableJpegPictureSizes(int cameraId) {
        return getCameraHolder().getAvailableJpegPictureSizes(cameraId);
    }

    @Override
    public int getBackCameraId() {
        return getCameraHolder().getBackCameraId();
    }

    @Override
    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    @Override
    public CameraContext getCameraContext() {
        return mCameraContext;
    }

    @Override
    public CamDevice.StateCallback getCameraDeviceStateCallback() {
        return mCameraDeviceStateCallbackManager;
    }

    @Override
    public int getCameraDisplayOrientation() {
        int rotation = mCameraContext.getDisplayRotation() * 90;
        int cameraFacing = mCameraSettings.getCameraFacing();
        if (cameraFacing == 0) {
            return (360 - ((rotation + getCapability().getSensorOrientation()) % 360)) % 360;
        } else {
            return (360 - rotation + getCapability().getSensorOrientation() + 360) % 360;
        }
    }

    @Override
    public int getCameraFacing(int cameraId) {
        if (cameraId == getFrontCameraId()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public Capability getCapability() {
        return CameraHolder.instance(mCameraContext.getContext()).getCapability(mCameraSettings.getCameraId());
    }

    @Override
    public Engine.CaptureState getCurrentCaptureState() {
        return mCurrentCaptureState;
    }

    @Override
    public Surface getCurrentPreviewSurface() {
        if (mARProcessor.isArProcessorActivated()) {
            return new Surface(mARProcessor.getSurfaceTexture());
        } else {
            return getSurfaceHolder().getSurface();
        }
    }

    @Override
    public Engine.State getCurrentState() {
        return mCurrentState;
    }

    @Override
    public Size getFixedSurfaceSize() {
        return mFixedSurfaceSize;
    }

    @Override
    public int getFrontCameraId() {
        return getCameraHolder().getFrontCameraId();
    }

    @Override
    public Engine.GenericEventListener getGenericEventListener() {
        return mGenericEventListener;
    }

    @Override
    public void setGenericEventListener(Engine.GenericEventListener listener) {
        mGenericEventListener = listener;
    }

    @Override
    public Engine.ContentData getLastContentData() {
        return mLastContentData;
    }

    @Override
    public Engine.MakerEventListener getMakerEventListener() {
        return mMakerEventListener;
    }

    @Override
    public void setMakerEventListener(Engine.MakerEventListener listener) {
        mMakerEventListener = listener;
    }

    @Override
    public MediaRecorder getMediaRecorder() {
        return mRecordingManager.getMediaRecorder();
    }

    @Override
    public int getOrientationForContent() {
        return mLastOrientationForContent;
    }

    @Override
    public InternalEngine.RecordingEventListener getRecordingEventListener() {
        return mRecordingManager;
    }

    @Override
    public RecordingManager getRecordingManager() {
        return mRecordingManager;
    }

    @Override
    public InternalEngine.RequestEventListener getRequestEventListener() {
        return mRequestEventManager;
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceView.getHolder();
    }

    @Override
    public MakerInterface.ThumbnailCallback getThumbnailCallback() {
        return mThumbnailCallbackManager;
    }

    @Override
    public Engine.ThumbnailEventListener getThumbnailEventListener() {
        return mThumbnailEventListener;
    }

    @Override
    public void setThumbnailEventListener(Engine.ThumbnailEventListener listener) {
        mThumbnailEventListener = listener;
    }

    @Override
    public List<Engine.ThumbnailEventListener> getThumbnailEventListeners() {
        return mThumbnailEventListeners;
    }

    @Override
    public void handleCamAccessException(int reason) {
        switch (reason) {
            case CameraAccessException.CAMERA_DISABLED:
                handleCameraError(Engine.ERROR_CAMERA_DISABLED);
                break;
            case CameraAccessException.CAMERA_DISCONNECTED:
            case CameraAccessException.CAMERA_ERROR:
                handleCameraError(Engine.ERROR_CAMERA_OPEN);
                break;
            case CameraAccessException.CAMERA_IN_USE:
            case CameraAccessException.MAX_CAMERAS_IN_USE:
                handleCameraError(Engine.ERROR_CAMERA_BUSY_OPEN);
                break;
            default:
                // to do nothing
                break;
        }
    }

    @Override
    public void handleCameraError(int cameraError) {
        if (!mCameraContext.isRunning()) {
            Log.w(TAG, "handleCameraError : SpaceArActivity is not running, return.");
            return;
        }

        mRequestQueue.addRequest(RequestId.HANDLE_CAMERA_ERROR, cameraError);
    }

    @Override
    public void handleRecordingCancelled() {
        if (isCurrentCaptureState(Engine.CaptureState.RECORDING)) {
            mRecordingManager.cancelVideoRecording();
            changeToCameraPreview();
        }
    }

    @Override
    public void handleRecordingReleased(CameraContext.CaptureMethod captureMethod) {
        Log.d(TAG, "handleRecordingReleased");

        if (!mRecordingManager.isRecordingControlAvailable()) {
            Log.w(TAG, "handleRecordingReleased : Return, wrong recording state : " + mRecordingManager.getRecordingState());
            return;
        }

        if (!isCurrentCaptureState(Engine.CaptureState.RECORDING)) {
            changeToRecordingPreview();
            mRecordingManager.startVideoRecording();
            // The analytics event code differs depending on whether a scene is loading.
            if (!mCameraContext.isSceneLoading()) {
                SamsungAnalyticsLogUtil.sendSALog("0019");
            } else {
                SamsungAnalyticsLogUtil.sendSALog("0119");
            }
        } else {
            mRecordingManager.stopVideoRecording();
            changeToCameraPreview();
        }
    }

    @Override
    public boolean handleShutterReleased(CameraContext.CaptureMethod captureMethod) {
        Log.d(TAG, "handleShutterReleased");

        if (!isCurrentState(Engine.State.PREVIEWING)) {
            Log.w(TAG, "Return, wrong state for take picture: " + getCurrentState());
            return false;
        }

        if (!(isCurrentCaptureState(Engine.CaptureState.IDLE) || isCurrentCaptureState(Engine.CaptureState.PREPARING))) {
            Log.w(TAG, "handleShutterReleased : Return, wrong capture state for take picture: " + getCurrentCaptureState());
            return false;
        }

        if (isCaptureRequested()) {
            Log.w(TAG, "handleShutterReleased : Return, capture is already requested.");
            return false;
        }

        if (mRequestQueue.isRequested(RequestId.START_CONNECTING_MAKER)) {
            Log.w(TAG, "handleShutterReleased : Return, start connecting maker is requested.");
            return false;
        }

        // Don't do a next capture when three or more saving tasks are queued.
        if (mCameraSettings.getStorage() == CameraSettings.STORAGE_MMC && mPictureProcessor.getQueuedTaskCount() >= 3) {
            Log.w(TAG, "handleShutterReleased : Return, saving task queue size limit exceeded");
            return false;
        }

        Log.i("SpaceARPerformance", "Capture - AddTakePictureRequest : Point[" + System.currentTimeMillis() + "]");

        // In ARCore mode, a PREPARE_TAKE_PICTURE request with false replaces the AE/AF trigger. In
        // both modes TAKE_PREVIEW_PICTURE is queued right after.
        if (mARProcessor.isProcessorModeArCore()) {
            mRequestQueue.addRequest(RequestId.PREPARE_TAKE_PICTURE, false);
        } else {
            startAeAfTriggerForTakingPicture();
        }
        takePicture();
        if (!mCameraContext.isSceneLoading()) {
            SamsungAnalyticsLogUtil.sendSALog("0018");
        } else {
            SamsungAnalyticsLogUtil.sendSALog("0118");
        }
        return true;
    }

    @Override
    public boolean isAutoFocusTriggerRequired() {
        return mAeAfManager.isAutoFocusTriggerRequired();
    }

    @Override
    public boolean isCancelAfRequiredAfterTakingPicture() {
        return mAeAfManager.isCancelAfRequiredAfterTakingPicture();
    }

    @Override
    public boolean isCaptureRequested() {
        return mRequestQueue.isRequested(RequestId.TAKE_PREVIEW_PICTURE);
    }

    @Override
    public boolean isCurrentCaptureState(Engine.CaptureState state) {
        return mCurrentCaptureState.equals(state);
    }

    @Override
    public boolean isCurrentState(Engine.State state) {
        return mCurrentState.equals(state);
    }

    @Override
    public boolean isPictureSaving() {
        return mPictureProcessor != null && (mPictureProcessor.getActiveCount() > 0 || mPictureProcessor.getQueuedTaskCount() > 0);
    }

    @Override
    public boolean isPreviewSurfaceCreated() {
        return mIsPreviewSurfaceCreated;
    }

    @Override
    public boolean isRecaptureRecording() {
        return mIsRecaptureRecording;
    }

    @Override
    public boolean isRecordingRestarting() {
        return mRecordingManager.isRecordingRestarting();
    }

    @Override
    public boolean isRequestQueueEmpty() {
        return mRequestQueue.isEmpty();
    }

    @Override
    public boolean isScenePreviewRecording() {
        return mIsScenePreviewRecording;
    }

    @Override
    public void loadScene() {
        mARProcessor.loadScene();
    }

    @Override
    public boolean onActivityTouchEvent(MotionEvent event, ARProcessor.DrawingState drawingState) {
        if (mARProcessor.isArProcessorActivated()) {
            return mARProcessor.onActivityTouchEvent(event, mCameraContext.getDisplayRotation(), getFixedSurfaceSize(), drawingState);
        }
        return false;
    }

    @Override
    public void onCameraOrientationChanged(int orientation) {
        int newOrientation = Util.roundOrientation(orientation);
        if (mLastOrientation != newOrientation) {
            Log.d(TAG, "onCameraOrientationChanged : newOrientation=" + newOrientation);
            mLastOrientation = newOrientation;

            if (mARProcessor != null) {
                mARProcessor.onCameraOrientationChanged(mLastOrientation);
            }

            if (isCurrentState(Engine.State.PREVIEWING)) {
                setDeviceOrientation(mLastOrientation);
            }
        }
    }

    @Override
    public void onConnectFailed() {
        handleCameraError(Engine.ERROR_MAKER_CONNECT_FAIL);
    }

    @Override
    public void onConnected() {
        TraceWrapper.asyncTraceEnd("ConnectMakerRequest", 0);
        Log.i("SpaceARPerformance", "Maker - ConnectMakerRequest : End[" + System.currentTimeMillis() + "]");
        mRequestQueue.notifyRequest(RequestId.CONNECT_MAKER);

        if (getCurrentState() == Engine.State.SHUTDOWN) {
            Log.w(TAG, "onConnected : SHUTDOWN state. return.");
            return;
        }

        mCallbackManager.enableDefaultCallbacks();

        setDeviceOrientation(mLastOrientation);
    }

    @Override
    public void onDisconnected() {
        mCallbackManager.resetFlags();
    }

    @Override
    public void onEmpty() {
        postToUiThread(() -> {
            for (Engine.RequestQueueEmptyListener listener : mRequestQueueEmptyListeners) {
                listener.onEmpty();
            }
        });
    }

    @Override
    public void postToUiThread(Runnable runnable) {
        if (mCameraContext.isRunning()) {
            mCameraContext.getActivity().runOnUiThread(runnable);
        } else {
            synchronized (mUiThreadRunnableListLock) {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    mCameraContext.getActivity().runOnUiThread(runnable);
                } else {
                    if (mUiThreadRunnableList != null) {
                        mUiThreadRunnableList.add(runnable);
                    } else {
                        Log.w(TAG, "postToUiThread : Can't handle runnable.");
                    }
                }
            }
        }
    }

    @Override
    public void prepareToStopEngine() {
        // stop all action before call stopEngine()
        mARProcessor.stop();
        mRequestQueue.prepareToStop();
        stopPictureProcessor();

        synchronized (mUiThreadRunnableListLock) {
            if (mUiThreadRunnableList != null) {
                Log.d(TAG, "stopEngine : Runnable list size that are waiting to be executed = " + mUiThreadRunnableList.size());
                for (Runnable runnable : mUiThreadRunnableList) {
                    mCameraContext.getActivity().runOnUiThread(runnable);
                }
                mUiThreadRunnableList.clear();
                mUiThreadRunnableList = null;
            }
        }
    }

    @Override
    public void reconnectMaker() {
        Log.d(TAG, "reconnectMaker");
        boolean startArCoreMaker = mCameraSettings.getCameraFacing() == CameraSettings.CAMERA_FACING_BACK;

        mRequestQueue.addRequest(RequestId.STOP_PREVIEW);
        mRequestQueue.addRequest(RequestId.START_CONNECTING_MAKER);

        if (startArCoreMaker) {
            mRequestQueue.addRequest(RequestId.INITIALIZE_ARCORE_MAKER);
        }

        mRequestQueue.addRequest(RequestId.WAIT_PREVIEW_SURFACE);
        mRequestQueue.addRequest(RequestId.CHANGE_PREVIEW_SURFACE_SIZE, mCameraSettings.getPreviewRatio());
        mRequestQueue.addRequest(RequestId.PREPARE_MAKER);
        mRequestQueue.addRequest(RequestId.CONNECT_MAKER);
        mRequestQueue.addRequest(RequestId.PREPARE_START_PREVIEW);
        mRequestQueue.addRequest(RequestId.START_PREVIEW);
    }

    @Override
    public void registerPreviewEventListener(Engine.PreviewEventListener listener) {
        mRequestEventManager.registerPreviewEventListener(listener);
    }

    @Override
    public void registerRequestQueueEmptyListener(Engine.RequestQueueEmptyListener listener) {
        if (!mRequestQueueEmptyListeners.contains(listener)) {
            mRequestQueueEmptyListeners.add(listener);
        }
    }

    @Override
    public void registerThumbnailEventListener(Engine.ThumbnailEventListener listener) {
        if (!mThumbnailEventListeners.contains(listener)) {
            mThumbnailEventListeners.add(listener);
        }
    }

    @Override
    public String saveScene() {
        String sceneData = mARProcessor.saveScene();
        takePreviewSnapshot();

        return sceneData;
    }

    @Override
    public void setFixedSurfaceSize(int width, int height) {
        mFixedSurfaceSize = new Size(width, height);
        getSurfaceHolder().setFixedSize(width, height);
    }

    @Override
    public void setIsRecaptureRecording(boolean isRecaptureRecording) {
        mIsRecaptureRecording = isRecaptureRecording;
    }

    @Override
    public void setIsScenePreviewRecording(boolean isScenePreviewRecording) {
        Log.d(TAG, "setIsScenePreviewRecording" + isScenePreviewRecording);
        mIsScenePreviewRecording = isScenePreviewRecording;
    }

    @Override
    public void setVideoFilePath(String videoFilePath) {
        mLastContentData.setFilePath(videoFilePath);
    }

    @Override
    public void shutdownEngine() {
        Log.v(TAG, "shutdownEngine");
        mSurfaceView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void startArProcessor() {
        if (mARProcessor.getArProcessorMode() == 1) {
            mARProcessor.startArProcessor(mVizAREnv, getSurfaceHolder().getSurface());
        } else {
            mARProcessor.startArProcessor(mVizAREnv, getSurfaceHolder().getSurface(), mArCoreSession);
        }
    }

    @Override
    public void startEngine() {
        Log.v(TAG, "startEngine");
        mMakerHolder.startCallbackHandler();

        mRequestQueue.start();
        mUiThreadRunnableList = new ArrayList<>();

        boolean openCameraForArCore = mCameraSettings.getCameraFacing() == CameraSettings.CAMERA_FACING_BACK;
        if (mSurfaceView != null) {
            TraceWrapper.asyncTraceBegin("CreateSurface", 0);
            Log.i("SpaceARPerformance", "Surface - CreateSurface : Start[" + System.currentTimeMillis() + "]");
            mSurfaceView.setVisibility(View.VISIBLE);
        }

        if (openCameraForArCore) {
            mCameraSettings.setCameraId(getBackCameraId());
        } else {
            mCameraSettings.setCameraId(mCameraSettings.getCameraFacing() == CameraSettings.CAMERA_FACING_BACK ? getBackCameraId() : getFrontCameraId());
        }

        mRecordingManager.start();
        CameraOrientationEventManager.getInstance(mCameraContext.getContext()).registerListener(this);
        mLastContentData = new LastContentData();
        startThumbnailProcessor();
        startPictureProcessor();
    }

    @Override
    public void stopEngine() {
        Log.i("SpaceARPerformance", "Exit - StopEngine : Start[" + System.currentTimeMillis() + "]");
        CameraOrientationEventManager.getInstance(mCameraContext.getContext()).unregisterListener(this);
        mAeAfManager.stop();
        mRequestQueue.addRequest(RequestId.RELEASE_MEDIA_RECORDER);
        mRequestQueue.addRequest(RequestId.STOP_PREVIEW);
        mRequestQueue.addRequest(RequestId.CLOSE_CAMERA, mCameraSettings.getCameraId());
        mRequestQueue.stop();
        mRecordingManager.stop();
        mMakerHolder.stopCallbackHandler();
        stopThumbnailProcessor();
        Log.i("SpaceARPerformance", "Exit - StopEngine : End[" + System.currentTimeMillis() + "]");
    }

    @Override
    public void switchCamera(int cameraId, boolean isFacingSwitch) {
        Log.d(TAG, "switchCamera : cameraId=" + cameraId + " isFacingSwitch=" + isFacingSwitch);

        mRequestQueue.addRequest(RequestId.STOP_PREVIEW);

        // close camera
        mRequestQueue.addRequest(RequestId.CLOSE_CAMERA, mCameraSettings.getCameraId());
        mRequestQueue.addRequest(RequestId.NOTIFY_SWITCH_CAMERA_PREPARED, cameraId);

        // open camera
        mRequestQueue.addRequest(RequestId.OPEN_CAMERA, cameraId);
    }

    @Override
    public void takePreviewSnapshot() {
        mRequestQueue.addRequest(RequestId.TAKE_PREVIEW_SNAPSHOT);
    }

    @Override
    public void takeVideoSnapshot() {
        // Skip a duplicated TAKE_VIDEO_SNAPSHOT request.
        if (mRequestQueue.isRequested(RequestId.TAKE_VIDEO_SNAPSHOT)) {
            Log.w(TAG, "takeVideoSnapshot : returned because duplicated TAKE_VIDEO_SNAPSHOT request is skipped");
            return;
        }
        mRequestQueue.addRequest(RequestId.TAKE_VIDEO_SNAPSHOT);
    }

    @Override
    public void unregisterPreviewEventListener(Engine.PreviewEventListener listener) {
        mRequestEventManager.unregisterPreviewEventListener(listener);
    }

    @Override
    public void unregisterRequestQueueEmptyListener(Engine.RequestQueueEmptyListener listener) {
        mRequestQueueEmptyListeners.remove(listener);
    }

    @Override
    public void unregisterThumbnailEventListener(Engine.ThumbnailEventListener listener) {
        mThumbnailEventListeners.remove(listener);
    }

    @Override
    public void updateOrientationForContent() {
        if (mLastOrientation != -1) {
            int orientation = getCapability().getSensorOrientation();
            if (mCameraSettings.getCameraFacing() == CameraSettings.CAMERA_FACING_BACK) {
                mLastOrientationForContent = (mLastOrientation + orientation) % 360;
            } else {
                mLastOrientationForContent = (mLastOrientation + orientation + 180) % 360;
            }
        }
    }

    @Override
    public void waitAeAfTriggerStateChanged() {
        mAeAfManager.waitAeAfTriggerStateChanged();
    }

    /**
     * Null is rejected at once. Otherwise the updater runs later, when the queue reaches its
     * APPLY_SETTINGS request.
     */
    void applySettings(InternalEngine.MakerPublicSettingsUpdater makerSettings) {
        if (makerSettings == null) {
            throw new IllegalArgumentException("makerSettings are null!");
        }
        mRequestQueue.addRequest(RequestId.APPLY_SETTINGS, makerSettings);
    }

    /**
     * Returns a copy of the sensor rect inset symmetrically to the preview layout's aspect ratio;
     * the argument is left unchanged. A ratio comparison of 0 means no inset. Example with a
     * 4000x3000 sensor and a 16:9 preview, taking the negative branch: changedHeight is 4000 /
     * 1.777, about 2250, deltaHeight is (3000 - 2250) / 2 = 375, and the result is 4000x2250. The
     * positive branch trims width the same way.
     */
    Rect getCropRegionByPreviewRatio(Rect mSensorSize) {
        Rect cropRegion = new Rect(mSensorSize);
        float cropAspectRatio = ((float) cropRegion.width()) / cropRegion.height();
        float previewAspectRatio = (float) Util.getAspectRatio(mCameraContext.getPreviewLayoutRect().width(),
                mCameraContext.getPreviewLayoutRect().height());

        int ret = Util.compareAspectRatio(cropAspectRatio, previewAspectRatio);
        int deltaWidth = 0;
        int deltaHeight = 0;
        if (ret != 0) {
            if (ret < 0) {
                float changedHeight = cropRegion.width() / previewAspectRatio;
                deltaHeight = (int) ((cropRegion.height() - changedHeight) / 2);
            } else {
                float changedWidth = cropRegion.height() * previewAspectRatio;
                deltaWidth = (int) ((cropRegion.width() - changedWidth) / 2);
            }
        }

        cropRegion.inset(deltaWidth, deltaHeight);

        return cropRegion;
    }

    MakerHolder getMakerHolder() {
        return mMakerHolder;
    }

    PictureProcessor getPictureProcessor() {
        return mPictureProcessor;
    }

    PreviewCallbackManager getPreviewCallbackManager() {
        return mPreviewCallbackManager;
    }

    RequestEventManager getRequestEventManager() {
        return mRequestEventManager;
    }

    RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    ThumbnailProcessor getThumbnailProcessor() {
        return mThumbnailProcessor;
    }

    void resetAeAfTriggerForTakingPicture() {
        mAeAfManager.resetAeAfTriggerForTakingPicture();
    }

    <T> void setPrivateSetting(MakerPrivateKey<T> privateKey, T value) {
        // The key and value are wrapped together so the queue applies the setting in order with
        // other requests.
        mRequestQueue.addRequest(RequestId.SET_PRIVATE_SETTING, new MakerPrivateSetting(privateKey, value));
    }

    void startAeAfTriggerForTakingPicture() {
        mAeAfManager.startAeAfTriggerForTakingPicture();
    }

    private CameraHolder getCameraHolder() {
        return CameraHolder.instance(mCameraContext.getContext());
    }

    /**
     * A facing switch picks the other facing's camera id. Without a switch it re-picks the current
     * facing's id. Example: current back (1) with a switch gives the front id.
     */
    private int getNextCameraId(boolean forFacingSwitch) {
        int nextCameraId = 0;
        int curCameraFacing = mCameraSettings.getCameraFacing();
        if (curCameraFacing == 1) {
            nextCameraId = forFacingSwitch ? getFrontCameraId() : getBackCameraId();
        } else {
            nextCameraId = forFacingSwitch ? getBackCameraId() : getFrontCameraId();
        }

        return nextCameraId;
    }

    /**
     * The camera id string is parsed as an int, so device ids must be numeric. The holder's entry
     * is cleared before CLOSE_CAMERA is woken, so the released request sees no device.
     */
    private void handleCameraDeviceClosed(CamDevice camera) {
        Log.d(TAG, "handleCameraDeviceClosed : id=" + camera.getId());
        getCameraHolder().setCameraDevice(Integer.parseInt(camera.getId()), null);
        mRequestQueue.notifyRequest(RequestId.CLOSE_CAMERA);
    }

    private void handleCameraDeviceDisconnected(CamDevice camera) {
        Log.d(TAG, "handleCameraDeviceDisconnected : id=" + camera.getId());
        handleCameraError(Engine.ERROR_CAMERA_BUSY);
    }

    /**
     * Maps device error codes onto engine errors. Both in-use codes share ERROR_CAMERA_BUSY, the
     * ESD code takes the recovery path, and unknown codes are ignored.
     */
    private void handleCameraDeviceError(CamDevice camera, int error) {
        Log.e(TAG, "handleCameraDeviceError : id=" + camera.getId() + ", errorCode=" + error);
        switch (error) {
            case CamDevice.StateCallback.ERROR_CODE_CAMERA_IN_USE:
            case CamDevice.StateCallback.ERROR_CODE_MAX_CAMERAS_IN_USE:
                handleCameraError(Engine.ERROR_CAMERA_BUSY);
                break;
            case CamDevice.StateCallback.ERROR_CODE_CAMERA_DISABLED:
                handleCameraError(Engine.ERROR_CAMERA_DISABLED);
                break;
            case CamDevice.StateCallback.ERROR_CODE_CAMERA_DEVICE:
                handleCameraError(Engine.ERROR_CAMERA_DEVICE);
                break;
            case CamDevice.StateCallback.ERROR_CODE_CAMERA_SERVICE:
                handleCameraError(Engine.ERROR_CAMERA_SERVICE);
                break;
            case CamDevice.StateCallback.ERROR_CODE_VENDOR_ESD_DETECTED:
                handleEsdError();
                break;
            default:
                // to do nothing
                break;
        }
    }

    /**
     * During recording, recovery is left to the recording manager. Otherwise a stop, close and
     * reopen of the same camera id is queued, and reconnectMaker then queues its own connection
     * sequence after it.
     */
    private void handleEsdError() {
        Log.w(TAG, "handleEsdError");

        if (isCurrentCaptureState(Engine.CaptureState.RECORDING)) {
            mRecordingManager.restartVideoRecordingOnEsdError();
        } else {
            mRequestQueue.addRequest(RequestId.STOP_PREVIEW);
            mRequestQueue.addRequest(RequestId.CLOSE_CAMERA, mCameraSettings.getCameraId());
            mRequestQueue.addRequest(RequestId.OPEN_CAMERA, mCameraSettings.getCameraId());
            this.reconnectMaker();
        }
    }

    /**
     * The orientation is applied through the queue so it runs in order with other maker requests.
     */
    private void setDeviceOrientation(int orientation) {
        mRequestQueue.addRequest(RequestId.SET_ORIENTATION, orientation);
    }

    /**
     * An existing instance is reused and initialized again on each start.
     */
    private void startPictureProcessor() {
        if (mPictureProcessor == null) {
            mPictureProcessor = new PictureProcessor(this);
        }
        mPictureProcessor.initialize();
    }

    private void startThumbnailProcessor() {
        if (mThumbnailProcessor == null) {
            mThumbnailProcessor = new ThumbnailProcessor();
        }
        mThumbnailProcessor.initialize();
    }

    /**
     * Set to null after release, so isPictureSaving returns false and the next start builds a new
     * processor.
     */
    private void stopPictureProcessor() {
        if (mPictureProcessor != null) {
            mPictureProcessor.release();
            mPictureProcessor = null;
        }
    }

    private void stopThumbnailProcessor() {
        if (mThumbnailProcessor != null) {
            mThumbnailProcessor.release();
            mThumbnailProcessor = null;
        }
    }

    /**
     * Until the queue processes this request, isCaptureRequested returns true and further shutter
     * presses are refused.
     */
    private void takePicture() {
        Log.v(TAG, "takePicture");
        mRequestQueue.addRequest(RequestId.TAKE_PREVIEW_PICTURE);
    }

    /**
     * Only CommonEngine can create it, through the private constructor. Same-package code reaches
     * the single instance through getPreviewCallbackManager.
     */
    static class PreviewCallbackManager implements MakerInterface.PreviewCallback {
        private PreviewCallbackManager() {
        }

        @Override
        public void onPreviewFrame(ByteBuffer previewFrameData, DataInfo previewFrameDataInfo, CamDevice camera) {
        }
    }

    /**
     * Turns thumbnail data into Bitmaps on a background executor and hands them to every
     * registered thumbnail listener. The executor exists only between initialize and release.
     */
    class ThumbnailProcessor {
        private ThreadPoolExecutor mExecutor;

        private ThumbnailProcessor() {
        }

        /**
         * Listeners are called on the executor thread, not the UI thread. JPEG data is decoded
         * with width times height as the pixel budget, YUV_420_888 is converted to RGB with the
         * given dimensions, and any other format is logged and dropped.
         */
        void process(ByteBuffer byteBuffer, Size size, int format, int orientation) {
            final Size finalSize = size;
            final int finalOrientation = orientation;
            // Before initialize or after release there is no executor, and the data is dropped
            // with an error log.
            if (mExecutor == null) {
                Log.e(TAG, "ThumbnailProcessor.process : cannot execute.");
                return;
            }

            // The bytes are copied out before submitting, so the task does not read the buffer
            // after the callback returns. Rewinding to position 0 and reading capacity bytes
            // requires the buffer's limit to equal its capacity.
            final byte[] dataBytes = new byte[byteBuffer.capacity()];
            byteBuffer.rewind();
            byteBuffer.get(dataBytes);

            switch (format) {
                case ImageFormat.JPEG:
                    mExecutor.submit(() -> {
                        Bitmap bitmap = ImageUtils.makeBitmap(dataBytes, finalSize.getWidth() * finalSize.getHeight());
                        for (Engine.ThumbnailEventListener listener : mThumbnailEventListeners) {
                            listener.onThumbnailTaken(bitmap, finalOrientation);
                        }
                    });
                    break;
                case ImageFormat.YUV_420_888:
                    mExecutor.submit(() -> {
                        Bitmap bitmap = ImageUtils.convertYuvToRGB(mCameraContext.getContext(), dataBytes, finalSize.getWidth(), finalSize.getHeight());
                        for (Engine.ThumbnailEventListener listener : mThumbnailEventListeners) {
                            listener.onThumbnailTaken(bitmap, finalOrientation);
                        }
                    });
                    break;
                default:
                    Log.w(TAG, "ThumbnailProcessor - unsupported thumbnail format(" + format + ").");
                    break;
            }
        }

        /**
         * The Bitmap is passed to listeners as given, without copying or conversion.
         */
        void process(final Bitmap bitmap, final int orientation) {
            if (mExecutor == null) {
                Log.e(TAG, "ThumbnailProcessor.process : cannot execute.");
                return;
            }

            mExecutor.submit(() -> {
                for (Engine.ThumbnailEventListener listener : mThumbnailEventListeners) {
                    listener.onThumbnailTaken(bitmap, orientation);
                }
            });
        }

        private void initialize() {
            // The queue is unbounded, so ThreadPoolExecutor never grows past its single core
            // thread. Tasks therefore run one at a time in submit order.
            mExecutor = new ThreadPoolExecutor(1, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        }

        /**
         * Must follow initialize, since it dereferences the executor. shutdownNow interrupts the
         * running task and returns tasks that never started; those are discarded.
         */
        private void release() {
            List<Runnable> remains = mExecutor.shutdownNow();
            if (!remains.isEmpty()) {
                Log.w(TAG, "ThumbnailProcessor.release : " + remains.size() + " tasks will be discarded.");
            }
            mExecutor = null;
        }
    }

    /**
     * Device callbacks for the non-ARCore path. Open and close update the CameraHolder and wake
     * the OPEN_CAMERA or CLOSE_CAMERA request waiting in the queue. Disconnects and errors become
     * queued camera errors, except ESD, which takes the recovery path.
     */
    private class CameraDeviceStateCallbackManager implements CamDevice.StateCallback {
        @Override
        public void onCameraDeviceClosed(CamDevice camera) {
            Log.d(TAG, "onCameraDeviceClosed : id=" + camera.getId());
            getCameraHolder().setCameraDevice(Integer.parseInt(camera.getId()), null);
            mRequestQueue.notifyRequest(RequestId.CLOSE_CAMERA);
        }

        @Override
        public void onCameraDeviceDisconnected(CamDevice camera) {
            Log.d(TAG, "onCameraDeviceDisconnected : id=" + camera.getId());
            handleCameraError(Engine.ERROR_CAMERA_BUSY);
        }

        @Override
        public void onCameraDeviceError(CamDevice camera, int error) {
            Log.d(TAG, "onCameraDeviceError : id=" + camera.getId() + ", errorCode=" + error);
            switch (error) {
                case CamDevice.StateCallback.ERROR_CODE_CAMERA_IN_USE:
                case CamDevice.StateCallback.ERROR_CODE_MAX_CAMERAS_IN_USE:
                    handleCameraError(Engine.ERROR_CAMERA_BUSY);
                    break;
                case CamDevice.StateCallback.ERROR_CODE_CAMERA_DISABLED:
                    handleCameraError(Engine.ERROR_CAMERA_DISABLED);
                    break;
                case CamDevice.StateCallback.ERROR_CODE_CAMERA_DEVICE:
                    handleCameraError(Engine.ERROR_CAMERA_DEVICE);
                    break;
                case CamDevice.StateCallback.ERROR_CODE_CAMERA_SERVICE:
                    handleCameraError(Engine.ERROR_CAMERA_SERVICE);
                    break;
                case CamDevice.StateCallback.ERROR_CODE_VENDOR_ESD_DETECTED:
                    handleEsdError();
                    break;
                default:
                    // to do nothing
                    break;
            }
        }

        @Override
        public void onCameraDeviceOpened(CamDevice camera) {
            TraceWrapper.asyncTraceEnd("OpenCameraRequest", 0);
            Log.i("SpaceARPerformance", "Device - OpenCameraRequest(ID:" + camera.getId() + ") : End[" + System.currentTimeMillis() + "]");
            Log.d(TAG, "onCameraDeviceOpened : id=" + camera.getId());
            // The device is stored in the holder before OPEN_CAMERA is woken, so the resumed
            // request can find it.
            getCameraHolder().setCameraDevice(Integer.parseInt(camera.getId()), camera);
            mRequestQueue.notifyRequest(RequestId.OPEN_CAMERA);
        }
    }

    /**
     * Device callbacks used when the ARCore session owns the camera. They share handling with the
     * plain path but pause the session before the close is processed, which requires
     * mArCoreSession to be set.
     */
    private class ArCoreCameraDeviceStateCallbackManager implements CamDevice.StateCallback {
        @Override
        public void onCameraDeviceClosed(CamDevice camera) {
            Log.d(TAG, "onCameraDeviceClosed for ARCore");
            mArCoreSession.pause();
            handleCameraDeviceClosed(camera);
        }

        @Override
        public void onCameraDeviceDisconnected(CamDevice camera) {
            handleCameraDeviceDisconnected(camera);
        }

        @Override
        public void onCameraDeviceError(CamDevice camera, int error) {
            handleCameraDeviceError(camera, error);
        }

        @Override
        public void onCameraDeviceOpened(CamDevice camera) {
            // Ends a different trace name from the plain path, so the two open paths are timed
            // separately.
            TraceWrapper.asyncTraceEnd("OpenArCoreCameraRequest", 0);
            Log.i("SpaceARPerformance", "Device - OpenArCoreCameraRequest(ID:" + camera.getId() + ") : End[" + System.currentTimeMillis() + "]");
            Log.d(TAG, "onCameraDeviceOpened : id=" + camera.getId());
            getCameraHolder().setCameraDevice(Integer.parseInt(camera.getId()), camera);
            mRequestQueue.notifyRequest(RequestId.OPEN_CAMERA);
        }
    }

    /**
     * Receives maker thumbnails. Draft thumbnails are only logged. Final thumbnails go to
     * ThumbnailProcessor unless the AR processor is active.
     */
    class ThumbnailCallbackManager implements MakerInterface.ThumbnailCallback {
        @Override
        public void onDraftThumbnailTaken(ByteBuffer byteBuffer, DataInfo dataInfo, CamDevice camera) {
            Log.d(TAG, "onDraftThumbnailTaken");
        }

        @Override
        public void onThumbnailTaken(ByteBuffer byteBuffer, DataInfo dataInfo, CamDevice camera) {
            Log.d(TAG, "onThumbnailTaken");
            if (mARProcessor.isArProcessorActivated()) {
                Log.w(TAG, "onThumbnailTaken : Returned because ArEmoji processor is activated.");
                return;
            }
            // The orientation comes from the last value computed by updateOrientationForContent,
            // which is -1 if it never ran with a known orientation.
            mThumbnailProcessor.process(byteBuffer, dataInfo.getSize(), dataInfo.getFormat(), getOrientationForContent());
        }
    }
}
