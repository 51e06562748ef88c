/*
 * Wraps an android camera2 CameraDevice behind the CamDevice API. The device arrives through the
 * CameraDevice.StateCallback that this class hands out, and a SessionConfig is turned into one
 * list of output configurations covering preview surfaces, record surfaces and ImageReaders, from
 * which a regular or high-speed capture session is created. Once the platform reports the session
 * configured, callers register result callbacks and start repeating preview or record bursts.
 * Calls whose meaning depends on what is currently repeating are delegated to one of five
 * CamDeviceRepeatingState objects, swapped in as requests start and stop. mInterfaceLock guards
 * the device, session, surfaces and counters, and session events are reposted to a dedicated
 * handler before reaching the app.
 */
package com.samsung.android.camera.core2.device;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.internal.PdkUtil;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.MemoryUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.sec.android.app.TraceWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;

/**
 * Package-private implementation built either from a CamDeviceConfig or directly with ARCore
 * shared objects. ARCore mode is on only when both the shared Session and the SharedCamera are
 * non-null; in that mode most control calls (applySettings, triggers, burst and high-speed
 * requests, record repeating) throw UNSUPPORTED_OPERATION before taking the lock, and ARCore
 * surfaces are added to regular sessions and preview bursts.
 */
class CamDeviceImpl extends CamDevice {

    private static final boolean DEBUG = false;

    /**
     * The tag carries the camera id suffix, so two open devices log separately, e.g. camera id "2"
     * gives the tag "CamDeviceImpl-2".
     */
    private final CLog.Tag TAG;
    private final CamCapability mCamCapability;
    private final CamDeviceHandlerManager mCamDeviceHandlerManager;

    private final Context mContext;
    private final String mId;
    private final StateCallback mStateCallback;

    /**
     * Fixed at construction; true only when both mSharedSession and mSharedCamera were given
     * non-null.
     */
    private final boolean mIsSupportArCore;
    private final Session mSharedSession;
    private final SharedCamera mSharedCamera;
    private final String mLastId;
    /**
     * A single instance, returned by getCameraDeviceStateCallback to whoever opens the camera; its
     * onOpened is where mCameraDevice is first assigned, so every method that uses the device
     * depends on that callback having run.
     */
    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDeviceStateCallbacks();
    /**
     * Maps each configured session to the app's session callback. It is a plain HashMap because
     * every access shown (close, prepareCreateCaptureSession, onClosed, onConfigured) runs under
     * mInterfaceLock. An entry is added in onConfigured and removed either when a newer session
     * replaces it or in onClosed, so each session is reported disconnected at most once.
     */
    private final Map<CameraCaptureSession, SessionStateCallback> mSessionStateCbMappingTable =
            new HashMap<>();
    /**
     * Keyed by the ImageReader so the image-available handler can look up the listener for the
     * reader that fired; the entry is removed when that reader is cleared, so a listener has to be
     * set again after each new session recreates the reader.
     */
    private final Map<ImageReader, PreviewCallback> mPreviewCbMappingTable =
            new ConcurrentHashMap<>();
    private final Map<ImageReader, PreviewDepthCallback> mPreviewDepthCbMappingTable =
            new ConcurrentHashMap<>();

    /**
     * Picture-side listeners are keyed by the session that was current when they were set.
     * onClosed removes the closed session's entries from all five of these maps, so a listener
     * registered on an earlier session is never delivered results of a later one.
     */
    private final Map<CameraCaptureSession, PictureCallback> mPictureCbMappingTable =
            new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, MultiPictureCallback> mMultiPictureCbMappingTable =
            new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, ThumbnailCallback> mThumbnailCbMappingTable =
            new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, BurstPictureCallback> mBurstPictureCbMappingTable =
            new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, PictureDepthCallback> mPictureDepthCbMappingTable =
            new ConcurrentHashMap<>();
    /**
     * Concurrent because it is filled and drained through the package getter by capture and image
     * callbacks that run on handler threads rather than under mInterfaceLock.
     */
    private final Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> mPictureRequestInfoMappingTable =
            new ConcurrentHashMap<>();
    /**
     * A skip-list map keeps picture data sorted by sensor timestamp, which lets users of the
     * getter pair images with capture results through ordered or neighbouring-key lookups while
     * several threads insert and remove concurrently.
     */
    private final ConcurrentNavigableMap<Long, CamDeviceUtils.PictureData> mTimestampToPictureDataMappingTable =
            new ConcurrentSkipListMap<>();

    /**
     * One instance per repeating mode, each holding a back-reference to this device; changing mode
     * only reassigns mRepeatingState, so the same objects are reused for the lifetime of the
     * device.
     */
    private final CamDeviceRepeatingState mRepeatingStopped = new CamDeviceRepeatingStateStopped(this);
    private final CamDeviceRepeatingState mRepeatingPreview = new CamDeviceRepeatingStatePreview(this);
    private final CamDeviceRepeatingState mRepeatingPicture = new CamDeviceRepeatingStatePicture(this);
    private final CamDeviceRepeatingState mRepeatingRecord = new CamDeviceRepeatingStateRecord(this);
    private final CamDeviceRepeatingState mRepeatingBurstPicRecord = new CamDeviceRepeatingStateBurstPicRecord(this);
    /**
     * mInterfaceLock has to be held when calling app. interface or accessing internal variables
     * to ensure thread safety.
     * When there is function which use mInterfaceLock, it use synchronized keyword with mInterfaceLock.
     */
    private final Object mInterfaceLock = new Object();
    /**
     * Guarded by its own monitor rather than mInterfaceLock, so capture callbacks can unregister
     * themselves from a handler thread without waiting for an interface call to finish.
     */
    private final List<CamDeviceCaptureCallback> mCamDeviceCaptureCallbackList =
            new ArrayList<>();
    /**
     * One BlockingImageReader per PictureRequestType. createPicImageReader keeps a reader across
     * sessions when its size and format still match, so buffers are not reallocated on every
     * reconfiguration.
     */
    private final Map<CamDeviceRequestOptions.PictureRequestType, BlockingImageReader> mPicImageReaderMap =
            new ConcurrentHashMap<>();
    /**
     * Kept so the burst repeating state can reissue the same burst later without the caller
     * passing the options again.
     */
    private CamDeviceRequestOptions mLatestBurstRequestOptions;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    /**
     * Builder maps are keyed by (camera id, set of physical ids); the logical builder is looked up
     * with the key (mId, null). They come from the current SessionConfig and are replaced on every
     * session creation.
     */
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap;
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordRequestBuilderMap;
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPictureRequestBuilderMap;
    private ImageReader mMainPreviewImageReader;
    private ImageReader mSubPreviewImageReader;
    private Surface mMainPreviewSurface;
    private Surface mFirstRecordSurface;
    private Surface mSecondRecordSurface;
    private Surface mPreviewExtraSurface;
    private ImageReader mPreviewDepthImageReader;
    private BlockingImageReader mPictureDepthImageReader;
    private BlockingImageReader mThumbnailImageReader;

    /**
     * 0 selects SessionConfiguration.SESSION_REGULAR and any other value SESSION_HIGH_SPEED;
     * createHighSpeedCaptureSession passes 1, and startPreviewRepeating and
     * startHighSpeedPreviewRepeating test against 1.
     */
    private int mSessionMode = 0;
    private CamDeviceRepeatingState mRepeatingState = mRepeatingStopped;
    /**
     * Created with count 0 so any await returns at once until setCamDeviceReadyLatchEnable arms a
     * count-1 latch; the session's onReady then counts it down.
     */
    private CountDownLatch mCamDeviceReadyLatch = new CountDownLatch(0);
    /**
     * These counters remember the last counts passed to the start methods so the restart methods
     * can rebuild the same burst; the fields containing CHS are filled only by the high-speed
     * start methods, the rest only by the regular ones.
     */
    private int mMainPreviewCbRequestCnt;
    private int mSubPreviewCbRequestCnt;
    private int mMainPreviewRequestCnt;
    private int mFirstRecordRequestCnt;
    private int mSecondRecordRequestCnt;
    private int mCHSPreviewExtraRequestCnt;
    private int mPreviewDepthRequestCnt;
    private int mArCoreRequestCnt;
    private int mMainCHSPreviewCbRequestCnt;
    private int mSubCHSPreviewCbRequestCnt;
    private int mCHSRecordRequestCnt;
    private int mMainCHSPreviewRequestCnt;
    private int mPreviewExtraRequestCnt;
    private RecordStateCallback mLatestRecordStateCallback;
    private PreviewStateCallback mLatestPreviewStateCallback;
    private SessionStateCallback mLatestSessionStateCallback;
    private OutputConfiguration mDeferredPreviewOutputConfiguration;
    /**
     * Volatile because getCaptureState reads it without taking mInterfaceLock while
     * setCaptureState may be called from another thread.
     */
    private volatile int mCaptureState = 0;
    /**
     * Monotonic id stamped on each request group built here; only getAndIncreaseRequestBuildNumber
     * touches it.
     */
    private long mRequestBuildNumber;
    /**
     * Written and read by package code through the getter and setter below, without any lock in
     * this class.
     */
    private long mLatestPreviewTimestamp;
    /**
     * Set once by close and never reset; onConfigured checks it so a session finishing
     * configuration after close is not adopted.
     */
    private boolean mIsClosed;

    // package-private
    CamDeviceImpl(CamDeviceConfig params) throws CamDeviceException {
        // Passes null for both ARCore objects, so devices built from a CamDeviceConfig never run
        // in ARCore mode.
        this(params.getContext(), null, null, params.getStateCallback(), params.getCamCapability(),
                params.getHandler(), params.getLastCameraId());
    }

    CamDeviceImpl(Context context, Session sharedSession, SharedCamera sharedCamera, StateCallback stateCallback,
                  CamCapability camCapability, Handler handler) throws CamDeviceException {
        // Same as the main constructor without a previous camera id, so onOpened sends no
        // device-switching parameter.
        this(context, sharedSession, sharedCamera, stateCallback, camCapability, handler, /*lastCameraId*/null);
    }

    CamDeviceImpl(Context context, Session sharedSession, SharedCamera sharedCamera,
            StateCallback stateCallback, CamCapability camCapability, Handler handler,
            String lastCameraId) throws CamDeviceException {
        // The tag is built first so the log line at the end, and any later failure, carries the
        // camera id.
        TAG = new CLog.Tag(CamDeviceImpl.class.getSimpleName() + "-" + camCapability.getCameraId());
        // Argument checks report IllegalArgumentException; they are rethrown as CamDeviceException
        // of type ILLEGAL_ARGUMENT so callers see one exception family.
        try {
            ConditionChecker.checkNotNull(context, "context");
            ConditionChecker.checkNotNull(stateCallback, "callback");
            ConditionChecker.checkNotNull(camCapability, "camCapability");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        mContext = context;
        mCamCapability = camCapability;
        mId = camCapability.getCameraId();
        // When non-null, onOpened passes the pair (last id, this id) to the device as a switching
        // hint.
        mLastId = lastCameraId;

        // Without a caller handler, the current thread's looper is preferred, then the main
        // looper; only when neither exists does construction fail.
        if (handler == null) {
            if (Looper.myLooper() != null) {
                handler = new Handler(Looper.myLooper());
            } else if (Looper.getMainLooper() != null) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                throw new CamDeviceException(
                        CamDeviceException.Type.ILLEGAL_ARGUMENT,
                        "No handler given, and current thread has no looper!");
            }
        }

        // State events are forwarded through a wrapper bound to the handler, so the app's
        // callbacks run on that handler's thread instead of the camera2 callback thread.
        mStateCallback = CallbackForwarder.CamDeviceStateCallbackForwarder.newInstance(
                stateCallback, handler);

        mSharedSession = sharedSession;
        mSharedCamera = sharedCamera;
        mIsSupportArCore = sharedSession != null && sharedCamera != null;

        // The manager owns the background, image reader and callback-sending threads; the
        // background thread is started here and stopped only in close.
        mCamDeviceHandlerManager = new CamDeviceHandlerManager(this);
        mCamDeviceHandlerManager.startBackgroundHandlerThread();
        CLog.i(TAG, "CamDeviceImpl is created : Id %s, LastId %s, IsSupportArCore %b",
                mId, lastCameraId, mIsSupportArCore);
    }

    CamDevice.PreviewStateCallback getLatestPreviewStateCallback() {
        return mLatestPreviewStateCallback;
    }

    CamDevice.RecordStateCallback getLatestRecordStateCallback() {
        return mLatestRecordStateCallback;
    }

    CamDeviceRequestOptions getLatestBurstRequestOptions() {
        return mLatestBurstRequestOptions;
    }

    int getMainPreviewCbRequestCnt() {
        return mMainPreviewCbRequestCnt;
    }

    ImageReader getMainPreviewImageReader() {
        return mMainPreviewImageReader;
    }

    /**
     * The returned maps are the live instances from the current SessionConfig, not copies, so
     * values set on them affect later requests.
     */
    Map<Pair<String, Set<String>>, CaptureRequest.Builder> getPictureRequestBuilderMap() {
        return mPictureRequestBuilderMap;
    }

    Map<Pair<String, Set<String>>, CaptureRequest.Builder> getRecordRequestBuilderMap() {
        return mRecordRequestBuilderMap;
    }

    /**
     * Returns the live concurrent map; image-available callbacks read listeners from it directly.
     */
    Map<ImageReader, CamDevice.PreviewCallback> getPreviewCbMappingTable() {
        return mPreviewCbMappingTable;
    }

