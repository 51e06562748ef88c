/*
 * Tracks the last values of many camera capture-result fields and calls registered listener
 * callbacks, mostly only when a value changes. Each setter wraps a listener in a CallbackForwarder
 * bound to the caller's Handler, or to an internal event handler, and clears the matching cached
 * value. Each send method takes a CamDevice, a timestamp and a CaptureResult, reads keys through
 * SemCaptureResult, compares them with the cache, updates the cache and then calls the forwarder.
 * Every send method ignores a null CamDevice, and a few send on every qualifying frame with no
 * cache at all. Dynamic-shot values can be overridden by injected values, and they are forced to
 * zero while a low-memory state machine, advanced by updateLowMemoryCaptureState, is not IDLE.
 */
package com.samsung.android.camera.core2.maker;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface.AdaptiveLensModeInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.AdaptiveLensModeInfoCallback.AdaptiveLensModeInfo;
import com.samsung.android.camera.core2.MakerInterface.AeInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.AeInfoCallback.AeInfo;
import com.samsung.android.camera.core2.MakerInterface.AfInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.AfInfoCallback.AfInfo;
import com.samsung.android.camera.core2.MakerInterface.AgifEventCallback;
import com.samsung.android.camera.core2.MakerInterface.BeautyEventCallback;
import com.samsung.android.camera.core2.MakerInterface.BokehInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.BokehInfoCallback.BokehInfo;
import com.samsung.android.camera.core2.MakerInterface.BrightnessValueCallback;
import com.samsung.android.camera.core2.MakerInterface.BurstShotFpsCallback;
import com.samsung.android.camera.core2.MakerInterface.CameraRunningDebugInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.ColorTemperatureCallback;
import com.samsung.android.camera.core2.MakerInterface.CompositionGuideEventCallback;
import com.samsung.android.camera.core2.MakerInterface.DepthInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.DofMultiInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.DofMultiInfoCallback.DofMultiInfo;
import com.samsung.android.camera.core2.MakerInterface.DynamicShotCaptureDurationCallback;
import com.samsung.android.camera.core2.MakerInterface.DynamicShotInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.EvCompensationValueCallback;
import com.samsung.android.camera.core2.MakerInterface.EventFinderResultCallback;
import com.samsung.android.camera.core2.MakerInterface.ExposureTimeCallback;
import com.samsung.android.camera.core2.MakerInterface.FaceAlignmentEventCallback;
import com.samsung.android.camera.core2.MakerInterface.FaceDetectionInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.FaceDetectionInfoCallback.FaceDetectionInfo;
import com.samsung.android.camera.core2.MakerInterface.FaceLandmarkEventCallback;
import com.samsung.android.camera.core2.MakerInterface.FaceRecognitionEventCallback;
import com.samsung.android.camera.core2.MakerInterface.FacialAttributeEventCallback;
import com.samsung.android.camera.core2.MakerInterface.FoodEventCallback;
import com.samsung.android.camera.core2.MakerInterface.HandGestureDetectionInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.HumanTrackingEventCallback;
import com.samsung.android.camera.core2.MakerInterface.IntelligentGuideEventCallback;
import com.samsung.android.camera.core2.MakerInterface.LensDirtyDetectCallback;
import com.samsung.android.camera.core2.MakerInterface.LensInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.LensInfoCallback.LensInfo;
import com.samsung.android.camera.core2.MakerInterface.LensSuggestionCallback;
import com.samsung.android.camera.core2.MakerInterface.LightConditionCallback;
import com.samsung.android.camera.core2.MakerInterface.LiveHdrStateCallback;
import com.samsung.android.camera.core2.MakerInterface.MultiViewInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.MultiViewInfoCallback.MultiViewInfo;
import com.samsung.android.camera.core2.MakerInterface.ObjectTrackingInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.ObjectTrackingInfoCallback.ObjectTrackingInfo;
import com.samsung.android.camera.core2.MakerInterface.PalmDetectionEventCallback;
import com.samsung.android.camera.core2.MakerInterface.PanoramaEventCallback;
import com.samsung.android.camera.core2.MakerInterface.PostProcessorStatusCallback;
import com.samsung.android.camera.core2.MakerInterface.PreviewSnapShotCallback;
import com.samsung.android.camera.core2.MakerInterface.PreviewStateCallback;
import com.samsung.android.camera.core2.MakerInterface.QRCodeDetectionEventCallback;
import com.samsung.android.camera.core2.MakerInterface.RecordingMotionSpeedModeInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.RecordingMotionSpeedModeInfoCallback.RecordingMotionSpeedModeInfo;
import com.samsung.android.camera.core2.MakerInterface.STPictureCallback;
import com.samsung.android.camera.core2.MakerInterface.SceneDetectionEventCallback;
import com.samsung.android.camera.core2.MakerInterface.SceneDetectionInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.SensorSensitivityCallback;
import com.samsung.android.camera.core2.MakerInterface.SingleBokehEventCallback;
import com.samsung.android.camera.core2.MakerInterface.SlowMotionEventDetectionEventCallback;
import com.samsung.android.camera.core2.MakerInterface.SmartScanEventCallback;
import com.samsung.android.camera.core2.MakerInterface.StarEffectEventCallback;
import com.samsung.android.camera.core2.MakerInterface.StillCaptureProgressCallback;
import com.samsung.android.camera.core2.MakerInterface.SuperSlowMotionInfoCallback;
import com.samsung.android.camera.core2.MakerInterface.SuperSlowMotionInfoCallback.SuperSlowMotionInfo;
import com.samsung.android.camera.core2.MakerInterface.SwFaceDetectionEventCallback;
import com.samsung.android.camera.core2.MakerInterface.TouchAeStateCallback;
import com.samsung.android.camera.core2.MakerInterface.ZoomLockStateCallback;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.HandGestureInfo;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.MemoryUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.samsung.android.camera.core2.util.TimeChecker;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * This class contains callback related data and method
 */
class MakerCallbackManager {
    /**
     * Length of the low-memory window, 5 * 1000 = 5000 ms, given to the TimeChecker in the
     * constructor. updateLowMemoryCaptureState checks that timer before letting STARTED or
     * TIME_WAIT fall back to IDLE.
     */
    private static final int FORCE_LOW_MEMORY_CAPTURE_TIMEOUT_MILLIS = 5 * 1000;
    /**
     * Log tag supplied by the owner and used on every log line written by this manager.
     */
    private final CLog.Tag TAG;
    /**
     * Fallback delivery handler. Every setter uses it when it receives a null Handler. The
     * constructor builds it on the resolved looper rather than keeping the caller's Handler
     * object.
     */
    private final Handler mEventHandler;
    /**
     * Used only as the argument to MemoryUtils.isAvailableMemoryEnough when deciding whether to
     * enter the low-memory capture state.
     */
    protected final ActivityManager mActivityManager;

    private AdaptiveLensModeInfoCallback mAdaptiveLensModeInfoCallback;
    /**
     * Last adaptive-lens condition, state and mode that were delivered. It is compared field by
     * field on every result and reset whenever the callback is replaced.
     */
    private final AdaptiveLensModeInfo mAdaptiveLensModeInfo = new AdaptiveLensModeInfo();
    private AeInfoCallback mAeInfoCallback;
    /**
     * Mutable cache of the last delivered AE mode, state, regions and extra mode. Listeners get a
     * separate AeInfo built from the same values, never this object.
     */
    private final AeInfo mAeInfo = new AeInfo();
    private AfInfoCallback mAfInfoCallback;
    /**
     * Mutable cache of the last delivered AF mode, state, trigger and regions. It is compared with
     * Objects.equals and deepEquals in sendAfInfoCallback.
     */
    private final AfInfo mAfInfo = new AfInfo();
    private AgifEventCallback mAgifEventCallback;
    private BeautyEventCallback mBeautyEventCallback;
    private BokehInfoCallback mBokehInfoCallback;
    /**
     * Cache of the last bokeh state, focused rects and crop region. Only the state and the rects
     * take part in change detection.
     */
    private final BokehInfo mBokehInfo = new BokehInfo();
    private BrightnessValueCallback mBrightnessValueCallback;
    /**
     * Null until a result carries a brightness value. Unlike the other caches it is updated even
     * when no callback is set, because getBrightnessValue reads it.
     */
    private Integer mBrightnessValue;
    private BurstShotFpsCallback mBurstShotFpsCallback;
    private Integer mBurstShotFps;
    private CameraRunningDebugInfoCallback mCameraRunningDebugInfoCallback;
    /**
     * The last debug-info byte array, held by reference and compared by content with
     * Arrays.equals.
     */
    private byte[] mCameraRunningDebugInfo;
    private ColorTemperatureCallback mColorTemperatureCallback;
    private Integer mColorTemperature;
    private CompositionGuideEventCallback mCompositionGuideEventCallback;
    private DepthInfoCallback mDepthInfoCallback;
    /**
     * First element of the last depth array, or null when the array was absent or empty.
     */
    private Integer mCenterDepth;
    private DofMultiInfoCallback mDofMultiInfoCallback;
    private DynamicShotCaptureDurationCallback mDynamicShotCaptureDurationCallback;
    /**
     * Integer.MIN_VALUE marks that no capture duration has been delivered since construction or
     * since the last setDynamicShotCaptureDurationCallback. The low-memory TIME_WAIT branch
     * depends on this marker.
     */
    private Integer mDsCaptureDuration = Integer.MIN_VALUE;
    private DynamicShotInfoCallback mDynamicShotInfoCallback;
    /**
     * Cache of the last delivered processing mode, condition, extra info and device info. Its
     * getters are compared against fresh values, and against MIN_VALUE markers while in TIME_WAIT.
     */
    private final DynamicShotInfo mDynamicShotInfo = new DynamicShotInfo();
    private EvCompensationValueCallback mEvCompensationValueCallback;
    private Integer mEvCompensationValue;
    private EventFinderResultCallback mEventFinderResultCallback;
    private ExposureTimeCallback mExposureTimeCallback;
    private Long mExposureTime;
    private FaceAlignmentEventCallback mFaceAlignmentEventCallback;
    private FaceDetectionInfoCallback mFaceDetectionInfoCallback;
    private FaceLandmarkEventCallback mFaceLandmarkEventCallback;
    private FaceRecognitionEventCallback mFaceRecognitionEventCallback;
    private FacialAttributeEventCallback mFacialAttributeEventCallback;
    private FoodEventCallback mFoodEventCallback;
    private HandGestureDetectionInfoCallback mHandGestureDetectionInfoCallback;
    private HumanTrackingEventCallback mHumanTrackingEventCallback;
    private IntelligentGuideEventCallback mIntelligentGuideEventCallback;
    private LensDirtyDetectCallback mLensDirtyDetectCallback;
    /**
     * Boxed Boolean so that null, meaning no value seen yet, is distinct from false.
     */
    private Boolean mLensDirtyDetect;
    private LensInfoCallback mLensInfoCallback;
    private final LensInfoCallback.LensInfo mLensInfo = new LensInfoCallback.LensInfo();
    private LensSuggestionCallback mLensSuggestionCallback;
    private Integer mLensSuggestion;
    private LightConditionCallback mLightConditionCallback;
    private Integer mLightCondition;
    private LiveHdrStateCallback mLiveHdrStateCallback;
    private Integer mLiveHdrState;
    private MultiViewInfoCallback mMultiViewInfoCallback;
    /**
     * The last multi-view crop ROI array, compared element by element with Arrays.equals.
     */
    private MeteringRectangle[] mMultiViewCropRoiRects;
    private ObjectTrackingInfoCallback mObjectTrackingInfoCallback;
    private PalmDetectionEventCallback mPalmDetectionEventCallback;
    private PanoramaEventCallback mPanoramaEventCallback;
    private PostProcessorStatusCallback mPostProcessorStatusCallback;
    private PreviewSnapShotCallback mPreviewSnapShotCallback;
    private PreviewStateCallback mPreviewStateCallback;
    private QRCodeDetectionEventCallback mQRCodeDetectionEventCallback;
    private RecordingMotionSpeedModeInfoCallback mRecordingMotionSpeedModeInfoCallback;
    private final RecordingMotionSpeedModeInfo mRecordingMotionSpeedModeInfo = new RecordingMotionSpeedModeInfo();
    private SceneDetectionEventCallback mSceneDetectionEventCallback;
    private SceneDetectionInfoCallback mSceneDetectionInfoCallback;
    /**
     * The last scene-detection array. Its second element is also passed separately to the
     * listener.
     */
    private long[] mSceneDetectionInfo;
    private SensorSensitivityCallback mSensorSensitivityCallback;
    private Integer mSensorSensitivity;
    private SingleBokehEventCallback mSingleBokehEventCallback;
    private StillCaptureProgressCallback mStillCaptureProgressCallback;
    /**
     * Last still-capture progress, including null. A null value is stored but never delivered.
     */
    private Integer mStillCaptureProgress;
    private SuperSlowMotionInfoCallback mSuperSlowMotionInfoCallback;
    private final SuperSlowMotionInfo mSuperSlowMotionInfo = new SuperSlowMotionInfo();
    private SlowMotionEventDetectionEventCallback mSlowMotionEventDetectionEventCallback;
    private SmartScanEventCallback mSmartScanEventCallback;
    private SwFaceDetectionEventCallback mSwFaceDetectionEventCallback;
    private TouchAeStateCallback mTouchAeStateCallback;
    private Integer mTouchAeState;
    private ZoomLockStateCallback mZoomLockStateCallback;
    private Integer mZoomLockState;
    private StarEffectEventCallback mStarEffectEventCallback;
    private STPictureCallback mSTPictureCallback;
    /**
     * Set after a non-empty face list is delivered and cleared after one empty list is delivered,
     * so one empty notice follows each run of detections.
     */
    private boolean mNeedNullFaceCb;
    /**
     * Hand-gesture counterpart of mNeedNullFaceCb: armed by a non-empty result and disarmed after
     * one empty result is sent.
     */
    private boolean mNeedHgNotDetectedCb;

