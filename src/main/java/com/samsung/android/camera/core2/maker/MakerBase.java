/*
 * Serves as the abstract base for camera makers, holding the camera device, the preview, recorder
 * and picture stream setup, and the request builders kept per device and physical camera set.
 * Public settings, session keys and most private settings are written into the preview and picture
 * builder maps, and into the record map when getMakerType() is 2. Most public entry points first
 * require the CONNECTED session state. setCamDeviceSessionState drives lifecycle: it notifies the
 * state callback, calls the subclass hooks and opens or closes the processing locks.
 * initializeMaker runs on a separate thread that must be joined before its results are used.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.SemSystemProperties;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.BufferForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.FlagLock;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.MutableReference;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.sec.android.app.TraceWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public abstract class MakerBase implements MakerInterface {

    static {
        // Runs once, when the class is first initialized, so the native libraries are loaded
        // before any maker instance is constructed or any native call is made.
        TraceWrapper.traceBegin("Load Core2 Library");
        NativeNode.loadLibrary();
        NativeUtils.loadLibrary();
        DirectBuffer.loadLibrary();
        TraceWrapper.traceEnd();
    }

    /**
     * Shooting-mode indices returned by getMakerIndex and written into requests and camera
     * parameters. The values have gaps, and usePartialCaptureResult switches on the video-related
     * ones.
     */
    static final int MAKER_INDEX_NONE = 0;
    static final int MAKER_INDEX_AUTO = 1;
    static final int MAKER_INDEX_BEAUTY = 2;
    static final int MAKER_INDEX_VIDEO = 3;
    static final int MAKER_INDEX_PANORAMA = 4;
    static final int MAKER_INDEX_PRO = 5;
    @Deprecated
    static final int MAKER_INDEX_SELECTIVE_FOCUS = 6;
    static final int MAKER_INDEX_HDR = 7;
    static final int MAKER_INDEX_FOOD = 9;
    @Deprecated
    static final int MAKER_INDEX_WIDE_SELFIE = 12;
    static final int MAKER_INDEX_SLOW_MOTION_VIDEO = 13;
    static final int MAKER_INDEX_SPORTS = 15;
    static final int MAKER_INDEX_HYPER_MOTION_VIDEO = 16;
    static final int MAKER_INDEX_SSM_VIDEO = 20;
    static final int MAKER_INDEX_DUAL_BOKEH = 21;
    static final int MAKER_INDEX_STICKER = 24;
    static final int MAKER_INDEX_SINGLE_BOKEH = 25;
    static final int MAKER_INDEX_REAR_CAM_SELFIE = 27;
    static final int MAKER_INDEX_BOKEH_VIDEO = 28;
    static final int MAKER_INDEX_INSTAGRAM_PHOTO = 29;
    static final int MAKER_INDEX_SUPER_NIGHT = 31;
    static final int MAKER_INDEX_MULTIVIEW_VIDEO_SINGLE = 32;
    static final int MAKER_INDEX_PRO_VIDEO = 35;
    static final int MAKER_INDEX_QUICK_TAKE_VIDEO = 36;
    static final int MAKER_INDEX_MULTIVIEW_VIDEO_MULTI = 37;

    /**
     * These two indices sit between the others numerically but are declared apart from them.
     */
    static final int MAKER_INDEX_ST_REAR = 33;
    static final int MAKER_INDEX_ST_FRONT = 34;

    /**
     * The three locks are always switched together by enableProcesses: opened on CONNECTED and
     * closed on DEVICE_CLOSED or DISCONNECTED.
     */
    protected final FlagLock mPreviewProcessLock = new FlagLock();
    protected final FlagLock mPictureProcessLock = new FlagLock();
    protected final FlagLock mPreviewDepthProcessLock = new FlagLock();
    protected Future<?> mPausePppTaskFuture;
    /**
     * Keys in this set are only logged by setPublicSetting and never written to any builder. The
     * session-state check is skipped for them too.
     */
    protected final Set<CaptureRequest.Key<?>> mIgnoredPublicSettingList = new HashSet<>();
    protected HashMap<MakerPrivateKey<?>,Callable<Object>> mPrivateSettingExecutionMapToGet;
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> mPrivateSettingExecutionMapToSet;
    protected HashMap<MakerPrivateKey<?>, ApplyRepeatingKeyExecutor<Object, Integer>> mApplyRepeatingKeyExecutionMap;
    /**
     * A lazily built cache for getAvailableMakerPrivateKeys. A null value means the list has not
     * been computed yet.
     */
    protected ArrayList<MakerPrivateKey<?>> mAvailableMakerPrivateKeys;
    protected ArrayList<MakerPrivateCommand> mAvailableMakerPrivateCommands;
    protected int mDeviceUsageType;

    /**
     * Keyed by the pair of logical camera id and physical camera id set, so one logical device can
     * hold a separate builder for each physical set. Pair and Set compare by content.
     * createRequestBuilder also locks the map itself so its lookup-create-put runs as one step.
     */
    protected final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap = new ConcurrentHashMap<>();
    protected final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPictureRequestBuilderMap = new ConcurrentHashMap<>();
    protected final Map<Pair<String, Set<String>>, CaptureRequest.Builder>  mRecordRequestBuilderMap = new ConcurrentHashMap<>();

    //Internal Const
    protected final CLog.Tag TAG = getMakerTag();
    protected final Context mContext;
    protected final MakerCallbackManager mMakerCallbackManager;
    protected final ExecutorServiceEx mPausePppThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());

    /**
     * Starts as DISCONNECTED. It is read and written only through the synchronized accessors
     * below, which share this object's monitor.
     */
    protected MakerUtils.CamDeviceSessionState mCamDeviceSessionState = MakerUtils.CamDeviceSessionState.DISCONNECTED;
    protected CamDevice mCamDevice;
    protected StateCallback mMakerStateCallback;
    /**
     * Set by startInitializeMakerThread and reset to null by a successful
     * joinInitializeMakerThread.
     */
    protected Thread mMakerInitializingThread;
    protected Boolean mPreviewUpdateByHal = true;

    /**
     * Written from other threads, hence volatile. getPicType compares mCapturePhysicalId with the
     * parsed physical ids of the second and third picture configs, and compares mDFovStreamType
     * with the crop stream type. mDFovStreamType may be null, which Objects.equals handles.
     */
    protected volatile String mRunningPhysicalId;
    protected volatile int mCapturePhysicalId;
    protected volatile Integer mDFovStreamType;

    private Surface mMainPreviewSurface;
    private Size mMainPreviewSurfaceSize;
    protected Size mMainPreviewCbSize;
    protected Size mSubPreviewCbSize;

    private Surface mFirstRecorderSurface;
    private Surface mSecondRecorderSurface;

    private Surface mPreviewExtraSurface;

    /**
     * getPicType reads the second and third configs. Their physical ids are strings that must
     * parse as integers when they are non-null.
     */
    protected PicCbImgSizeConfig mFirstCompPicCbImgSizeConfig;
    protected PicCbImgSizeConfig mFirstRawPicCbImgSizeConfig;
    protected PicCbImgSizeConfig mSecondCompPicCbImgSizeConfig;
    protected PicCbImgSizeConfig mSecondRawPicCbImgSizeConfig;
    protected PicCbImgSizeConfig mThirdCompPicCbImgSizeConfig;
    protected PicCbImgSizeConfig mThirdRawPicCbImgSizeConfig;

    /**
     * A format value of 0 means no callback of that kind is configured. isSupportSecondPic and
     * isSupportThirdPic test the second and third formats for exactly that.
     */
    protected int mPictureEncodeFormat;
    protected int mMainPreviewCbImageFormat = 0;
    protected int mSubPreviewCbImageFormat = 0;
    protected int mFirstCompPicCbImageFormat = 0;
    protected int mFirstUnCompPicCbImageFormat = 0;
    protected int mFirstRawPicCbImageFormat = 0;
    protected int mSecondCompPicCbImageFormat = 0;
    protected int mSecondUnCompPicCbImageFormat = 0;
    protected int mSecondRawPicCbImageFormat = 0;
    protected int mThirdCompPicCbImageFormat = 0;
    protected int mThirdUnCompPicCbImageFormat = 0;
    protected int mThirdRawPicCbImageFormat = 0;

    /**
     * Stream option bit masks. The sub-preview and depth entries combine two flags with bitwise
     * OR.
     */
    protected Integer mMainPreviewSurfaceOption = CamDevice.STREAM_OPTION_PREVIEW;
    protected Integer mMainPreviewCbOption      = CamDevice.STREAM_OPTION_PREVIEW;
    protected Integer mSubPreviewCbOption       = CamDevice.STREAM_OPTION_PREVIEW | CamDevice.STREAM_OPTION_SUB;
    protected Integer mFirstRecordSurfaceOption   = CamDevice.STREAM_OPTION_PREVIEW;
    protected Integer mSecondRecordSurfaceOption  = CamDevice.STREAM_OPTION_PREVIEW;
    protected Integer mPreviewExtraSurfaceOption  = CamDevice.STREAM_OPTION_PREVIEW_EXTRA;
    protected Integer mFirstCompPicCbOption       = CamDevice.STREAM_OPTION_PICTURE;
    protected Integer mFirstUnCompPicCbOption     = CamDevice.STREAM_OPTION_PICTURE;
    protected Integer mFirstRawPicCbOption        = CamDevice.STREAM_OPTION_PICTURE;
    protected Integer mSecondCompPicCbOption      = CamDevice.STREAM_OPTION_PICTURE;
    protected Integer mSecondUnCompPicCbOption    = CamDevice.STREAM_OPTION_PICTURE;
    protected Integer mSecondRawPicCbOption       = CamDevice.STREAM_OPTION_PICTURE;
    protected Integer mThirdCompPicCbOption       = CamDevice.STREAM_OPTION_PICTURE;
    protected Integer mThirdUnCompPicCbOption     = CamDevice.STREAM_OPTION_PICTURE;
    protected Integer mThirdRawPicCbOption        = CamDevice.STREAM_OPTION_PICTURE;
    protected Integer mThumbnailCbOption          = CamDevice.STREAM_OPTION_THUMBNAIL;
    protected Integer mPreviewDepthCbOption       = CamDevice.STREAM_OPTION_PREVIEW | CamDevice.STREAM_OPTION_DEPTH;
    protected Integer mPictureDepthCbOption       = CamDevice.STREAM_OPTION_PICTURE | CamDevice.STREAM_OPTION_DEPTH;

    /**
     * Each field is replaced whenever its callback is registered again. The burst forwarder is
     * replaced by setBurstPictureCallback.
     */
    protected BufferCallbackForwarder.PreviewBufferCallbackForwarder mMainPreviewCallback;
    protected BufferCallbackForwarder.PreviewBufferCallbackForwarder mSubPreviewCallback;
    protected BufferCallbackForwarder.BurstPictureBufferCallbackForwarder mBurstPictureCallback;
    /**
     * The lambda reads mMainPreviewCallback at every frame rather than capturing it once, so a
     * forwarder set later takes effect from the next frame.
     */
    protected CamDevice.PreviewCallback mCamDeviceMainPreviewCallback = (previewData, camCapability) -> CallbackHelper.PreviewCallbackHelper.onPreviewFrame(TAG, mMainPreviewCallback, previewData, mCamDevice);

    protected CamDevice.PreviewCallback mCamDeviceSubPreviewCallback  = (previewData, camCapability) -> CallbackHelper.PreviewCallbackHelper.onPreviewFrame(TAG, mSubPreviewCallback, previewData, mCamDevice);

    /**
     * The callback manager takes TAG, which is already set because field initializers run before
     * the constructor body.
     */
    protected MakerBase(Handler eventHandler, Context context) {
        mContext = context;
        mMakerCallbackManager = new MakerCallbackManager(TAG, mContext, eventHandler);
        // Only on non-user builds or product-development devices, two system properties are read,
        // each defaulting to -10 when unset, and passed to the callback manager as injected
        // values.
        if ("user".equals(Build.TYPE) == false || Debug.semIsProductDev()) {
            int injectCameraState = SemSystemProperties.getInt("INJECT-DSCONDITION", -10);
            int injectDsExtraInfo = SemSystemProperties.getInt("INJECT-DSEXTRAINFO", -10);
            mMakerCallbackManager.setInjectedDSC(injectCameraState, injectDsExtraInfo);
        }
    }

    public Handler getEventHandler() { return mMakerCallbackManager.getEventHandler(); }

    //region Handle Process
    protected void enableProcesses(boolean enable) {
        // All three locks get the same flag, so preview, picture and depth processing are enabled
        // or disabled as one unit.
        mPreviewProcessLock.enableFlag(enable);
        mPictureProcessLock.enableFlag(enable);
        mPreviewDepthProcessLock.enableFlag(enable);
    }
    //endregion Handle Process

    //region Maker Start and Stop

    @Override
    synchronized public void takePreviewSnapShot() {
        // Copies the current main preview surface into a new direct buffer and hands it to the
        // registered snapshot callback. It runs only when connected, with a known surface and
        // size, and while the device repeats a preview or record request.
        CLog.i(TAG, "takePreviewSnapShot E");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // The null checks signal failure with IllegalArgumentException. Callers instead receive
        // InvalidOperationException, the same type used for the repeating-state failure below.
        try {
            ConditionChecker.checkNotNull(mMainPreviewSurface, "previewSurface");
            ConditionChecker.checkNotNull(getMainPreviewSurfaceSize(), "previewSurfaceSize");
        } catch (final IllegalArgumentException e) {
            throw new InvalidOperationException(e);
        }

        // 1: REPEATING_PREVIEW, 2: REPEATING_RECORD
        if (1 != mCamDevice.getRepeatingState().getId() &&
                2 != mCamDevice.getRepeatingState().getId()) {
            throw new InvalidOperationException("RepeatingState is not REPEATING_PREVIEW or not REPEATING_RECORD");
        }

        // When no snapshot callback is registered, the method returns after its checks without
        // copying anything.
        PreviewSnapShotCallback callback = mMakerCallbackManager.getPreviewSnapShotCallback();
        if (callback != null) {
            // A fresh buffer is allocated on every call and handed to the callback. NV21 holds 12
            // bits per pixel, so a 1920x1080 preview needs 3,110,400 bytes.
            final ByteBuffer buffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(getMainPreviewSurfaceSize()));

            // A RuntimeException raised by the copy, or by onPreviewSnapShotTaken itself, is
            // turned into onError on the same callback instead of propagating.
            try {
                NativeUtils.putByteBufferFromSurface(mMainPreviewSurface, buffer);
                callback.onPreviewSnapShotTaken(buffer, getMainPreviewSurfaceSize(), mCamDevice);
            } catch (RuntimeException e) {
                callback.onError(mCamDevice);
            }
        }
        CLog.i(TAG, "takePreviewSnapShot X");
    }

    @Override
    public void setAdaptiveLensModeInfoCallback(final AdaptiveLensModeInfoCallback callback, final Handler handler) {
        // Like every set...Callback method here except setBurstPictureCallback, this one only
        // passes the callback and handler on to MakerCallbackManager, which decides how to store
        // and dispatch them.
        mMakerCallbackManager.setAdaptiveLensModeInfoCallback(callback, handler);
    }

    @Override
    public void setAeInfoCallback(final AeInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setAeInfoCallback(callback, handler);
    }

    @Override
    public void setAfInfoCallback(final AfInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setAfInfoCallback(callback, handler);
    }

    @Override
    public void setAgifEventCallback(final AgifEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setAgifEventCallback(callback, handler);
    }

    @Override
    public void setBeautyEventCallback(final BeautyEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setBeautyEventCallback(callback, handler);
    }

    @Override
    public void setBokehInfoCallback(final BokehInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setBokehInfoCallback(callback, handler);
    }

    @Override
    public void setBrightnessValueCallback(final BrightnessValueCallback callback, final Handler handler) {
        mMakerCallbackManager.setBrightnessValueCallback(callback, handler);
    }

    @Override
    public void setBurstShotFpsCallback(final BurstShotFpsCallback callback, final Handler handler) {
        mMakerCallbackManager.setBurstShotFpsCallback(callback, handler);
    }

    @Override
    synchronized public void setBurstPictureCallback(final BurstPictureCallback callback, final Handler handler) {
        CLog.v(TAG, "setBurstPictureCallback(%s)", Integer.toHexString(System.identityHashCode(callback)));
        // Each call builds a new forwarder that replaces the previous one. A null handler falls
        // back to the maker's event handler. The new forwarder has no buffer forwarder attached
        // until prepareBufferCallbackForwarder assigns one.
        mBurstPictureCallback = BufferCallbackForwarder.BurstPictureBufferCallbackForwarder.newInstance(
                CallbackForwarder.BurstPictureCallbackForwarder.newInstance(callback, Optional.ofNullable(handler).orElse(getEventHandler())));
    }

    @Override
    public void setCameraRunningDebugInfoCallback(final CameraRunningDebugInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setCameraRunningDebugInfoCallback(callback, handler);
    }

    @Override
    public void setColorTemperatureCallback(final ColorTemperatureCallback callback, final Handler handler) {
        mMakerCallbackManager.setColorTemperatureCallback(callback, handler);
    }

    @Override
    public void setCompositionGuideEventCallback(final CompositionGuideEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setCompositionGuideEventCallback(callback, handler);
    }

    @Override
    public void setDepthInfoCallback(final DepthInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setDepthInfoCallback(callback, handler);
    }

    @Override
    public void setDofMultiInfoCallback(final DofMultiInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setDofMultiInfoCallback(callback, handler);
    }

    @Override
    public void setDynamicShotCaptureDurationCallback(final DynamicShotCaptureDurationCallback callback, final Handler handler) {
        mMakerCallbackManager.setDynamicShotCaptureDurationCallback(callback, handler);
    }

    @Override
    public void setDynamicShotInfoCallback(final DynamicShotInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setDynamicShotInfoCallback(callback, handler);
    }

    @Override
    public void setEvCompensationValueCallback(final EvCompensationValueCallback callback, final Handler handler) {
        mMakerCallbackManager.setEvCompensationValueCallback(callback, handler);
    }

    @Override
    public void setEventFinderResultCallback(final EventFinderResultCallback callback, final Handler handler) {
        mMakerCallbackManager.setEventFinderResultCallback(callback, handler);
    }

    @Override
    public void setExposureTimeCallback(final ExposureTimeCallback callback, final Handler handler) {
        mMakerCallbackManager.setExposureTimeCallback(callback, handler);
    }

    @Override
    public void setFaceAlignmentEventCallback(final FaceAlignmentEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setFaceAlignmentEventCallback(callback, handler);
    }

    @Override
    public void setFaceLandmarkEventCallback(final FaceLandmarkEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setFaceLandmarkEventCallback(callback, handler);
    }

    @Override
    public void setFaceRecognitionEventCallback(final FaceRecognitionEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setFaceRecognitionEventCallback(callback, handler);
    }

    @Override
    public void setHumanTrackingEventCallback(final HumanTrackingEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setHumanTrackingEventCallback(callback, handler);
    }

    @Override
    public void setFaceDetectionInfoCallback(final FaceDetectionInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setFaceDetectionInfoCallback(callback, handler);
    }

    @Override
    public void setFacialAttributeEventCallback(final FacialAttributeEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setFacialAttributeEventCallback(callback, handler);
    }

    @Override
    public void setFoodEventCallback(final FoodEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setFoodEventCallback(callback, handler);
    }

    @Override
    public void setHandGestureDetectionInfoCallback(final HandGestureDetectionInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setHandGestureDetectionInfoCallback(callback, handler);
    }

    @Override
    public void setIntelligentGuideEventCallback(final IntelligentGuideEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setIntelligentGuideEventCallback(callback, handler);
    }

    @Override
    public void setLensDirtyDetectCallback(final LensDirtyDetectCallback callback, final Handler handler) {
        mMakerCallbackManager.setLensDirtyDetectCallback(callback, handler);
    }

    @Override
    public void setLensInfoCallback(final LensInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setLensInfoCallback(callback, handler);
    }

    @Override
    public void setLensSuggestionCallback(final LensSuggestionCallback callback, final Handler handler) {
        mMakerCallbackManager.setLensSuggestionCallback(callback, handler);
    }

    @Override
    public void setLightConditionCallback(final LightConditionCallback callback, final Handler handler) {
        mMakerCallbackManager.setLightConditionCallback(callback, handler);
    }

    @Override
    public void setLiveHdrStateCallback(final LiveHdrStateCallback callback, final Handler handler) {
        mMakerCallbackManager.setLiveHdrStateCallback(callback, handler);
    }

    @Override
    public void setMultiViewInfoCallback(final MultiViewInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setMultiViewInfoCallback(callback, handler);
    }

    @Override
    public void setObjectTrackingInfoCallback(final ObjectTrackingInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setObjectTrackingInfoCallback(callback, handler);
    }

    @Override
    public void setPalmDetectionEventCallback(final PalmDetectionEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setPalmDetectionEventCallback(callback, handler);
    }

    @Override
    public void setPanoramaEventCallback(final PanoramaEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setPanoramaEventCallback(callback, handler);
    }

    @Override
    public void setPostProcessorStatusCallback(final PostProcessorStatusCallback callback, final Handler handler) {
        mMakerCallbackManager.setPostProcessorStatusCallback(callback, handler);
    }

    @Override
    public void setPreviewSnapShotCallback(final PreviewSnapShotCallback callback, final Handler handler) {
        mMakerCallbackManager.setPreviewSnapShotCallback(callback, handler);
    }

    @Override
    public void setPreviewStateCallback(final PreviewStateCallback callback, final Handler handler) {
        mMakerCallbackManager.setPreviewStateCallback(callback, handler);
    }

    @Override
    public void setQRCodeDetectionEventCallback(final QRCodeDetectionEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setQRCodeDetectionEventCallback(callback, handler);
    }

    @Override
    public void setSceneDetectionEventCallback(final SceneDetectionEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setSceneDetectionEventCallback(callback, handler);
    }

    @Override
    public void setSceneDetectionInfoCallback(final SceneDetectionInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setSceneDetectionInfoCallback(callback, handler);
    }

    @Override
    public void setSingleBokehEventCallback(final SingleBokehEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setSingleBokehEventCallback(callback, handler);
    }

    @Override
    public void setStarEffectEventCallback(final StarEffectEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setStarEffectEventCallback(callback, handler);
    }

    @Override
    public void setStillCaptureProgressCallback(StillCaptureProgressCallback callback, final Handler handler) {
        mMakerCallbackManager.setStillCaptureProgressCallback(callback, handler);
    }

    @Override
    public void setSensorSensitivityCallback(final SensorSensitivityCallback callback, final Handler handler) {
        mMakerCallbackManager.setSensorSensitivityCallback(callback, handler);
    }

    @Override
    public void setSlowMotionEventDetectionEventCallback(final SlowMotionEventDetectionEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setSlowMotionEventDetectionEventCallback(callback, handler);
    }

    @Override
    public void setSmartScanEventCallback(final SmartScanEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setSmartScanEventCallback(callback, handler);
    }

    @Override
    public void setSuperSlowMotionInfoCallback(final SuperSlowMotionInfoCallback callback, final Handler handler) {
        mMakerCallbackManager.setSuperSlowMotionInfoCallback(callback, handler);
    }

    @Override
    public void setSwFaceDetectionEventCallback(final SwFaceDetectionEventCallback callback, final Handler handler) {
        mMakerCallbackManager.setSwFaceDetectionEventCallback(callback, handler);
    }

    @Override
    public void setTouchAeStateCallback(final TouchAeStateCallback callback, final Handler handler) {
        mMakerCallbackManager.setTouchAeStateCallback(callback, handler);
    }

    @Override
    public void setZoomLockStateCallback(final ZoomLockStateCallback callback, final Handler handler) {
        mMakerCallbackManager.setZoomLockStateCallback(callback, handler);
    }

    @Override
    public void setSTPictureCallback(STPictureCallback callback, final Handler handler) {
        mMakerCallbackManager.setSTPictureCallback(callback, handler);
    }

    /**
     * Returns as soon as the thread starts, so initializeMaker runs concurrently with the caller.
     * Anything that depends on its results must call joinInitializeMakerThread first. A second
     * start before a join overwrites the reference, so only the latest thread is joined.
     */
    protected void startInitializeMakerThread() {
        mMakerInitializingThread = new Thread(TAG + " Initializing Thread") {
            @Override
            public void run() {
                TraceWrapper.traceBegin(TAG + "-initMaker");
                CLog.i(TAG, "run InitializeMakerThread");
                initializeMaker();
                TraceWrapper.traceEnd();
            }
        };
        // The initializing thread is given the highest Java thread priority.
        mMakerInitializingThread.setPriority(Thread.MAX_PRIORITY);
        mMakerInitializingThread.start();
    }

    /**
     * Blocks until initializeMaker returns, then clears the field, so a second call does nothing.
     * If interrupted, the failure is logged and the field keeps its thread, so a later call waits
     * again. The interrupt flag is cleared, as with any InterruptedException from join.
     */
    protected void joinInitializeMakerThread() {
        try {
            if (mMakerInitializingThread != null) {
                mMakerInitializingThread.join();
                mMakerInitializingThread = null;
            }
        } catch (InterruptedException e) {
            CLog.e(TAG, "joinInitializeMakerThread fail - " + e);
        }
    }

    //endregion Maker Start and Stop

    //region Maker Request

    protected abstract void createMakerRequestBuilder() throws CamAccessException;

    /**
     * Applies whatever settings the device currently holds and returns mCamDevice.applySettings'
     * result. Device failures are rethrown as InvalidOperationException. The call must be made in
     * the CONNECTED state.
     */
    @Override
    synchronized public int applySettings() throws CamAccessException {
        CLog.v(TAG, "applySettings");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        try {
            return mCamDevice.applySettings();
        } catch (final CamDeviceException e) {
            throw new InvalidOperationException("applySettings fail", e);
        }
    }

    @Override
    synchronized public int applyUnabortableSettings() throws CamAccessException {
        CLog.v(TAG, "applyUnabortableSettings");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // The triggers are cleared before applying, so the AE and AF triggers are not part of this
        // submission. Reversing the two calls would send the triggers along.
        try {
            // Disable trigger settings for unabortable AE, AF
            mCamDevice.setTrigger(null, null);
            return mCamDevice.applySettings();
        } catch (final CamDeviceException e) {
            throw new InvalidOperationException("applyUnabortableSettings fail", e);
        }
    }

    /**
     * A null key is rejected first. Keys in SECURE_MAKER_PUBLIC_REQUEST_KEY are applied like any
     * other key but their values are kept out of the log.
     */
    @Override
    synchronized public <T> void setPublicSetting(CaptureRequest.Key<T> key, T value) {
        ConditionChecker.checkNotNull(key, "CaptureRequest key");
        if (MakerPublicKey.SECURE_MAKER_PUBLIC_REQUEST_KEY.contains(key) == false) {
            CLog.v(TAG, "setPublicSetting - %s : %s", key, StringUtils.deepToString(value));
        }

        // Writes the value into the preview and picture builders of the current device id, and
        // into the record builders only when getMakerType() is 2. Ignored keys bypass the
        // CONNECTED check and touch no builder.
        if (mIgnoredPublicSettingList.contains(key) == false) {
            getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

            SemCaptureRequest.set(mPreviewRequestBuilderMap, mCamDevice.getId(), key, value);
            SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(), key, value);
            if (2 == getMakerType()) {
                SemCaptureRequest.set(mRecordRequestBuilderMap, mCamDevice.getId(), key, value);
            }
        } else {
            CLog.v(TAG, "setPublicSetting %s is ignored", key);
        }
    }

    /**
     * Writes only the session keys whose names appear in availableSessionKeyNames, using the same
     * preview, picture and record fan-out as setPublicSetting. For example, with available names
     * [a] and keys a and b, only a is written and b is logged as unavailable. It does nothing in
     * "arcore" mode or when the name list is empty. The list must not be null.
     */
    protected <T> void setSessionKeys(List<String> availableSessionKeyNames, Map<CaptureRequest.Key<?>, Object> sessionKeys) {
        if (Objects.equals(getOperationMode(), "arcore")) {
            CLog.i(TAG, "setSessionKeys - unsupported operation mode");
            return;
        }
        if (availableSessionKeyNames.size() == 0) {
            CLog.i(TAG, "setSessionKeys - availableSessionKeyNames is empty");
            return;
        }

        for (final Map.Entry<CaptureRequest.Key<?>, Object> entry : sessionKeys.entrySet()) {
            // The unchecked cast to Key<Object> lets a value of any type be passed to
            // SemCaptureRequest.set without a per-key type.
            final CaptureRequest.Key<Object> key = (CaptureRequest.Key<Object>) entry.getKey();
            final Object value = entry.getValue();
            if (availableSessionKeyNames.contains(key.getName())) {
                CLog.i(TAG, "setSessionKeys - %s : %s", key, value);
                SemCaptureRequest.set(mPreviewRequestBuilderMap, mCamDevice.getId(), key, value);
                SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(), key, value);
                if (2 == getMakerType()) {
                    SemCaptureRequest.set(mRecordRequestBuilderMap, mCamDevice.getId(), key, value);
                }
            } else {
                CLog.i(TAG, "setSessionKeys - %s : %s is not available", key, value);
            }
        }
    }

    /**
     * Builds the parameter set for device configuration. Shooting mode and operation mode are
     * always set. The Samsung-camera flag is set only outside "arcore" mode and only for packages
     * in SAMSUNG_PACKAGES. Recording-related values are added only when param is non-null.
     */
    protected final SemCameraParameter buildCameraParameter(DeviceConfiguration.Parameters param) {
        CLog.v(TAG, "buildCameraParameter - %s", param);

        SemCameraParameter.Builder builder = SemCameraParameter.createBuilder();
        String operationMode = getOperationMode();
        if (!Objects.equals(operationMode, "arcore") &&
                PublicMetadata.SAMSUNG_PACKAGES.contains(mContext.getPackageName())) {
            builder.setParameter(SemCameraParameter.INFO_SAMSUNG_CAMERA, true);
        }
        builder.setParameter(SemCameraParameter.CONTROL_SHOOTING_MODE, getMakerIndex());
        builder.setParameter(SemCameraParameter.CONTROL_OPERATION_MODE, operationMode);

        if (param != null) {
            builder.setParameter(SemCameraParameter.CONTROL_RECORDING_MAX_FPS, param.getMaxFps());
            // The software VDIS value becomes a boolean that is true when its byte value is
            // positive, so 1 gives true and 0 gives false.
            builder.setParameter(SemCameraParameter.CONTROL_SW_VDIS, param.getSwVdis().byteValue() > 0);
            builder.setParameter(SemCameraParameter.CONTROL_VIDEO_BEAUTY_FACE, param.getVideoBeautyFace());
            builder.setParameter(SemCameraParameter.CONTROL_SSM_SHOT_MODE, param.getSsmShotMode().getValue());
            // Only the three known dynamic-range modes are translated to their strings. Any other
            // value leaves CONTROL_RECORDING_DR_MODE unset instead of failing.
            switch (param.getRecordingDrMode().getValue()) {
                case PublicMetadata.CONTROL_RECORDING_DR_MODE_SDR:
                    builder.setParameter(SemCameraParameter.CONTROL_RECORDING_DR_MODE, "sdr");
                    break;
                case PublicMetadata.CONTROL_RECORDING_DR_MODE_HDR10:
                    builder.setParameter(SemCameraParameter.CONTROL_RECORDING_DR_MODE, "hdr10");
                    break;
                case PublicMetadata.CONTROL_RECORDING_DR_MODE_3HDR:
                    builder.setParameter(SemCameraParameter.CONTROL_RECORDING_DR_MODE, "3hdr");
                    break;
                default:
                    break;
            }
            builder.setParameter(SemCameraParameter.CONTROL_SW_SUPER_VDIS, param.getSwSuperVdis());
            builder.setParameter(SemCameraParameter.SENSOR_STREAM_TYPE, param.getStreamType().getValue());
        }

        return builder.build();
    }

    /**
     * Returns the cached builder for this device and physical id set, or creates, tags and caches
     * one on a miss. The template applies only when the builder is first created. A later call
     * with another template gets the existing builder unchanged. On CamDeviceException it logs and
     * returns null, so callers must handle null.
     */
    protected CaptureRequest.Builder createRequestBuilder(CamDevice camDevice,
            Map<Pair<String, Set<String>>, CaptureRequest.Builder> requestBuilderMap, int template,
            Set<String> physicalCameraIdSet) throws CamAccessException {
        // Locking the map makes the lookup, creation and put one atomic step. Without it, two
        // threads could each create a builder for the same key and one would be lost.
        synchronized (requestBuilderMap) {
            final Pair<String, Set<String>> builderKey = new Pair<>(camDevice.getId(), physicalCameraIdSet);
            CaptureRequest.Builder builder = requestBuilderMap.get(builderKey);
            if (builder == null) {
                try {
                    builder = camDevice.createRequestBuilder(template, physicalCameraIdSet);
                    // Each new builder is tagged with the maker's shooting mode before it is
                    // cached, so every cached builder carries it.
                    SemCaptureRequest.set(builder, physicalCameraIdSet, SemCaptureRequest.CONTROL_SHOOTING_MODE, getMakerIndex());
                    requestBuilderMap.put(builderKey, builder);
                } catch (final CamDeviceException e) {
                    CLog.e(TAG, "camDevice createRequestBuilder fail(%d) by template(%s)", template, e.getType().name());
                    return null;
                }
            }
            return builder;
        }
    }

    @Override
    public List<MakerPrivateCommand> getAvailableMakerPrivateCommands() {
        // Built once through getAvailableMakerPrivateCommandsInternal and cached. The same list
        // instance is returned on every call after that.
        if (mAvailableMakerPrivateCommands == null) {
            mAvailableMakerPrivateCommands = getAvailableMakerPrivateCommandsInternal();
        }
        return mAvailableMakerPrivateCommands;
    }

    /**
     * The base maker offers no private commands.
     */
    protected ArrayList<MakerPrivateCommand> getAvailableMakerPrivateCommandsInternal() {
        return new ArrayList<>();
    }

    protected int setPrivateCommandInternal(final MakerPrivateCommand command) {
        // The base version always throws. A maker that lists commands needs its own version.
        throw new UnsupportedOperationException("MakerBase variants cannot support setPrivateCommandInternal");
    }

    @Override
    public List<MakerPrivateKey<?>> getAvailableMakerPrivateKeys() {
        // The union of the keys from the get, set and apply-repeating maps. The set removes
        // duplicates, so a key present in both the get and set maps is listed once. The result is
        // cached, so later changes to those maps are not reflected, and its order follows the
        // HashSet rather than any fixed order.
        if (mAvailableMakerPrivateKeys == null) {
            Set<MakerPrivateKey<?>> privateKeySet = new HashSet<>();
            privateKeySet.addAll(getPrivateSettingExecutionMapToGet().keySet());
            privateKeySet.addAll(getPrivateSettingExecutionMapToSet().keySet());
            privateKeySet.addAll(getApplyRepeatingKeyExecutionMap().keySet());
            mAvailableMakerPrivateKeys = new ArrayList<>(privateKeySet);
        }
        return mAvailableMakerPrivateKeys;
    }

    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        // The base versions of these three getters return a new, empty map on every call, so a
        // plain MakerBase supports no private keys. Callers such as setPrivateSettingInternal call
        // the getters more than once per operation.
        return new HashMap<>();
    }

    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        return new HashMap<>();
    }

    protected HashMap<MakerPrivateKey<?>, ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        return new HashMap<>();
    }

    @Override
    synchronized public <T> T getPrivateSetting(MakerPrivateKey<T> privateKey) {
        // A null key is rejected, then the CONNECTED state is required, before the lookup.
        ConditionChecker.checkNotNull(privateKey, "privateKey");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        return getPrivateSettingInternal(privateKey);
    }

    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        try {
            //noinspection unchecked
            return (T) Objects.requireNonNull(getPrivateSettingExecutionMapToGet().get(privateKey)).call();
        } catch (final Exception ignored) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", privateKey.toString(), this.getClass().getSimpleName()));
        }
    }

    @Override
    synchronized public <T> void setPrivateSetting(MakerPrivateKey<T> privateKey, T value) {
        CLog.v(getMakerTag(), "setPrivateSetting - %s : %s", privateKey, StringUtils.deepToString(value));
        // Both key and value must be non-null, and the session must be CONNECTED. The value then
        // passes through translatePrivateSetting before it is applied.
        ConditionChecker.checkNotNull(privateKey, "privateKey");
        ConditionChecker.checkNotNull(value, "value");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        setPrivateSettingInternal(privateKey, translatePrivateSetting(privateKey, value));
    }

    /**
     * Only DEVICE_ORIENTATION is ever changed. Every other key passes through untouched.
     */
    private <T> T translatePrivateSetting(MakerPrivateKey<T> privateKey, T value) {
        switch (privateKey.getID()) {
            case DEVICE_ORIENTATION:
                // Mirror the orientation when the sensor flip mode is 2
                if (Objects.equals(Integer.valueOf(2), getPublicSetting(MakerPublicKey.SEM_REQUEST_SENSOR_SENSOR_FLIP_MODE))) {
                    int deviceOrientation = (Integer) value;
                    int translatedValue = (360 - deviceOrientation) % 360;
                    CLog.i(getMakerTag(), "translatePrivateSetting - value(%d), translatedValue(%d)", value, translatedValue);
                    //noinspection unchecked
                    value = (T) Integer.valueOf(translatedValue);
                }
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * First runs the set consumer if the key has one. IllegalStateException and ClassCastException
     * from the consumer are only logged, and the repeating step still runs. A key that is missing
     * from the set map but listed elsewhere, for example get-only, passes without error. Unknown
     * keys throw UnsupportedOperationException. Then, if the key has a repeating executor, it is
     * applied, and CamAccessException is rethrown as InvalidOperationException.
     */
    protected <T> void setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        if (getPrivateSettingExecutionMapToSet().containsKey(privateKey)) {
            try {
                //noinspection unchecked
                Objects.requireNonNull(getPrivateSettingExecutionMapToSet().get(privateKey)).accept(value);
            } catch (IllegalStateException | ClassCastException e) {
                CLog.w(getMakerTag(), "setPrivateSettingInternal fail - " + e);
            }
        } else if (getAvailableMakerPrivateKeys().contains(privateKey) == false) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", privateKey.toString(), this.getClass().getSimpleName()));
        }

        if (getApplyRepeatingKeyExecutionMap().containsKey(privateKey)) {
            try {
                // The executor's Integer result is discarded. Only its side effect and any
                // CamAccessException matter here.
                getApplyRepeatingKeyExecutionMap().get(privateKey).apply(value);
            } catch (CamAccessException e) {
                throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
            }
        }
    }

    /**
     * Like a Function, except that apply may throw the checked CamAccessException, which
     * setPrivateSettingInternal converts.
     */
    @FunctionalInterface
    protected interface ApplyRepeatingKeyExecutor<T, R> {
        R apply(T t) throws CamAccessException;
    }

    @Override
    synchronized public void setAfTrigger(int afTrigger) throws CamAccessException {
        // Forwards the AF trigger to the device while CONNECTED, rethrowing device failures as
        // InvalidOperationException.
        CLog.v(TAG, "setAfTrigger(%d)", afTrigger);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        try {
            mCamDevice.setAfTrigger(afTrigger);
        } catch (final CamDeviceException e) {
            throw new InvalidOperationException("setAfTrigger fail", e);
        }
    }

    //endregion Maker Request

    //region Maker Lifecycle

    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {}

    /**
     * The default does nothing with record results.
     */
    protected void onRecordResult(CaptureResult result, CamCapability camCapability) {}

    /**
     * Starts from the dynamic-shot extra info, or 0 when the result lacks it, then clears and sets
     * flag bits based on heat level, the repeating hint and the distortion-correction mode.
     */
    protected int getDsExtraInfo(CaptureResult result){
        int dsExtraInfo = Optional.ofNullable(
                SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)
        ).orElse(0);

        // At or above the L5 low-power overheat level, the LTM request is dropped.
        if (checkOverHeatCondition(PublicMetadata.CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L5)) {
            dsExtraInfo &= ~PublicMetadata.CONTROL_DS_EXTRA_INFO_NEED_LTM;
        }

        Integer repeatingHint = SemCaptureResult.get(result, SemCaptureResult.CONTROL_REPEATING_REQUEST_HINT);
        // Checks only the lowest bit of the repeating hint. A hint of 3 clears the LTM, deblur and
        // AI-SR flags, a hint of 2 leaves them, and a missing hint is skipped.
        if (repeatingHint != null && (repeatingHint & 1) == 1) {
            dsExtraInfo &= ~PublicMetadata.CONTROL_DS_EXTRA_INFO_NEED_LTM;
            dsExtraInfo &= ~PublicMetadata.CONTROL_DS_EXTRA_INFO_NEED_DEBLUR;
            dsExtraInfo &= ~PublicMetadata.CONTROL_DS_EXTRA_INFO_NEED_AI_SR;
        }

        // Keeps only the low 16 bits. For example, 0x12345 becomes 0x2345.
        dsExtraInfo &= 0xFFFF;

        // Lens distortion correction mode is on
        if (Objects.equals(SemCaptureResult.get(result, SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE), Integer.valueOf(1))) {
            dsExtraInfo |= PublicMetadata.CONTROL_DS_EXTRA_INFO_MODE_ULTRA_LENS_DISTORTION;
        }

        return dsExtraInfo;
    }

    /**
     * Video-type makers never use partial results. Other makers use them only when the device
     * capability reports them available, and get false when there is no device or capability.
     */
    protected boolean usePartialCaptureResult() {
        boolean usePartialCaptureResult;

        switch (getMakerIndex()) {
            case MAKER_INDEX_VIDEO:
            case MAKER_INDEX_SLOW_MOTION_VIDEO:
            case MAKER_INDEX_HYPER_MOTION_VIDEO:
            case MAKER_INDEX_SSM_VIDEO:
            case MAKER_INDEX_BOKEH_VIDEO:
            case MAKER_INDEX_PRO_VIDEO:
                usePartialCaptureResult = false;
                break;
            default:
                final CamCapability cap = (mCamDevice != null) ? mCamDevice.getCamCapability() : null;
                usePartialCaptureResult = (cap != null) && cap.getRequestPartialResultAvailable();
                break;
        }

        return usePartialCaptureResult;
    }

    /**
     * Called by setCamDeviceSessionState on CONNECTED, after the external state callback and
     * before the processing locks are enabled.
     */
    abstract protected void onCamDeviceConnected();

    /**
     * Called on DISCONNECTED after the processing locks are disabled, including when the state
     * then stays RECONNECTING.
     */
    abstract protected void onCamDeviceDisconnected();

    /**
     * Called on DEVICE_CLOSED after the processing locks are disabled.
     */
    abstract protected void onCamDeviceClosed();

    /**
     * Called on CONNECT_FAILED after the external callback. The processing locks are left
     * unchanged.
     */
    abstract protected void onCamDeviceConnectFailed();

    protected boolean isIntentionalRequestError() {
        return false;
    }

    //endregion Maker Lifecycle

    //region Maker Callback

    protected final PictureDataInfo.PicType getPicType(PictureDataInfo.PicFormat picFormat) {
        CamCapability camCapability = (mCamDevice != null) ? mCamDevice.getCamCapability() : null;
        // For RAW the raw config is preferred, falling back to the compressed one when the raw
        // config is null. Every other format uses the compressed config.
        PicCbImgSizeConfig secondPicCbImgSizeConfig =
                Objects.equals(PictureDataInfo.PicFormat.RAW, picFormat) ?
                        Optional.ofNullable(mSecondRawPicCbImgSizeConfig).orElse(mSecondCompPicCbImgSizeConfig)
                        : mSecondCompPicCbImgSizeConfig;
        PicCbImgSizeConfig thirdPicCbImgSizeConfig  =
                Objects.equals(PictureDataInfo.PicFormat.RAW, picFormat) ?
                        Optional.ofNullable(mThirdRawPicCbImgSizeConfig).orElse(mThirdCompPicCbImgSizeConfig)
                        : mThirdCompPicCbImgSizeConfig;

        PictureDataInfo.PicType picType;

        // Choices are tried in order. First, with dynamic FOV available and the crop stream
        // active, SECOND is chosen. Next, THIRD is chosen when the third config's physical id
        // equals mCapturePhysicalId, then SECOND when the second config's id matches. Otherwise
        // FIRST is used. In each case the matching format must also be configured.
        if ((camCapability != null) &&
                camCapability.getSamsungFeatureDynamicFovAvailable() &&
                Objects.equals(mDFovStreamType, Integer.valueOf(PublicMetadata.SENSOR_STREAM_TYPE_CROP)) &&
                (secondPicCbImgSizeConfig != null) &&
                (isSupportSecondPic(picFormat))
        ) {
            picType = PictureDataInfo.PicType.SECOND;

            CLog.i(TAG, "getPicType(%s) - dFovStreamType %d picType %s",
                    picFormat, mDFovStreamType, picType);
        } else if (
                (thirdPicCbImgSizeConfig != null) &&
                        (thirdPicCbImgSizeConfig.getPhysicalId() != null) &&
                        (Integer.parseInt(thirdPicCbImgSizeConfig.getPhysicalId()) == mCapturePhysicalId) &&
                        (isSupportThirdPic(picFormat))
        ) {
            picType = PictureDataInfo.PicType.THIRD;

            CLog.i(TAG, "getPicType(%s) - runningPhysicalId %d picType %s",
                    picFormat, mCapturePhysicalId, picType);
        } else if (
                (secondPicCbImgSizeConfig != null) &&
                        (secondPicCbImgSizeConfig.getPhysicalId() != null) &&
                        (Integer.parseInt(secondPicCbImgSizeConfig.getPhysicalId()) == mCapturePhysicalId) &&
                        (isSupportSecondPic(picFormat))
        ) {
            picType = PictureDataInfo.PicType.SECOND;

            CLog.i(TAG, "getPicType(%s) - runningPhysicalId %d picType %s",
                    picFormat, mCapturePhysicalId, picType);
        } else {
            picType = PictureDataInfo.PicType.FIRST;

            CLog.i(TAG, "getPicType(%s) - picType %s",
                    picFormat, picType);
        }

        return picType;
    }

    /**
     * A picture type supports a format when its format field is non-zero. Any format other than
     * RAW, UN_COMP and COMP is reported as unsupported.
     */
    private boolean isSupportSecondPic(PictureDataInfo.PicFormat picFormat) {
        boolean cbed;
        switch (picFormat) {
            case RAW: cbed = (mSecondRawPicCbImageFormat != 0); break;
            case UN_COMP: cbed = (mSecondUnCompPicCbImageFormat != 0); break;
            case COMP: cbed = (mSecondCompPicCbImageFormat != 0); break;
            default: cbed = false; break;
        }
        return cbed;
    }

    /**
     * Same rule as isSupportSecondPic, applied to the third set of format fields.
     */
    private boolean isSupportThirdPic(PictureDataInfo.PicFormat picFormat) {
        boolean cbed;
        switch (picFormat) {
            case RAW: cbed = (mThirdRawPicCbImageFormat != 0); break;
            case UN_COMP: cbed = (mThirdUnCompPicCbImageFormat != 0); break;
            case COMP: cbed = (mThirdCompPicCbImageFormat != 0); break;
            default: cbed = false; break;
        }
        return cbed;
    }

    /**
     * Returns true when the overheat hint stored in the current device's picture builder is at
     * least baseOverHeatLevel. With no device or no hint set the level is -1, so the result is
     * false for any base level of 0 or more. For example, with base 5, a hint of 5 gives true and
     * 4 gives false.
     */
    protected boolean checkOverHeatCondition(int baseOverHeatLevel) {
        int curOverHeatLevel = (mCamDevice != null) ?
                Optional.ofNullable(
                        SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.CONTROL_OVER_HEAT_HINT)
                ).orElse(-1) : -1;
        return !(curOverHeatLevel < baseOverHeatLevel);
    }

    //endregion Maker Callback

    //region Session

    synchronized protected MakerUtils.CamDeviceSessionState getCamDeviceSessionState() { return mCamDeviceSessionState; }

    /**
     * Runs while holding this object's monitor, so the external callback and the subclass hooks
     * also run under it, and other threads calling synchronized methods wait until it returns.
     */
    synchronized protected void setCamDeviceSessionState(MakerUtils.CamDeviceSessionState state) {
        CLog.i(TAG, "setCamDeviceSessionState E : " + state);

        // The transition is validated against the current state before any callback runs. The
        // field is updated only after the chosen branch finishes.
        mCamDeviceSessionState.checkTransitState(state);
        switch (state) {
            // Intermediate states only update the field, with no callbacks and no change to the
            // locks.
            case CONNECTING:
            case RECONNECTING:
            case DISCONNECTING:
                break;

            case CONNECTED:
                // Order matters: the external callback comes first, then the subclass hook, and
                // only then are the processing locks opened. Processing cannot start before
                // onCamDeviceConnected has run.
                Optional.ofNullable(mMakerStateCallback)
                        .ifPresent(callback -> callback.onCamDeviceConnected(this, mCamDevice));

                CLog.i(TAG, "[CAMFWKPI] onCamDeviceConnected");

                onCamDeviceConnected();
                enableProcesses(true);
                break;
            case CONNECT_FAILED:

                Optional.ofNullable(mMakerStateCallback)
                        .ifPresent(callback -> callback.onCamDeviceConnectFailed(this, mCamDevice));

                onCamDeviceConnectFailed();
                break;
            case DEVICE_CLOSED:

                // DEVICE_CLOSED also reports onCamDeviceDisconnected to the external callback, but
                // calls the onCamDeviceClosed hook internally.
                Optional.ofNullable(mMakerStateCallback)
                        .ifPresent(callback -> callback.onCamDeviceDisconnected(this, mCamDevice));

                enableProcesses(false);
                onCamDeviceClosed();
                break;
            case DISCONNECTED:

                Optional.ofNullable(mMakerStateCallback)
                        .ifPresent(callback -> callback.onCamDeviceDisconnected(this, mCamDevice));

                enableProcesses(false);
                onCamDeviceDisconnected();
                // When DISCONNECTED arrives while the state is RECONNECTING, the callbacks and
                // hooks still run but the field stays RECONNECTING.
                if (MakerUtils.CamDeviceSessionState.DISCONNECTED == state && MakerUtils.CamDeviceSessionState.RECONNECTING == mCamDeviceSessionState) {
                    // Stay in RECONNECTING state
                    return;
                }
                break;
            // Any other target state is rejected with IllegalArgumentException, and the field
            // keeps its old value.
            default:String s = String.format(Locale.UK, "CamDeviceSessionState can't be changed state to %s", state.toString());
                throw new IllegalArgumentException(s);
        }

        CLog.i(TAG, "CamDeviceSessionState is changed - %s -> %s", mCamDeviceSessionState, state);
        mCamDeviceSessionState = state;
        CLog.i(TAG, "setCamDeviceSessionState X");
    }

    //endregion Session

    //region Getter & Setter
    @Override
    public int getNumberOfPostProcessorSequenceStacked() {
        // The base maker reports no stacked post-processor sequences.
        return 0;
    }

    //endregion Getter & Setter

    //region Utils

    protected final void prepareBufferCallbackForwarder(
            BufferCallbackForwarder bufferCallbackForwarder, MutableReference<BufferForwarder> bufferForwarder,
            int bufferSize, int maxConcurrentThread, int forwardMode) {
        // Makes sure bufferCallbackForwarder has a usable BufferForwarder that matches the
        // requested size, thread count and mode. A usable existing one is reused, and a new one is
        // created otherwise. bufferForwarder holds the instance and is shared with the caller
        // between calls.
        CLog.v(TAG, "prepareBufferCallbackForwarder - %s, %s, bufferSize %d, maxConcurrentThread %d, forwardMode %d",
                bufferCallbackForwarder, bufferForwarder, bufferSize, maxConcurrentThread, forwardMode);

        // A null callback forwarder returns before the positivity checks, so invalid sizes pass
        // silently in that case.
        if (bufferCallbackForwarder == null) return;
        ConditionChecker.checkPositive(bufferSize, "bufferSize");
        ConditionChecker.checkPositive(maxConcurrentThread, "maxConcurrentThread");
        BufferForwarder forwarderForAssignment = bufferForwarder.get();
        // A released forwarder is dropped without being released again. A live but incompatible
        // one is released before being replaced, so its resources are not left behind.
        if (forwarderForAssignment != null) {
            if (forwarderForAssignment.isReleased()) {
                // make a new buffer forwarder if released one exists.
                forwarderForAssignment = null;
            } else if (!forwarderForAssignment.isCompatibleWith(bufferSize, maxConcurrentThread, forwardMode)) {
                // make a new buffer forwarder if incompatible one exists.
                forwarderForAssignment.release();
                forwarderForAssignment = null;
            }
        }
        if (forwarderForAssignment == null) {
            // No usable forwarder exists. So make a new one.
            forwarderForAssignment = new BufferForwarder(bufferSize, maxConcurrentThread, forwardMode);
            // The new forwarder is stored back into the caller's reference so the next call can
            // reuse it.
            bufferForwarder.set(forwarderForAssignment);
        }
        // This checkes whether content update is needed. Only update when needed.
        if (!forwarderForAssignment.equals(bufferCallbackForwarder.getBufferForwarder())) {
            bufferCallbackForwarder.setBufferForwarder(forwarderForAssignment);
        }
    }

    /**
     * Releases and detaches the forwarder attached to the callback forwarder, if there is one.
     * Then it releases the forwarder held in the reference and clears the reference. A null
     * callback forwarder is allowed, but bufferForwarder must be non-null.
     */
    protected final void releaseBufferCallbackForwarder(BufferCallbackForwarder bufferCallbackForwarder, MutableReference<BufferForwarder> bufferForwarder) {
        CLog.v(TAG, "releaseBufferCallbackForwarder - %s, %s", bufferCallbackForwarder, bufferForwarder);

        if (bufferCallbackForwarder != null) {
            final BufferForwarder previouslyUsedForwarder = bufferCallbackForwarder.getBufferForwarder();
            if (previouslyUsedForwarder != null) {
                previouslyUsedForwarder.release();
                bufferCallbackForwarder.setBufferForwarder(null);
            }
        }
        BufferForwarder forwarderForRelease = bufferForwarder.get();
        if (forwarderForRelease != null) {
            forwarderForRelease.release();
            bufferForwarder.clear();
        }
    }
    //endregion Utils

    //region Surface

    @Override
    synchronized public Surface getMainPreviewSurface() { return mMainPreviewSurface; }
    /**
     * These accessors share this object's monitor with takePreviewSnapShot and the other
     * synchronized entry points, so a surface or size change cannot happen in the middle of a
     * snapshot.
     */
    synchronized protected void setMainPreviewSurface(Surface surface) { mMainPreviewSurface = surface; }
    synchronized protected Size getMainPreviewSurfaceSize() { return mMainPreviewSurfaceSize; }
    synchronized protected void setMainPreviewSurfaceSize(Size size) { mMainPreviewSurfaceSize = size; }

    synchronized protected Surface getFirstRecorderSurface() { return mFirstRecorderSurface; }
    synchronized protected void setFirstRecorderSurface(Surface surface) { mFirstRecorderSurface = surface; }

    synchronized protected Surface getSecondRecorderSurface() { return mSecondRecorderSurface; }
    synchronized protected void setSecondRecorderSurface(Surface surface) { mSecondRecorderSurface = surface; }

    synchronized protected Surface getPreviewExtraSurface() { return mPreviewExtraSurface; }
    synchronized protected void setPreviewExtraSurface(Surface surface) { mPreviewExtraSurface = surface; }
    //endregion Surface

    protected abstract void initializeMaker();

    /**
     * Counterpart to initializeMaker.
     */
    protected abstract void releaseMaker();

    /**
     * Called during field initialization to set TAG, before the subclass constructor runs.
     */
    protected abstract CLog.Tag getMakerTag();

    /**
     * Written as the shooting mode by buildCameraParameter and createRequestBuilder, and used by
     * usePartialCaptureResult to tell video makers apart.
     */
    protected abstract int getMakerIndex();

    /**
     * The default mode is "none". Returning "arcore" makes setSessionKeys do nothing and keeps the
     * Samsung-camera flag out of buildCameraParameter.
     */
    protected String getOperationMode() {
        return "none";
    }

}