    Map<ImageReader, CamDevice.PreviewDepthCallback> getPreviewDepthCbMappingTable() {
        return mPreviewDepthCbMappingTable;
    }

    int getMainPreviewRequestCnt() {
        return mMainPreviewRequestCnt;
    }

    Handler getSendPictureHandler() {
        return mCamDeviceHandlerManager.getSendPictureHandler();
    }

    Handler getSendShutterHandler() {
        return mCamDeviceHandlerManager.getSendShutterHandler();
    }

    CLog.Tag getTAG() {
        return TAG;
    }

    ConcurrentNavigableMap<Long, CamDeviceUtils.PictureData> getTimestampToPictureDataMappingTable() {
        return mTimestampToPictureDataMappingTable;
    }

    /**
     * Completes a deferred preview: the session was created from a size-only output configuration,
     * and the real surface is added now and finalized. Requires a configured session and a pending
     * deferred configuration, otherwise NO_CAPTURE_SESSION or
     * NO_DEFERRED_PREVIEW_OUTPUT_CONFIGURATION is thrown.
     */
    @Override
    public void addMainPreviewSurface(Surface mainPreviewSurface)
            throws CamDeviceException, CamAccessException {
        // Checked before taking the lock, so a null surface fails without touching any state.
        ConditionChecker.checkNotNull(mainPreviewSurface, "mainPreviewSurface");
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "addMainPreviewSurface - " + mainPreviewSurface);
            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(mDeferredPreviewOutputConfiguration,
                    CamDeviceException.Type.NO_DEFERRED_PREVIEW_OUTPUT_CONFIGURATION);
            try {
                // Any failure to attach the surface (for example a second surface on a non-shared
                // configuration) is reported as INVALID_OPERATION.
                mDeferredPreviewOutputConfiguration.addSurface(mainPreviewSurface);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
            try {
                // camera2 requires finalizeOutputConfigurations before requests may target the
                // added surface.
                mCaptureSession.finalizeOutputConfigurations(
                        Collections.singletonList(mDeferredPreviewOutputConfiguration));
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
            // Stored only after finalizing succeeded; until then the start methods see a null main
            // preview surface and skip that target with a warning.
            mMainPreviewSurface = mainPreviewSurface;
        }
    }

    /**
     * Delegates to the current repeating state, which decides how to resend the current settings;
     * the returned sequence id comes from that state.
     */
    @Override
    public int applySettings() throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION
                    , "applySettings isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            int sequenceId = mRepeatingState.applySettings();
            CLog.i(TAG, "applySettings -  sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    /**
     * Safe to call repeatedly: the second call returns at once. Order matters: repeating state is
     * reset and capture callbacks are silenced first so no result reaches the app mid-teardown,
     * the session listener is told the device closed, the CameraDevice is closed, and only then
     * are handler threads stopped and readers freed.
     */
    @Override
    public void close() {

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "close E - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(mCameraDevice)));

            if (mIsClosed) {
                CLog.i(TAG, "close - CamDevice is closed already");
                return;
            }

            mIsClosed = true;

            // Resetting to the stopped state first makes later repeating calls behave as if
            // nothing is running.
            setRepeatingState(mRepeatingStopped);

            clearCamDeviceCaptureCallbacks();

            // Prefer the listener of the configured session; if none is mapped, use the listener
            // of a session still being configured, which onConfigured or onConfigureFailed would
            // otherwise have cleared.
            SessionStateCallback sessionCallback = null;
            if (mCaptureSession != null) {
                sessionCallback = mSessionStateCbMappingTable.remove(mCaptureSession);
            }
            if (sessionCallback == null) {
                sessionCallback = mLatestSessionStateCallback;
            }

            if (sessionCallback != null) {
                final SessionStateCallback callback = sessionCallback;
                Handler sendSessionCallbackHandler =
                        mCamDeviceHandlerManager.getSendSessionCallbackHandler();
                if (sendSessionCallbackHandler != null) {
                    // Handler.post returns false when the looper is quitting; the failure is only
                    // logged, so the listener may miss onDeviceClosed in that case.
                    if (!sendSessionCallbackHandler.post(() -> {
                        CLog.i(TAG, "post SessionCallback(onDeviceClosed)");
                        callback.onDeviceClosed();
                    })) {
                        CLog.e(TAG, "post SessionCallback(onDeviceClosed) fail - post fail");
                    }
                } else {
                    CLog.e(TAG, "post SessionCallback(onDeviceClosed) fail - postHandler is null");
                }
            }

            // A device that never opened leaves mCameraDevice null, and the close is simply
            // skipped.
            Optional.ofNullable(mCameraDevice).ifPresent(device -> device.close());

            // The surfaces belong to the caller and are only forgotten here, not released.
            mMainPreviewSurface = null;
            mDeferredPreviewOutputConfiguration = null;
            mFirstRecordSurface = null;
            mSecondRecordSurface = null;
            mPreviewExtraSurface = null;

        }

        // Run outside mInterfaceLock, and before the readers are closed below, so image callbacks
        // on these threads are stopped before their readers go away.
        mCamDeviceHandlerManager.stopImageReaderHandlerThread();
        mCamDeviceHandlerManager.stopBackgroundHandlerThread();

        // The lock is taken again because the clear methods null out the reader fields that the
        // getters read under the same lock.
        synchronized (mInterfaceLock) {
            clearPreviewImageReaders();
            clearPicImageReaders();
            clearDepthImageReaders();
            clearThumbnailImageReader();
        }

        // Cleared last so any callback that was still running while threads stopped found its
        // listener.
        mPreviewCbMappingTable.clear();
        mPictureCbMappingTable.clear();
        mMultiPictureCbMappingTable.clear();
        mBurstPictureCbMappingTable.clear();
        mPreviewDepthCbMappingTable.clear();
        mPictureDepthCbMappingTable.clear();
        mThumbnailCbMappingTable.clear();
        mPicImageReaderMap.clear();

        CLog.i(TAG, "close X");
    }