    /**
     * Raw dynamic-shot condition seen the last time low-memory forcing ran. It is used only to
     * decide whether the forcing warning is logged again.
     */
    private int mOldDsCondition = Integer.MIN_VALUE;
    /**
     * Timer for the low-memory window. checkTime is called when low memory is found, and isElapsed
     * is polled while the state is not IDLE.
     */
    private final TimeChecker mForceLowMemoryCaptureTimeChecker;
    /**
     * Current low-memory state. Both dynamic-shot send methods force values whenever it is not
     * IDLE, and the shooting mode and condition qualify.
     */
    private ForceLowMemoryCaptureState mForceLowMemoryCaptureState = ForceLowMemoryCaptureState.IDLE;

    /**
     * Default for both injection fields. Any negative value disables injection, because the send
     * path only applies injected values that are >= 0.
     */
    public static final int DEFAULT_INJECTED_DS_VALUE = -10;
    /**
     * Replaces the hardware dynamic-shot condition when >= 0. It is applied after low-memory
     * forcing, so it wins over a forced 0.
     */
    private int mInjectedDsCondition = DEFAULT_INJECTED_DS_VALUE;
    /**
     * ORed into the dynamic-shot extra info when >= 0, after the low 16 bits may have been cleared
     * by low-memory forcing.
     */
    private int mInjectedDsExtraInfo = DEFAULT_INJECTED_DS_VALUE;

    /**
     * Constructs MakerCallbackManager
     */
    MakerCallbackManager(CLog.Tag tag, Context context, Handler handler) {
        Looper looper;
        // Looper resolution order: the given handler's looper, else the calling thread's looper,
        // else the main looper.
        if (handler == null) {
            // The assignment inside the condition stores the current thread's looper and tests it
            // at the same time; it is null on a thread that never prepared a looper.
            if ((looper = Looper.myLooper()) == null) {
                // Falls back to the main looper. The exception is thrown only when neither a
                // current nor a main looper exists.
                if ((looper = Looper.getMainLooper()) == null) {
                    throw new IllegalArgumentException(
                            "No handler given, and current thread has no looper!");
                }
            }
        } else {
            // Only the looper is taken from the caller's handler. A new Handler is built on it
            // below, so callbacks queued here do not share that handler's instance.
            looper = handler.getLooper();
        }
        TAG = tag;
        // Every forwarder created with a null Handler argument posts through this handler, so it
        // must exist before any setter runs.
        mEventHandler = new Handler(looper);
        // The Context is used only to obtain the ActivityManager that the memory check needs; it
        // is not kept.
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The 5000 ms window in milliseconds; updateLowMemoryCaptureState polls it through
        // isElapsed.
        mForceLowMemoryCaptureTimeChecker = new TimeChecker(FORCE_LOW_MEMORY_CAPTURE_TIMEOUT_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Sets injected DSC
     */
    void setInjectedDSC(int condition, int extra) {
        // A value >= 0 turns injection on and a negative value turns it off. For example
        // setInjectedDSC(5, -10) makes every later dynamic-shot info report condition 5 and leaves
        // the extra info as computed. setInjectedDSC(-10, 0x10) ORs 0x10 into the extra info and
        // keeps the hardware condition.
        mInjectedDsCondition = condition;
        // Read once per call in sendDynamicShotInfoCallback through a local copy, so one frame
        // uses one consistent value.
        mInjectedDsExtraInfo = extra;
    }

    /**
     * Gets the event handler
     */
    Handler getEventHandler() {
        // This is the same handler that setters fall back to, so code posting here runs in order
        // with callbacks that have no explicit handler.
        return mEventHandler;
    }

    /**
     * Sets the adaptive lens mode info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setAdaptiveLensModeInfoCallback(AdaptiveLensModeInfoCallback callback, Handler handler) {
        CLog.i(TAG, "setAdaptiveLensModeInfoCallback - " + callback);
        // Reset happens before the new forwarder is stored. The first result after registration is
        // then compared against the reset state, not against values seen while the previous
        // listener was registered, so the new listener is not left waiting for a change.
        mAdaptiveLensModeInfo.reset();
        // The stored field holds the forwarder returned by newInstance, not the caller's listener.
        // Optional.ofNullable(handler).orElse(mEventHandler) selects mEventHandler when handler is
        // null. Every setter below uses this same pattern.
        mAdaptiveLensModeInfoCallback = CallbackForwarder.AdaptiveLensModeInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the AE callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setAeInfoCallback(AeInfoCallback callback, Handler handler) {
        CLog.i(TAG, "setAeInfoCallback - " + callback);
        // Same reset-then-wrap order as the adaptive-lens setter. After the reset, the next result
        // whose AE mode, state, regions or extra mode differ from the reset state fires
        // onAeInfoChanged.
        mAeInfo.reset();
        mAeInfoCallback = CallbackForwarder.AeInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the AF callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setAfInfoCallback(AfInfoCallback callback, Handler handler) {
        CLog.i(TAG, "setAfInfoCallback - " + callback);
        // Resetting the AF cache lets the next result with any differing AF mode, state, trigger
        // or regions reach the newly set listener.
        mAfInfo.reset();
        mAfInfoCallback = CallbackForwarder.AfInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Agif event callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setAgifEventCallback(AgifEventCallback callback, Handler handler) {
        CLog.v(TAG, "setAgifEventCallback - " + callback);
        // No cache is cleared here; this callback is not fed from capture results in this class
        // and is only stored and returned by getAgifEventCallback.
        mAgifEventCallback = CallbackForwarder.AgifEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the Agif event callback
     * @return the callback
     */
    AgifEventCallback getAgifEventCallback() {
        return mAgifEventCallback;
    }

    /**
     * Sets the Beauty event callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setBeautyEventCallback(BeautyEventCallback callback, Handler handler) {
        CLog.v(TAG, "setBeautyEventCallback - " + callback);
        // Stored only for getBeautyEventCallback; nothing in this class invokes it.
        mBeautyEventCallback = CallbackForwarder.BeautyEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Gets the Beauty event callback
     *
     * @return the callback
     */
    BeautyEventCallback getBeautyEventCallback() {
        return mBeautyEventCallback;
    }

    /**
     * Sets the Bokeh info callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    public void setBokehInfoCallback(BokehInfoCallback callback, Handler handler) {
        CLog.i(TAG, "setBokehInfoCallback - " + callback);
        // Resets the bokeh cache, so the next state or focused-rect comparison starts over for the
        // new listener.
        mBokehInfo.reset();
        mBokehInfoCallback = CallbackForwarder.BokehInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Brightness value callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setBrightnessValueCallback(BrightnessValueCallback callback, Handler handler) {
        CLog.v(TAG, "setBrightnessValueCallback - " + callback);
        // Clearing to null also makes getBrightnessValue return 0 until the next result that
        // carries a brightness value.
        mBrightnessValue = null;
        mBrightnessValueCallback = CallbackForwarder.BrightnessValueCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the BurstShot FPS callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setBurstShotFpsCallback(BurstShotFpsCallback callback, Handler handler) {
        CLog.v(TAG, "setBurstShotFpsCallback - " + callback);
        // With the cache null, the first result carrying any FPS value fires. A result whose FPS
        // is null does not fire, because Objects.equals(null, null) is true.
        mBurstShotFps = null;
        mBurstShotFpsCallback = CallbackForwarder.BurstShotFpsCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Camera debug info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setCameraRunningDebugInfoCallback(CameraRunningDebugInfoCallback callback, Handler handler) {
        CLog.v(TAG, "setCameraRunningDebugInfoCallback - " + callback);
        // Clears the cached array, so the next non-null debug info array fires, whatever its
        // content.
        mCameraRunningDebugInfo = null;
        mCameraRunningDebugInfoCallback = CallbackForwarder.CameraRunningDebugInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Color temperature callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setColorTemperatureCallback(ColorTemperatureCallback callback, Handler handler) {
        CLog.v(TAG, "setColorTemperatureCallback - " + callback);
        // Cache cleared so the next non-null colour temperature is delivered to the new listener.
        mColorTemperature = null;
        mColorTemperatureCallback = CallbackForwarder.ColorTemperatureCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Composition guide event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setCompositionGuideEventCallback(CompositionGuideEventCallback callback,
                                          Handler handler) {
        CLog.v(TAG, "setCompositionGuideEventCallback - " + callback);
        // Stored for getCompositionGuideEventCallback; no send method here reads it.
        mCompositionGuideEventCallback = CallbackForwarder.CompositionGuideCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Gets the Composition guide event callback
     *
     * @return the callback
     */
    CompositionGuideEventCallback getCompositionGuideEventCallback() {
        return mCompositionGuideEventCallback;
    }

    /**
     * Sets the Depth info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setDepthInfoCallback(DepthInfoCallback callback, Handler handler) {
        CLog.v(TAG, "setDepthInfoCallback - " + callback);
        // The next depth array with at least one element fires, because its first element differs
        // from null.
        mCenterDepth = null;
        mDepthInfoCallback = CallbackForwarder.DepthInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the MultiDof info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setDofMultiInfoCallback(DofMultiInfoCallback callback, Handler handler) {
        CLog.v(TAG, "setDofMultiInfoCallback - " + callback);
        // Nothing is cached for this callback; sendDofMultiInfoCallback fires on every qualifying
        // frame.
        mDofMultiInfoCallback = CallbackForwarder.DofMultiInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Dynamic shot capture duration callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setDynamicShotCaptureDurationCallback(DynamicShotCaptureDurationCallback callback,
                                               Handler handler) {
        CLog.v(TAG, "setDynamicShotCaptureDurationCallback - " + callback);
        // Restores the Integer.MIN_VALUE marker. That marker lets a new listener receive one
        // forced 0 even while in TIME_WAIT, and makes any real duration, 0 included, count as a
        // change.
        mDsCaptureDuration = Integer.MIN_VALUE;
        mDynamicShotCaptureDurationCallback = CallbackForwarder.DynamicShotCaptureDurationCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Dynamic shot info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setDynamicShotInfoCallback(DynamicShotInfoCallback callback, Handler handler) {
        CLog.i(TAG, "setDynamicShotInfoCallback - " + callback);
        // Resets the dynamic-shot cache. The TIME_WAIT branch in sendDynamicShotInfoCallback
        // checks the condition, extra info and device info against MIN_VALUE markers to decide
        // whether to block.
        mDynamicShotInfo.reset();
        mDynamicShotInfoCallback = CallbackForwarder.DynamicShotInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the EV Compensation value callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setEvCompensationValueCallback(EvCompensationValueCallback callback,
                                        Handler handler) {
        CLog.v(TAG, "setEvCompensationValueCallback - " + callback);
        // Clears the EV cache so the next non-null value is delivered.
        mEvCompensationValue = null;
        mEvCompensationValueCallback = CallbackForwarder.EvCompensationValueCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets EventFinder event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setEventFinderResultCallback(EventFinderResultCallback callback, Handler handler) {
        CLog.v(TAG, "setEventFinderResultCallback - " + callback);
        // No cache; sendEventFinderResultCallback delivers every frame whose result bytes are
        // present.
        mEventFinderResultCallback = CallbackForwarder.EventFinderResultCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the exposure time callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setExposureTimeCallback(ExposureTimeCallback callback, Handler handler) {
        CLog.v(TAG, "setExposureTimeCallback - " + callback);
        // The next non-null exposure time is delivered, since the cache is now null.
        mExposureTime = null;
        mExposureTimeCallback = CallbackForwarder.ExposureTimeCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the face alignment event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setFaceAlignmentEventCallback(FaceAlignmentEventCallback callback, Handler handler) {
        CLog.v(TAG, "setFaceAlignmentEventCallback - " + callback);
        // Stored for getFaceAlignmentEventCallback only.
        mFaceAlignmentEventCallback = CallbackForwarder.FaceAlignmentEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the face alignment event callback
     * @return the callback
     */
    FaceAlignmentEventCallback getFaceAlignmentEventCallback() {
        return mFaceAlignmentEventCallback;
    }

    /**
     * Sets the face landmark event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setFaceLandmarkEventCallback(FaceLandmarkEventCallback callback, Handler handler) {
        CLog.v(TAG, "setFaceLandmarkEventCallback - " + callback);
        // Stored for getFaceLandmarkEventCallback only.
        mFaceLandmarkEventCallback = CallbackForwarder.FaceLandmarkEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Gets the face landmark event callback
     * @return the callback
     */
    FaceLandmarkEventCallback getFaceLandmarkEventCallback() {
        return mFaceLandmarkEventCallback;
    }

    /**
     * Sets the face recognition event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setFaceRecognitionEventCallback(FaceRecognitionEventCallback callback, Handler handler) {
        CLog.v(TAG, "FaceRecognitionEventCallback - " + callback);
        // Stored for getFaceRecognitionEventCallback only. Its log text omits the "set" prefix
        // used by the other setters.
        mFaceRecognitionEventCallback = CallbackForwarder.FaceRecognitionEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the face recognition event callback
     * @return the callback
     */
    FaceRecognitionEventCallback getFaceRecognitionEventCallback() {
        return mFaceRecognitionEventCallback;
    }

    /**
     * Sets the human tracking event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setHumanTrackingEventCallback(HumanTrackingEventCallback callback, Handler handler) {
        CLog.v(TAG, "setHumanTrackingEventCallback - " + callback);
        // Stored for getHumanTrackingEventCallback only.
        mHumanTrackingEventCallback = CallbackForwarder.HumanTrackingEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the human tracking event callback
     *
     * @return the callback
     */
    HumanTrackingEventCallback getHumanTrackingEventCallback() {
        return mHumanTrackingEventCallback;
    }

    /**
     * Sets the face detection info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setFaceDetectionInfoCallback(FaceDetectionInfoCallback callback, Handler handler) {
        CLog.v(TAG, "setFaceDetectionInfoCallback - " + callback);
        // mNeedNullFaceCb is not cleared here, so a new listener may receive one empty-face notice
        // if the previous listener last saw faces.
        mFaceDetectionInfoCallback = CallbackForwarder.FaceDetectionInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the facial attribute event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setFacialAttributeEventCallback(FacialAttributeEventCallback callback, Handler handler) {
        CLog.v(TAG, "setFacialAttributeEventCallback - " + callback);
        // Stored for getFacialAttributeEventCallback only.
        mFacialAttributeEventCallback = CallbackForwarder.FacialAttributeEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the facial attribute event callback
     * @return the callback
     */
    FacialAttributeEventCallback getFacialAttributeEventCallback() {
        return mFacialAttributeEventCallback;
    }

    /**
     * Sets the food event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setFoodEventCallback(FoodEventCallback callback, Handler handler) {
        CLog.v(TAG, "setFoodEventCallback - " + callback);
        // Stored for getFoodEventCallback only.
        mFoodEventCallback = CallbackForwarder.FoodEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the food event callback
     * @return the callback
     */
    FoodEventCallback getFoodEventCallback() {
        return mFoodEventCallback;
    }

    /**
     * Sets the hand gesture detection info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setHandGestureDetectionInfoCallback(HandGestureDetectionInfoCallback callback,
                                             Handler handler) {
        CLog.v(TAG, "setHandGestureDetectionInfoCallback - " + callback);
        // Like the face setter, this leaves mNeedHgNotDetectedCb as it is, so an armed
        // empty-result notice carries over to the new listener.
        mHandGestureDetectionInfoCallback = CallbackForwarder.HandGestureDetectionInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the intelligent guide event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setIntelligentGuideEventCallback(IntelligentGuideEventCallback callback,
                                          Handler handler) {
        CLog.v(TAG, "setIntelligentGuideEventCallback - " + callback);
        // Stored for getIntelligentGuideEventCallback only.
        mIntelligentGuideEventCallback = CallbackForwarder.IntelligentGuideEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the intelligent guide event callback
     *
     * @return the callback
     */
    IntelligentGuideEventCallback getIntelligentGuideEventCallback() {
        return mIntelligentGuideEventCallback;
    }

    /**
     * Sets the lens dirty detect callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setLensDirtyDetectCallback(LensDirtyDetectCallback callback, Handler handler) {
        CLog.v(TAG, "setLensDirtyDetectCallback - " + callback);
        // Back to null, meaning no value seen, so either true or false in the next result fires.
        mLensDirtyDetect = null;
        mLensDirtyDetectCallback = CallbackForwarder.LensDirtyDetectCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the LENS info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setLensInfoCallback(LensInfoCallback callback, Handler handler) {
        CLog.i(TAG, "setLensInfoCallback - " + callback);
        // Resets the cached aperture, position, focus distance and state for the new listener.
        mLensInfo.reset();
        mLensInfoCallback = CallbackForwarder.LensInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the lens suggestion callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setLensSuggestionCallback(LensSuggestionCallback callback, Handler handler) {
        CLog.v(TAG, "setLensSuggestionCallback - " + callback);
        // Cache cleared so the next non-null suggestion fires.
        mLensSuggestion = null;
        mLensSuggestionCallback = CallbackForwarder.LensSuggestionCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Light condition callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setLightConditionCallback(LightConditionCallback callback, Handler handler) {
        CLog.v(TAG, "setLightConditionCallback - " + callback);
        // Cache cleared so the next non-null light condition fires.
        mLightCondition = null;
        mLightConditionCallback = CallbackForwarder.LightConditionCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Live HDR state callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setLiveHdrStateCallback(LiveHdrStateCallback callback, Handler handler) {
        CLog.v(TAG, "setLiveHdrStateCallback - " + callback);
        // Cache cleared so the next non-null live HDR state fires.
        mLiveHdrState = null;
        mLiveHdrStateCallback = CallbackForwarder.LiveHdrStateCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Multi-view info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setMultiViewInfoCallback(MultiViewInfoCallback callback, Handler handler) {
        CLog.v(TAG, "setMultiViewInfoCallback - " + callback);
        // The next non-null crop ROI array differs from null under Arrays.equals and fires.
        mMultiViewCropRoiRects = null;
        mMultiViewInfoCallback = CallbackForwarder.MultiViewInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the object tracking info callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setObjectTrackingInfoCallback(ObjectTrackingInfoCallback callback, Handler handler) {
        CLog.v(TAG, "setObjectTrackingInfoCallback - " + callback);
        // No cache; sendObjectTrackingInfoCallback fires on every frame in an object-tracking AF
        // mode.
        mObjectTrackingInfoCallback = CallbackForwarder.ObjectTrackingInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the palm detection event callback
     *
     * @param callback defines the callback on palm detection
     * @param handler  handler
     */
    void setPalmDetectionEventCallback(PalmDetectionEventCallback callback,
                                       Handler handler) {
        CLog.v(TAG, "setPalmDetectionEventCallback - " + callback);
        // Stored for getPalmDetectionEventCallback only.
        mPalmDetectionEventCallback = CallbackForwarder.PalmDetectionEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the palm detection event callback
     *
     * @return the callback
     */
    PalmDetectionEventCallback getPalmDetectionEventCallback() {
        return mPalmDetectionEventCallback;
    }

    /**
     * Sets the Panorama event callback
     *
     * @param callback the callback to invoke when any of the panorama event is
     *                 detected
     * @param handler  the handler for dispatching events
     */
    void setPanoramaEventCallback(PanoramaEventCallback callback, Handler handler) {
        CLog.v(TAG, "setPanoramaEventCallback - " + callback);

        // The cast treats the previously stored callback as a PanoramaCallbackForwarder. When one
        // exists, cancelForwardedCallbacksWithToken is called on it before it is replaced; on the
        // first call the field is null and nothing happens. This is the only setter that does
        // this.
        Optional.ofNullable((CallbackForwarder.PanoramaCallbackForwarder) mPanoramaEventCallback)
                .ifPresent(CallbackForwarder::cancelForwardedCallbacksWithToken);

        // Replaced only after the old forwarder has been handled, so the cancel step acts on the
        // old forwarder and never on the new one.
        mPanoramaEventCallback = CallbackForwarder.PanoramaCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the panorama event callback
     *
     * @return the callback
     */
    PanoramaEventCallback getPanoramaEventCallback() {
        return mPanoramaEventCallback;
    }

    /**
     * Sets the callback of invoked on post-processor status
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setPostProcessorStatusCallback(PostProcessorStatusCallback callback, Handler handler) {
        CLog.v(TAG, "setPostProcessorStatusCallback - " + callback);
        // Stored for getPostProcessorStatusCallback only.
        mPostProcessorStatusCallback = CallbackForwarder.PostProcessorCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Gets the callback of invoked on post-processor status
     *
     * @return callback the callback
     */
    PostProcessorStatusCallback getPostProcessorStatusCallback() {
        return mPostProcessorStatusCallback;
    }

    /**
     * Sets the Preview snap shot callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setPreviewSnapShotCallback(PreviewSnapShotCallback callback, Handler handler) {
        CLog.v(TAG, "setPreviewSnapShotCallback - " + callback);
        // Stored for getPreviewSnapShotCallback only.
        mPreviewSnapShotCallback = CallbackForwarder.PreviewSnapShotCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Gets the Preview snap shot callback
     *
     * @return the callback
     */
    PreviewSnapShotCallback getPreviewSnapShotCallback() {
        return mPreviewSnapShotCallback;
    }

    /**
     * Sets the Preview state callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setPreviewStateCallback(PreviewStateCallback callback, Handler handler) {
        CLog.v(TAG, "setPreviewStateCallback - " + callback);
        // Stored for getPreviewStateCallback only.
        mPreviewStateCallback = CallbackForwarder.PreviewStateCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Gets the Preview state callback
     *
     * @return the callback
     */
    PreviewStateCallback getPreviewStateCallback() {
        return mPreviewStateCallback;
    }

    /**
     * Sets the QR code detection event callback
     *
     * @param callback QR code detection event callback
     * @param handler  handler
     */
    void setQRCodeDetectionEventCallback(QRCodeDetectionEventCallback callback,
                                         Handler handler) {
        CLog.v(TAG, "setQRCodeDetectionEventCallback - " + callback);
        // Stored for getQRCodeDetectionEventCallback only.
        mQRCodeDetectionEventCallback = CallbackForwarder.QRCodeDetectionEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the QR code detection event callback
     *
     * @return the callback
     */
    QRCodeDetectionEventCallback getQRCodeDetectionEventCallback() {
        return mQRCodeDetectionEventCallback;
    }

    /**
     * Sets the Recording motion speed mode info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setRecordingMotionSpeedModeInfoCallback(RecordingMotionSpeedModeInfoCallback callback,
                                                 Handler handler) {
        CLog.i(TAG, "setRecordingMotionSpeedModeInfoCallback - " + callback);
        // Resets the motion-speed cache. Only results in the accepted modes are compared against
        // it afterwards.
        mRecordingMotionSpeedModeInfo.reset();
        mRecordingMotionSpeedModeInfoCallback = CallbackForwarder.RecordingMotionSpeedModeInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the scene detection event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setSceneDetectionEventCallback(SceneDetectionEventCallback callback, Handler handler) {
        CLog.v(TAG, "setSceneDetectionEventCallback - " + callback);
        // Stored for getSceneDetectionEventCallback only. The scene detection info callback below
        // is a separate listener with its own cache.
        mSceneDetectionEventCallback = CallbackForwarder.SceneDetectionEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the scene detection event callback
     * @return the callback
     */
    SceneDetectionEventCallback getSceneDetectionEventCallback() {
        return mSceneDetectionEventCallback;
    }

    /**
     * Sets the scene detection info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setSceneDetectionInfoCallback(SceneDetectionInfoCallback callback, Handler handler) {
        CLog.i(TAG, "setSceneDetectionInfoCallback - " + callback);
        // Cache cleared, so the next non-null scene array fires. A null array right after this
        // does not fire, because null equals null.
        mSceneDetectionInfo = null;
        mSceneDetectionInfoCallback = CallbackForwarder.SceneDetectionInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Single bokeh event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setSingleBokehEventCallback(SingleBokehEventCallback callback, Handler handler) {
        CLog.v(TAG, "setSingleBokehEventCallback - " + callback);
        // Stored for getSingleBokehEventCallback only.
        mSingleBokehEventCallback = CallbackForwarder.SingleBokehEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the Single bokeh event callback
     *
     * @return the callback
     */
    SingleBokehEventCallback getSingleBokehEventCallback() {
        return mSingleBokehEventCallback;
    }

    /**
     * Sets the StarEffectEventCallback event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setStarEffectEventCallback(StarEffectEventCallback callback,
                                    Handler handler) {
        CLog.v(TAG, "setStarEffectEventCallback - " + callback);
        // Stored for getStarEffectEventCallback only.
        mStarEffectEventCallback = CallbackForwarder.StarEffectEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the StarEffectEventCallback event callback
     *
     * @return the callback
     */
    StarEffectEventCallback getStarEffectEventCallback() {
        return mStarEffectEventCallback;
    }

    /**
     * Sets the Still capture progress callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setStillCaptureProgressCallback(StillCaptureProgressCallback callback, Handler handler) {
        CLog.v(TAG, "setStillCaptureProgressCallback - " + callback);
        // Cache cleared; the next non-null progress value is delivered.
        mStillCaptureProgress = null;
        mStillCaptureProgressCallback = CallbackForwarder.StillCaptureProgressCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the sensor sensitivity callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setSensorSensitivityCallback(SensorSensitivityCallback callback, Handler handler) {
        CLog.v(TAG, "setSensorSensitivityCallback - " + callback);
        // Cache cleared; the next non-null sensitivity is delivered.
        mSensorSensitivity = null;
        mSensorSensitivityCallback = CallbackForwarder.SensorSensitivityCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the slow motion event detection event callback
     *
     * @param callback the callback
     * @param handler  the handler
     */
    void setSlowMotionEventDetectionEventCallback(
            SlowMotionEventDetectionEventCallback callback, Handler handler) {
        CLog.v(TAG, "setSlowMotionEventDetectionEventCallback - " + callback);
        // Stored for getSlowMotionEventDetectionEventCallback only.
        mSlowMotionEventDetectionEventCallback = CallbackForwarder.SlowMotionEventDetectionEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Gets the slow motion event detection event callback
     *
     * @return the callback
     */
    SlowMotionEventDetectionEventCallback getSlowMotionEventDetectionEventCallback() {
        return mSlowMotionEventDetectionEventCallback;
    }

    /**
     * Sets a smart scan event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setSmartScanEventCallback(SmartScanEventCallback callback, Handler handler) {
        CLog.v(TAG, "setSmartScanEventCallback - " + callback);
        // Stored for getSmartScanEventCallback only.
        mSmartScanEventCallback = CallbackForwarder.SmartScanEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets a smart scan event callback
     *
     * @return the callback
     */
    SmartScanEventCallback getSmartScanEventCallback() {
        return mSmartScanEventCallback;
    }

    /**
     * Sets the Super slow motion info callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setSuperSlowMotionInfoCallback(SuperSlowMotionInfoCallback callback, Handler handler) {
        CLog.i(TAG, "setSuperSlowMotionInfoCallback - " + callback);
        // Resets the cached mode, state and trigger for the new listener.
        mSuperSlowMotionInfo.reset();
        mSuperSlowMotionInfoCallback = CallbackForwarder.SuperSlowMotionInfoCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Face detection event callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setSwFaceDetectionEventCallback(SwFaceDetectionEventCallback callback, Handler handler) {
        CLog.v(TAG, "setSwFaceDetectionEventCallback - " + callback);
        // Stored for getSwFaceDetectionEventCallback only.
        mSwFaceDetectionEventCallback = CallbackForwarder.SwFaceDetectionEventCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /***
     * Gets the Face detection event callback
     *
     * @return the callback
     */
    SwFaceDetectionEventCallback getSwFaceDetectionEventCallback() {
        return mSwFaceDetectionEventCallback;
    }

    /**
     * Sets the Touch AE state callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setTouchAeStateCallback(TouchAeStateCallback callback, Handler handler) {
        CLog.v(TAG, "setTouchAeStateCallback - " + callback);
        // Cache cleared; the next non-null touch AE state is delivered.
        mTouchAeState = null;
        mTouchAeStateCallback = CallbackForwarder.TouchAeStateCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the Zoom lock state callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setZoomLockStateCallback(ZoomLockStateCallback callback, Handler handler) {
        CLog.v(TAG, "setZoomLockStateCallback - " + callback);
        // Cache cleared; the next non-null zoom lock state is delivered.
        mZoomLockState = null;
        mZoomLockStateCallback = CallbackForwarder.ZoomLockStateCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Sets the ST data callback
     *
     * @param callback callback
     * @param handler  handler
     */
    void setSTPictureCallback(STPictureCallback callback, Handler handler) {
        CLog.v(TAG, "setSTPictureCallback - " + callback);
        // Stored for getSTPictureCallback only.
        mSTPictureCallback = CallbackForwarder.STPictureCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Gets the ST data callback
     *
     * @return callback
     */
    STPictureCallback getSTPictureCallback() {
        return mSTPictureCallback;
    }

    /**
     * Sends the Adaptive lens info callback
     */
    void sendAdaptiveLensInfoCallback(CamDevice camDevice, Long timeStamp,
                                      CaptureResult result) {
        // Reads the field once into a local, so the null check and the call below use the same
        // forwarder even if a setter replaces the field meanwhile. Every send method below starts
        // with the same snapshot.
        final AdaptiveLensModeInfoCallback mAdaptiveLensModeInfoCallback = this.mAdaptiveLensModeInfoCallback;
        if (mAdaptiveLensModeInfoCallback != null && camDevice != null) {
            // The three keys are read as boxed Integers. Whatever SemCaptureResult.get returns,
            // null included, is compared with Objects.equals, which treats two nulls as equal.
            Integer adaptiveLensMode = SemCaptureResult
                    .get(result, SemCaptureResult.CONTROL_ADAPTIVE_LENS_MODE);
            Integer adaptiveLensCondition = SemCaptureResult
                    .get(result, SemCaptureResult.CONTROL_ADAPTIVE_LENS_CONDITION);
            Integer adaptiveLensModeState = SemCaptureResult
                    .get(result, SemCaptureResult.CONTROL_ADAPTIVE_LENS_MODE_STATE);
            // Fires when any of the three values differs from the cache. Example: cache (condition
            // 1, state 0, mode 2) and result (1, 1, 2) differ in state and fire; a later (1, 1, 2)
            // matches and stays silent.
            if (!(Objects.equals(mAdaptiveLensModeInfo.getAdaptiveLensCondition(),
                    adaptiveLensCondition)
                    && Objects.equals(mAdaptiveLensModeInfo.getAdaptiveLensModeState(),
                            adaptiveLensModeState)
                    && Objects.equals(mAdaptiveLensModeInfo.getAdaptiveLensMode(),
                            adaptiveLensMode))) {
                // The cache is updated before the callback, so an identical next result is
                // suppressed.
                mAdaptiveLensModeInfo.setAdaptiveLensCondition(adaptiveLensCondition);
                mAdaptiveLensModeInfo.setAdaptiveLensModeState(adaptiveLensModeState);
                mAdaptiveLensModeInfo.setAdaptiveLensMode(adaptiveLensMode);

                // Passes a new info object built from the same values, so the listener never holds
                // the cache instance that later frames overwrite.
                mAdaptiveLensModeInfoCallback.onAdaptiveLensModeInfoChanged(
                        new AdaptiveLensModeInfo(adaptiveLensCondition, adaptiveLensModeState,
                                adaptiveLensMode), camDevice);
            }
        }
    }

    /**
     * Sends the AE info callback
     */
    void sendAeInfoCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final AeInfoCallback mAeInfoCallback = this.mAeInfoCallback;
        if (mAeInfoCallback != null && camDevice != null) {
            // The timeStamp argument is not used to detect changes; it is only forwarded to the
            // listener and the log.
            final Integer aeMode = SemCaptureResult.get(result, CaptureResult.CONTROL_AE_MODE);
            final Integer aeState = SemCaptureResult.get(result, CaptureResult.CONTROL_AE_STATE);
            final Integer aeExtraMode;
            final MeteringRectangle[] aeRegions = SemCaptureResult.get(result, CaptureResult.CONTROL_AE_REGIONS);

            // The extra mode is read only when the capability reports AE priority support.
            // Otherwise it stays null, compares equal to a null cache, and never triggers a
            // change.
            if (camDevice.getCamCapability()
                    .getSamsungFeatureAePriorityModeAvailable()) {
                aeExtraMode = SemCaptureResult.get(result, SemCaptureResult.CONTROL_AE_EXTRA_MODE);
            } else {
                aeExtraMode = null;
            }

            // deepEquals compares the regions by content. Plain equals would compare array
            // references and see a change on every frame. Example: two results each with one
            // MeteringRectangle of equal bounds and weight count as unchanged.
            if (!Objects.equals(mAeInfo.getAeMode(), aeMode)
                    || !Objects.equals(mAeInfo.getAeState(), aeState)
                    || !Objects.deepEquals(mAeInfo.getAeRegions(), aeRegions)
                    || !Objects.equals(mAeInfo.getAeExtraMode(), aeExtraMode)) {
                // All four cached fields are written together, so the cache always mirrors exactly
                // what the last listener call received.
                mAeInfo.setAeMode(aeMode);
                mAeInfo.setAeState(aeState);
                mAeInfo.setAeRegions(aeRegions);
                mAeInfo.setAeExtraMode(aeExtraMode);
                mAeInfoCallback.onAeInfoChanged(timeStamp,
                        new AeInfo(aeMode, aeState, aeRegions, aeExtraMode), camDevice);
                // Logs the cache object after the update, which holds the same values just
                // delivered.
                CLog.v(TAG, "sendAeInfoCallback - TimeStamp(%d) %s, camDevice: %s", timeStamp,
                        mAeInfo, camDevice);
            }
        }
    }

    /**
     * Sends the AF info callback
     */
    void sendAfInfoCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final AfInfoCallback mAfInfoCallback = this.mAfInfoCallback;
        if (mAfInfoCallback != null && camDevice != null) {
            // AF mode, state, trigger and regions all come from the same result, so one delivered
            // AfInfo is consistent within a frame.
            final Integer afMode = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_MODE);
            final Integer afState = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_STATE);
            final Integer afTrigger = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_TRIGGER);
            final MeteringRectangle[] afRegions = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_REGIONS);

            // Same rule as for AE: any single difference fires. Regions are compared by content
            // through deepEquals.
            if (!Objects.equals(mAfInfo.getAfMode(), afMode)
                    || !Objects.equals(mAfInfo.getAfState(), afState)
                    || !Objects.equals(mAfInfo.getAfTrigger(), afTrigger)
                    || !Objects.deepEquals(mAfInfo.getAfRegions(), afRegions)) {
                mAfInfo.setAfMode(afMode);
                mAfInfo.setAfState(afState);
                mAfInfo.setAfTrigger(afTrigger);
                mAfInfo.setAfRegions(afRegions);
                // A new AfInfo is handed over; mAfInfo stays private to the comparison.
                mAfInfoCallback.onAfInfoChanged(timeStamp,
                        new AfInfo(afMode, afState, afTrigger, afRegions), camDevice);
            }
        }
    }

    /**
     * Sends the BOKEH info callback
     */
    void sendBokehInfoCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final BokehInfoCallback mBokehInfoCallback = this.mBokehInfoCallback;
        if (mBokehInfoCallback != null && camDevice != null) {
            // Only the state and focused rects decide whether to fire; the crop region read below
            // rides along.
            final Integer bokehState = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_BOKEH_STATE);
            final MeteringRectangle[] bokehFocusedRects = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_BOKEH_FOCUSED_RECTS);