    /**
     * Closing is asynchronous: mCaptureSession stays set until the session's onClosed callback
     * clears it, and the stopped repeating state prevents new requests meanwhile.
     */
    @Override
    public void closeCaptureSession() throws CamDeviceException {

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "closeCaptureSession");
            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);

            setRepeatingState(mRepeatingStopped);
            clearCamDeviceCaptureCallbacks();
            mCaptureSession.close();
        }
    }

    /**
     * Builds all outputs for one session: stops and detaches the old session, collects preview,
     * record and ImageReader outputs into mOutputConfigurationList, adopts the builder maps,
     * applies device parameters, then asks camera2 for a regular (sessionMode 0) or high-speed
     * session. Completion arrives later through CaptureSessionStateCallback.
     */
    private void createCaptureSessionInternal(SessionConfig sessionConfig
            , int sessionMode) throws CamDeviceException, CamAccessException {
        TraceWrapper.traceBegin("Prepare-CreateCaptureSession");
        sessionConfig.dump();

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "createCaptureSessionInternal E");
            // Local alias of the shared list; the prepare methods called below append their reader
            // outputs to the same list, so all outputs end up in one session configuration.
            List<Pair<OutputConfiguration, String>> outputConfigurationList = mOutputConfigurationList;
            // Must run before any output is added, because it clears mOutputConfigurationList.
            prepareCreateCaptureSession();

            SessionConfig.SurfaceConfigCollector surfaceConfigCollector =
                    sessionConfig.surfaceConfigCollector;

            // Three cases for the main preview: a real surface gives a normal output, a size
            // without a surface gives a deferred output finished later by addMainPreviewSurface,
            // and neither gives no main preview output.
            mMainPreviewSurface = surfaceConfigCollector.getMainPreviewSurfaceConfig().getSurface();
            mPreviewExtraSurface = null;
            mDeferredPreviewOutputConfiguration = null;
            if (mMainPreviewSurface != null) {
                OutputConfiguration mainOutputConfig = createOutputConfiguration(mMainPreviewSurface,
                        surfaceConfigCollector.getMainPreviewSurfaceConfig().getStreamOption());
                // The extra preview surface can either share the main preview's stream (surface
                // sharing) or get its own stream.
                if (SessionConfig.checkValidSurfaceConfig(surfaceConfigCollector.getPreviewExtraSurfaceConfig())) {
                    mPreviewExtraSurface = surfaceConfigCollector.getPreviewExtraSurfaceConfig().getSurface();
                    CLog.i(TAG, "previewExtraSurfaceConfig %s ", mPreviewExtraSurface);
                    if (Objects.equals(surfaceConfigCollector.getPreviewExtraSurfaceConfig().getUseSharing()
                            , true)) {
                        // Sharing must be enabled before a second surface can be added to the same
                        // OutputConfiguration.
                        mainOutputConfig.enableSurfaceSharing();

                        mainOutputConfig.addSurface(mPreviewExtraSurface);
                    } else {
                        // A separate stream for the extra surface is only built in a regular
                        // session; in high-speed mode it is logged and left out, although
                        // mPreviewExtraSurface stays set.
                        if (sessionMode == 0) {
                            OutputConfiguration previewExtraOutputConfiguration =
                                    createOutputConfiguration(
                                            mPreviewExtraSurface
                                            , surfaceConfigCollector.getPreviewExtraSurfaceConfig()
                                                    .getStreamOption());
                            outputConfigurationList.add(
                                    new Pair<>(
                                            setPhysicalCameraId(previewExtraOutputConfiguration
                                            ,
                                            surfaceConfigCollector.getPreviewExtraSurfaceConfig()
                                                    .getPhysicalId()),
                                            surfaceConfigCollector.getPreviewExtraSurfaceConfig()
                                                    .getPhysicalId()));
                        } else {
                            CLog.e(TAG, "highSpeedCaptureSession only support SurfaceSharing");
                        }
                    }
                }
                // The main preview output is appended after the extra one, carrying its physical
                // camera id both on the configuration and in the pair.
                outputConfigurationList.add(
                        new Pair<>(setPhysicalCameraId(mainOutputConfig
                                , surfaceConfigCollector.getMainPreviewSurfaceConfig()
                                .getPhysicalId())
                                , surfaceConfigCollector.getMainPreviewSurfaceConfig()
                                .getPhysicalId()));
            } else if (surfaceConfigCollector.getMainPreviewSurfaceConfig().getSurfaceSize() != null) {
                // A surface source class tells camera2 what kind of consumer the deferred surface
                // will be; SurfaceHolder is the default.
                Class surfaceSource = surfaceConfigCollector.getMainPreviewSurfaceConfig()
                        .getSurfaceSource();
                mDeferredPreviewOutputConfiguration = createOutputConfiguration(
                        surfaceConfigCollector.getMainPreviewSurfaceConfig().getSurfaceSize()
                        , Optional.ofNullable(surfaceSource).orElse(SurfaceHolder.class),
                        surfaceConfigCollector.getMainPreviewSurfaceConfig().getStreamOption());
                // setPhysicalCameraId returns the same object, so this reassignment only records
                // the physical id.
                mDeferredPreviewOutputConfiguration =
                        setPhysicalCameraId(mDeferredPreviewOutputConfiguration
                                , surfaceConfigCollector.getMainPreviewSurfaceConfig()
                                        .getPhysicalId());

                if (SessionConfig.checkValidSurfaceConfig(surfaceConfigCollector.getPreviewExtraSurfaceConfig())) {
                    mPreviewExtraSurface = surfaceConfigCollector.getPreviewExtraSurfaceConfig().getSurface();
                    CLog.i(TAG, "previewExtraSurfaceConfig %s ", mPreviewExtraSurface);
                    if (Objects.equals(surfaceConfigCollector.getPreviewExtraSurfaceConfig().getUseSharing()
                            , true)) {
                        // Sharing on a deferred configuration lets the extra surface be attached
                        // now while the main one arrives later.
                        mDeferredPreviewOutputConfiguration.enableSurfaceSharing();
                        mDeferredPreviewOutputConfiguration.addSurface(mPreviewExtraSurface);
                    } else {
                        if (sessionMode == 0) {
                            OutputConfiguration previewExtraOutputConfiguration =
                                    createOutputConfiguration(
                                            mPreviewExtraSurface
                                            , surfaceConfigCollector.getPreviewExtraSurfaceConfig()
                                                    .getStreamOption());
                            outputConfigurationList.add(
                                    new Pair<>(
                                            setPhysicalCameraId(previewExtraOutputConfiguration
                                            ,
                                            surfaceConfigCollector.getPreviewExtraSurfaceConfig()
                                                    .getPhysicalId()),
                                            surfaceConfigCollector.getPreviewExtraSurfaceConfig()
                                                    .getPhysicalId()));
                        } else {
                            CLog.e(TAG, "highSpeedCaptureSession only support SurfaceSharing");
                        }
                    }
                }
                outputConfigurationList.add(new Pair<>(mDeferredPreviewOutputConfiguration,
                        surfaceConfigCollector.getMainPreviewSurfaceConfig().getPhysicalId()));
            }


            // Record surfaces are optional; when their config is invalid the field is cleared so
            // record starts fail with NO_RECORD_SURFACE instead of targeting an old surface.
            if (SessionConfig.checkValidSurfaceConfig(surfaceConfigCollector.getFirstRecordSurfaceConfig())) {
                int streamOption = surfaceConfigCollector.getFirstRecordSurfaceConfig().getStreamOption();
                mFirstRecordSurface = surfaceConfigCollector.getFirstRecordSurfaceConfig().getSurface();
                outputConfigurationList.add(
                        new Pair<>(setPhysicalCameraId(createOutputConfiguration(mFirstRecordSurface, streamOption),
                                surfaceConfigCollector.getFirstRecordSurfaceConfig().getPhysicalId()),
                                surfaceConfigCollector.getFirstRecordSurfaceConfig().getPhysicalId()));
            } else {
                mFirstRecordSurface = null;
            }
            if (SessionConfig.checkValidSurfaceConfig(surfaceConfigCollector.getSecondRecordSurfaceConfig())) {
                int streamOption = surfaceConfigCollector.getSecondRecordSurfaceConfig().getStreamOption();
                mSecondRecordSurface = surfaceConfigCollector.getSecondRecordSurfaceConfig().getSurface();
                outputConfigurationList.add(
                        new Pair<>(setPhysicalCameraId(createOutputConfiguration(mSecondRecordSurface, streamOption),
                                surfaceConfigCollector.getSecondRecordSurfaceConfig().getPhysicalId()),
                                surfaceConfigCollector.getSecondRecordSurfaceConfig().getPhysicalId()));
            } else {
                mSecondRecordSurface = null;
            }


            // Preview readers are set up in both session modes; picture, depth and thumbnail
            // readers only in a regular session, and in high-speed mode any left from an earlier
            // session are closed.
            preparePreviewImageReaders(sessionConfig.previewCbConfigCollector);
            if (sessionMode == 0) {
                preparePicImageReaders(sessionConfig);
                prepareDepthImageReaders(sessionConfig.depthCbConfigCollector);
                prepareThumbnailImageReader(sessionConfig);
            } else {
                clearPicImageReaders();
                clearDepthImageReaders();
                clearThumbnailImageReader();
            }

            // The builder maps are taken from the new config before the session exists, so
            // requests built afterwards use the new settings.
            mPreviewRequestBuilderMap = sessionConfig.builderConfig.getPreviewRequestBuilderMap();
            mPictureRequestBuilderMap = sessionConfig.builderConfig.getPictureRequestBuilderMap();
            mRecordRequestBuilderMap = sessionConfig.builderConfig.getRecordRequestBuilderMap();

            // Each session gets its own wrapper holding this config's callback, so events of an
            // old session still reach the listener it was created with.
            CameraCaptureSession.StateCallback sessionStateCallback = new CaptureSessionStateCallback(
                    sessionConfig.callback);

            // In ARCore mode each ARCore surface is added with physical id null, and the state
            // callback is wrapped by ARCore so it observes session events too.
            if (sessionMode == 0 && mIsSupportArCore) {
                for (Surface surface : mSharedCamera.getArCoreSurfaces()) {
                    outputConfigurationList.add(
                            new Pair<>(createOutputConfiguration(surface, 1)
                            , null));
                }
                sessionStateCallback = mSharedCamera.createARSessionStateCallback(sessionStateCallback
                        , mCamDeviceHandlerManager.getBackgroundHandler());
            }

            // Device-level parameters are applied before the session is created; an empty
            // parameter string fails with ILLEGAL_ARGUMENT before any session call.
            setCameraParameter(sessionConfig.cameraParameter);

            TraceWrapper.traceEnd();

            try {
                // Ended in onConfigured or onConfigureFailed, so the trace spans the asynchronous
                // configuration.
                TraceWrapper.asyncTraceBegin("CreateCaptureSession", 0);

                // Only the OutputConfiguration half of each pair is passed on; the physical id
                // half is informational here.
                List<OutputConfiguration> outputConfigurationSet = new ArrayList<OutputConfiguration>();
                for (Pair pair : outputConfigurationList) {
                    outputConfigurationSet.add((OutputConfiguration)pair.first);
                }

                // The executor posts callbacks onto the background handler; if that handler is
                // null the callback is silently dropped.
                SessionConfiguration sessionConfiguration = new SessionConfiguration(
                        sessionMode == 0 ? SessionConfiguration.SESSION_REGULAR : SessionConfiguration.SESSION_HIGH_SPEED,
                        outputConfigurationSet,
                        poolOfConsumingCamera -> Optional.ofNullable(mCamDeviceHandlerManager.getBackgroundHandler())
                                .ifPresent(backgroundHandler -> backgroundHandler.post(poolOfConsumingCamera)),
                        sessionStateCallback);

                // Session parameters come from the logical preview builder found with key (mId,
                // null); if none exists the session is created without them.
                Optional.ofNullable(SemCaptureRequest.findBuilder(mPreviewRequestBuilderMap, new Pair<String, Set<String>>(mId, null)))
                        .ifPresent(builder -> sessionConfiguration.setSessionParameters(builder.build()));

                // Asynchronous: mCaptureSession is assigned only when onConfigured runs. In
                // camera2, creating a new session closes the previous one.
                mCameraDevice.createCaptureSession(sessionConfiguration);

                // Recorded only after the request was accepted, so a failed call keeps the old
                // mode.
                mSessionMode = sessionMode;
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Held until onConfigured or onConfigureFailed clears it, so a close during
            // configuration still has a listener to notify.
            mLatestSessionStateCallback = sessionConfig.callback;
            CLog.i(TAG, "createCaptureSessionInternal X");
        }
    }

    /**
     * Regular (mode 0) session; a null config or a null callback is rejected with ILLEGAL_ARGUMENT
     * before any state changes.
     */
    @Override
    public void createCaptureSession(SessionConfig sessionConfig)
            throws CamDeviceException, CamAccessException {
        try {
            ConditionChecker.checkNotNull(sessionConfig, "sessionConfig");
            ConditionChecker.checkNotNull(sessionConfig.callback, "sessionConfig.callback");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        createCaptureSessionInternal(sessionConfig, 0);
    }

    /**
     * Mutates and returns the same configuration so it can be used inline; a null physical id
     * leaves the output on the logical camera.
     */
    private OutputConfiguration setPhysicalCameraId(
            OutputConfiguration originalOutputConfiguration
            , String physicalCameraId) {
        originalOutputConfiguration.setPhysicalCameraId(physicalCameraId);
        return originalOutputConfiguration;
    }

    /**
     * Holds at most 3 acquired images; image events go to the MAIN_PREVIEW handler with type 0. In
     * ARCore mode the reader surface is also registered with the SharedCamera under the config's
     * physical id, or mId when that is null.
     */
    private void createMainPreviewImageReader(SessionConfig.ImageCbConfig imageCbConfig)
            throws CamDeviceException {
        CLog.i(TAG, "createMainPreviewImageReader");

        mMainPreviewImageReader = ImageReader.newInstance(
                imageCbConfig.getImageSize().getWidth(),
                imageCbConfig.getImageSize().getHeight(),
                imageCbConfig.getImageFormat(),
                3);
        mMainPreviewImageReader.setOnImageAvailableListener(
                new CamDevicePrevTypeImgAvailableCallback(this, 0),
                mCamDeviceHandlerManager.getImageReaderHandler(ImageReaderHandlerType.MAIN_PREVIEW)
        );

        if (mIsSupportArCore) {
            mSharedCamera.setAppSurfaces(Optional.ofNullable(imageCbConfig.getPhysicalId()).orElse(mId)
                    , Collections.singletonList(mMainPreviewImageReader.getSurface()));
        }
    }

    /**
     * Same as the main preview reader but with type 1 and the SUB_PREVIEW handler; no ARCore
     * registration.
     */
    private void createSubPreviewImageReader(SessionConfig.ImageCbConfig imageCbConfig)
            throws CamDeviceException {
        CLog.i(TAG, "createSubPreviewImageReader");

        mSubPreviewImageReader = ImageReader.newInstance(
                imageCbConfig.getImageSize().getWidth(),
                imageCbConfig.getImageSize().getHeight(),
                imageCbConfig.getImageFormat(),
                3);
        mSubPreviewImageReader.setOnImageAvailableListener(
                new CamDevicePrevTypeImgAvailableCallback(this, 1),
                mCamDeviceHandlerManager.getImageReaderHandler(ImageReaderHandlerType.SUB_PREVIEW)
        );
    }

    /**
     * Reuses the reader already mapped to this request type when size and format match, only
     * updating its physical id; otherwise the old reader is closed and a new one with maxImageCnt
     * buffers is created and mapped. The listener is attached only to new readers, since a reused
     * one already has it.
     */
    private void createPicImageReader(CamDeviceRequestOptions.PictureRequestType pictureRequestType
            , SessionConfig.ImageCbConfig imageCbConfig, int maxImageCnt)
            throws CamDeviceException {
        BlockingImageReader reader = mPicImageReaderMap.get(pictureRequestType);
        if (CamDeviceUtils.checkBlockingImageReader(reader, imageCbConfig.getImageSize()
                , imageCbConfig.getImageFormat())) {
            CLog.i(TAG, "createPicImageReader - reuse(%s)", pictureRequestType);
            reader.setPhysicalId(imageCbConfig.getPhysicalId());
        } else {
            clearPicImageReader(pictureRequestType);
            CLog.i(TAG, "createPicImageReader - create(%s, cnt:%d)", pictureRequestType, maxImageCnt);

            reader = new BlockingImageReader(
                    ImageReader.newInstance(
                            imageCbConfig.getImageSize().getWidth(),
                            imageCbConfig.getImageSize().getHeight(),
                            imageCbConfig.getImageFormat(),
                            maxImageCnt),
                    imageCbConfig.getPhysicalId(),
                    pictureRequestType.getPicType()
            );

            mPicImageReaderMap.put(pictureRequestType, reader);
            reader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(
                            this, reader, 0),
                    mCamDeviceHandlerManager.getImageReaderHandler(CamDevice.ImageReaderHandlerType.getImageReaderHandlerType(pictureRequestType))
            );
        }
    }

    /**
     * Depth preview reader: 3 images, type 10 and the PREVIEW_DEPTH handler. It is recreated on
     * every session.
     */
    private void createPreviewDepthImageReader(SessionConfig.ImageCbConfig imageCbConfig)
            throws CamDeviceException {
        CLog.i(TAG, "createPreviewDepthImageReader");

        mPreviewDepthImageReader = ImageReader.newInstance(
                imageCbConfig.getImageSize().getWidth(),
                imageCbConfig.getImageSize().getHeight(),
                imageCbConfig.getImageFormat(),
                3);

        mPreviewDepthImageReader.setOnImageAvailableListener(
                new CamDevicePrevTypeImgAvailableCallback(this, 10),
                mCamDeviceHandlerManager.getImageReaderHandler(ImageReaderHandlerType.PREVIEW_DEPTH)
        );
    }

    /**
     * Reused when size and format match; otherwise replaced by a reader of 5 images whose listener
     * uses type 2 and the PICTURE_DEPTH handler.
     */
    private void createPictureDepthImageReader(SessionConfig.ImageCbConfig imageCbConfig)
            throws CamDeviceException {
        if (CamDeviceUtils.checkBlockingImageReader(mPictureDepthImageReader, imageCbConfig.getImageSize()
                , imageCbConfig.getImageFormat())) {
            CLog.i(TAG, "createPictureDepthImageReader - reuse");
            mPictureDepthImageReader.setPhysicalId(imageCbConfig.getPhysicalId());
        } else {
            clearPictureDepthImageReader();
            CLog.i(TAG, "createPictureDepthImageReader - create");

            mPictureDepthImageReader = new BlockingImageReader(
                    ImageReader.newInstance(
                            imageCbConfig.getImageSize().getWidth(),
                            imageCbConfig.getImageSize().getHeight(),
                            imageCbConfig.getImageFormat(),
                            5),
                    imageCbConfig.getPhysicalId(),
                    PictureDataInfo.PicType.UNDEFINED
            );

            mPictureDepthImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(
                            this, mPictureDepthImageReader, 2),
                    mCamDeviceHandlerManager.getImageReaderHandler(ImageReaderHandlerType.PICTURE_DEPTH));
        }
    }

    /**
     * Like the picture depth reader but with type 1 and the THUMBNAIL handler.
     */
    private void createThumbnailImageReader(SessionConfig.ImageCbConfig imageCbConfig)
            throws CamDeviceException {
        if (CamDeviceUtils.checkBlockingImageReader(mThumbnailImageReader, imageCbConfig.getImageSize()
                , imageCbConfig.getImageFormat())) {
            CLog.i(TAG, "createThumbnailImageReader - reuse");
            mThumbnailImageReader.setPhysicalId(imageCbConfig.getPhysicalId());
        } else {
            clearThumbnailImageReader();
            CLog.i(TAG, "createThumbnailImageReader - create");

            mThumbnailImageReader = new BlockingImageReader(
                    ImageReader.newInstance(
                            imageCbConfig.getImageSize().getWidth(),
                            imageCbConfig.getImageSize().getHeight(),
                            imageCbConfig.getImageFormat(),
                            5),
                    imageCbConfig.getPhysicalId(),
                    PictureDataInfo.PicType.UNDEFINED
            );

            mThumbnailImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(
                            this, mThumbnailImageReader, 1),
                    mCamDeviceHandlerManager.getImageReaderHandler(ImageReaderHandlerType.THUMBNAIL));
        }
    }

    /**
     * The callback entry is removed first so no further image event finds a listener; the close
     * then runs while holding the reader's own monitor, which orders it against any other code
     * holding that monitor.
     */
    private void clearMainPreviewImageReader() {
        if (mMainPreviewImageReader != null) {
            mPreviewCbMappingTable.remove(mMainPreviewImageReader);
            synchronized (mMainPreviewImageReader) {
                CLog.i(TAG, "clearMainPreviewImageReader");
                mMainPreviewImageReader.close();
                mMainPreviewImageReader = null;
            }
        }
    }

    private void clearSubPreviewImageReader() {
        if (mSubPreviewImageReader != null) {
            mPreviewCbMappingTable.remove(mSubPreviewImageReader);
            synchronized (mSubPreviewImageReader) {
                CLog.i(TAG, "clearSubPreviewImageReader");
                mSubPreviewImageReader.close();
                mSubPreviewImageReader = null;
            }
        }
    }

    /**
     * A no-op when no reader is mapped for the type; otherwise the reader is closed and the
     * mapping removed.
     */
    private void clearPicImageReader(CamDeviceRequestOptions.PictureRequestType pictureRequestType) {
        Optional.ofNullable(mPicImageReaderMap.get(pictureRequestType))
        .ifPresent(reader -> {
            CLog.i(TAG, "clearPicImageReader %s", pictureRequestType);
            reader.close();
            mPicImageReaderMap.remove(pictureRequestType);
        });
    }

    private void clearPreviewDepthImageReader() {
        if (mPreviewDepthImageReader != null) {
            mPreviewDepthCbMappingTable.remove(mPreviewDepthImageReader);
            synchronized (mPreviewDepthImageReader) {
                CLog.i(TAG, "clearPreviewDepthImageReader");
                mPreviewDepthImageReader.close();
                mPreviewDepthImageReader = null;
            }
        }
    }

    /**
     * Unlike the preview readers there is no callback map keyed by this reader; its listeners are
     * keyed by session.
     */
    private void clearPictureDepthImageReader() {
        if (mPictureDepthImageReader != null) {
            synchronized (mPictureDepthImageReader) {
                CLog.i(TAG, "clearPictureDepthImageReader");
                mPictureDepthImageReader.close();
                mPictureDepthImageReader = null;
            }
        }
    }

    private void clearThumbnailImageReader() {
        if (mThumbnailImageReader != null) {
            synchronized (mThumbnailImageReader) {
                CLog.i(TAG, "clearThumbnailImageReader");
                mThumbnailImageReader.close();
                mThumbnailImageReader = null;
            }
        }
    }

    /**
     * High-speed (mode 1) session; rejected in ARCore mode after the null checks.
     */
    @Override
    public void createHighSpeedCaptureSession(SessionConfig sessionConfig)
            throws CamDeviceException, CamAccessException {
        try {
            ConditionChecker.checkNotNull(sessionConfig, "sessionConfig");
            ConditionChecker.checkNotNull(sessionConfig.callback, "sessionConfig.callback");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION
                    , "highSpeedCaptureSession isn't supported in ArCoreCamDevice");
        }
        createCaptureSessionInternal(sessionConfig, 1);
    }

    private void clearPreviewImageReaders() {
        clearMainPreviewImageReader();
        clearSubPreviewImageReader();
    }

    /**
     * ConcurrentHashMap iteration tolerates removal of the current key, so each reader can be
     * removed while the key set is being walked.
     */
    private void clearPicImageReaders() {
        mPicImageReaderMap.keySet().forEach(pictureRequestType -> clearPicImageReader(pictureRequestType));
    }

    private void clearDepthImageReaders() {
        clearPreviewDepthImageReader();
        clearPictureDepthImageReader();
    }

    /**
     * Stops any running repeating request (the id test skips the stopped state), logging rather
     * than throwing so a new session can still be created. The old session's listener is then
     * taken out of the map and told onDisconnected, and the shared output list is emptied.
     */
    private void prepareCreateCaptureSession() {
        if (getRepeatingState().getId() != 0) {
            try {
                this.stopRepeating();
            } catch (Exception e) {
                CLog.e(TAG, "prepareCreateCaptureSession - stopRepeating is failed : " + e);
            }
        }

        if (mCaptureSession != null) {
            clearCamDeviceCaptureCallbacks();
            // Removing the entry here means the later onClosed of the old session finds no
            // listener and does not report a second time.
            SessionStateCallback sessionStateCallback = mSessionStateCbMappingTable.remove(mCaptureSession);
            final CameraCaptureSession session = mCaptureSession;
            Optional.ofNullable(sessionStateCallback).ifPresent(callback -> {
                Handler sendSessionCallbackHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
                if (sendSessionCallbackHandler != null) {
                    if (!sendSessionCallbackHandler.post(() -> {
                        CLog.i(TAG, "post SessionCallback(onDisconnected) - session(%s)",
                                Integer.toHexString(System.identityHashCode(session)));
                        callback.onDisconnected();
                    })) {
                        CLog.e(TAG, "post SessionCallback(onDisconnected) fail - post fail");
                    }
                } else {
                    CLog.e(TAG, "post SessionCallback(onDisconnected) fail - postHandler is null");
                }
            });
        }
        mOutputConfigurationList.clear();
    }

    /**
     * Preview readers are always closed and recreated, unlike picture readers, so callbacks set by
     * setMainPreviewCallback or setSubPreviewCallback must be set again after each session.
     */
    private void preparePreviewImageReaders(SessionConfig.PreviewCbConfigCollector previewCbConfigCollector)
            throws CamDeviceException {
        clearMainPreviewImageReader();
        if (SessionConfig.checkValidImageCbConfig(previewCbConfigCollector.getMainPreviewCbConfig())) {
            createMainPreviewImageReader(previewCbConfigCollector.getMainPreviewCbConfig());

            mOutputConfigurationList.add(
                    new Pair<>(setPhysicalCameraId(createOutputConfiguration(
                            mMainPreviewImageReader.getSurface()
                            , previewCbConfigCollector.getMainPreviewCbConfig().getStreamOption())
                            , previewCbConfigCollector.getMainPreviewCbConfig().getPhysicalId())
                            , previewCbConfigCollector.getMainPreviewCbConfig().getPhysicalId()));
        }
        clearSubPreviewImageReader();
        if (SessionConfig.checkValidImageCbConfig(previewCbConfigCollector.getSubPreviewCbConfig())) {
            createSubPreviewImageReader(previewCbConfigCollector.getSubPreviewCbConfig());

            mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(
                    mSubPreviewImageReader.getSurface()
                    , previewCbConfigCollector.getSubPreviewCbConfig().getStreamOption())
                    , previewCbConfigCollector.getSubPreviewCbConfig().getPhysicalId())
                    , previewCbConfigCollector.getSubPreviewCbConfig().getPhysicalId()));
        }
    }

    /**
     * Buffer counts: compressed readers get 5 images, YUV and RAW readers get the counts from
     * MemoryUtils, the RAW one depending on the capability. Three collectors times three formats
     * give nine request types.
     */
    private void preparePicImageReaders(SessionConfig sessionConfig) throws CamDeviceException {
        Optional.ofNullable(mCamCapability).ifPresent(capability -> {
            mYuvPictureImageReaderMaxImageCnt = MemoryUtils.getYuvImageReaderMaxBufferCount();
            mRawPictureImageReaderMaxImageCnt = MemoryUtils.getRawImageReaderMaxBufferCount(capability);
        });

        SessionConfig.PicCbConfigCollector firstPicCbConfigCollector =
                sessionConfig.firstPicCbConfigCollector;
        preparePicImageReader(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, firstPicCbConfigCollector,
                5);
        preparePicImageReader(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, firstPicCbConfigCollector,
                mYuvPictureImageReaderMaxImageCnt);
        preparePicImageReader(CamDeviceRequestOptions.PictureRequestType.FIRST_RAW, firstPicCbConfigCollector,
                mRawPictureImageReaderMaxImageCnt);

        SessionConfig.PicCbConfigCollector secondPicCbConfigCollector =
                sessionConfig.secondPicCbConfigCollector;
        preparePicImageReader(CamDeviceRequestOptions.PictureRequestType.SECOND_COMP, secondPicCbConfigCollector,
                5);
        preparePicImageReader(CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP, secondPicCbConfigCollector,
                mYuvPictureImageReaderMaxImageCnt);
        preparePicImageReader(CamDeviceRequestOptions.PictureRequestType.SECOND_RAW, secondPicCbConfigCollector,
                mRawPictureImageReaderMaxImageCnt);

        SessionConfig.PicCbConfigCollector thirdPicCbConfigCollector =
                sessionConfig.thirdPicCbConfigCollector;
        preparePicImageReader(CamDeviceRequestOptions.PictureRequestType.THIRD_COMP, thirdPicCbConfigCollector,
                5);
        preparePicImageReader(CamDeviceRequestOptions.PictureRequestType.THIRD_UN_COMP, thirdPicCbConfigCollector,
                mYuvPictureImageReaderMaxImageCnt);
        preparePicImageReader(CamDeviceRequestOptions.PictureRequestType.THIRD_RAW, thirdPicCbConfigCollector,
                mRawPictureImageReaderMaxImageCnt);
    }

    /**
     * Looks up the config for this type's format; a valid one creates or reuses the reader and
     * appends its output, an invalid one closes any reader left from an earlier session.
     */
    private void preparePicImageReader(CamDeviceRequestOptions.PictureRequestType pictureRequestType
            , SessionConfig.PicCbConfigCollector picCbConfigCollector, int maxImageCnt)
            throws CamDeviceException {
        SessionConfig.ImageCbConfig imageCbConfig =
                picCbConfigCollector.getPicCbConfig(pictureRequestType.getPicFormat());
        if (SessionConfig.checkValidImageCbConfig(imageCbConfig)) {
            createPicImageReader(pictureRequestType, imageCbConfig, maxImageCnt);
            mOutputConfigurationList.add(new Pair<>(
                    setPhysicalCameraId(
                        createOutputConfiguration(mPicImageReaderMap.get(pictureRequestType).getSurface()
                            , imageCbConfig.getStreamOption())
                            , imageCbConfig.getPhysicalId())
                            , imageCbConfig.getPhysicalId()));
        } else {
            clearPicImageReader(pictureRequestType);
        }
    }

    /**
     * Preview depth is always recreated, picture depth reused when it still matches, mirroring the
     * preview and picture reader rules.
     */
    private void prepareDepthImageReaders(
            SessionConfig.DepthCbConfigCollector depthCbConfigCollector)
            throws CamDeviceException {
        clearPreviewDepthImageReader();
        if (SessionConfig.checkValidImageCbConfig(
                depthCbConfigCollector.getPreviewDepthCbConfig())) {
            createPreviewDepthImageReader(depthCbConfigCollector.getPreviewDepthCbConfig());
            mOutputConfigurationList.add(
                    new Pair<>(setPhysicalCameraId(createOutputConfiguration(
                            mPreviewDepthImageReader.getSurface()
                            , depthCbConfigCollector.getPreviewDepthCbConfig().getStreamOption())
                            , depthCbConfigCollector.getPreviewDepthCbConfig().getPhysicalId())
                            , depthCbConfigCollector.getPreviewDepthCbConfig().getPhysicalId()));
        }
        if (!SessionConfig.checkValidImageCbConfig(
                depthCbConfigCollector.getPictureDepthCbConfig())) {
            clearPictureDepthImageReader();
        } else {
            createPictureDepthImageReader(depthCbConfigCollector.getPictureDepthCbConfig());
            mOutputConfigurationList.add(
                    new Pair<>(setPhysicalCameraId(createOutputConfiguration(
                            mPictureDepthImageReader.getSurface()
                            , depthCbConfigCollector.getPictureDepthCbConfig().getStreamOption())
                            , depthCbConfigCollector.getPictureDepthCbConfig().getPhysicalId())
                            , depthCbConfigCollector.getPictureDepthCbConfig().getPhysicalId()));
        }
    }

    /**
     * The thumbnail reader follows the reuse rule of the picture readers.
     */
    private void prepareThumbnailImageReader(SessionConfig sessionConfig)
            throws CamDeviceException {
        if (!SessionConfig.checkValidImageCbConfig(sessionConfig.thumbnailCbConfig)) {
            clearThumbnailImageReader();
        } else {
            createThumbnailImageReader(sessionConfig.thumbnailCbConfig);
            mOutputConfigurationList.add(
                    new Pair<>(setPhysicalCameraId(createOutputConfiguration(
                            mThumbnailImageReader.getSurface()
                            , sessionConfig.thumbnailCbConfig.getStreamOption())
                            , sessionConfig.thumbnailCbConfig.getPhysicalId())
                            , sessionConfig.thumbnailCbConfig.getPhysicalId()));
        }
    }

    /**
     * Builds a builder from the open device; a null id set gives a logical-camera builder, a
     * non-null one a builder with per-physical settings. Called before onOpened, the null device
     * raises NullPointerException, which is not caught here.
     */
    @Override
    public CaptureRequest.Builder createRequestBuilder(int cameraDeviceTemplate
            , Set<String> physicalCameraIdSet) throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "createRequestBuilder Template %d IdSet %s"
                    , cameraDeviceTemplate, StringUtils.deepToString(physicalCameraIdSet));
            try {
                if (physicalCameraIdSet == null) {
                    return mCameraDevice.createCaptureRequest(cameraDeviceTemplate);
                } else {
                    return mCameraDevice.createCaptureRequest(cameraDeviceTemplate, physicalCameraIdSet);
                }
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalArgumentException | IllegalStateException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
        }
    }

    @Override
    public CamCapability getCamCapability() {
        return mCamCapability;
    }

    @Override
    public CameraDevice.StateCallback getCameraDeviceStateCallback() {
        return mCameraDeviceStateCallback;
    }

    /**
     * Lock-free read of the volatile field.
     */
    @Override
    public int getCaptureState() {
        return mCaptureState;
    }

    void setCaptureState(int captureState) {
        CLog.i(TAG, "setCaptureState - captureState " + captureState);
        mCaptureState = captureState;
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * Read under the lock so a caller never sees the field mid-change.
     */
    @Override
    public CamDeviceRepeatingState getRepeatingState() {
        synchronized (mInterfaceLock) {
            return mRepeatingState;
        }
    }

    /**
     * Reentrant: repeating states call this while mInterfaceLock is already held by the interface
     * method that invoked them.
     */
    void setRepeatingState(CamDeviceRepeatingState repeatingState) {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setRepeatingState - repeatingState " + repeatingState);
            this.mRepeatingState = repeatingState;
        }
    }

    @Override
    public Session getArCoreSharedSession() {
        return mSharedSession;
    }

    @Override
    public SharedCamera getArCoreShareCamera() {
        return mSharedCamera;
    }

    @Override
    public boolean isSupportArCore() {
        return mIsSupportArCore;
    }

    /**
     * Delegated to the current repeating state, which knows what to restart; see the restart
     * methods below.
     */
    @Override
    public int restartPreviewRepeating() throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION
                    , "restartPreviewRepeating isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartPreviewRepeating");
            return mRepeatingState.restartPreviewRepeating();
        }
    }

    /**
     * The listener is tied to the session current at call time; with no session, or a null
     * listener, the call does nothing.
     */
    @Override
    public void setBurstPictureCallback(BurstPictureCallback burstPictureCallback) {

        final CameraCaptureSession session;

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setBurstPictureCallback(%s)",
                    Integer.toHexString(System.identityHashCode(burstPictureCallback)));
            session = mCaptureSession;
        }

        if (session != null && burstPictureCallback != null) {
            mBurstPictureCbMappingTable.put(session, burstPictureCallback);
        }
    }

    /**
     * Pre-allocates buffers for the surface on the current session; completion is reported through
     * onSurfacePrepared.
     */
    @Override
    public void prepareSurface(Surface surface) throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {

            TraceWrapper.traceBegin("prepareSurface");
            try {
                CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
                CLog.i(TAG, "prepareSurface : " + surface);
                mCaptureSession.prepare(surface);
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
            TraceWrapper.traceEnd();
        }
    }

    /**
     * The parameter string must not be empty; apply failures of any kind are reported as
     * INVALID_OPERATION.
     */
    private void setCameraParameter(SemCameraParameter rawParam) throws CamDeviceException {
        try {
            ConditionChecker.checkNotEmpty(rawParam.toString(), "raw params");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setCameraParameter - rawParam " + rawParam.toString());
            try {
                SemCameraParameter.applyToCameraDevice(mCameraDevice, rawParam);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
        }
    }

    /**
     * The session is read under the lock but the map written outside it; the map is concurrent so
     * this is fine for a single put.
     */
    @Override
    public void setPictureCallback(PictureCallback pictureCallback) {
        final CameraCaptureSession session;

        synchronized (mInterfaceLock) {
            session = mCaptureSession;
        }

        if (session != null && pictureCallback != null) {
            CLog.i(TAG, "setPictureCallback(%s)",
                    Integer.toHexString(System.identityHashCode(pictureCallback)));
            mPictureCbMappingTable.put(session, pictureCallback);
        }
    }

    @Override
    public void setMultiPictureCallback(MultiPictureCallback multiPictureCallback) {
        final CameraCaptureSession session;

        synchronized (mInterfaceLock) {
            session = mCaptureSession;
        }

        if (session != null && multiPictureCallback != null) {
            CLog.i(TAG, "setMultiPictureCallback(%s)",
                    Integer.toHexString(System.identityHashCode(multiPictureCallback)));
            mMultiPictureCbMappingTable.put(session, multiPictureCallback);
        }
    }

    @Override
    public void setPictureDepthCallback(PictureDepthCallback pictureDepthCallback) {
        final CameraCaptureSession session;

        synchronized (mInterfaceLock) {
            session = mCaptureSession;
        }

        if (session != null && pictureDepthCallback != null) {
            CLog.i(TAG, "setPictureDepthCallback(%s)",
                    Integer.toHexString(System.identityHashCode(pictureDepthCallback)));
            mPictureDepthCbMappingTable.put(session, pictureDepthCallback);
        }
    }

    /**
     * Keyed by the current main preview reader, so a listener set before a session creates the
     * reader is ignored.
     */
    @Override
    public void setMainPreviewCallback(PreviewCallback previewCallback) {
        final ImageReader imageReader;

        synchronized (mInterfaceLock) {
            imageReader = mMainPreviewImageReader;
        }

        if (imageReader != null && previewCallback != null) {
            CLog.i(TAG, "setMainPreviewCallback(%s)",
                    Integer.toHexString(System.identityHashCode(previewCallback)));
            mPreviewCbMappingTable.put(imageReader, previewCallback);
        }
    }

    @Override
    public void setSubPreviewCallback(PreviewCallback previewCallback) {
        final ImageReader imageReader;

        synchronized (mInterfaceLock) {
            imageReader = mSubPreviewImageReader;
        }

        if (imageReader != null && previewCallback != null) {
            CLog.i(TAG, "setSubPreviewCallback(%s)",
                    Integer.toHexString(System.identityHashCode(previewCallback)));
            mPreviewCbMappingTable.put(imageReader, previewCallback);
        }
    }

    @Override
    public void setPreviewDepthCallback(PreviewDepthCallback previewDepthCallback) {
        final ImageReader imageReader;

        synchronized (mInterfaceLock) {
            imageReader = mPreviewDepthImageReader;
        }

        if (imageReader != null && previewDepthCallback != null) {
            CLog.i(TAG, "setPreviewDepthCallback(%s)",
                    Integer.toHexString(System.identityHashCode(previewDepthCallback)));
            mPreviewDepthCbMappingTable.put(imageReader, previewDepthCallback);
        }
    }

    @Override
    public void setThumbnailCallback(ThumbnailCallback thumbnailCallback) {
        final CameraCaptureSession session;

        synchronized (mInterfaceLock) {
            session = mCaptureSession;
        }

        if (session != null && thumbnailCallback != null) {
            CLog.i(TAG, "setThumbnailCallback(%s)",
                    Integer.toHexString(System.identityHashCode(thumbnailCallback)));
            mThumbnailCbMappingTable.put(session, thumbnailCallback);
        }
    }

    /**
     * Requires an opened device; the current repeating state decides how the parameter string is
     * applied.
     */
    @Override
    public void setParameters(String parameters) throws CamDeviceException, CamAccessException {
        try {
            ConditionChecker.checkNotNull(parameters, "parameters");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        synchronized (mInterfaceLock) {
            try {
                ConditionChecker.checkNotNull(mCameraDevice, "cameraDevice");
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            mRepeatingState.setParameters(mCameraDevice, parameters);
        }
    }

    /**
     * The trigger is sent inside the log call; the sequence id it returns is only logged, not
     * returned.
     */
    @Override
    public void setAfTrigger(int afTrigger) throws CamDeviceException, CamAccessException {

        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION
                    , "setAfTrigger isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setAfTrigger(%d) - sequenceId %d", afTrigger,
                    mRepeatingState.setAfTrigger(afTrigger));
        }
    }

    @Override
    public void setAfAndAePreCaptureTrigger(int afTrigger, int aeTrigger)
            throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION
                    , "setAfAndAePreCaptureTrigger isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setAfAndAePreCaptureTrigger(%d)(%d) - sequenceId %d",
                    afTrigger, aeTrigger,
                    mRepeatingState.setAfAndAePreCaptureTrigger(afTrigger, aeTrigger));
        }
    }

    /**
     * The options are stored before delegating so the burst state can reuse them.
     */
    @Override
    public int startBurstPictureRepeating(CamDeviceRequestOptions requestOptions)
            throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION
                    , "startBurstPictureRepeating isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startBurstPictureRepeating E - requestOptions %s", requestOptions);
            mLatestBurstRequestOptions = requestOptions;
            int sequenceId = mRepeatingState.startBurstPictureRepeating(requestOptions);
            CLog.i(TAG, "startBurstPictureRepeating X - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    /**
     * The record callback is stored before delegating, so later record events of this burst go to
     * it.
     */
    @Override
    public int startBurstPicRecordRepeating(List<CamDeviceRequestOptions> requestOptionsList
            , RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION
                    , "startBurstPicRecordRepeating isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startBurstPicRecordRepeating E - requestOptionsList size %d",
                    requestOptionsList.size());

            int cnt = 0;
            for (CamDeviceRequestOptions requestOptions : requestOptionsList) {
                CLog.i(TAG, "    startBurstPicRecordRepeating - requestOptionsList(%d) - %s "
                        , ++cnt, requestOptions);
            }
            mLatestRecordStateCallback = recordStateCallback;
            int sequenceId = mRepeatingState.startBurstPicRecordRepeating(requestOptionsList);
            CLog.i(TAG, "startBurstPicRecordRepeating X - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    /**
     * Only valid in a high-speed session and outside ARCore mode. The counts are stored before
     * validation, so a later restart replays them even if this start fails.
     */
    @Override
    public int startHighSpeedPreviewRepeating(CamDeviceRequestCnt requestCnt
            , PreviewStateCallback previewStateCallback)
            throws CamDeviceException, CamAccessException {

        if (1 != getSessionMode()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION
                    , "sessionMode is not highSpeed");
        }
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION
                    , "startHighSpeedPreviewRepeating isn't supported in ArCoreCamDevice");
        }
        mMainCHSPreviewCbRequestCnt = requestCnt.getMainPreviewCbRequestCnt();
        mSubCHSPreviewCbRequestCnt = requestCnt.getSubPreviewCbRequestCnt();
        mMainCHSPreviewRequestCnt = requestCnt.getMainPreviewRequestCnt();
        mCHSPreviewExtraRequestCnt = requestCnt.getPreviewExtraRequestCnt();

        return startPreviewRepeatingInternal(requestCnt, previewStateCallback, true);
    }

    /**
     * Stores the high-speed counts used by restartHighSpeedRecordRepeatingInternal and
     * createRecordCaptureRequestList, then starts the burst with high-speed request lists.
     */
    @Override
    public int startHighSpeedRecordRepeating(CamDeviceRequestCnt requestCnt
            , RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException {
        mCHSRecordRequestCnt = requestCnt.getFirstRecordRequestCnt();
        mMainCHSPreviewRequestCnt = requestCnt.getMainPreviewRequestCnt();
        mMainCHSPreviewCbRequestCnt = requestCnt.getMainPreviewCbRequestCnt();
        mSubCHSPreviewCbRequestCnt = requestCnt.getSubPreviewCbRequestCnt();
        mCHSPreviewExtraRequestCnt = requestCnt.getPreviewExtraRequestCnt();

        return startRecordRepeatingInternal(requestCnt, recordStateCallback, true);
    }

    @Override
    public void setAePreCaptureTrigger(int aePreCaptureTrigger)
            throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION
                    , "setAePreCaptureTrigger isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setAePreCaptureTrigger(%d) - sequenceId %d", aePreCaptureTrigger,
                    mRepeatingState.setAePreCaptureTrigger(aePreCaptureTrigger));
        }
    }

    /**
     * Rejected in a high-speed session; the counts are remembered for
     * restartPreviewRepeatingInternal and createPreviewCaptureRequestList.
     */
    @Override
    public int startPreviewRepeating(CamDeviceRequestCnt requestCnt
            , PreviewStateCallback previewStateCallback)
            throws CamDeviceException, CamAccessException {
        if (1 == getSessionMode()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION
                    , "sessionMode is highSpeed");
        }
        mMainPreviewCbRequestCnt = requestCnt.getMainPreviewCbRequestCnt();
        mSubPreviewCbRequestCnt = requestCnt.getSubPreviewCbRequestCnt();
        mMainPreviewRequestCnt = requestCnt.getMainPreviewRequestCnt();
        mPreviewDepthRequestCnt = requestCnt.getPreviewDepthRequestCnt();
        mArCoreRequestCnt = requestCnt.getArCoreRequestCnt();
        mPreviewExtraRequestCnt = requestCnt.getPreviewExtraRequestCnt();

        return startPreviewRepeatingInternal(requestCnt, previewStateCallback, false);
    }

    /**
     * Turns the counts into one CaptureRequestTarget per output and submits the resulting list
     * with setRepeatingBurst. The three-argument checks require the object only when the condition
     * holds: counts of main callback 2 and sub callback 0 need the main reader but not the sub
     * reader.
     */
    private int startPreviewRepeatingInternal(CamDeviceRequestCnt requestCnt
            , PreviewStateCallback previewStateCallback, boolean highSpeedRequest)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startPreviewRepeatingInternal E - mainPreviewCb %d, subPreviewCb %d"
                            + ", mainPreview %d, previewDepth %d, arCore %d, extra %d, Cb %s"
                            + ", isHighSpeedRequests %b"
                    , requestCnt.getMainPreviewCbRequestCnt()
                    , requestCnt.getSubPreviewCbRequestCnt()
                    , requestCnt.getMainPreviewRequestCnt()
                    , requestCnt.getPreviewDepthRequestCnt()
                    , requestCnt.getArCoreRequestCnt()
                    , requestCnt.getPreviewExtraRequestCnt()
                    , Integer.toHexString(System.identityHashCode(previewStateCallback))
                    , highSpeedRequest);

            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(mPreviewRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
            CamDeviceChecker.checkNotNull(requestCnt.getMainPreviewCbRequestCnt() > 0, mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            CamDeviceChecker.checkNotNull(requestCnt.getSubPreviewCbRequestCnt() > 0, mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            CamDeviceChecker.checkNotNull(requestCnt.getPreviewDepthRequestCnt() > 0, mPreviewDepthImageReader, CamDeviceException.Type.NO_PREVIEW_DEPTH_READER);
            CamDeviceChecker.checkNotNull(requestCnt.getPreviewExtraRequestCnt()>0, mPreviewExtraSurface, CamDeviceException.Type.NO_PREVIEW_EXTRA_SURFACE);

            int mainPreviewCbRequestCnt = requestCnt.getMainPreviewCbRequestCnt();
            int subPreviewCbRequestCnt = requestCnt.getSubPreviewCbRequestCnt();
            int mainPreviewRequestCnt = requestCnt.getMainPreviewRequestCnt();
            int previewDepthRequestCnt = requestCnt.getPreviewDepthRequestCnt();
            int arCoreRequestCnt = requestCnt.getArCoreRequestCnt();
            int previewExtraRequestCnt = requestCnt.getPreviewExtraRequestCnt();
            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> captureRequestTargetList
                    = new ArrayList<>();

            // Each target pairs an output with a request count; all preview targets here use the
            // preview builders and type 0.
            if (mainPreviewCbRequestCnt > 0) {
                captureRequestTargetList.add(
                        new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                                mPreviewRequestBuilderMap,
                                0,
                                mMainPreviewImageReader.getSurface(),
                                mainPreviewCbRequestCnt));
            }
            if (subPreviewCbRequestCnt > 0) {
                captureRequestTargetList.add(
                        new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                                mPreviewRequestBuilderMap,
                                0,
                                mSubPreviewImageReader.getSurface(),
                                subPreviewCbRequestCnt));
            }
            if (mainPreviewRequestCnt > 0) {
                // In the deferred case the surface arrives later through addMainPreviewSurface, so
                // the burst starts without it rather than failing.
                if( mMainPreviewSurface != null) {
                    captureRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                            mPreviewRequestBuilderMap, 0, mMainPreviewSurface,
                            mainPreviewRequestCnt));
                }
                else {
                    CLog.w(TAG, "startPreviewRepeatingInternal - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }
            // Depth and ARCore outputs exist only in regular sessions, so high-speed requests
            // never include them.
            if (!highSpeedRequest) {
                if (previewDepthRequestCnt > 0) {
                    captureRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                            mPreviewRequestBuilderMap, 0,
                            mPreviewDepthImageReader.getSurface(), previewDepthRequestCnt));
                }
                if (arCoreRequestCnt > 0) {
                    // A non-zero ARCore count on a normal device is a caller error.
                    if (!mIsSupportArCore) {
                        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION
                                , "arCoreRequestCnt must be zero in normal camDevice");
                    }
                    for (Surface surface : mSharedCamera.getArCoreSurfaces()) {
                        captureRequestTargetList.add(
                                new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                                        mPreviewRequestBuilderMap, 0, surface,
                                        arCoreRequestCnt));
                    }
                }
            }
            if (previewExtraRequestCnt>0) {
                captureRequestTargetList.add
                        (new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                                mPreviewRequestBuilderMap, 0,mPreviewExtraSurface,
                                previewExtraRequestCnt));
            }

            CamDeviceCaptureRequestGroup captureRequestGroup;
            try {
                // The group gets a fresh build number; an invalid target set surfaces as
                // INVALID_OPERATION.
                captureRequestGroup
                        = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(captureRequestTargetList
                        , 0
                        , getAndIncreaseRequestBuildNumber()
                        , highSpeedRequest);
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            CamDevicePrevCaptureCallback captureCallback =
                    new CamDevicePrevCaptureCallback(this, previewStateCallback);

            // ARCore also needs the capture callback, so its frame handling sees the same results.
            if (!highSpeedRequest && mIsSupportArCore
                    && requestCnt.getArCoreRequestCnt() > 0) {
                mSharedCamera.setCaptureCallback(captureCallback,
                        mCamDeviceHandlerManager.getBackgroundHandler());
            }

            int sequenceId;
            try {
                // Replaces whatever burst was repeating before; results are delivered on the
                // background handler.
                sequenceId = mCaptureSession.setRepeatingBurst(captureRequestGroup.getCaptureRequestList(),
                        captureCallback, mCamDeviceHandlerManager.getBackgroundHandler());
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalStateException | IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // State is updated only after the session accepted the burst, so a failure leaves the
            // previous state in place.
            registerCamDeviceCaptureCallback(captureCallback);
            mLatestPreviewStateCallback = previewStateCallback;
            setRepeatingState(mRepeatingPreview);

            CLog.i(TAG, "startPreviewRepeatingInternal X - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    /**
     * Record targets use the record builders and type 1; preview-side targets use record builders
     * and type 1 in high-speed mode, and preview builders and type 0 otherwise.
     */
    private int startRecordRepeatingInternal(CamDeviceRequestCnt requestCnt
            , RecordStateCallback recordStateCallback, boolean highSpeedRequest
    ) throws CamDeviceException, CamAccessException {

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startRecordRepeatingInternal E - firstRecord %d, secondRecord %d"
                            + ", mainPreviewCb %d, subPreviewCb %d, mainPreview %d, extra %d, Cb %s"
                            + ", isHighSpeedRequests %b"
                    , requestCnt.getFirstRecordRequestCnt()
                    , requestCnt.getSecondRecordRequestCnt()
                    , requestCnt.getMainPreviewCbRequestCnt()
                    , requestCnt.getSubPreviewCbRequestCnt()
                    , requestCnt.getMainPreviewRequestCnt()
                    , requestCnt.getPreviewExtraRequestCnt()
                    , Integer.toHexString(System.identityHashCode(recordStateCallback))
                    , highSpeedRequest);

            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            // Preview builders are needed only in regular mode, where preview targets use them.
            CamDeviceChecker.checkNotNull(getSessionMode() == 0, mPreviewRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
            CamDeviceChecker.checkNotNull(mRecordRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

            if (mIsSupportArCore) {
                throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION
                        , "startRecordRepeatingInternal isn't supported in ArCoreCamDevice");
            }
            CamDeviceChecker.checkNotNull(requestCnt.getFirstRecordRequestCnt() > 0, mFirstRecordSurface, CamDeviceException.Type.NO_RECORD_SURFACE);
            CamDeviceChecker.checkNotNull(requestCnt.getSecondRecordRequestCnt() > 0, mSecondRecordSurface, CamDeviceException.Type.NO_RECORD_SURFACE);
            CamDeviceChecker.checkNotNull(requestCnt.getMainPreviewCbRequestCnt() > 0, mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            CamDeviceChecker.checkNotNull(requestCnt.getSubPreviewCbRequestCnt() > 0, mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            CamDeviceChecker.checkNotNull(requestCnt.getPreviewExtraRequestCnt() > 0, mPreviewExtraSurface, CamDeviceException.Type.NO_PREVIEW_EXTRA_SURFACE);

            int firstRecordRequestCnt = requestCnt.getFirstRecordRequestCnt();
            int secondRecordRequestCnt = requestCnt.getSecondRecordRequestCnt();
            int mainPreviewRequestCnt = requestCnt.getMainPreviewRequestCnt();
            int mainPreviewCbRequestCnt = requestCnt.getMainPreviewCbRequestCnt();
            int subPreviewCbRequestCnt = requestCnt.getSubPreviewCbRequestCnt();
            int previewExtraRequestCnt = requestCnt.getPreviewExtraRequestCnt();

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> captureRequestTargetList
                    = new ArrayList<>();

            if (firstRecordRequestCnt > 0) {
                captureRequestTargetList.add(
                        new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                                mRecordRequestBuilderMap,
                                1,
                                mFirstRecordSurface,
                                firstRecordRequestCnt));
            }

            if (secondRecordRequestCnt > 0) {
                captureRequestTargetList.add(
                        new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                                mRecordRequestBuilderMap,
                                1,
                                mSecondRecordSurface,
                                secondRecordRequestCnt));
            }

            if (mainPreviewRequestCnt > 0) {
                if (mMainPreviewSurface != null) {
                    captureRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                            highSpeedRequest ? mRecordRequestBuilderMap : mPreviewRequestBuilderMap,
                            highSpeedRequest ? 1 : 0,
                            mMainPreviewSurface,
                            mainPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "startRecordRepeatingInternal - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }

            if (mainPreviewCbRequestCnt > 0) {
                captureRequestTargetList.add(
                        new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                                highSpeedRequest ? mRecordRequestBuilderMap : mPreviewRequestBuilderMap,
                                highSpeedRequest ? 1 : 0,
                                mMainPreviewImageReader.getSurface(),
                                mainPreviewCbRequestCnt));
            }
            if (subPreviewCbRequestCnt > 0) {
                captureRequestTargetList.add(
                        new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                                highSpeedRequest ? mRecordRequestBuilderMap : mPreviewRequestBuilderMap,
                                highSpeedRequest ? 1 : 0,
                                mSubPreviewImageReader.getSurface(),
                                subPreviewCbRequestCnt));
            }

            if (previewExtraRequestCnt>0) {
                captureRequestTargetList.add(
                        new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                                highSpeedRequest ? mRecordRequestBuilderMap : mPreviewRequestBuilderMap,
                                highSpeedRequest ? 1 : 0,
                                mPreviewExtraSurface,
                                previewExtraRequestCnt));
            }

            CamDeviceCaptureRequestGroup captureRequestGroup ;
            try {
                captureRequestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        captureRequestTargetList
                        , 0
                        , getAndIncreaseRequestBuildNumber()
                        , highSpeedRequest);
            } catch (IllegalArgumentException e) {
                CLog.e(TAG, "startRecordRepeatingInternal - "
                        + "CamDeviceCaptureRequestGroup.createCaptureRequestGroup is failed : "
                        + e.toString());
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
            int sequenceId;
            CamDeviceRecCaptureCallback captureCallback =
                    new CamDeviceRecCaptureCallback(this, recordStateCallback);
            try {
                sequenceId = mCaptureSession.setRepeatingBurst(captureRequestGroup.getCaptureRequestList(),
                        captureCallback, mCamDeviceHandlerManager.getBackgroundHandler());
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalStateException | IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            registerCamDeviceCaptureCallback(captureCallback);
            mLatestRecordStateCallback = recordStateCallback;
            setRepeatingState(mRepeatingRecord);

            CLog.i(TAG, "startRecordRepeatingInternal X - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    /**
     * Stores the regular record counts for restartRecordRepeatingInternal before starting.
     */
    @Override
    public int startRecordRepeating(CamDeviceRequestCnt requestCnt
            , RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException {
        mFirstRecordRequestCnt = requestCnt.getFirstRecordRequestCnt();
        mSecondRecordRequestCnt = requestCnt.getSecondRecordRequestCnt();
        mMainPreviewRequestCnt = requestCnt.getMainPreviewRequestCnt();
        mMainPreviewCbRequestCnt = requestCnt.getMainPreviewCbRequestCnt();
        mSubPreviewCbRequestCnt = requestCnt.getSubPreviewCbRequestCnt();
        mPreviewExtraRequestCnt = requestCnt.getPreviewExtraRequestCnt();

        return startRecordRepeatingInternal(requestCnt, recordStateCallback, false);
    }

    /**
     * Delegated to the current repeating state; the returned sequence id is only logged.
     */
    @Override
    public <T> void setTrigger(CaptureRequest.Key<T> key, T trigger)
            throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION
                    , "setTrigger isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setTrigger %s : %s - sequenceId : %d",
                    key, StringUtils.deepToString(trigger), mRepeatingState.setTrigger(key, trigger));
        }
    }

    @Override
    public int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            int sequenceId = mRepeatingState.stopBurstPictureRepeating();
            CLog.i(TAG, "stopBurstPictureRepeating - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    @Override
    public int stopBurstPicRecordRepeating() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            int sequenceId = mRepeatingState.stopBurstPicRecordRepeating();
            CLog.i(TAG, "stopBurstPicRecordRepeating - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    /**
     * What stopping means depends on the current repeating state, which also chooses the next
     * state.
     */
    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "stopRepeating");
            mRepeatingState.stopRepeating();
        }
    }

    /**
     * Each option set is logged with its 1-based index before the state issues the captures.
     */
    @Override
    public int takeMultiPicture(List<CamDeviceRequestOptions> requestOptionsList)
            throws CamDeviceException, CamAccessException {

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "takeMultiPicture - requestOptionsList size %d", requestOptionsList.size());

            int cnt = 0;
            for (CamDeviceRequestOptions requestOptions : requestOptionsList) {
                CLog.i(TAG, "    takeMultiPicture - requestOptionsList(%d) - %s ", ++cnt, requestOptions);
            }

            int sequenceId = mRepeatingState.takeMultiPicture(requestOptionsList);
            CLog.i(TAG, "takeMultiPicture - sequenceId %d", sequenceId);
            return sequenceId;
        }
    }

    /**
     * The capture is issued inside the log call; its sequence id is only logged.
     */
    @Override
    public void takePicture(CamDeviceRequestOptions requestOptions)
            throws CamDeviceException, CamAccessException {

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "takePicture - requestOptions %s sequenceId %d",
                    requestOptions, mRepeatingState.takePicture(requestOptions));
        }
    }

    /**
     * A fixed locale keeps the hex formatting independent of the device language.
     */
    @Override
    public String toString() {
        return String.format(Locale.UK, "%s(%s) - id(%s) - CameraDevice(%s)",
                getClass().getSimpleName(),
                Integer.toHexString(hashCode()),
                getId(),
                Integer.toHexString(System.identityHashCode(mCameraDevice)));
    }

    /**
     * Builds, but does not submit, a preview request list. In regular mode each count is clamped
     * to 0 or 1 (a stored count of 4 gives 1); in high-speed mode the stored counts are used as
     * is. The extra metadata is written into the logical preview builder only while the group is
     * built.
     */
    List<CaptureRequest> createPreviewCaptureRequestList(
            Map<CaptureRequest.Key, Object> experimentalMetaData, boolean highSpeedRequest)
            throws CamDeviceException {

        synchronized (mInterfaceLock) {

            int mainPreviewCbRequestCnt = (highSpeedRequest ? mMainCHSPreviewCbRequestCnt
                    : (mMainPreviewCbRequestCnt > 0 ? 1 : 0));
            int subPreviewCbRequestCnt = (highSpeedRequest ? mSubCHSPreviewCbRequestCnt
                    : (mSubPreviewCbRequestCnt > 0 ? 1 : 0));
            int mainPreviewRequestCnt = (highSpeedRequest ? mMainCHSPreviewRequestCnt
                    : (mMainPreviewRequestCnt > 0 ? 1 : 0));

            CamDeviceChecker.checkNotNull(mPreviewRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
            if (mainPreviewCbRequestCnt > 0) {
                CamDeviceChecker.checkNotNull(mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            if (subPreviewCbRequestCnt > 0) {
                CamDeviceChecker.checkNotNull(mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> captureRequestTargetList =
                    new ArrayList<>();

            if (mainPreviewCbRequestCnt > 0) {
                captureRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mMainPreviewImageReader.getSurface(), mainPreviewCbRequestCnt));
            }

            if (subPreviewCbRequestCnt > 0) {
                captureRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mSubPreviewImageReader.getSurface(), subPreviewCbRequestCnt));
            }

            if (mainPreviewRequestCnt > 0) {
                if (mMainPreviewSurface != null) {
                    captureRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                            mPreviewRequestBuilderMap, 0,
                            mMainPreviewSurface, mainPreviewRequestCnt));
                }
                else {
                    CLog.w(TAG, "createPreviewCaptureRequestList - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }

            // Backs up each key's current builder value before overwriting it; a key with no value
            // backs up null.
            Map<CaptureRequest.Key, Object> backupMetaData = new HashMap<>();
            for (Map.Entry<CaptureRequest.Key, Object> entry : experimentalMetaData.entrySet()) {
                backupMetaData.put(entry.getKey(),
                        SemCaptureRequest.get(mPreviewRequestBuilderMap, mId, entry.getKey()));
                SemCaptureRequest.set(mPreviewRequestBuilderMap, mId, entry.getKey(), entry.getValue());
            }

            CamDeviceCaptureRequestGroup captureRequestGroup;

            try {
                captureRequestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        captureRequestTargetList
                        , 0
                        , getAndIncreaseRequestBuildNumber()
                        , highSpeedRequest);
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            } finally {
                // should be restored!!!
                for (Map.Entry<CaptureRequest.Key, Object> entry : backupMetaData.entrySet()) {
                    SemCaptureRequest.set(mPreviewRequestBuilderMap, mId, entry.getKey(), entry.getValue());
                }
            }

            CLog.i(TAG, "createPreviewCaptureRequestList - captureRequest list size %d",
                    captureRequestGroup.getCaptureRequestList().size());
            return captureRequestGroup.getCaptureRequestList();
        }
    }

    /**
     * Record counterpart of createPreviewCaptureRequestList: counts are clamped to 0 or 1 in
     * regular mode, the high-speed counts are used otherwise, and the second record output is left
     * out in high-speed mode.
     */
    List<CaptureRequest> createRecordCaptureRequestList(
            Map<CaptureRequest.Key, Object> experimentalMetaData, boolean highSpeedRequest)
            throws CamDeviceException {
        synchronized (mInterfaceLock) {

            int firstRecordRequestCnt = (highSpeedRequest ? mCHSRecordRequestCnt
                    : (mFirstRecordRequestCnt > 0 ? 1 : 0));
            int secondRecordRequestCnt = (highSpeedRequest ? 0
                    : (mSecondRecordRequestCnt > 0 ? 1 : 0));
            int mainPreviewCbRequestCnt = (highSpeedRequest ? mMainCHSPreviewCbRequestCnt
                    : (mMainPreviewCbRequestCnt > 0 ? 1 : 0));
            int subPreviewCbRequestCnt = (highSpeedRequest ? mSubCHSPreviewCbRequestCnt
                    : (mSubPreviewCbRequestCnt > 0 ? 1 : 0));
            int mainPreviewRequestCnt = (highSpeedRequest ? mMainCHSPreviewRequestCnt
                    : (mMainPreviewRequestCnt > 0 ? 1 : 0));

            CamDeviceChecker.checkNotNull(mRecordRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
            CamDeviceChecker.checkNotNull(firstRecordRequestCnt > 0, mFirstRecordSurface, CamDeviceException.Type.NO_RECORD_SURFACE);
            CamDeviceChecker.checkNotNull(secondRecordRequestCnt > 0, mSecondRecordSurface, CamDeviceException.Type.NO_RECORD_SURFACE);
            CamDeviceChecker.checkNotNull(mainPreviewCbRequestCnt > 0, mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            CamDeviceChecker.checkNotNull(subPreviewCbRequestCnt > 0, mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> captureRequestTargetList =
                    new ArrayList<>();

            if (firstRecordRequestCnt > 0) {
                captureRequestTargetList.add(
                        new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                                mRecordRequestBuilderMap,
                                1,
                                mFirstRecordSurface,
                                firstRecordRequestCnt));
            }

            if (secondRecordRequestCnt > 0) {
                captureRequestTargetList.add(
                        new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                                mRecordRequestBuilderMap,
                                1,
                                mSecondRecordSurface,
                                secondRecordRequestCnt));
            }

            if (mainPreviewCbRequestCnt > 0) {
                captureRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mMainPreviewImageReader.getSurface(), mainPreviewCbRequestCnt));
            }

            if (subPreviewCbRequestCnt > 0) {
                captureRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mSubPreviewImageReader.getSurface(), subPreviewCbRequestCnt));
            }

            if (mainPreviewRequestCnt > 0) {
                if (mMainPreviewSurface != null) {
                    captureRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(
                            this,
                            mRecordRequestBuilderMap,
                            1,
                            mMainPreviewSurface,
                            mainPreviewRequestCnt));
                }
                else {
                    CLog.w(TAG, "createRecordCaptureRequestList - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }

            // The metadata is written into the logical record builder and restored after the group
            // is built.
            Map<CaptureRequest.Key, Object> backupMetaData = new HashMap<>();
            for (Map.Entry<CaptureRequest.Key, Object> entry : experimentalMetaData.entrySet()) {
                backupMetaData.put(entry.getKey(),
                        SemCaptureRequest.get(mRecordRequestBuilderMap, mId, entry.getKey()));
                SemCaptureRequest.set(mRecordRequestBuilderMap, mId, entry.getKey(), entry.getValue());
            }

            CamDeviceCaptureRequestGroup captureRequestGroup;
            try {
                captureRequestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        captureRequestTargetList
                        , 0
                        , getAndIncreaseRequestBuildNumber()
                        , highSpeedRequest);
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // should be restored!!!
            for (Map.Entry<CaptureRequest.Key, Object> entry : backupMetaData.entrySet()) {
                SemCaptureRequest.set(mRecordRequestBuilderMap, mId, entry.getKey(), entry.getValue());
            }

            CLog.i(TAG, "createRecordCaptureRequestList - captureRequest list size %d",
                    captureRequestGroup.getCaptureRequestList().size());
            return captureRequestGroup.getCaptureRequestList();
        }
    }

    /**
     * Post-increment: the first call returns 0. It has no lock of its own; every caller shown
     * holds mInterfaceLock.
     */
    long getAndIncreaseRequestBuildNumber() {
        return mRequestBuildNumber++;
    }

    long getLatestPreviewTimestamp() {
        return mLatestPreviewTimestamp;
    }

    void setLatestPreviewTimestamp(long latestPreviewTimestamp) {
        mLatestPreviewTimestamp = latestPreviewTimestamp;
    }

    Handler getBackgroundHandler() {
        return mCamDeviceHandlerManager.getBackgroundHandler();
    }

    Handler getCaptureCallbackHandler() {
        return mCamDeviceHandlerManager.getCaptureCallbackHandler();
    }

    Map<CameraCaptureSession, BurstPictureCallback> getBurstPictureCbMappingTable() {
        return mBurstPictureCbMappingTable;
    }

    /**
     * Returns the armed latch if one is pending, otherwise arms a new count-1 latch; onReady of
     * the session releases it.
     */
    CountDownLatch setCamDeviceReadyLatchEnable() {

        if (mCamDeviceReadyLatch.getCount() == 1) {
            return mCamDeviceReadyLatch;
        } else {
            mCamDeviceReadyLatch = new CountDownLatch(1);
            return mCamDeviceReadyLatch;
        }
    }

    CameraCaptureSession getCaptureSession() {
        return mCaptureSession;
    }

    Map<CamDeviceRequestOptions.PictureRequestType, BlockingImageReader> getPicImageReaderMap() {
        return mPicImageReaderMap;
    }

    Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> getPictureRequestInfoMappingTable() {
        return mPictureRequestInfoMappingTable;
    }

    Map<CameraCaptureSession, CamDevice.PictureCallback> getPictureCbMappingTable() {
        return mPictureCbMappingTable;
    }

    Map<CameraCaptureSession, CamDevice.MultiPictureCallback> getMultiPictureCbMappingTable() {
        return mMultiPictureCbMappingTable;
    }

    Map<CameraCaptureSession, PictureDepthCallback> getPictureDepthCbMappingTable() {
        return mPictureDepthCbMappingTable;
    }

    /**
     * Checks once without the lock, then again under it; a null after either check returns null.
     */
    BlockingImageReader getPictureDepthImageReader() {
        if (mPictureDepthImageReader != null) {
            synchronized (mInterfaceLock) {
                if (mPictureDepthImageReader != null) {
                    return mPictureDepthImageReader;
                }
            }
        }
        return null;
    }

    /**
     * These getters read without a lock; writers update the fields under mInterfaceLock.
     */
    Surface getMainPreviewSurface() { return mMainPreviewSurface; }

    Surface getFirstRecordSurface() { return mFirstRecordSurface; }

    Surface getSecondRecordSurface() { return mSecondRecordSurface; }

    Surface getPreviewExtraSurface() { return mPreviewExtraSurface; }

    CamDeviceRepeatingState getRepeatingStatePicture() {
        return mRepeatingPicture;
    }

    CamDeviceRepeatingState getRepeatingStatePreview() {
        return mRepeatingPreview;
    }

    CamDeviceRepeatingState getRepeatingStateRecord() {
        return mRepeatingRecord;
    }

    CamDeviceRepeatingState getRepeatingBurstPicRecord() {
        return mRepeatingBurstPicRecord;
    }

    CamDeviceRepeatingState getRepeatingStateStopped() {
        return mRepeatingStopped;
    }

    int getSessionMode() {
        return mSessionMode;
    }

    private void setSessionMode(int sessionMode) {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setSessionMode - sessionMode " + sessionMode);
            mSessionMode = sessionMode;
        }
    }

    StateCallback getStateCallback() {
        return mStateCallback;
    }

    Map<CameraCaptureSession, ThumbnailCallback> getThumbnailCbMappingTable() {
        return mThumbnailCbMappingTable;
    }

    BlockingImageReader getThumbnailImageReader() {
        if (mThumbnailImageReader != null) {
            synchronized (mInterfaceLock) {
                if (mThumbnailImageReader != null) {
                    return mThumbnailImageReader;
                }
            }
        }
        return null;
    }

    /**
     * Replays the stored high-speed record counts with the last record callback; without a stored
     * callback it fails with INVALID_OPERATION. The second record count is not part of this
     * replay.
     */
    int restartHighSpeedRecordRepeatingInternal() throws CamDeviceException, CamAccessException {

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartHighSpeedRecordRepeatingInternal");
            CamDeviceChecker.checkNotNull(mLatestRecordStateCallback, CamDeviceException.Type.INVALID_OPERATION, "can't find recordStateCallback on current session");

            return startHighSpeedRecordRepeating(CamDeviceRequestCnt.create()
                            .setFirstRecordRequestCnt(mCHSRecordRequestCnt)
                            .setMainPreviewCbRequestCnt(mMainCHSPreviewCbRequestCnt)
                            .setSubPreviewCbRequestCnt(mSubCHSPreviewCbRequestCnt)
                            .setMainPreviewRequestCnt(mMainCHSPreviewRequestCnt)
                            .setPreviewExtraRequestCnt(mCHSPreviewExtraRequestCnt)
                            .build(),
                    mLatestRecordStateCallback);
        }
    }

    /**
     * Restarts preview with the stored counts of the current session mode and the last preview
     * callback.
     */
    int restartPreviewRepeatingInternal() throws CamDeviceException, CamAccessException {

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartPreviewRepeatingInternal");
            CamDeviceChecker.checkNotNull(mLatestPreviewStateCallback, CamDeviceException.Type.INVALID_OPERATION, "can't find previewStateCallback on current session");
            if (1 == getSessionMode()) {
                return startHighSpeedPreviewRepeating(CamDeviceRequestCnt.create()
                        .setMainPreviewCbRequestCnt(mMainCHSPreviewCbRequestCnt)
                        .setSubPreviewCbRequestCnt(mSubCHSPreviewCbRequestCnt)
                        .setMainPreviewRequestCnt(mMainCHSPreviewRequestCnt)
                        .setPreviewExtraRequestCnt(mCHSPreviewExtraRequestCnt)
                        .build(), mLatestPreviewStateCallback);
            }
            else {
                return startPreviewRepeating(CamDeviceRequestCnt.create()
                        .setMainPreviewCbRequestCnt(mMainPreviewCbRequestCnt)
                        .setSubPreviewCbRequestCnt(mSubPreviewCbRequestCnt)
                        .setMainPreviewRequestCnt(mMainPreviewRequestCnt)
                        .setPreviewDepthRequestCnt(mPreviewDepthRequestCnt)
                        .setArCoreRequestCnt(mArCoreRequestCnt)
                        .setPreviewExtraRequestCnt(mPreviewExtraRequestCnt)
                        .build(), mLatestPreviewStateCallback);
            }
        }
    }

    /**
     * Restarts regular recording with the stored counts and the last record callback.
     */
    int restartRecordRepeatingInternal() throws CamDeviceException, CamAccessException {

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartRecordRepeatingInternal");
            CamDeviceChecker.checkNotNull(mLatestRecordStateCallback, CamDeviceException.Type.INVALID_OPERATION, "can't find recordStateCallback on current session");

            return startRecordRepeating(CamDeviceRequestCnt.create()
                            .setFirstRecordRequestCnt(mFirstRecordRequestCnt)
                            .setSecondRecordRequestCnt(mSecondRecordRequestCnt)
                            .setMainPreviewCbRequestCnt(mMainPreviewCbRequestCnt)
                            .setSubPreviewCbRequestCnt(mSubPreviewCbRequestCnt)
                            .setMainPreviewRequestCnt(mMainPreviewRequestCnt)
                            .setPreviewExtraRequestCnt(mPreviewExtraRequestCnt)
                            .build(),
                    mLatestRecordStateCallback);
        }
    }

    /**
     * Creates an output with no surface group and surface type 0, passing the stream option
     * through.
     */
    private OutputConfiguration createOutputConfiguration(Surface surface, int streamOption) {
        return OutputConfiguration.semCreateOutputConfiguration(
                OutputConfiguration.SURFACE_GROUP_ID_NONE,
                surface, /*surfaceType*/0, streamOption);
    }

    /**
     * From Android S the OutputConfiguration factory is used; earlier releases go through PdkUtil,
     * and a null result there becomes INVALID_OPERATION.
     */
    private <T> OutputConfiguration createOutputConfiguration(Size surfaceSize,
            Class<T> klass, int streamOption) throws CamDeviceException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return OutputConfiguration.semCreateOutputConfiguration(surfaceSize, klass, streamOption);
        } else {
            return Optional.ofNullable(PdkUtil.createOutputConfigurationForDeferred(surfaceSize, klass, streamOption)).orElseThrow(()-> new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION));
        }
    }

    void registerCamDeviceCaptureCallback(CamDeviceCaptureCallback captureCallback) {
        synchronized (mCamDeviceCaptureCallbackList) {
            mCamDeviceCaptureCallbackList.add(captureCallback);
        }
    }

    /**
     * Forwarding is disabled before removal so a callback already queued on a handler does not
     * reach the app.
     */
    void unregisterCamDeviceCaptureCallback(CamDeviceCaptureCallback captureCallback) {
        synchronized (mCamDeviceCaptureCallbackList) {
            captureCallback.disableForwardCallback();
            mCamDeviceCaptureCallbackList.remove(captureCallback);
        }
    }

    /**
     * Every registered callback is silenced and the list emptied; used when repeating is reset or
     * the session is replaced.
     */
    private void clearCamDeviceCaptureCallbacks() {
        synchronized (mCamDeviceCaptureCallbackList) {
            for (CamDeviceCaptureCallback callback : mCamDeviceCaptureCallbackList) {
                callback.disableForwardCallback();
            }
            mCamDeviceCaptureCallbackList.clear();
        }
    }

    /**
     * The manager posts the picture data to its sending handler.
     */
    void sendPictureCallback(CamDeviceUtils.PictureData pictureData) {
        mCamDeviceHandlerManager.sendPictureCallback(pictureData);
    }

    /**
     * The inner class of {@link CamDeviceImpl}
     * This class forwards {@link CameraCaptureSession.StateCallback} to the {@link CamDevice.SessionStateCallback}.
     */
    private class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {
        /**
         * The listener of the session config this wrapper was created for.
         */
        private final SessionStateCallback mSessionStateCallback;

        CaptureSessionStateCallback(SessionStateCallback sessionStateCallback) {
            mSessionStateCallback = sessionStateCallback;
        }

        @Override
        public void onActive(CameraCaptureSession session) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onActive - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));
        }

        /**
         * Clears mCaptureSession only if it still points to this session, since a newer session
         * may already be current. The session's picture-side listeners are dropped, and the app
         * listener, if still mapped, is told onDisconnected.
         */
        @Override
        public void onClosed(CameraCaptureSession session) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onClosed - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));

            SessionStateCallback callback;
            synchronized (mInterfaceLock) {
                if (session.equals(mCaptureSession)) {
                    mCaptureSession = null;
                }
                callback = mSessionStateCbMappingTable.remove(session);
            }
            mPictureCbMappingTable.remove(session);
            mMultiPictureCbMappingTable.remove(session);
            mThumbnailCbMappingTable.remove(session);
            mBurstPictureCbMappingTable.remove(session);
            mPictureDepthCbMappingTable.remove(session);

            if (callback != null) {
                final SessionStateCallback mSessionStateCallback = callback;
                Handler sendSessionCallbackHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
                if (sendSessionCallbackHandler != null) {
                    if (!sendSessionCallbackHandler.post(() -> {
                        CLog.i(TAG, "post SessionCallback(onClosed) - session(%s)",
                                Integer.toHexString(System.identityHashCode(session)));
                        mSessionStateCallback.onDisconnected();
                    })) {
                        CLog.e(TAG, "post SessionCallback(onClosed) fail - post fail");
                    }
                } else {
                    CLog.e(TAG, "post SessionCallback(onClosed) fail - postHandler is null");
                }
            }
        }

        /**
         * Clears both the pending listener and the current session, then reports onConfigureFailed
         * on the sending handler.
         */
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            TraceWrapper.asyncTraceEnd("CreateCaptureSession", 0);
            CLog.e(TAG, "CameraCaptureSession StateCallback onConfigureFailed - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));

            synchronized (mInterfaceLock) {
                mLatestSessionStateCallback = null;
                mCaptureSession = null;
            }

            final CameraCaptureSession mSession = session;
            Handler sendSessionCallbackHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
            if (sendSessionCallbackHandler != null) {
                if (!sendSessionCallbackHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onConfigureFailed) - session(%s)",
                            Integer.toHexString(System.identityHashCode(mSession)));
                    mSessionStateCallback.onConfigureFailed();
                })) {
                    CLog.e(TAG, "post SessionCallback(onConfigureFailed) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onConfigureFailed) fail - postHandler is null");
            }
        }

        /**
         * Adopts the session and maps its listener unless the device was closed meanwhile; in that
         * case the app is not notified.
         */
        @Override
        public void onConfigured(CameraCaptureSession session) {
            TraceWrapper.asyncTraceEnd("CreateCaptureSession", 0);
            synchronized (mInterfaceLock) {
                CLog.i(TAG, "CameraCaptureSession StateCallback onConfigured - session(%s)",
                        Integer.toHexString(System.identityHashCode(session)));

                mLatestSessionStateCallback = null;
                if (mIsClosed) {
                    CLog.e(TAG, "CameraCaptureSession StateCallback onConfigured - CamDevice is closed");
                    return;
                }
                mCaptureSession = session;
                mSessionStateCbMappingTable.put(session, mSessionStateCallback);
            }

            final CameraCaptureSession mSession = session;
            Handler sendSessionCallbackHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
            if (sendSessionCallbackHandler != null) {
                if (!sendSessionCallbackHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onConfigured) - session(%s)",
                            Integer.toHexString(System.identityHashCode(mSession)));
                    mSessionStateCallback.onConfigured();
                })) {
                    CLog.e(TAG, "post SessionCallback(onConfigured) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onConfigured) fail - postHandler is null");
            }
        }

        /**
         * Releases a latch armed by setCamDeviceReadyLatchEnable; on a count-0 latch the countDown
         * has no effect.
         */
        @Override
        public void onReady(CameraCaptureSession session) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onReady - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));

            mCamDeviceReadyLatch.countDown();

            final CameraCaptureSession mSession = session;
            Handler sendSessionCallbackHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
            if (sendSessionCallbackHandler != null) {
                if (!sendSessionCallbackHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onReady) - session(%s)",
                            Integer.toHexString(System.identityHashCode(mSession)));
                    mSessionStateCallback.onReady();
                })) {
                    CLog.e(TAG, "post SessionCallback(onReady) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onReady) fail - postHandler is null");
            }
        }

        /**
         * Forwarded with the surface, so the app can match it to its prepareSurface call.
         */
        @Override
        public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onSurfacePrepared - session %s, surface %s",
                    Integer.toHexString(System.identityHashCode(session)),
                    surface);

            final CameraCaptureSession mSession = session;
            Handler sendSessionCallbackHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
            if (sendSessionCallbackHandler != null) {
                if (!sendSessionCallbackHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onSurfacePrepared) - session(%s)",
                            Integer.toHexString(System.identityHashCode(mSession)));
                    mSessionStateCallback.onSurfacePrepared(surface);
                })) {
                    CLog.e(TAG, "post SessionCallback(onSurfacePrepared) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onSurfacePrepared) fail - postHandler is null");
            }
        }
    }

    /**
     * The inner class of {@link CamDeviceImpl}
     * This class forwards {@link CameraDevice.StateCallback} to the {@link CamDevice.StateCallback}.
     */
    private class CameraDeviceStateCallbacks extends CameraDevice.StateCallback {
        /**
         * Maps camera2 device events onto the forwarding StateCallback, which posts them to the
         * handler chosen in the constructor.
         */
        @Override
        public void onClosed(CameraDevice camera) {
            synchronized (mInterfaceLock) {
                TraceWrapper.asyncTraceEnd("OpenCamera", 0);
                CLog.i(TAG, "CameraDeviceStateCallbacks onClosed - cameraDevice(%s)",
                        Integer.toHexString(System.identityHashCode(camera)));
                mStateCallback.onCameraDeviceClosed(CamDeviceImpl.this);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.i(TAG, "CameraDeviceStateCallbacks onDisconnected - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(camera)));
            mStateCallback.onCameraDeviceDisconnected(CamDeviceImpl.this);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.e(TAG, "CameraDeviceStateCallbacks onError - cameraDevice(%s), error %d",
                    Integer.toHexString(System.identityHashCode(camera)),
                    error);
            mStateCallback.onCameraDeviceError(CamDeviceImpl.this, error);
        }

        /**
         * Applies one-time device parameters before exposing the device: the first-entrance flag,
         * a flag set when the app package is in PublicMetadata's package set and ARCore mode is
         * off, and the (last id, this id) switching pair when a last id exists. Capability can
         * skip applying them, and failures are only logged, so opening still succeeds.
         */
        @Override
        public void onOpened(CameraDevice camera) {
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.i(TAG, "[CAMFWKPI] CameraDeviceStateCallbacks onOpened E - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(camera)));
            SemCameraParameter.Builder rawParamBuilder = SemCameraParameter.createBuilder();

            rawParamBuilder.setParameter(SemCameraParameter.INFO_FIRST_ENTRANCE, true);
            if (!mIsSupportArCore
                    && PublicMetadata.SAMSUNG_PACKAGES.contains(mContext.getPackageName())) {
                rawParamBuilder.setParameter(SemCameraParameter.INFO_SAMSUNG_CAMERA, true);
            }
            Optional.ofNullable(mLastId).ifPresent(lastId ->
                    rawParamBuilder.setParameter(
                            SemCameraParameter.CONTROL_DEVICE_SWITCHING,
                            new Pair<>(lastId, mId)));

            try {
                SemCameraParameter rawParam = rawParamBuilder.build();
                CLog.i(TAG, "onOpened - rawParam " + rawParam.toString());
                if (!mCamCapability.getSamsungFeatureNoFirstSetParam()) {
                    SemCameraParameter.applyToCameraDevice(camera, rawParam);
                }
            } catch (Exception e) {
                CLog.e(TAG, "SemCameraParameter applyToCameraDevice is failed " + e);
            }

            // The device becomes visible to other methods only after the parameters were applied,
            // and before the app is told it opened.
            synchronized (mInterfaceLock) {
                mCameraDevice = camera;
            }

            mStateCallback.onCameraDeviceOpened(CamDeviceImpl.this);
            CLog.i(TAG, "[CAMFWKPI] CameraDeviceStateCallbacks onOpened X - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(camera)));
        }
    }
}