            // Prefers the vendor crop-region key and falls back to the standard CaptureResult key
            // when the vendor value is null.
            final Rect bokehCropRegion = Optional.ofNullable(SemCaptureResult.get(result,
                    SemCaptureResult.SCALER_CROP_REGION))
                    .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));

            // A change in crop region alone does not fire. The cached crop region is refreshed
            // only when the state or the rects change. Arrays.equals compares the rects element by
            // element.
            if (!Objects.equals(mBokehInfo.getBokehState(), bokehState)
                    || !Arrays.equals(mBokehInfo.getBokehFocusedRects(), bokehFocusedRects)) {
                mBokehInfo.setBokehState(bokehState);
                mBokehInfo.setBokehFocusedRects(bokehFocusedRects);
                mBokehInfo.setBokehCropRegion(bokehCropRegion);

                mBokehInfoCallback.onBokehInfoChanged(timeStamp,
                        new BokehInfo(bokehState, bokehFocusedRects, bokehCropRegion), camDevice);
            }
        }
    }

    /**
     * Sends the brightness value callback
     */
    void sendBrightnessValueCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        // There is no callback check here. The value is tracked whenever a device is present, so
        // getBrightnessValue stays current without a listener.
        if (camDevice != null) {
            final Integer brightnessValue = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_BRIGHTNESS_VALUE);

            // Example: cache null, result 5 → cache 5 and the listener, if any, gets 5. Next
            // result 5 → no change. Next result missing → cache null and the listener gets null.
            if (!Objects.equals(mBrightnessValue, brightnessValue)) {
                mBrightnessValue = brightnessValue;

                // The listener is optional here. ifPresent skips the call when no forwarder was
                // set, while the cache is already updated above.
                Optional.ofNullable(mBrightnessValueCallback).ifPresent(it -> it
                        .onBrightnessValueChanged(timeStamp, brightnessValue, camDevice));
            }
        }
    }

    /**
     * Gets the brightness value
     *
     * @return the brightness value
     */
    int getBrightnessValue() {
        // Reports 0 both before any brightness has arrived and after the setter cleared the cache,
        // so a real 0 cannot be told apart from no value.
        return Optional.ofNullable(mBrightnessValue).orElse(0);
    }

    /**
     * Sends the burst shot FPS callback
     */
    void sendBurstShotFpsCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final BurstShotFpsCallback mBurstShotFpsCallback = this.mBurstShotFpsCallback;
        if (mBurstShotFpsCallback != null && camDevice != null) {
            // One boxed Integer compared against the cache, which the setter cleared to null.
            final Integer burstShotFps = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_BURST_SHOT_FPS);

            // Fires on any change, including a change to null when the key disappears. Repeated
            // nulls stay silent.
            if (!Objects.equals(mBurstShotFps, burstShotFps)) {
                mBurstShotFps = burstShotFps;

                mBurstShotFpsCallback.onBurstShotFpsChanged(timeStamp, burstShotFps, camDevice);
                // Logged at info level on each delivered change, unlike the verbose logs of most
                // other values.
                CLog.i(TAG, "sendBurstShotFpsCallback - TimeStamp(%d) BurstShotFps(%d) " +
                                "camDevice: %s",
                        timeStamp, burstShotFps, camDevice);
            }
        }
    }

    /**
     * Sends the camera running debug info callback
     */
    void sendCameraRunningDebugInfo(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final CameraRunningDebugInfoCallback mCameraRunningDebugInfoCallback = this.mCameraRunningDebugInfoCallback;
        if (mCameraRunningDebugInfoCallback != null && camDevice != null) {
            // Arrays.equals compares the bytes by content and treats two null arrays as equal.
            final byte[] debugInfo = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_CAMERA_RUNNING_DEBUG_INFO);

            // Example: cache {1,2} and result {1,2} as a different array → no callback; result
            // {1,3} → callback and the new array becomes the cache.
            if (!Arrays.equals(mCameraRunningDebugInfo, debugInfo)) {
                mCameraRunningDebugInfo = debugInfo;

                mCameraRunningDebugInfoCallback.onCameraRunningDebugInfoChanged(timeStamp,
                        debugInfo, camDevice);
            }
        }
    }


    /**
     * Sends the color temperature callback
     */
    void sendColorTemperatureCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final ColorTemperatureCallback mColorTemperatureCallback = this.mColorTemperatureCallback;
        if (mColorTemperatureCallback != null && camDevice != null) {
            // Boxed value compared with the cache; null means the key gave no value.
            final Integer colorTemperature = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_COLOR_TEMPERATURE);

            // Any change fires, including back to null, so a listener may be handed a null
            // temperature.
            if (!Objects.equals(mColorTemperature, colorTemperature)) {
                mColorTemperature = colorTemperature;

                mColorTemperatureCallback.onColorTemperatureChanged(timeStamp,
                        colorTemperature, camDevice);
            }
        }
    }

    /**
     * Sends the DEPTH info callback
     */
    void sendDepthInfoCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final DepthInfoCallback mDepthInfoCallback = this.mDepthInfoCallback;
        if (mDepthInfoCallback != null && camDevice != null) {
            // Only the first element of the depth array is used. Example: {35, 12, 7} gives 35; a
            // null or empty array gives null.
            final int[] depth = SemCaptureResult.get(result, SemCaptureResult.DEPTH_INFO);
            final Integer centerDepth = (depth != null && depth.length > 0) ? depth[0] : null;

            // A change from 35 to null, when depth disappears, fires once with null; further
            // frames without depth stay silent.
            if (!Objects.equals(mCenterDepth, centerDepth)) {
                mCenterDepth = centerDepth;

                mDepthInfoCallback.onDepthInfoChanged(timeStamp, centerDepth, camDevice);
            }
        }
    }

    /**
     * Sends the Multi Dof info callback
     */
    void sendDofMultiInfoCallback(CamDevice camDevice, Long timeStamp,
                                  CaptureResult result) {
        final DofMultiInfoCallback mDofMultiInfoCallback = this.mDofMultiInfoCallback;
        if (mDofMultiInfoCallback != null && camDevice != null) {
            // There is no cache for this callback, so it fires on every frame that passes all
            // three checks below.
            final int[] dofMultiInfo = SemCaptureResult
                    .get(result, SemCaptureResult.CONTROL_DOF_MULTI_INFO);

            // Without multi-DOF info nothing is sent, and the AF mode is not read.
            if (dofMultiInfo != null) {
                final Integer afMode = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_MODE);
                // DofMultiInfo decides from the AF mode and the info array whether this frame
                // needs a callback.
                if (DofMultiInfo.isDofMultiInfoCallbackRequired(afMode, dofMultiInfo)) {
                    final int[] dofMultiData = SemCaptureResult.get(result,
                            SemCaptureResult.CONTROL_DOF_MULTI_DATA);
                    // The data array is also required. Info that qualifies without data is dropped
                    // silently for this frame.
                    if (dofMultiData != null) {
                        // The AF state is read from the same result and delivered with the info
                        // and data arrays.
                        mDofMultiInfoCallback.onDofMultiInfoChanged(timeStamp,
                                new DofMultiInfo(SemCaptureResult.get(result, CaptureResult.CONTROL_AF_STATE),
                                        dofMultiInfo, dofMultiData), camDevice);
                    }
                }
            }
        }
    }

    /**
     * Sends the Dynamic shot capture duration callback
     */
    void sendDynamicShotCaptureDurationCallback(CamDevice camDevice, Long timeStamp,
                                                CaptureResult result) {
        final DynamicShotCaptureDurationCallback mDynamicShotCaptureDurationCallback = this.mDynamicShotCaptureDurationCallback;
        if (mDynamicShotCaptureDurationCallback != null && camDevice != null) {
            // A missing duration is treated as 0, so an absent key and an explicit 0 look alike.
            // The variable is not final because low memory may override it.
            Integer dsCaptureDuration = Optional.ofNullable(SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_CAPTURE_DURATION)).orElse(0);

            // Condition and shooting mode also default to 0 when missing. These two values alone
            // decide whether low-memory forcing applies.
            final int dsCondition = Optional.ofNullable(SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_CONDITION)).orElse(0);
            final int shootingMode = Optional.ofNullable(SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_SHOOTING_MODE)).orElse(0);

            // Low memory: force the capture duration to 0
            if (mForceLowMemoryCaptureState != ForceLowMemoryCaptureState.IDLE
                    && isDsInfoChangeable(shootingMode, dsCondition)) {
                // In TIME_WAIT, once any duration has been delivered since registration (the
                // MIN_VALUE marker is gone), the method returns with the cache untouched. Only a
                // listener registered during TIME_WAIT still receives one forced 0.
                if (mForceLowMemoryCaptureState == ForceLowMemoryCaptureState.TIME_WAIT) {
                    if (mDsCaptureDuration != Integer.MIN_VALUE) {
                        // block callback
                        return;
                    }
                }

                // Logs only when the forced 0 differs from the cached value; the MIN_VALUE marker
                // also differs from 0 and is logged.
                if (mDsCaptureDuration != 0) {
                    CLog.w(TAG, "sendDynamicShotCaptureDurationCallback - "
                            + "Memory is not enough(%s) : duration is set to 0", mForceLowMemoryCaptureState);
                }
                // The forced value then goes through the same change check as a real one. Example:
                // cache 300 in STARTED gives one callback with 0; the next STARTED frame with 0
                // cached is silent.
                dsCaptureDuration = 0;
            }

            // Objects.equals on boxed Integers, so a cached 0 and a new 0 are equal even when they
            // are different Integer objects.
            if (!Objects.equals(mDsCaptureDuration, dsCaptureDuration)) {
                // The cache is written before the listener runs; the TIME_WAIT check above depends
                // on this once the first value has gone out.
                mDsCaptureDuration = dsCaptureDuration;

                mDynamicShotCaptureDurationCallback.onDynamicShotCaptureDurationChanged(timeStamp,
                        dsCaptureDuration, camDevice);
                CLog.i(TAG, "sendDynamicShotCaptureDurationCallback - TimeStamp(%d) "
                                + "dynamicShotCaptureDuration(%d) camDevice: %s",
                        timeStamp, dsCaptureDuration, camDevice);
            }
        }
    }

    /**
     * Sends the Dynamic shot info callback
     */
    void sendDynamicShotInfoCallback(CamDevice camDevice, Long timeStamp,
                                     CaptureResult result, int injectedDynamicShotExtraInfo) {
        final DynamicShotInfoCallback mDynamicShotInfoCallback = this.mDynamicShotInfoCallback;
        if (mDynamicShotInfoCallback != null && camDevice != null) {
            // Not final because low-memory forcing and injection may both replace it below.
            int dsCondition = Optional.ofNullable(SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_CONDITION)).orElse(0);

            // Device info is read only when the capability reports it as available; otherwise it
            // is fixed at 0L, and a missing value is also 0L.
            long dsDeviceInfo = camDevice.getCamCapability()
                    .getSamsungFeatureDynamicShotDeviceInfoAvailable() ?
                    Optional.ofNullable(SemCaptureResult.get(result,
                            SemCaptureResult.CONTROL_DYNAMIC_SHOT_DEVICE_INFO)).orElse(0L) : 0L;
            final int shootingMode = Optional.ofNullable(SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_SHOOTING_MODE)).orElse(0);

            // Low memory: force the dynamic shot info to single
            if (mForceLowMemoryCaptureState != ForceLowMemoryCaptureState.IDLE
                    && isDsInfoChangeable(shootingMode, dsCondition)) {
                // While in TIME_WAIT, a cache holding any value other than Integer.MIN_VALUE for
                // condition or extra info, or Long.MIN_VALUE for device info, stops the method
                // with no callback and no cache change.
                if (mForceLowMemoryCaptureState == ForceLowMemoryCaptureState.TIME_WAIT) {
                    if (mDynamicShotInfo.getDsCondition() != Integer.MIN_VALUE
                            || mDynamicShotInfo.getDsExtraInfo() != Integer.MIN_VALUE
                            || mDynamicShotInfo.getDsDeviceInfo() != Long.MIN_VALUE) {
                        // block callback
                        return;
                    }
                }

                // Warns when the last delivered condition was not 0 or the raw condition changed
                // since the last forced frame. Example: last forced raw 0x50 and now 0x60 logs
                // again even though 0 was already delivered.
                if (mDynamicShotInfo.getDsCondition() != 0 || mOldDsCondition != dsCondition) {
                    CLog.w(TAG, "sendDynamicShotInfoCallback - "
                            + "Memory is not enough(%s) : Change DsMode 0x%X to SINGLE",
                            mForceLowMemoryCaptureState,
                            PublicMetadata.getDsMode(Integer.valueOf(dsCondition)));
                }
                // Records the raw condition before it is zeroed, so the next forced frame can tell
                // whether the hardware condition moved.
                mOldDsCondition = dsCondition;
                // Clears the low 16 bits of the extra info and keeps the upper bits. Example:
                // 0x00120034 becomes 0x00120000.
                injectedDynamicShotExtraInfo &= ~0x0000FFFF;
                // Condition and device info drop to 0, which the change check below treats like
                // any other value.
                dsCondition = 0;
                dsDeviceInfo = 0;
            }

            // Local copy so one consistent value is used for this frame even if setInjectedDSC
            // runs meanwhile. Example: 0x10 ORed into 0x00120000 gives 0x00120010.
            final int mInjectedDsExtraInfo = this.mInjectedDsExtraInfo;
            if (mInjectedDsExtraInfo >= 0) {
                injectedDynamicShotExtraInfo |= mInjectedDsExtraInfo;
                CLog.i(TAG, "Injecting dsExtraInfo value: 0x%x ", mInjectedDsExtraInfo);
            }

            // Injection of the condition runs after low-memory forcing, so an injected condition
            // >= 0 replaces the forced 0.
            final int mInjectedDsCondition = this.mInjectedDsCondition;
            if (mInjectedDsCondition >= 0) {
                CLog.i(TAG, "Injecting dsCondition value: 0x%x ", mInjectedDsCondition);
                dsCondition = mInjectedDsCondition;
            }

            // Change in condition or extra info. Device info is compared separately below, so a
            // device-info-only change still fires but is not logged.
            boolean isDynamicShotInfoChanged =
                    mDynamicShotInfo.getDsCondition() != dsCondition ||
                            mDynamicShotInfo.getDsExtraInfo() != injectedDynamicShotExtraInfo;

            if (isDynamicShotInfoChanged || mDynamicShotInfo.getDsDeviceInfo() != dsDeviceInfo) {
                // Processing mode is derived from the final condition and extra info, after
                // forcing and injection, so it matches what the listener receives.
                final int processingMode = PublicMetadata
                        .getDsProcessingMode(dsCondition, injectedDynamicShotExtraInfo);

                // All four cached values are written before the callback; the TIME_WAIT marker
                // check reads these same values.
                mDynamicShotInfo.setProcessingMode(processingMode);
                mDynamicShotInfo.setDsCondition(dsCondition);
                mDynamicShotInfo.setDsExtraInfo(injectedDynamicShotExtraInfo);
                mDynamicShotInfo.setDsDeviceInfo(dsDeviceInfo);

                // The listener gets a new DynamicShotInfo, while mDynamicShotInfo keeps serving as
                // the comparison cache.
                mDynamicShotInfoCallback.onDynamicShotInfoChanged(timeStamp,
                        new DynamicShotInfo(processingMode, dsCondition,
                                injectedDynamicShotExtraInfo, dsDeviceInfo), camDevice);

                // Only condition or extra-info changes are logged, which keeps frames that change
                // device info alone out of the info log.
                if (isDynamicShotInfoChanged) {
                    CLog.i(TAG, "sendDynamicShotInfoCallback - TimeStamp(%d) dynamicShotInfo" +
                                    "(%s) camDevice: %s", timeStamp, mDynamicShotInfo,
                            camDevice);
                }
            }
        }
    }

    /**
     * Sends the EV Compensation value callback
     */
    void sendEvCompensationValueCallback(CamDevice camDevice, Long timeStamp,
                                         CaptureResult result) {
        final EvCompensationValueCallback mEvCompensationValueCallback = this.mEvCompensationValueCallback;
        if (mEvCompensationValueCallback != null && camDevice != null) {
            // Compared with the cache; null means no value in this result.
            final Integer evCompensationValue = SemCaptureResult
                    .get(result, SemCaptureResult.CONTROL_EV_COMPENSATION_VALUE);

            // Every change is delivered, a change to null included; identical values on later
            // frames are dropped.
            if (!Objects.equals(mEvCompensationValue, evCompensationValue)) {
                mEvCompensationValue = evCompensationValue;

                mEvCompensationValueCallback.onEvCompensationValueChanged(timeStamp,
                        evCompensationValue, camDevice);
                CLog.v(TAG, "sendEvCompensationValueCallback - TimeStamp(%d) evCompensationValue" +
                                "(%d) camDevice: %s",
                        timeStamp, evCompensationValue, camDevice);
            }
        }
    }

    /**
     * Sends the EventFinder event callback
     */
    void sendEventFinderResultCallback(CamDevice camDevice, Long timeStamp,
                                       CaptureResult result) {
        final EventFinderResultCallback mEventFinderResultCallback = this.mEventFinderResultCallback;
        if (mEventFinderResultCallback != null && camDevice != null) {
            // The mode may be null. It is passed through as is, and only the result bytes decide
            // whether to send.
            final Integer eventFinderMode = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_EVENT_FINDER_MODE);
            final byte[] eventFinderResult = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_EVENT_FINDER_RESULT);

            // No cache here: every frame that carries result bytes fires, even when they equal the
            // previous frame's bytes.
            if (eventFinderResult != null) {
                mEventFinderResultCallback.onEventFinderResult(timeStamp,
                        eventFinderMode, eventFinderResult, camDevice);
                // deepToString renders the byte array for the verbose log.
                CLog.v(TAG, "sendEventFinderResultCallback - TimeStamp(%d) eventFinderMode(%d) "
                                + "eventFinderResult(%s) camDevice: %s",
                        timeStamp, eventFinderMode, StringUtils.deepToString(eventFinderResult), camDevice);
            }
        }
    }

    /**
     * Sends the exposure time callback
     */
    void sendExposureTimeCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final ExposureTimeCallback mExposureTimeCallback = this.mExposureTimeCallback;
        if (mExposureTimeCallback != null && camDevice != null) {
            // SENSOR_EXPOSURE_TIME is the standard camera2 exposure time in nanoseconds, boxed as
            // Long.
            final Long exposureTime = SemCaptureResult.get(result, CaptureResult.SENSOR_EXPOSURE_TIME);

            // Any change fires, including to null when the key is absent; unchanged values are
            // dropped.
            if (!Objects.equals(mExposureTime, exposureTime)) {
                mExposureTime = exposureTime;

                mExposureTimeCallback.onExposureTimeChanged(timeStamp, exposureTime, camDevice);
                CLog.v(TAG, "sendExposureTimeCallback - TimeStamp(%d) ExposureTime(%d) " +
                                "camDevice: %s",
                        timeStamp, exposureTime, camDevice);
            }
        }
    }

    /**
     * Sends the Face detection info callback
     */
    void sendFaceDetectionInfoCallback(CamDevice camDevice, Long timeStamp,
                                       CaptureResult result) {
        final FaceDetectionInfoCallback mFaceDetectionInfoCallback = this.mFaceDetectionInfoCallback;
        if (mFaceDetectionInfoCallback != null && camDevice != null) {
            // A null mode or FACE_DETECT_MODE_OFF skips the whole method, and mNeedNullFaceCb
            // keeps its value across those frames.
            final Integer faceDetectMode = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACE_DETECT_MODE);

            if (faceDetectMode != null && faceDetectMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                final Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
                // Prefers the vendor crop region and falls back to the standard key when the
                // vendor value is null.
                final Rect scalerCropRegion = Optional.ofNullable(SemCaptureResult.get(result,
                        SemCaptureResult.SCALER_CROP_REGION))
                        .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));

                // Both faces and crop region are needed. When either is null an error is logged on
                // each such frame and nothing is delivered.
                if (faces != null && scalerCropRegion != null) {
                    // Non-empty face lists are sent on every frame without comparison. Example:
                    // frames with 2, 1, 0, 0 faces produce callbacks for the first three frames
                    // only.
                    if (faces.length > 0) {
                        mFaceDetectionInfoCallback.onFaceDetection(timeStamp,
                                new FaceDetectionInfo(faces, scalerCropRegion), camDevice);
                        // Arms the one-time empty notice for the next frame with no faces.
                        mNeedNullFaceCb = true;
                        CLog.v(TAG, "sendFaceDetectionInfoCallback - TimeStamp(%d) Faces " +
                                "Length(%d) camDevice: %s", timeStamp, faces.length, camDevice);
                    } else if (mNeedNullFaceCb) {
                        // Empty faces are sent only once, not on every frame while detection is on
                        mFaceDetectionInfoCallback.onFaceDetection(timeStamp,
                                new FaceDetectionInfo(faces, scalerCropRegion), camDevice);
                        // Disarmed until faces appear again, so later empty frames stay silent.
                        mNeedNullFaceCb = false;
                        CLog.v(TAG, "sendFaceDetectionInfoCallback - TimeStamp(%d) Faces " +
                                "Length(%d) camDevice: %s", timeStamp, faces.length, camDevice);
                    }
                } else {
                    CLog.e(TAG, "sendFaceDetectionInfoCallback - Faces(null)");
                }
            }
        }
    }

    /**
     * Sends the Hand gesture info callback.
     */
    void sendHandGestureDetectionInfoCallback(CamDevice camDevice, Long timeStamp,
                                              CaptureResult result) {
        final HandGestureDetectionInfoCallback mHandGestureDetectionInfoCallback = this.mHandGestureDetectionInfoCallback;
        if (mHandGestureDetectionInfoCallback != null && camDevice != null) {
            // The mode is boxed and may be null; it is passed through to the listener unchanged.
            final Integer handGestureMode = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_HAND_GESTURE_MODE);
            final int[] handGestureResult = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_HAND_GESTURE_RESULT);

            // A non-empty result fires on every frame with no comparison and arms the one-time
            // empty notice.
            if (handGestureResult != null && handGestureResult.length > 0) {
                mHandGestureDetectionInfoCallback.onHandGestureDetected(handGestureMode,
                        HandGestureInfo.unMarshal(handGestureResult), camDevice);
                // Arms the single empty-result delivery for the first frame without a gesture.
                mNeedHgNotDetectedCb = true;
            } else if (mNeedHgNotDetectedCb) {
                // An empty result is sent only once, not on every frame while detection is on
                mHandGestureDetectionInfoCallback.onHandGestureDetected(handGestureMode,
                        HandGestureInfo.unMarshal(handGestureResult), camDevice);
                // Disarmed until a non-empty result arrives again.
                mNeedHgNotDetectedCb = false;
            }
            // Logs on every frame that reaches this point, including frames where no callback was
            // made.
            CLog.v(TAG, "sendHandGestureDetectionInfoCallback - TimeStamp(%d) handGestureMode" +
                            "(%d) handGestureResult(%s) camDevice: %s",
                    timeStamp, handGestureMode,
                    Arrays.toString(handGestureResult), camDevice);
        }
    }

    /**
     * Sends the lens dirty detect callback
     */
    void sendLensDirtyDetectCallback(CamDevice camDevice, Long timeStamp,
                                     CaptureResult result) {
        final LensDirtyDetectCallback mLensDirtyDetectCallback = this.mLensDirtyDetectCallback;
        if (mLensDirtyDetectCallback != null && camDevice != null) {
            // Boxed Boolean, so true, false and null are three distinct cache states.
            final Boolean lensDirtyDetect = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_LENS_DIRTY_DETECT);

            // Example: cache null and result false → fires false; a later true → fires true; a
            // missing value → fires null.
            if (!Objects.equals(mLensDirtyDetect, lensDirtyDetect)) {
                mLensDirtyDetect = lensDirtyDetect;

                mLensDirtyDetectCallback.onLensDirtyDetectChanged(timeStamp,
                        lensDirtyDetect, camDevice);
                CLog.v(TAG, "sendLensDirtyDetectCallback - TimeStamp(%d) LensDirtyDetect(%b) " +
                                "camDevice: %s",
                        timeStamp, lensDirtyDetect, camDevice);
            }
        }
    }

    /**
     * Sends the Multi view info callback
     */
    void sendMultiViewInfoCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final MultiViewInfoCallback mMultiViewInfoCallback = this.mMultiViewInfoCallback;
        if (mMultiViewInfoCallback != null && camDevice != null) {
            // Compared element by element with Arrays.equals against the cached array.
            final MeteringRectangle[] multiViewCropRoiRects = SemCaptureResult
                    .get(result, SemCaptureResult.CONTROL_MULTIVIEW_CROP_ROI);

            // The new array reference becomes the cache, so the next comparison runs against
            // exactly what was delivered.
            if (!Arrays.equals(mMultiViewCropRoiRects, multiViewCropRoiRects)) {
                mMultiViewCropRoiRects = multiViewCropRoiRects;

                mMultiViewInfoCallback.onMultiViewInfoChanged(timeStamp,
                        new MultiViewInfo(mMultiViewCropRoiRects), camDevice);
                CLog.i(TAG, "sendMultiViewInfoCallback - TimeStamp(%d) multiViewCropRoiRects(%s) "
                                + "camDevice: %s",
                        timeStamp, Arrays.deepToString(multiViewCropRoiRects), camDevice);
            }
        }
    }

    /**
     * Sends the LENS info callback
     */
    void sendLensInfoCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final LensInfoCallback mLensInfoCallback = this.mLensInfoCallback;
        if (mLensInfoCallback != null && camDevice != null) {
            // LENS_STATE, LENS_APERTURE and LENS_FOCUS_DISTANCE are standard camera2 keys; each
            // may be null if the result lacks it.
            final Integer lensState = SemCaptureResult.get(result, CaptureResult.LENS_STATE);
            final Float lensAperture = SemCaptureResult.get(result, CaptureResult.LENS_APERTURE);
            final Float lensFocusDistance = SemCaptureResult.get(result, CaptureResult.LENS_FOCUS_DISTANCE);
            // A missing current-info array becomes an empty array, so the length check below needs
            // no null test.
            final int[] lensCurrentInfo = Optional.ofNullable(SemCaptureResult
                    .get(result, SemCaptureResult.LENS_INFO_CURRENT_INFO)).orElse(new int[0]);
            // Only the element at index 3 is used. Example: {7, 8, 9, 42} gives 42; an array of
            // length 3 or less gives null.
            final Integer lensCurrentPosition = lensCurrentInfo.length > 3 ? lensCurrentInfo[3] : null;

            // Any of the four values changing fires one callback carrying all four.
            if (!Objects.equals(mLensInfo.getLensAperture(), lensAperture)
                    || !Objects.equals(mLensInfo.getLensCurrentPosition(), lensCurrentPosition)
                    || !Objects.equals(mLensInfo.getLensFocusDistance(), lensFocusDistance)
                    || !Objects.equals(mLensInfo.getLensState(), lensState)) {
                mLensInfo.setLensAperture(lensAperture);
                mLensInfo.setLensCurrentPosition(lensCurrentPosition);
                mLensInfo.setLensFocusDistance(lensFocusDistance);
                mLensInfo.setLensState(lensState);

                // Argument order is aperture, position, focus distance, state, matching the
                // setters above.
                mLensInfoCallback.onLensInfoChanged(timeStamp,
                        new LensInfo(lensAperture, lensCurrentPosition,
                                lensFocusDistance, lensState), camDevice);
                CLog.v(TAG, "sendLensInfoCallback - TimeStamp(%d) %s camDevice: %s",
                        timeStamp, mLensInfo, camDevice);
            }
        }
    }

    /**
     * Sends the lens suggestion callback
     */
    void sendLensSuggestionCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final LensSuggestionCallback mLensSuggestionCallback = this.mLensSuggestionCallback;
        if (mLensSuggestionCallback != null && camDevice != null) {
            // The listener receives only the suggestion and the device; the timestamp is used for
            // logging alone.
            final Integer lensSuggestion = SemCaptureResult
                    .get(result, SemCaptureResult.CONTROL_LENS_SUGGESTION);

            // Any change fires, to null included; identical values are dropped.
            if (!Objects.equals(mLensSuggestion, lensSuggestion)) {
                mLensSuggestion = lensSuggestion;

                mLensSuggestionCallback.onLensSuggestionChanged(lensSuggestion, camDevice);
                CLog.i(TAG, "sendLensSuggestionCallback - TimeStamp(%d) LensSuggestion(%d) " +
                                "camDevice: %s",
                        timeStamp, lensSuggestion, camDevice);
            }
        }
    }

    /**
     * Sends the light condition callback
     */
    void sendLightConditionCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final LightConditionCallback mLightConditionCallback = this.mLightConditionCallback;
        if (mLightConditionCallback != null && camDevice != null) {
            // Boxed light condition, compared with the cache and logged in hex.
            final Integer lightCondition = SemCaptureResult
                    .get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);

            // Every change fires, including when the key disappears and the value becomes null.
            if (!Objects.equals(mLightCondition, lightCondition)) {
                mLightCondition = lightCondition;

                mLightConditionCallback.onLightConditionChanged(timeStamp, lightCondition,
                        camDevice);
                CLog.i(TAG, "sendLightConditionCallback - TimeStamp(%d) LightCondition(0x%X) " +
                                "camDevice: %s",
                        timeStamp, lightCondition, camDevice);
            }
        }
    }

    /**
     * Sends the Live HDR state callback
     */
    void sendLiveHdrStateCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final LiveHdrStateCallback mLiveHdrStateCallback = this.mLiveHdrStateCallback;
        if (mLiveHdrStateCallback != null && camDevice != null) {
            // Compared with the cache; null means the result has no live HDR state.
            final Integer liveHdrState = SemCaptureResult
                    .get(result, SemCaptureResult.CONTROL_LIVE_HDR_STATE);

            // Any change is delivered; a repeated value is not.
            if (!Objects.equals(mLiveHdrState, liveHdrState)) {
                mLiveHdrState = liveHdrState;

                mLiveHdrStateCallback.onLiveHdrStateChanged(timeStamp, liveHdrState, camDevice);
                CLog.v(TAG, "sendLiveHdrStateCallback - TimeStamp(%d) HdrState(%d) " +
                                "camDevice: %s",
                        timeStamp, liveHdrState, camDevice);
            }
        }
    }

    /**
     * Sends the object tracking info callback
     */
    void sendObjectTrackingInfoCallback(CamDevice camDevice, Long timeStamp,
                                        CaptureResult result) {
        final ObjectTrackingInfoCallback mObjectTrackingInfoCallback = this.mObjectTrackingInfoCallback;
        if (mObjectTrackingInfoCallback != null && camDevice != null) {
            // Vendor AF modes 101 and 102
            if (Objects.equals(SemCaptureResult.get(result, CaptureResult.CONTROL_AF_MODE), PublicMetadata.CONTROL_AF_MODE_OBJECT_TRACKING_PICTURE)
                    || Objects.equals(SemCaptureResult.get(result, CaptureResult.CONTROL_AF_MODE), PublicMetadata.CONTROL_AF_MODE_OBJECT_TRACKING_VIDEO)) {
                // Prefers the vendor crop region and uses the standard key when the vendor value
                // is null.
                final Rect scalerCropRegion = Optional.ofNullable(SemCaptureResult.get(result,
                        SemCaptureResult.SCALER_CROP_REGION))
                        .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));

                // No cache: every frame in either tracking AF mode fires with AF state, AF
                // regions, tracking regions, tracking state and crop region, all read from this
                // result.
                mObjectTrackingInfoCallback.onObjectTrackingInfoChanged(timeStamp,
                        new ObjectTrackingInfo(SemCaptureResult.get(result, CaptureResult.CONTROL_AF_STATE),
                                SemCaptureResult.get(result, CaptureResult.CONTROL_AF_REGIONS),
                                SemCaptureResult.get(result,
                                        SemCaptureResult.CONTROL_OBJECT_TRACKING_REGIONS),
                                SemCaptureResult.get(result,
                                        SemCaptureResult.CONTROL_OBJECT_TRACKING_STATE),
                                scalerCropRegion), camDevice);
            }
        }
    }

    /**
     * Sends the recording motion speed mod info callback
     */
    void sendRecordingMotionSpeedModeInfoCallback(CamDevice camDevice, Long timeStamp,
                                                  CaptureResult result) {
        final RecordingMotionSpeedModeInfoCallback mRecordingMotionSpeedModeInfoCallback = this.mRecordingMotionSpeedModeInfoCallback;
        if (mRecordingMotionSpeedModeInfoCallback != null && camDevice != null) {
            // The mode is read first because it gates everything else in this method.
            final Integer recordingMotionSpeedMode = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_RECORDING_MOTION_SPEED_MODE);

            // Only modes 10 and 98 are handled. Frames in other modes neither fire nor touch the
            // cache. Example: after (10, 3) the mode moves to 5 and back to 10 with suggestion 3;
            // no callback, because the cache still holds (10, 3).
            if (Objects.equals(10, recordingMotionSpeedMode)
                    || Objects.equals(98, recordingMotionSpeedMode)) {
                // The suggested mode is read only for accepted modes, since it is compared only
                // here.
                final Integer recSuggestedMotionSpeedMode = SemCaptureResult.get(result,
                        SemCaptureResult.CONTROL_RECORDING_SUGGESTED_MOTION_SPEED_MODE);

                // A change in either the current or the suggested mode fires one callback with
                // both.
                if (!Objects.equals(mRecordingMotionSpeedModeInfo.getRecordingMotionSpeedMode(),
                        recordingMotionSpeedMode)
                        || !Objects.equals(
                                mRecordingMotionSpeedModeInfo.getRecordingSuggestedMotionSpeedMode(),
                        recSuggestedMotionSpeedMode)) {
                    mRecordingMotionSpeedModeInfo
                            .setRecordingMotionSpeedMode(recordingMotionSpeedMode);
                    mRecordingMotionSpeedModeInfo
                            .setRecordingSuggestedMotionSpeedMode(recSuggestedMotionSpeedMode);

                    // The listener gets a new info object; the cache object is kept for comparison
                    // and logging.
                    mRecordingMotionSpeedModeInfoCallback.onRecordingMotionSpeedModeInfoChanged(
                            timeStamp, new RecordingMotionSpeedModeInfo(recordingMotionSpeedMode,
                                    recSuggestedMotionSpeedMode), camDevice);
                    CLog.v(TAG, "sendRecordingMotionSpeedModeInfoCallback - TimeStamp(%d) "
                                    + "%s camDevice: %s",
                            timeStamp, mRecordingMotionSpeedModeInfo, camDevice);
                }
            }
        }
    }

    /**
     * Sends the scene detection info callback
     */
    void sendSceneDetectionInfoCallback(CamDevice camDevice, Long timeStamp,
                                        CaptureResult result) {
        final SceneDetectionInfoCallback mSceneDetectionInfoCallback = this.mSceneDetectionInfoCallback;
        if (mSceneDetectionInfoCallback != null && camDevice != null) {
            // Compared by content with Arrays.equals; two null arrays count as equal.
            final long[] sceneDetectionInfo = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_SCENE_DETECTION_INFO);

            // The cache is updated before the listener runs, whichever branch is taken below.
            if (!Arrays.equals(mSceneDetectionInfo, sceneDetectionInfo)) {
                mSceneDetectionInfo = sceneDetectionInfo;
                if (sceneDetectionInfo != null) {
                    // The second element is narrowed to int and passed as a separate argument,
                    // together with the whole array.
                    mSceneDetectionInfoCallback.onSceneDetectionInfo(timeStamp,
                            (int) sceneDetectionInfo[1],
                            sceneDetectionInfo, camDevice);
                } else {
                    // When the info disappears, the listener is told once with 0 and a null array.
                    mSceneDetectionInfoCallback.onSceneDetectionInfo(timeStamp, 0,
                            null, camDevice);
                }
                CLog.i(TAG, "sendSceneDetectionInfoCallback - TimeStamp(%d) SceneDetectionInfo(%s)" +
                                " camDevice: %s",
                        timeStamp, StringUtils.deepToString(sceneDetectionInfo), camDevice);
            }
        }
    }

    /**
     * Sends the sensor sensitivity callback
     */
    void sendSensorSensitivityCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final SensorSensitivityCallback mSensorSensitivityCallback = this.mSensorSensitivityCallback;
        if (mSensorSensitivityCallback != null && camDevice != null) {
            // SENSOR_SENSITIVITY is the standard camera2 ISO value, boxed as Integer.
            final Integer sensorSensitivity = SemCaptureResult.get(result, CaptureResult.SENSOR_SENSITIVITY);

            // Any change fires, including to null; repeated values are dropped.
            if (!Objects.equals(mSensorSensitivity, sensorSensitivity)) {
                mSensorSensitivity = sensorSensitivity;

                mSensorSensitivityCallback.onSensorSensitivityChanged(timeStamp, sensorSensitivity,
                        camDevice);
                CLog.v(TAG, "sendSensorSensitivityCallback - TimeStamp(%d) SensorSensitivity(%d) " +
                                "camDevice: %s",
                        timeStamp, sensorSensitivity, camDevice);
            }
        }
    }

    /**
     * Sends the Still capture progress callback
     */
    void sendStillCaptureProgressCallback(CamDevice camDevice, Long timeStamp,
                                          CaptureResult result) {
        final StillCaptureProgressCallback mStillCaptureProgressCallback = this.mStillCaptureProgressCallback;
        if (mStillCaptureProgressCallback != null && camDevice != null) {
            // Progress is compared with the cache. The frame number is read only for the log line.
            final Integer progress = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_STILL_CAPTURE_PROGRESS);
            // getFrameNumber returns a long, boxed here to fit the log arguments.
            final Long frameNumber = result.getFrameNumber();

            // A change to null also updates the cache, so a later non-null value is seen as new.
            if (!Objects.equals(mStillCaptureProgress, progress)) {
                mStillCaptureProgress = progress;

                // Null progress is stored but not delivered; the change is still logged. Example:
                // 100 then null gives no callback for null, while 0 after that fires.
                if (mStillCaptureProgress != null) {
                    mStillCaptureProgressCallback.onStillCaptureProgressChanged(timeStamp,
                            progress, camDevice);
                }
                CLog.i(TAG, "sendStillCaptureProgressCallback - TimeStamp(%d) "
                                + "StillCaptureProgress(%d) FrameNumber(%d) camDevice: %s",
                        timeStamp, progress, frameNumber, camDevice);
            }
        }
    }

    /**
     * Sends the Super slow motion info callback
     */
    void sendSuperSlowMotionInfoCallback(CamDevice camDevice, Long timeStamp,
                                         CaptureResult result) {
        final SuperSlowMotionInfoCallback mSuperSlowMotionInfoCallback = this.mSuperSlowMotionInfoCallback;
        if (mSuperSlowMotionInfoCallback != null && camDevice != null) {
            // Mode, state and trigger are read together and cached as one SuperSlowMotionInfo.
            final Integer superSlowMotionMode = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_MODE);
            final Integer superSlowMotionState = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_STATE);
            final Integer superSlowMotionTrigger = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_TRIGGER);

            // Any one of the three differing fires a callback carrying all three.
            if (!Objects.equals(mSuperSlowMotionInfo.getSuperSlowMotionMode(),
                    superSlowMotionMode)
                    || !Objects.equals(mSuperSlowMotionInfo.getSuperSlowMotionState(),
                            superSlowMotionState)
                    || !Objects.equals(mSuperSlowMotionInfo.getSuperSlowMotionTrigger(),
                    superSlowMotionTrigger)) {
                // Cache written before the callback, so repeats on later frames are suppressed.
                mSuperSlowMotionInfo.setSuperSlowMotionMode(superSlowMotionMode);
                mSuperSlowMotionInfo.setSuperSlowMotionState(superSlowMotionState);
                mSuperSlowMotionInfo.setSuperSlowMotionTrigger(superSlowMotionTrigger);

                mSuperSlowMotionInfoCallback.onSuperSlowMotionInfoChanged(timeStamp,
                        new SuperSlowMotionInfo(superSlowMotionMode,
                                superSlowMotionState, superSlowMotionTrigger), camDevice);
                CLog.v(TAG, "sendSuperSlowMotionInfoCallback - TimeStamp(%d) "
                                + "%s camDevice: %s",
                        timeStamp, mSuperSlowMotionInfo, camDevice);
            }
        }
    }

    /**
     * Sends the Touch AE state callback
     */
    void sendTouchAeStateCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final TouchAeStateCallback mTouchAeStateCallback = this.mTouchAeStateCallback;
        if (mTouchAeStateCallback != null && camDevice != null) {
            // Compared with the cache; null means no touch AE state in this result.
            final Integer touchAeState = SemCaptureResult
                    .get(result, SemCaptureResult.CONTROL_TOUCH_AE_STATE);

            // Any change is delivered, to null included; identical values are dropped.
            if (!Objects.equals(mTouchAeState, touchAeState)) {
                mTouchAeState = touchAeState;

                mTouchAeStateCallback.onTouchAeStateChanged(timeStamp, touchAeState, camDevice);
                CLog.v(TAG, "sendTouchAeStateCallback - TimeStamp(%d) TouchAeState(%d) " +
                                "camDevice: %s",
                        timeStamp, touchAeState, camDevice);
            }
        }
    }

    /**
     * Sends the Zoom lock state callback
     */
    void sendZoomLockStateCallback(CamDevice camDevice, Long timeStamp, CaptureResult result) {
        final ZoomLockStateCallback mZoomLockStateCallback = this.mZoomLockStateCallback;
        if (mZoomLockStateCallback != null && camDevice != null) {
            // Compared with the cache; null means no zoom lock state in this result.
            final Integer zoomLockState = SemCaptureResult
                    .get(result, SemCaptureResult.CONTROL_ZOOM_LOCK_STATE);

            // Any change is delivered, to null included; identical values are dropped.
            if (!Objects.equals(mZoomLockState, zoomLockState)) {
                mZoomLockState = zoomLockState;

                mZoomLockStateCallback.onZoomLockStateChanged(timeStamp, zoomLockState, camDevice);
                CLog.v(TAG, "sendZoomLockStateCallback - TimeStamp(%d) ZoomLockState(%d) " +
                                "camDevice: %s",
                        timeStamp, zoomLockState, camDevice);
            }
        }
    }

    /**
     * Gets if the DS info is changeable or not
     *
     * @param shootingMode the shooting mode
     * @param dsCondition  the DS condition
     * @return <code>true</code> if DS info is updatable
     */
    private boolean isDsInfoChangeable(int shootingMode, int dsCondition) {
        // True only when the shooting mode equals 1 and PublicMetadata classifies the condition's
        // DS mode as super night or high resolution. Both dynamic-shot send methods require this
        // before forcing, so other modes pass hardware values through even when memory is low.
        return Objects.equals(1, shootingMode)
                && (PublicMetadata.isSuperNightDsMode(PublicMetadata.getDsMode(dsCondition))
                || PublicMetadata.isHighResolutionDsMode(PublicMetadata.getDsMode(
                dsCondition)));
    }

    /**
     * Updates the low memory capture state from the elapsed time and the available memory
     */
    void updateLowMemoryCaptureState() {
        // In TIME_WAIT the state holds until the timer reports elapsed. Then it drops to IDLE and
        // falls through to the memory check in the same call.
        if (mForceLowMemoryCaptureState == ForceLowMemoryCaptureState.TIME_WAIT) {
            // Polls the window started by the last checkTime, which is 5000 ms long as configured
            // in the constructor.
            if (mForceLowMemoryCaptureTimeChecker.isElapsed()) {
                mForceLowMemoryCaptureState = ForceLowMemoryCaptureState.IDLE;
                CLog.i(TAG, "updateLowMemoryCaptureState - " + mForceLowMemoryCaptureState);
            } else {
                // Maintain current state
                return;
            }
        } else if (mForceLowMemoryCaptureState == ForceLowMemoryCaptureState.STARTED) {
            // STARTED lasts one call: if the window has not elapsed it moves to TIME_WAIT and
            // returns, so memory is not rechecked until the window ends.
            if (mForceLowMemoryCaptureTimeChecker.isElapsed()) {
                mForceLowMemoryCaptureState = ForceLowMemoryCaptureState.IDLE;
                CLog.i(TAG, "updateLowMemoryCaptureState - " + mForceLowMemoryCaptureState);
            } else {
                mForceLowMemoryCaptureState = ForceLowMemoryCaptureState.TIME_WAIT;
                CLog.i(TAG, "updateLowMemoryCaptureState - " + mForceLowMemoryCaptureState);
                return;
            }
        }

        // Check available memory
        if (!MemoryUtils.isAvailableMemoryEnough(mActivityManager)) {
            // checkTime is called before the state changes, so the isElapsed checks above measure
            // from this point.
            mForceLowMemoryCaptureTimeChecker.checkTime();
            mForceLowMemoryCaptureState = ForceLowMemoryCaptureState.STARTED;
            CLog.i(TAG, "updateLowMemoryCaptureState - " + mForceLowMemoryCaptureState);
        }
    }

    /**
     * For handling the Low memory capture
     */
    public enum ForceLowMemoryCaptureState {
        /**
         * No forcing: dynamic-shot values pass through, subject only to injection.
         */
        IDLE,
        /**
         * Forcing active: values are forced and still delivered when they change, since the
         * early-return blocks apply only in TIME_WAIT.
         */
        STARTED,
        /**
         * Forcing active and frozen: once values have been delivered, the dynamic-shot send
         * methods return early, so nothing more is sent until the state leaves TIME_WAIT.
         */
        TIME_WAIT
    }
}
