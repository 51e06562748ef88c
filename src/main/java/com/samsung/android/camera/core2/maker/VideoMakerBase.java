/*
 * Provides the shared base for video makers. It checks a DeviceConfiguration against the device
 * capability, stores surfaces and callback image configurations, builds a SessionConfig and asks
 * the CamDevice to create a capture session, then drives the preview and record repeating
 * requests. Session state callbacks from the CamDevice run under one lock: they move the maker
 * through its CamDeviceSessionState, install the preview, picture and burst callbacks once the
 * session is configured, and release the maker on failure, close or disconnect. Each preview and
 * record capture result is cached as the latest repeating result and passed on to
 * mMakerCallbackManager. connectCamDevice must come first, and most public operations require the
 * CONNECTED state that only onConfigured sets.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamCapabilityContainer;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.ExtraBundle;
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
import com.samsung.android.camera.core2.container.PreviewCbImgSizeConfig;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.container.SurfaceData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.BlockingReference;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DebugUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.MutableReference;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.sec.android.app.TraceWrapper;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses can override the protected prepare and create steps that connectCamDevice calls in a
 * fixed order. They can also override the empty onRecordRequestApplied and onRecordRequestRemoved
 * hooks, which the record state callback invokes before notifying the client.
 */
abstract class VideoMakerBase extends MakerBase {

    /**
     * Passed as the mode argument whenever the main preview buffer forwarder is prepared, both
     * from preparePreviewBufferCallbackForwarder and from setMainPreviewCallback.
     */
    protected static final int PREVIEW_BUFFER_FORWARDER_MODE = 0;
    /**
     * Passed as the concurrency limit to prepareBufferCallbackForwarder for the main preview
     * forwarder, alongside the padded NV21 buffer size of the main preview callback.
     */
    protected static final int PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT = 2;
    /**
     * Tracks which repeating outputs are enabled. startPreviewRepeating and startRecordRepeating
     * read per-mode request counts from it after calculateRepeatingCount, and releaseMaker resets
     * it.
     */
    protected final MakerRepeatingModeManager mRepeatingModeManager = new VideoMakerRepeatingModeManager(getMakerTag());
    /**
     * Written by both the preview and the record result callbacks, so it holds the latest total
     * result from whichever repeating stream delivered last; the getter and the dump method read
     * it with getNow.
     */
    protected final BlockingReference<CaptureResult> mLatestRepeatingCaptureResult = new BlockingReference<>();
    /**
     * Slot for the main preview buffer forwarder. prepareBufferCallbackForwarder fills it with
     * buffers sized for padded NV21 at mMainPreviewCbSize, and the close and disconnect callbacks
     * release it.
     */
    protected final MutableReference<BufferForwarder> mMainPreviewBufferForwarderRef = new MutableReference<>(null);
    protected final MutableReference<BufferForwarder> mSubPreviewBufferForwarderRef = new MutableReference<>(null);
    /**
     * Released together with the main preview forwarder when the device is closed or disconnected.
     */
    protected final MutableReference<BufferForwarder> mBurstPictureBufferForwarderRef = new MutableReference<>(null);
    /**
     * Starts with a count of zero, so waitRecordSurfacePreAlloc returns at once. It blocks only
     * after setRecordSurfacePreAlloc replaces this with a one-count latch, which onSurfacePrepared
     * or a prepareSurface failure then counts down.
     */
    protected CountDownLatch mRecordSurfacePreparedLatch = new CountDownLatch(0);
    /**
     * Set through setPictureCallback as a forwarder bound to a handler; the device picture
     * callback below passes error, picture and shutter events to it.
     */
    protected MakerInterface.PictureCallback mPictureCallback;
    /**
     * Every session state handler synchronizes on this lock, so configure, failure, close,
     * disconnect, ready and surface-prepared events never run at the same time.
     */
    private final Object mSessionStateCbLock = new Object();
    /**
     * Taken from getMakerTag once, during field initialization, and used as the log tag for most
     * messages in this class.
     */
    private final CLog.Tag VIDEO_BASE_TAG = getMakerTag();
    /**
     * CamDevice.BurstPictureCallback interface for listening events of burstPicture.
     */
    protected CamDevice.BurstPictureCallback mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
        @Override
        public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability camCapability,
                                        boolean hasThumbnailImage) {
            // Only the image buffer and the device reach the client burst callback; the capability
            // and the thumbnail flag are not passed on.
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(TAG, mBurstPictureCallback,
                    pictureData, mCamDevice);

        }
        @Override
        public void onBurstRequestApplied(int sequenceId) {
            // The client hears that a burst has started when its repeating request is applied,
            // keyed by the same sequence id.
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(TAG, mBurstPictureCallback,
                sequenceId, mCamDevice);
        }
        @Override
        public void onBurstRequestRemoved(int sequenceId) {
            // Removal of the burst request is reported to the client as completion of that burst
            // sequence.
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(TAG, mBurstPictureCallback,
                sequenceId, mCamDevice);
        }
        @Override
        public void onBurstRequestError(CaptureFailure failure) {
        }
    };
    /**
     * Bridges single-picture events from the CamDevice to mPictureCallback, with VIDEO_BASE_TAG
     * for logging; sequence-completed events are not passed on.
     */
    protected CamDevice.PictureCallback mCamDevicePictureCallback = new CamDevice.PictureCallback() {
        @Override
        public void onError(CaptureFailure failure) {
            // Only the failure reason code from the CaptureFailure is handed to the client, not
            // its sequence id or frame number.
            CallbackHelper.PictureCallbackHelper.onError(VIDEO_BASE_TAG, mPictureCallback, failure.getReason(),
                                                         mCamDevice);
        }

        @Override
        public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extra, CamCapability camCapability,
                                   boolean hasThumbnailImage) {
            CallbackHelper.PictureCallbackHelper.onPictureTaken(VIDEO_BASE_TAG, mPictureCallback, pictureData, extra,
                                                                mCamDevice);
        }

        @Override
        public void onShutter(Long timeStamp) {
            CallbackHelper.PictureCallbackHelper.onShutter(VIDEO_BASE_TAG, mPictureCallback, timeStamp, mCamDevice);
        }
        @Override
        public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {

        }
    };
    /**
     * Handed to the CamDevice inside the SessionConfig built by connectCamDevice, so the device
     * drives the maker's session state through these handlers. Almost every handler first joins
     * the initialization thread that connectCamDevice started, so none of the state changes or
     * releases here run before that work has ended.
     */
    private final CamDevice.SessionStateCallback mCamDeviceSessionStateCallback =
            new CamDevice.SessionStateCallback() {
                @Override
                public void onConfigureFailed() {
                    synchronized (mSessionStateCbLock) {
                        CLog.i(VIDEO_BASE_TAG, "onConfigureFailed E - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));

                        try {
                            // Blocks until the initialization thread from connectCamDevice has
                            // finished, before the state changes and the maker is released.
                            joinInitializeMakerThread();

                            // The failed state is recorded before the maker is released and the
                            // device reference is cleared.
                            setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.CONNECT_FAILED);

                            TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
                            releaseMaker();
                            TraceWrapper.traceEnd();

                            // With the reference cleared, later preview and record request events
                            // find a null device and skip client notification.
                            mCamDevice = null;
                        } catch (IllegalStateException e) {
                            // An IllegalStateException, for example from a state check, is logged
                            // here rather than propagated to whoever invoked this callback.
                            CLog.e(VIDEO_BASE_TAG, "onConfigureFailed - " + e);
                        }

                        CLog.i(VIDEO_BASE_TAG, "onConfigureFailed X - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));
                    }
                }

                @Override
                public void onConfigured() {
                    synchronized (mSessionStateCbLock) {
                        CLog.i(VIDEO_BASE_TAG, "[CAMFWKPI] onConfigured E - sessionStateCallback(%s)",
                                Integer.toHexString(System.identityHashCode(this)));

                        try {
                            joinInitializeMakerThread();

                            // checkTransitState only verifies that moving to CONNECTED is allowed.
                            // The actual state change waits until the callbacks and the thumbnail
                            // size are in place further down.
                            getCamDeviceSessionState().checkTransitState(MakerUtils.CamDeviceSessionState.CONNECTED);

                            // Starts record surface pre-allocation as soon as the session exists.
                            // startRecordRepeating later waits on the latch that this arms.
                            setRecordSurfacePreAlloc();

                            // Binds the device's preview, sub preview, picture and burst events to
                            // this maker's callbacks for the session that has just been
                            // configured.
                            mCamDevice.setMainPreviewCallback(mCamDeviceMainPreviewCallback);
                            mCamDevice.setSubPreviewCallback(mCamDeviceSubPreviewCallback);
                            mCamDevice.setPictureCallback(mCamDevicePictureCallback);
                            mCamDevice.setBurstPictureCallback(mCamDeviceBurstPictureCallback);

                            // A thumbnail size is set only when a first compressed picture size
                            // config exists. The nearest JPEG thumbnail size with the picture's
                            // aspect ratio is written into every picture request builder of this
                            // camera id. When nothing matches, 0x0 is written, which in Camera2
                            // means no thumbnail is produced.
                            if (mFirstCompPicCbImgSizeConfig != null) {
                                final Size thumbnailSize = ImageUtils.getNearestSizeInRatio(
                                        mFirstCompPicCbImgSizeConfig.getSize(),
                                        mCamDevice.getCamCapability().getJpegAvailableThumbnailSizes());
                                CLog.i(TAG, "Jpeg thumbnail size: " + thumbnailSize);
                                SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(),
                                        CaptureRequest.JPEG_THUMBNAIL_SIZE,
                                        (thumbnailSize == null) ? new Size(0, 0) : thumbnailSize);
                            }

                            // Joins the initialization thread once more, right before the state
                            // becomes CONNECTED.
                            joinInitializeMakerThread();

                            // From this point the state reads CONNECTED, which
                            // addMainPreviewSurface, startPreviewRepeating, startRecordRepeating,
                            // setTrigger and the other checked calls require.
                            setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.CONNECTED);

                            // With dynamic shot info available, pausePPP is submitted to the pause
                            // thread pool instead of running inside this callback. A new task is
                            // submitted only when there is no earlier one or the earlier one is
                            // done, so pause requests do not queue up.
                            if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable() &&
                                            (mPausePppTaskFuture == null || mPausePppTaskFuture.isDone())) {
                                mPausePppTaskFuture = mPausePppThreadPool.submit(() -> {
                                    PictureProcessorManager.getInstance().pausePPP();
                                });
                            }
                        } catch (IllegalStateException e) {
                            CLog.e(VIDEO_BASE_TAG, "onConfigured - " + e);
                        }

                        CLog.i(VIDEO_BASE_TAG, "[CAMFWKPI] onConfigured X - sessionStateCallback(%s)",
                                Integer.toHexString(System.identityHashCode(this)));
                    }
                }

                @Override
                public void onDeviceClosed() {
                    synchronized (mSessionStateCbLock) {
                        CLog.i(VIDEO_BASE_TAG, "onDeviceClosed E - sessionStateCallback(%s)",
                                Integer.toHexString(System.identityHashCode(this)));

                        try {
                            joinInitializeMakerThread();

                            // Recorded before the release, in the same order as the disconnect
                            // path.
                            setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.DEVICE_CLOSED);

                            // Resumes picture post processing for capabilities with dynamic shot
                            // info, matching the pausePPP that onConfigured submits. Here it is
                            // called directly rather than through the pool.
                            if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                                PictureProcessorManager.getInstance().resumePPP();
                            }

                            TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
                            releaseMaker();
                            TraceWrapper.traceEnd();

                            // Frees the main preview and burst forwarders and clears their
                            // reference slots once the maker itself has been released.
                            releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);

                            releaseBufferCallbackForwarder(mBurstPictureCallback, mBurstPictureBufferForwarderRef);

                            mCamDevice = null;
                        } catch (IllegalStateException e) {
                            CLog.e(VIDEO_BASE_TAG, "onDeviceClosed - " + e);
                        }

                        CLog.i(VIDEO_BASE_TAG, "onDeviceClosed X - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));
                    }
                }

                @Override
                public void onDisconnected() {
                    synchronized (mSessionStateCbLock) {
                        CLog.i(VIDEO_BASE_TAG, "onDisconnected E - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));

                        try {
                            joinInitializeMakerThread();

                            setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.DISCONNECTED);

                            // The release steps, including clearing mCamDevice, run only when the
                            // session state reads DISCONNECTED after the set.
                            if (getCamDeviceSessionState() == MakerUtils.CamDeviceSessionState.DISCONNECTED) {
                                TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
                                releaseMaker();
                                TraceWrapper.traceEnd();

                                releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);

                                releaseBufferCallbackForwarder(mBurstPictureCallback, mBurstPictureBufferForwarderRef);

                                mCamDevice = null;
                            }
                        } catch (IllegalStateException e) {
                            CLog.e(VIDEO_BASE_TAG, "onDisconnected - " + e);
                        }

                        CLog.i(VIDEO_BASE_TAG, "onDisconnected X - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));
                    }
                }

                @Override
                public void onReady() {
                    synchronized (mSessionStateCbLock) {
                        CLog.i(VIDEO_BASE_TAG, "onReady E - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));

                        try {
                            joinInitializeMakerThread();

                            // Tells the client state callback given to connectCamDevice that the
                            // device is ready. It goes through the forwarder that was created with
                            // the handler chosen at connect time, and nothing is sent when no
                            // callback is set.
                            Optional.ofNullable(mMakerStateCallback).ifPresent(
                                callback -> callback.onCamDeviceReady(VideoMakerBase.this, mCamDevice));
                        } catch (IllegalStateException e) {
                            CLog.e(VIDEO_BASE_TAG, "onReady - " + e);
                        }

                        CLog.i(VIDEO_BASE_TAG, "onReady X - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));
                    }
                }

                @Override
                public void onSurfacePrepared(Surface surface) {
                    synchronized (mSessionStateCbLock) {
                        // Counts down only while a device is attached and its capability needs
                        // record pre-allocation. It pairs with the one-count latch from
                        // setRecordSurfacePreAlloc, so the first prepared surface releases a
                        // waiting startRecordRepeating.
                        if (mCamDevice != null &&
                                mCamDevice.getCamCapability().getSamsungFeatureNeedRecordPreAlloc()) {
                            CLog.i(VIDEO_BASE_TAG, "onSurfacePrepared(" + surface + ") - prepareSurface countDown");
                            mRecordSurfacePreparedLatch.countDown();
                        }
                    }
                }
            };
    /**
     * Handed to the device by startPreviewRepeating. For each total result it caches the result,
     * refreshes the running physical id and the DFov stream type, and sends frame information
     * through mMakerCallbackManager according to the capability flags.
     */
    private final CamDevice.PreviewStateCallback mCamDevicePreviewStateCallback = new CamDevice.PreviewStateCallback() {
        @Override
        public void onPreviewCaptureResult(TotalCaptureResult result, CamCapability camCapability) {
            // Cached first, ahead of the hook and every send, so getLatestRepeatingCaptureResult
            // already sees this frame while the callbacks below are still running.
            mLatestRepeatingCaptureResult.set(result);
            // The onPreviewResult hook gets the raw result before the running physical id and the
            // stream type fields are updated.
            onPreviewResult(result, camCapability);

            // The sensor timestamp is read once and passed with every callback below so that
            // listeners can match them to the same frame. Camera2 returns null when the result
            // lacks the key.
            Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

            // The running physical id is tracked only with a second or third picture config or
            // dynamic shot info. It is logged only on change: a switch from "2" to "3" logs once,
            // and later frames that still report "3" log nothing.
            if (camCapability.getSamsungFeatureSecondPictureConfigAvailable() ||
                    camCapability.getSamsungFeatureThirdPictureConfigAvailable() ||
                    camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                String newRunningPhysicalId =
                        SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                if (!Objects.equals(newRunningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = newRunningPhysicalId;
                    CLog.i(VIDEO_BASE_TAG, "onPreviewCaptureResult runningPhysicalId %s ", newRunningPhysicalId);
                }
            }

            // The DFov stream type is kept only when dynamic FOV is available. Objects.equals
            // compares null safely, so a key that goes missing after being present counts as a
            // change and stores null.
            if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                Integer newDFovStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);

                if (!Objects.equals(newDFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = newDFovStreamType;
                    CLog.i(VIDEO_BASE_TAG, "onPreviewCaptureResult dFovStreamType %s ", newDFovStreamType);
                }
            }

            // AE, AF, touch AE and DOF info are sent from total results only when partial results
            // are off. Otherwise onPreviewPartialCaptureResult sends them, so each frame reports
            // them from exactly one result type.
            if (!usePartialCaptureResult()) {
                mMakerCallbackManager.sendAeInfoCallback(mCamDevice, timestamp, result);
                mMakerCallbackManager.sendAfInfoCallback(mCamDevice, timestamp, result);
                mMakerCallbackManager.sendTouchAeStateCallback(mCamDevice, timestamp, result);

                if (camCapability.getSamsungControlPafAvailable()) {
                    mMakerCallbackManager.sendDofMultiInfoCallback(mCamDevice, timestamp, result);
                }
            }

            // This callback and the following unconditional ones go out for every total result,
            // whatever the capability flags say.
            mMakerCallbackManager.sendAdaptiveLensInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendDepthInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendObjectTrackingInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendExposureTimeCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendSensorSensitivityCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendLensInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendLensDirtyDetectCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendMultiViewInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendBrightnessValueCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendEvCompensationValueCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendFaceDetectionInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendRecordingMotionSpeedModeInfoCallback(mCamDevice, timestamp, result);

            if (camCapability.getSamsungControlLiveHdrAvailable()) {
                mMakerCallbackManager.sendLiveHdrStateCallback(mCamDevice, timestamp, result);
            }

            // Dynamic shot info also carries the extra data that getDsExtraInfo builds from the
            // same result.
            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                mMakerCallbackManager.sendDynamicShotInfoCallback(mCamDevice, timestamp, result,
                        getDsExtraInfo(result));
            }

            // The capture duration for dynamic shots is sent only when super night PPP or bokeh
            // night is available.
            if (camCapability.getSamsungFeatureSuperNightPPPAvailable() ||
                    camCapability.getSamsungFeatureBokehNightAvailable()) {
                mMakerCallbackManager.sendDynamicShotCaptureDurationCallback(mCamDevice, timestamp, result);
            }

            mMakerCallbackManager.sendLightConditionCallback(mCamDevice, timestamp, result);

            // checkIfBokehAvailable also accepts the single-bokeh maker index, so bokeh info can
            // flow even when no bokeh capability flag is set.
            if (checkIfBokehAvailable(camCapability)) {
                mMakerCallbackManager.sendBokehInfoCallback(mCamDevice, timestamp, result);
            }

            mMakerCallbackManager.sendColorTemperatureCallback(mCamDevice, timestamp, result);

            // Scene detection info is sent from preview results only; the record result handler
            // does not send it.
            mMakerCallbackManager.sendSceneDetectionInfoCallback(mCamDevice, timestamp, result);


            if (camCapability.getSamsungFeatureZoomLockAvailable()) {
                mMakerCallbackManager.sendZoomLockStateCallback(mCamDevice, timestamp, result);
            }

            if (camCapability.getSamsungFeatureEventFinderAvailable()) {
                mMakerCallbackManager.sendEventFinderResultCallback(mCamDevice, timestamp, result);
            }

            if (camCapability.getSamsungFeatureHandGestureAvailable()) {
                mMakerCallbackManager.sendHandGestureDetectionInfoCallback(mCamDevice, timestamp, result);
            }

            // Debug info for the running camera is sent last, for every total result.
            mMakerCallbackManager.sendCameraRunningDebugInfo(mCamDevice, timestamp, result);
        }

        @Override
        public void onPreviewPartialCaptureResult(CaptureResult partialResult, CamCapability camCapability) {
            // Partial results feed only the AE, AF, touch AE and DOF callbacks, and only when
            // partial results are on; every other callback waits for the total result.
            if (usePartialCaptureResult()) {
                Long timestamp = partialResult.get(CaptureResult.SENSOR_TIMESTAMP);

                mMakerCallbackManager.sendAeInfoCallback(mCamDevice, timestamp, partialResult);
                mMakerCallbackManager.sendAfInfoCallback(mCamDevice, timestamp, partialResult);
                mMakerCallbackManager.sendTouchAeStateCallback(mCamDevice, timestamp, partialResult);

                if (camCapability.getSamsungControlPafAvailable()) {
                    mMakerCallbackManager.sendDofMultiInfoCallback(mCamDevice, timestamp, partialResult);
                }
            }
        }

        @Override
        public void onPreviewRequestApplied(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onPreviewRequestApplied - sequenceId " + sequenceId);

            // mCamDevice is read once into a local because the close, disconnect and
            // configure-failure handlers set the field to null. The local keeps the null check and
            // the call consistent.
            CamDevice localCamDevice = mCamDevice;
            if (localCamDevice != null) {
                // The client preview state callback is optional; when none is registered, nothing
                // is sent.
                Optional.ofNullable(mMakerCallbackManager.getPreviewStateCallback())
                        .ifPresent(callback -> callback.onPreviewRequestApplied(sequenceId, localCamDevice));
            }
        }

        @Override
        public void onPreviewRequestError(CaptureFailure failure) {
            // Errors that the maker expects are not logged, but the client callback still receives
            // them.
            if (!isIntentionalRequestError()) {
                CLog.w(VIDEO_BASE_TAG, "onPreviewRequestError - sequenceId " + failure.getSequenceId());
            }

            CamDevice localCamDevice = mCamDevice;
            if (localCamDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getPreviewStateCallback())
                        .ifPresent(callback -> callback.onPreviewRequestError(failure.getSequenceId(),
                                localCamDevice));
            }
        }

        @Override
        public void onPreviewRequestRemoved(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onPreviewRequestRemoved - sequenceId " + sequenceId);

            CamDevice localCamDevice = mCamDevice;
            if (localCamDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getPreviewStateCallback()).ifPresent(
                        callback -> callback.onPreviewRequestRemoved(sequenceId, localCamDevice));
            }
        }
    };
    private MakerInterface.RecordStateCallback mRecordStateCallback;
    /**
     * Mirrors the preview state callback for the record repeating request. It adds super slow
     * motion info, and does not send scene detection info or the dynamic shot capture duration.
     * Applied and removed events go to the subclass hooks before the client RecordStateCallback.
     */
    private final CamDevice.RecordStateCallback mCamDeviceRecordStateCallback = new CamDevice.RecordStateCallback() {
        @Override
        public void onRecordCaptureResult(TotalCaptureResult result, CamCapability camCapability) {

            // Both repeating callbacks write this same cache, so after switching from preview to
            // record the latest result comes from the record stream.
            mLatestRepeatingCaptureResult.set(result);
            onRecordResult(result, camCapability);

            if (camCapability.getSamsungFeatureSecondPictureConfigAvailable() ||
                    camCapability.getSamsungFeatureThirdPictureConfigAvailable() ||
                    camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                String newRunningPhysicalId =
                        SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                if (!Objects.equals(newRunningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = newRunningPhysicalId;
                    CLog.i(VIDEO_BASE_TAG, "onRecordCaptureResult runningPhysicalId %s ", newRunningPhysicalId);
                }
            }

            if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                Integer newDFovStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);

                if (!Objects.equals(newDFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = newDFovStreamType;
                    CLog.i(VIDEO_BASE_TAG, "onRecordCaptureResult dFovStreamType %s ", newDFovStreamType);
                }
            }

            // Unlike the preview handler, the timestamp is read after the physical id and stream
            // type updates; the result is the same, since those updates do not touch the result.
            Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

            if (!usePartialCaptureResult()) {
                mMakerCallbackManager.sendAeInfoCallback(mCamDevice, timestamp, result);
                mMakerCallbackManager.sendAfInfoCallback(mCamDevice, timestamp, result);
                mMakerCallbackManager.sendTouchAeStateCallback(mCamDevice, timestamp, result);
                if (camCapability.getSamsungControlPafAvailable()) {
                    mMakerCallbackManager.sendDofMultiInfoCallback(mCamDevice, timestamp, result);
                }
            }

            mMakerCallbackManager.sendAdaptiveLensInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendDepthInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendObjectTrackingInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendExposureTimeCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendSensorSensitivityCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendLensInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendLensDirtyDetectCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendMultiViewInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendBrightnessValueCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendEvCompensationValueCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendFaceDetectionInfoCallback(mCamDevice, timestamp, result);

            mMakerCallbackManager.sendRecordingMotionSpeedModeInfoCallback(mCamDevice, timestamp, result);

            if (camCapability.getSamsungControlLiveHdrAvailable()) {
                mMakerCallbackManager.sendLiveHdrStateCallback(mCamDevice, timestamp, result);
            }

            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                mMakerCallbackManager.sendDynamicShotInfoCallback(mCamDevice, timestamp, result,
                        getDsExtraInfo(result));
            }

            mMakerCallbackManager.sendLightConditionCallback(mCamDevice, timestamp, result);

            // Super slow motion info is sent only from record results, and only when super slow
            // motion or FRC SSM is available.
            if (camCapability.getSamsungFeatureSuperSlowMotionAvailable() ||
                    camCapability.getSamsungFeatureFrcSsmAvailable()) {
                mMakerCallbackManager.sendSuperSlowMotionInfoCallback(mCamDevice, timestamp, result);
            }

            if (checkIfBokehAvailable(camCapability)) {
                mMakerCallbackManager.sendBokehInfoCallback(mCamDevice, timestamp, result);
            }

            mMakerCallbackManager.sendColorTemperatureCallback(mCamDevice, timestamp, result);

            if (camCapability.getSamsungFeatureZoomLockAvailable()) {
                mMakerCallbackManager.sendZoomLockStateCallback(mCamDevice, timestamp, result);
            }

            if (camCapability.getSamsungFeatureEventFinderAvailable()) {
                mMakerCallbackManager.sendEventFinderResultCallback(mCamDevice, timestamp, result);
            }

            if (camCapability.getSamsungFeatureHandGestureAvailable()) {
                mMakerCallbackManager.sendHandGestureDetectionInfoCallback(mCamDevice, timestamp, result);
            }

            mMakerCallbackManager.sendCameraRunningDebugInfo(mCamDevice, timestamp, result);
        }

        @Override
        public void onRecordPartialCaptureResult(CaptureResult partialResult, CamCapability camCapability) {
            if (usePartialCaptureResult()) {
                Long timestamp = partialResult.get(CaptureResult.SENSOR_TIMESTAMP);

                mMakerCallbackManager.sendAeInfoCallback(mCamDevice, timestamp, partialResult);
                mMakerCallbackManager.sendAfInfoCallback(mCamDevice, timestamp, partialResult);
                mMakerCallbackManager.sendTouchAeStateCallback(mCamDevice, timestamp, partialResult);

                if (camCapability.getSamsungControlPafAvailable()) {
                    mMakerCallbackManager.sendDofMultiInfoCallback(mCamDevice, timestamp, partialResult);
                }
            }
        }

        @Override
        public void onRecordRequestApplied(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onRecordRequestApplied - sequenceId " + sequenceId);

            // The subclass hook runs first, then the client callback through its forwarder.
            VideoMakerBase.this.onRecordRequestApplied(sequenceId);

            final CamDevice localCamDevice = mCamDevice;
            if (localCamDevice != null) {
                // The client callback comes from setRecordStateCallback; when it has not been set,
                // only the hook runs.
                Optional.ofNullable(mRecordStateCallback)
                        .ifPresent(callback -> callback.onRecordRequestApplied(sequenceId, localCamDevice));
            }
        }

        @Override
        public void onRecordRequestError(CaptureFailure failure) {
            if (!isIntentionalRequestError()) {
                CLog.w(VIDEO_BASE_TAG, "onRecordRequestError - sequenceId " + failure.getSequenceId());
            }

            final CamDevice localCamDevice = mCamDevice;
            if (localCamDevice != null) {
                Optional.ofNullable(mRecordStateCallback)
                        .ifPresent(callback -> callback.onRecordRequestError(failure.getSequenceId(), localCamDevice));
            }
        }

        @Override
        public void onRecordRequestRemoved(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onRecordRequestRemoved - sequenceId " + sequenceId);

            // As with applied events, the subclass hook runs before the client is told.
            VideoMakerBase.this.onRecordRequestRemoved(sequenceId);

            final CamDevice localCamDevice = mCamDevice;
            if (localCamDevice != null) {
                Optional.ofNullable(mRecordStateCallback)
                        .ifPresent(callback -> callback.onRecordRequestRemoved(sequenceId, localCamDevice));
            }
        }
    };
    /**
     * The context is checked only after it has reached the super constructor, because the super
     * call must come first.
     */
    protected VideoMakerBase(Handler eventHandler, Context context) {
        super(eventHandler, context);
        ConditionChecker.checkNotNull(context, "context");
    }

    /**
     * Bokeh info is wanted when any bokeh-related capability flag is set, or when this maker's
     * index is the single-bokeh index, whatever the flags say.
     */
    private boolean checkIfBokehAvailable(CamCapability camCapability) {
        return camCapability.getSamsungFeatureBokehAvailable() ||
                camCapability.getSamsungFeatureBokehSpecialEffectAvailable() ||
                Objects.equals(getMakerIndex(), MAKER_INDEX_SINGLE_BOKEH) ||
                camCapability.getSamsungFeatureVideoBokehAvailable();
    }

    /**
     * Supplies the preview surface after connecting, for a session that was created with only a
     * preview size. The surface must match the stored size exactly: a 1920x1080 surface against a
     * stored 1440x1080 size throws IllegalArgumentException before the device is touched. On
     * success the surface is stored and the preview surface repeating key is turned on, but
     * repeating is not restarted.
     */
    @Override
    public synchronized void addMainPreviewSurface(Surface mainPreviewSurface) throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "addMainPreviewSurface - %s", mainPreviewSurface);
        ConditionChecker.checkNotNull(mainPreviewSurface, "mainPreviewSurface");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        Size mainPreviewSurfaceSize;
        try {
            // An abandoned buffer queue means the surface size cannot be read, and this is
            // reported as InvalidOperationException.
            mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(mainPreviewSurface);
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail", e);
        }

        if (!Objects.equals(getMainPreviewSurfaceSize(), mainPreviewSurfaceSize)) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "mainPreviewSurfaceSize %s is not equal with previous size %s " +
                                          "getting in connectCamDevice",
                                  mainPreviewSurfaceSize, getMainPreviewSurfaceSize()));
        }

        try {
            mCamDevice.addMainPreviewSurface(mainPreviewSurface);
        } catch (CamDeviceException e) {
            // Device errors are split: the illegal-argument type becomes IllegalArgumentException,
            // and every other type becomes InvalidOperationException.
            if (e.getType() == CamDeviceException.Type.ILLEGAL_ARGUMENT) {
                throw new IllegalArgumentException("mainPreviewSurface is invalid - " + e);
            } else {
                throw new InvalidOperationException("addMainPreviewSurface fail", e);
            }
        }
        setMainPreviewSurface(mainPreviewSurface);

        // Only the key is enabled here. The surface receives frames once repeating is next
        // started, for example through startPreviewRepeating or one of the applyRepeatingKey
        // methods.
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, true);
    }

    /**
     * First check in connectCamDevice: the device, the configuration and its parameters must be
     * non-null. It is protected and not final, so subclasses can widen it.
     */
    protected void checkValidConnection(CamDevice camDevice, DeviceConfiguration deviceConfiguration) {
        CLog.v(TAG, "checkValidConnection");

        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
    }

    /**
     * Throws IllegalArgumentException for any configured surface or callback size that the
     * capability does not list, and checks only the entries that are present. Preview, preview
     * extra and preview callback sizes are checked against the scaler preview sizes, recorder
     * surfaces against the sizes of the video stream configurations, and picture callback sizes
     * against the JPEG picture sizes.
     */
    protected final void checkAvailableDeviceConfiguration(CamDevice camDevice,
                                                           DeviceConfiguration deviceConfiguration) {
        CLog.v(VIDEO_BASE_TAG, "checkAvailableDeviceConfiguration");

        final CamCapability camCapability = camDevice.getCamCapability();
        // The stream type narrows the size lookups only when sensor crop is available and dynamic
        // FOV is not; in every other case null is passed to them.
        final Integer streamType;
        if (!camCapability.getSamsungFeatureDynamicFovAvailable() &&
                camCapability.getSamsungFeatureSensorCropAvailable()) {
            streamType = deviceConfiguration.getParameters().getStreamType().getValue();
        } else {
            streamType = null;
        }
        // Preview surface
        Optional.ofNullable(deviceConfiguration.getMainPreviewSurface()).ifPresent(previewSurface -> {
            Size previewSurfaceSize;
            try {
                // The size is read from the surface itself, so a surface with an abandoned buffer
                // queue fails validation here with IllegalArgumentException.
                previewSurfaceSize = NativeUtils.getSurfaceSize(previewSurface);
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("getSurfaceSize for previewSurface fail - " + e);
            }
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamType).contains(previewSurfaceSize)) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "previewSize(%s) is not available", previewSurfaceSize));
            }
        });
        // Preview surface size
        Optional.ofNullable(deviceConfiguration.getMainPreviewSurfaceSize()).ifPresent(previewSurfaceSize -> {
            // A preview size given without a surface is checked the same way;
            // addMainPreviewSurface later requires the real surface to match the stored size.
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamType).contains(previewSurfaceSize)) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "previewSize(%s) is not available", previewSurfaceSize));
            }
        });
        // Record surface - first
        Optional.ofNullable(deviceConfiguration.getFirstRecorderSurface()).ifPresent(recorderSurface -> {
            Size recorderSurfaceSize;
            try {
                recorderSurfaceSize = NativeUtils.getSurfaceSize(recorderSurface);
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("getSurfaceSize for firstRecorderSurface fail - " + e);
            }
            // A recorder size passes when any video stream configuration has exactly that size;
            // only the size of each configuration is compared.
            boolean includes = false;
            for (CamCapabilityContainer.VideoStreamConfig config :
                    camCapability.getSamsungScalerAvailableVideoConfigurations()) {
                if (Objects.equals(config.getSize(), recorderSurfaceSize)) {
                    includes = true;
                    break;
                }
            }
            if (!includes) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "firstRecorderSurfaceSize(%s) is not available", recorderSurfaceSize));
            }
        });
        // Record surface - second
        Optional.ofNullable(deviceConfiguration.getSecondRecorderSurface()).ifPresent(recorderSurface -> {
            // The second recorder surface follows the same rule as the first, against the same
            // configuration list.
            Size recorderSurfaceSize;
            try {
                recorderSurfaceSize = NativeUtils.getSurfaceSize(recorderSurface);
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("getSurfaceSize for secondRecorderSurface fail - " + e);
            }
            boolean includes = false;
            for (CamCapabilityContainer.VideoStreamConfig config :
                    camCapability.getSamsungScalerAvailableVideoConfigurations()) {
                if (Objects.equals(config.getSize(), recorderSurfaceSize)) {
                    includes = true;
                    break;
                }
            }
            if (!includes) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "secondRecorderSurfaceSize(%s) is not available", recorderSurfaceSize));
            }
        });
        // Preview extra surface
        Optional.ofNullable(deviceConfiguration.getPreviewExtraSurface()).ifPresent(previewExtraSurface -> {
            // The preview extra surface is checked against the preview size list, like the main
            // preview.
            Size previewExtraSurfaceSize;
            try {
                previewExtraSurfaceSize = NativeUtils.getSurfaceSize(previewExtraSurface);
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("getSurfaceSize for previewExtraSurface fail - " + e);
            }
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamType).contains(previewExtraSurfaceSize)) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "previewExtraSurfaceSize(%s) is not available", previewExtraSurfaceSize));
            }
        });
        // Preview image callback
        Optional.ofNullable(deviceConfiguration.getMainPreviewCbImgSizeConfig()).ifPresent(cbImgSizeConfig -> {
            // The main preview callback size must also be a preview size, because
            // preparePreviewCbConfig uses it for the callback stream.
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamType).contains(
                    cbImgSizeConfig.getSize())) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "mainPreviewCbImgSize(%s) is not available",
                                      cbImgSizeConfig.getSize()));
            }
        });
        // SubPreview image callback
        Optional.ofNullable(deviceConfiguration.getSubPreviewCbImgSizeConfig()).ifPresent(cbImgSizeConfig -> {
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamType).contains(
                    cbImgSizeConfig.getSize())) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "subPreviewCbImgSize(%s) is not available",
                                      cbImgSizeConfig.getSize()));
            }
        });
        // Picture image callback - first
        Optional.ofNullable(deviceConfiguration.getFirstPicCbImgSizeConfig())
                .filter(cbImgSizeConfig -> cbImgSizeConfig.getSize() != null).ifPresent(cbImgSizeConfig -> {
                    if (mFirstCompPicCbImageFormat != 0 || mFirstUnCompPicCbImageFormat != 0) {
                        if (!camCapability.getSamsungScalerAvailableJpegPictureSizes(streamType).contains(
                                cbImgSizeConfig.getSize())) {
                            throw new IllegalArgumentException(
                                    String.format(Locale.UK, "firstPicCbImgSize(%s) is not available",
                                                  cbImgSizeConfig.getSize()));
                        }
                    }
                });

        // Picture image callback - second
        Optional.ofNullable(deviceConfiguration.getSecondPicCbImgSizeConfig())
                .filter(cbImgSizeConfig -> cbImgSizeConfig.getSize() != null).ifPresent(cbImgSizeConfig -> {
                    // Same rule for the second picture output, gated on its own pair of formats.
                    if (mSecondCompPicCbImageFormat != 0 || mSecondUnCompPicCbImageFormat != 0) {
                        if (!camCapability.getSamsungScalerAvailableJpegPictureSizes(streamType).contains(
                                cbImgSizeConfig.getSize())) {
                            throw new IllegalArgumentException(
                                    String.format(Locale.UK, "secondPicCbImgSize(%s) is not available",
                                                  cbImgSizeConfig.getSize()));
                        }
                    }
                });

        // Same rule for the third picture output, gated on the third compressed and uncompressed
        // formats.
        Optional.ofNullable(deviceConfiguration.getThirdPicCbImgSizeConfig())
            .filter(cbImgSizeConfig -> cbImgSizeConfig.getSize() != null).ifPresent(cbImgSizeConfig -> {
                if (mThirdCompPicCbImageFormat != 0 || mThirdUnCompPicCbImageFormat != 0) {
                    if (!camCapability.getSamsungScalerAvailableJpegPictureSizes(streamType).contains(
                        cbImgSizeConfig.getSize())) {
                        throw new IllegalArgumentException(
                            String.format(Locale.UK, "thirdPicCbImgSize(%s) is not available",
                            cbImgSizeConfig.getSize()));
                    }
                }
            });
    }

    /**
     * Works out the main preview size: an explicit size wins, otherwise it is read from the
     * surface, otherwise it stays null. A config with only a 1280x720 surface stores 1280x720. A
     * config with both a surface and a size stores the given size without reading the surface.
     */
    protected void prepareSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        Size mainPreviewSurfaceSize = null;
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                // Here an abandoned surface becomes InvalidOperationException, while the same
                // failure during validation becomes IllegalArgumentException.
                throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail ", e);
            }
        }

        // Stored as given, possibly null. createSurfaceConfig and setRepeatingKey read it later in
        // the connect sequence.
        setMainPreviewSurface(deviceConfiguration.getMainPreviewSurface());

        // Usage type 1 sets option bit 0x400, any other type clears it
        if (SurfaceData.SURFACE_USAGE_TYPE_DUMMY == deviceConfiguration.getMainPreviewSurfaceUsageType()) {
            mMainPreviewSurfaceOption |= CamDevice.STREAM_OPTION_DUMMY;
        } else {
            mMainPreviewSurfaceOption &= ~CamDevice.STREAM_OPTION_DUMMY;
        }

        // Stored after the surface, so addMainPreviewSurface can compare a later surface against
        // it.
        setMainPreviewSurfaceSize(mainPreviewSurfaceSize);

        // The preview extra surface is stored as given and used by createSurfaceConfig and
        // setRepeatingKey.
        setPreviewExtraSurface(deviceConfiguration.getPreviewExtraSurface());
    }

    /**
     * Stores both recorder surfaces, possibly null. When the capability supports video preview
     * callbacks, it ORs the record stream option into each surface's option. It reads mCamDevice,
     * so connectCamDevice assigns the device before calling it.
     */
    protected void prepareRecorderSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        // Record surface - first
        setFirstRecorderSurface(deviceConfiguration.getFirstRecorderSurface());
        if (mCamDevice.getCamCapability().getSamsungFeatureVideoPreviewCb()) {
            // The OR only adds bits, so bits already present in the option stay set, and repeating
            // the connect leaves the value unchanged.
            mFirstRecordSurfaceOption = mFirstRecordSurfaceOption | CamDevice.STREAM_OPTION_RECORD;
        }

        // Record surface - second
        setSecondRecorderSurface(deviceConfiguration.getSecondRecorderSurface());
        if (mCamDevice.getCamCapability().getSamsungFeatureVideoPreviewCb()) {
            mSecondRecordSurfaceOption = mSecondRecordSurfaceOption | CamDevice.STREAM_OPTION_RECORD;
        }
    }

    /**
     * Callback sizes fall back to the main preview size: with a 1920x1080 preview and no sub
     * config, the sub preview callback also gets 1920x1080. It must run after
     * prepareSurfaceConfig, which stores that size.
     */
    protected void preparePreviewCbConfig(DeviceConfiguration deviceConfiguration) {
        // Callback - PreviewCallback
        PreviewCbImgSizeConfig mainPreviewCbImgSizeConfig;
        if ((mainPreviewCbImgSizeConfig = deviceConfiguration.getMainPreviewCbImgSizeConfig()) != null) {
            mMainPreviewCbSize = mainPreviewCbImgSizeConfig.getSize();
        } else {
            mMainPreviewCbSize = getMainPreviewSurfaceSize();
        }

        // Callback - SubPreviewCallback
        PreviewCbImgSizeConfig subPreviewCbImgSizeConfig;
        if ((subPreviewCbImgSizeConfig = deviceConfiguration.getSubPreviewCbImgSizeConfig()) != null) {
            mSubPreviewCbSize = subPreviewCbImgSizeConfig.getSize();
        } else {
            mSubPreviewCbSize = getMainPreviewSurfaceSize();
        }

    }

    /**
     * Keeps the first picture size config only when a first compressed or uncompressed format is
     * non-zero; otherwise the field is left as it was.
     */
    protected void prepareFirstPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        // Callback - PictureCallback - first
        if (mFirstCompPicCbImageFormat != 0 || mFirstUnCompPicCbImageFormat != 0) {
            mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();
        }
    }

    /**
     * Sets the second picture output options. With physical id "3", the compressed option becomes
     * STREAM_OPTION_PICTURE ORed with 3 shifted by STREAM_OPTION_PHYSICAL_ID_BIT_SHIFT_CNT. A
     * non-numeric id makes Integer.parseInt throw NumberFormatException.
     */
    protected void prepareSecondPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        // Callback - PictureCallback - second
        if (mSecondCompPicCbImageFormat != 0 || mSecondUnCompPicCbImageFormat != 0) {
            mSecondCompPicCbImgSizeConfig = deviceConfiguration.getSecondPicCbImgSizeConfig();

            // Base option 2; a physical id, if given, goes into the bits from 16 upwards
            mSecondCompPicCbOption = CamDevice.STREAM_OPTION_PICTURE;
            Optional.ofNullable(mSecondCompPicCbImgSizeConfig)
                    .filter(picCbImgSizeConfig -> picCbImgSizeConfig.getPhysicalId() != null)
                    .ifPresent(picCbImgSizeConfig -> mSecondCompPicCbOption =
                            mSecondCompPicCbOption | (Integer.parseInt(picCbImgSizeConfig.getPhysicalId()) << CamDevice.STREAM_OPTION_PHYSICAL_ID_BIT_SHIFT_CNT));
        }

        // Copied after the branch, so the uncompressed output shares the physical id bits. When
        // neither second format is set, it takes whatever the compressed option already held.
        mSecondUnCompPicCbOption = mSecondCompPicCbOption;
    }

    /**
     * Mirrors the second picture setup. A numeric physical id is shifted by
     * STREAM_OPTION_PHYSICAL_ID_BIT_SHIFT_CNT and ORed into the picture option, and the
     * uncompressed option is then copied from the compressed one.
     */
    protected void prepareThirdPicCbConfig(DeviceConfiguration deviceConfiguration) {
        // Callback - PictureCallback - third
        if (mThirdCompPicCbImageFormat != 0 || mThirdUnCompPicCbImageFormat != 0) {
            mThirdCompPicCbImgSizeConfig = deviceConfiguration.getThirdPicCbImgSizeConfig();

            mThirdCompPicCbOption = CamDevice.STREAM_OPTION_PICTURE;
            Optional.ofNullable(mThirdCompPicCbImgSizeConfig)
                .filter(picCbImgSizeConfig -> picCbImgSizeConfig.getPhysicalId() != null)
                .ifPresent(picCbImgSizeConfig -> mThirdCompPicCbOption =
                    mThirdCompPicCbOption | (Integer.parseInt(picCbImgSizeConfig.getPhysicalId()) << CamDevice.STREAM_OPTION_PHYSICAL_ID_BIT_SHIFT_CNT));
        }

        mThirdUnCompPicCbOption = mThirdCompPicCbOption;
    }

    /**
     * Bundles the main preview, both recorder surfaces and the preview extra surface, each with
     * its option, into the collector passed to createCaptureSession. Null surfaces are passed
     * through unchanged, and the preview extra entry also carries mPreviewUpdateByHal.
     */
    protected SessionConfig.SurfaceConfigCollector createSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        // Preview / Record surface
        return new SessionConfig.SurfaceConfigCollector(
                new SessionConfig.PreviewSurfaceConfig(getMainPreviewSurface(),
                        mMainPreviewSurfaceOption, getMainPreviewSurfaceSize(),
                        deviceConfiguration.getMainPreviewSurfaceSource()),
                new SessionConfig.SurfaceConfig(getFirstRecorderSurface(), mFirstRecordSurfaceOption),
                new SessionConfig.SurfaceConfig(getSecondRecorderSurface(), mSecondRecordSurfaceOption),
                new SessionConfig.PreviewExtraSurfaceConfig(getPreviewExtraSurface(), mPreviewExtraSurfaceOption,
                        mPreviewUpdateByHal));
    }

    /**
     * A main preview callback stream is described only when video preview callbacks are supported.
     * The collector's second entry is null in every case.
     */
    protected SessionConfig.PreviewCbConfigCollector createPreviewCbConfig(CamCapability camCapability) {
        // Callback - PreviewCallback
        SessionConfig.ImageCbConfig previewCallback = null;
        if (camCapability.getSamsungFeatureVideoPreviewCb()) {
            previewCallback = new SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mMainPreviewCbSize,
                    mMainPreviewCbOption);
        }
        return new SessionConfig.PreviewCbConfigCollector(previewCallback, null);
    }

    /**
     * The compressed and uncompressed first picture outputs both take their size from the
     * compressed size config, or a null size when none was kept. The collector's last entry is
     * null.
     */
    protected SessionConfig.PicCbConfigCollector createFirstPicCbConfig() {
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat,
                        (mFirstCompPicCbImgSizeConfig != null ? mFirstCompPicCbImgSizeConfig.getSize() : null),
                        mFirstCompPicCbOption),
                new SessionConfig.ImageCbConfig(mFirstUnCompPicCbImageFormat,
                        (mFirstCompPicCbImgSizeConfig != null ? mFirstCompPicCbImgSizeConfig.getSize() : null),
                        mFirstUnCompPicCbOption), null);
    }

    /**
     * Same shape as the first picture config: both formats share the compressed size config, each
     * has its own option, and the last entry is null.
     */
    protected SessionConfig.PicCbConfigCollector createSecondPicCbConfig() {
        return new SessionConfig.PicCbConfigCollector(new SessionConfig.ImageCbConfig(mSecondCompPicCbImageFormat,
                                                                                      (mSecondCompPicCbImgSizeConfig !=
                                                                                       null ?
                                                                                              mSecondCompPicCbImgSizeConfig.getSize() :
                                                                                              null),
                                                                                      mSecondCompPicCbOption),
                                                      new SessionConfig.ImageCbConfig(mSecondUnCompPicCbImageFormat,
                                                                                      (mSecondCompPicCbImgSizeConfig !=
                                                                                       null ?
                                                                                              mSecondCompPicCbImgSizeConfig.getSize() :
                                                                                              null),
                                                                                      mSecondUnCompPicCbOption),
                                                      null);
    }

    /**
     * Same shape for the third picture output, using the third formats, size config and options.
     */
    protected SessionConfig.PicCbConfigCollector createThirdPicCbConfig() {
        return new SessionConfig.PicCbConfigCollector(new SessionConfig.ImageCbConfig(mThirdCompPicCbImageFormat,
                                                                                      (mThirdCompPicCbImgSizeConfig !=
                                                                                       null ?
                                                                                              mThirdCompPicCbImgSizeConfig.getSize() :
                                                                                              null),
                                                                                      mThirdCompPicCbOption),
                                                      new SessionConfig.ImageCbConfig(mThirdUnCompPicCbImageFormat,
                                                                                      (mThirdCompPicCbImgSizeConfig !=
                                                                                       null ?
                                                                                              mThirdCompPicCbImgSizeConfig.getSize() :
                                                                                              null),
                                                                                      mThirdUnCompPicCbOption),
                                                      null);
    }

    /**
     * Hands the preview, picture and record builder maps that createMakerRequestBuilder filled to
     * the session.
     */
    protected SessionConfig.BuilderConfig createBuilderConfig() {
        return new SessionConfig.BuilderConfig(mPreviewRequestBuilderMap, mPictureRequestBuilderMap,
                                               mRecordRequestBuilderMap);
    }

    /**
     * Sets each repeating key from what the connect stored: a key is on exactly when its callback
     * or surface exists. The preview extra key is written only when the HAL updates the preview;
     * otherwise it keeps its current setting.
     */
    protected void setRepeatingKey(CamCapability camCapability) {
        // Setting repeating keys
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                                                 mMainPreviewCallback != null);
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE,
                                                 getMainPreviewSurface() != null);
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_FIRST_RECORD_SURFACE,
                                                 getFirstRecorderSurface() != null);
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_SECOND_RECORD_SURFACE,
                                                 getSecondRecorderSurface() != null);
        if (mPreviewUpdateByHal) {
            mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_EXTRA_SURFACE,
                                                     getPreviewExtraSurface() != null);
        }
    }

    /**
     * Validates arguments and sizes, then checks that the state may move to CONNECTING, or
     * RECONNECTING when the same device is passed again. It then stores the client callback,
     * prepares the surface and callback configs, builds the request builders and session keys, and
     * asks the device to create the session. The state is set only after createCaptureSession
     * returns; CONNECTED comes later from onConfigured.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
                                              MakerInterface.StateCallback callback,
                                              Handler handler) throws CamAccessException {
        CLog.i(VIDEO_BASE_TAG, "[CAMFWKPI] connectCamDevice E - %s, %s, %s", camDevice, deviceConfiguration,
               Integer.toHexString(System.identityHashCode(callback)));

        // Check argument / sessionState
        checkValidConnection(camDevice, deviceConfiguration);

        ConditionChecker.checkNotNull(callback, "callback");

        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // Passing the device that is already held selects the reconnect path, which also releases
        // the maker before the session is recreated.
        boolean sameCamDevice = camDevice.equals(mCamDevice);
        getCamDeviceSessionState().checkTransitState(
                sameCamDevice ? MakerUtils.CamDeviceSessionState.RECONNECTING :
                        MakerUtils.CamDeviceSessionState.CONNECTING);

        // Set stateCallback & eventHandler
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(callback,
                                                                                   Optional.ofNullable(handler).orElse(getEventHandler()));

        CamCapability camCapability = camDevice.getCamCapability();

        // Assigned before the prepare steps, because prepareRecorderSurfaceConfig and
        // createMakerRequestBuilder read mCamDevice.
        mCamDevice = camDevice;

        // Prepare surface, callback and picture configs
        prepareSurfaceConfig(deviceConfiguration);

        prepareRecorderSurfaceConfig(deviceConfiguration);

        preparePreviewCbConfig(deviceConfiguration);

        prepareFirstPicCbConfig(camCapability, deviceConfiguration);

        prepareSecondPicCbConfig(camCapability, deviceConfiguration);

        prepareThirdPicCbConfig(deviceConfiguration);

        mDeviceUsageType = deviceConfiguration.getDeviceUsageType();
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();

        // The builder maps are built before session keys are applied and before
        // createBuilderConfig hands them to the session.
        createMakerRequestBuilder();
        setSessionKeys(camCapability.getAvailableSamsungSessionKeyNames(),
                       deviceConfiguration.getParameters().getSessionKeys());

        // On reconnect, processes are disabled and the maker is released before a new
        // initialization thread is started.
        if (sameCamDevice) {
            // re-connect case
            enableProcesses(false);
            TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // Initialization runs on its own thread while the session is created. The failure paths
        // below and the session callbacks all join it before releasing anything.
        startInitializeMakerThread();

        // call CamDevice createCaptureSession
        try {
            CLog.i(TAG, "[CAMFWKPI] createCaptureSession E");
            camDevice.createCaptureSession(new SessionConfig.Builder(createSurfaceConfig(deviceConfiguration),
                                                                     createBuilderConfig(),
                                                                     buildCameraParameter(deviceConfiguration.getParameters()),
                                                                     mCamDeviceSessionStateCallback)
                                                   .setPreviewCbConfigs(createPreviewCbConfig(camCapability))
                                                   .setFirstPicCbConfigs(createFirstPicCbConfig())
                                                   .setSecondPicCbConfigs(createSecondPicCbConfig())
                                                    .setThirdPicCbConfigs(createThirdPicCbConfig())
                                                   .build());
            CLog.i(TAG, "[CAMFWKPI] createCaptureSession X");
        } catch (CamDeviceException e) {
            // On failure the initialization thread is joined before releaseMaker. The session
            // state stays unchanged, because it is only set after success.
            joinInitializeMakerThread();

            releaseMaker();

            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();

            releaseMaker();

            throw e;
        }

        // Repeating keys now reflect the stored surfaces and callbacks, ready for
        // startPreviewRepeating once onConfigured has moved the state to CONNECTED.
        setRepeatingKey(camCapability);

        // CONNECTING or RECONNECTING is set only here, after the session request succeeded;
        // onConfigured or onConfigureFailed moves the state on from it.
        setCamDeviceSessionState(sameCamDevice ? MakerUtils.CamDeviceSessionState.RECONNECTING :
                                         MakerUtils.CamDeviceSessionState.CONNECTING);

        CLog.i(TAG, "[CAMFWKPI] connectCamDevice X");
    }

    /**
     * Asks the device to close the session and marks DISCONNECTING. The final DEVICE_CLOSED or
     * DISCONNECTED state, and the maker release, come from the session callbacks. If
     * closeCaptureSession throws, the state is left unchanged.
     */
    @Override
    public synchronized void disconnectCamDevice() {
        CLog.i(VIDEO_BASE_TAG, "disconnectCamDevice");
        getCamDeviceSessionState().checkTransitState(MakerUtils.CamDeviceSessionState.DISCONNECTING);

        // call CamDevice closeCaptureSession
        try {
            mCamDevice.closeCaptureSession();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("closeCaptureSession fail", e);
        }

        // Set mCamDeviceSessionState
        setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.DISCONNECTING);
    }

    @Override
    public void dumpLatestRepeatingCaptureResult() {
        // Dumps whatever result was cached last by the preview or record handler, without waiting
        // for a new one.
        DebugUtils.dumpCaptureResult(mLatestRepeatingCaptureResult.getNow());
    }

    @Override
    public CaptureResult getLatestRepeatingCaptureResult() {
        return mLatestRepeatingCaptureResult.getNow();
    }

    /**
     * Returns the compressed first picture config, which also supplies the size of the
     * uncompressed first output.
     */
    @Override
    public PicCbImgSizeConfig getFirstPicCbImgSizeConfig() {
        return mFirstCompPicCbImgSizeConfig;
    }


    @Override
    public PicCbImgSizeConfig getSecondPicCbImgSizeConfig() {
        return mSecondCompPicCbImgSizeConfig;
    }

    /**
     * Reads a key from the first record request builder whose camera id matches the current
     * device; the id set in the second part of the map key is ignored. Returns null when no
     * builder matches. startPreviewRepeating and startRecordRepeating use it for the AE target FPS
     * range.
     */
    @Override
    public synchronized <T> T getPublicSetting(CaptureRequest.Key<T> key) {
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CaptureRequest.Builder builder = null;
        for (Map.Entry<Pair<String, Set<String>>, CaptureRequest.Builder> entry : mRecordRequestBuilderMap.entrySet()) {
            if (Objects.equals(entry.getKey().first, mCamDevice.getId())) {
                builder = entry.getValue();
                break;
            }
        }
        if (builder != null) {
            return SemCaptureRequest.get(builder, key);
        } else {
            return null;
        }
    }

    /**
     * Requires CONNECTED and returns the device's value; a device error becomes
     * InvalidOperationException.
     */
    @Override
    public synchronized int restartPreviewRepeating() throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "restartPreviewRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        try {
            return mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("restartPreviewRepeating fail", e);
        }
    }

    /**
     * Not gated on the session state, so it can be set before connecting. A null handler falls
     * back to the maker's event handler.
     */
    @Override
    public void setPictureCallback(MakerInterface.PictureCallback callback, Handler handler) {
        CLog.v(VIDEO_BASE_TAG, "setPictureCallback " + callback);

        mPictureCallback = CallbackForwarder.PictureCallbackForwarder.newInstance(callback,
                                                                                  Optional.ofNullable(handler)
                                                                                          .orElse(getEventHandler()));
    }

    /**
     * Requires CONNECTED and a non-null command; the work itself is done by
     * setPrivateCommandInternal.
     */
    @Override
    public synchronized int setPrivateCommand(MakerPrivateCommand privateCommand) {
        CLog.v(VIDEO_BASE_TAG, "setPrivateCommand - %s", privateCommand);
        ConditionChecker.checkNotNull(privateCommand, "privateCommand");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        return setPrivateCommandInternal(privateCommand);
    }

    /**
     * Requires a non-null key and the CONNECTED state; the value is logged with deepToString so
     * that array values show their contents.
     */
    @Override
    public synchronized <T> void setTrigger(CaptureRequest.Key<T> key, T value) throws CamAccessException {
        ConditionChecker.checkNotNull(key, "CaptureRequest key");
        CLog.v(VIDEO_BASE_TAG, "setTrigger - %s : %s", key, StringUtils.deepToString(value));

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        try {
            mCamDevice.setTrigger(key, value);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setTrigger fail", e);
        }
    }

    /**
     * Not gated on the session state. A null handler falls back to the event handler, and the
     * record state callback reads this field on every applied, error and removed event.
     */
    @Override
    public void setRecordStateCallback(MakerInterface.RecordStateCallback callback, Handler handler) {
        CLog.v(VIDEO_BASE_TAG, "setRecordStateCallback(%s)", Integer.toHexString(System.identityHashCode(callback)));

        mRecordStateCallback = CallbackForwarder.RecordStateCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(getEventHandler()));
    }

    /**
     * Handled entirely by the callback manager; both result handlers send recording motion speed
     * mode info for every total result.
     */
    @Override
    public void setRecordingMotionSpeedModeInfoCallback(MakerInterface.RecordingMotionSpeedModeInfoCallback callback,
                                                        Handler handler) {
        mMakerCallbackManager.setRecordingMotionSpeedModeInfoCallback(callback, handler);
    }

    /**
     * Prepares the main preview forwarder, then derives per-mode request counts from the upper
     * bound of the AE target FPS range, using 30 when no range is set. For example, a range of
     * [24, 60] passes 60 to calculateRepeatingCount. The counts for the main and sub preview
     * callbacks, the preview surface and the preview extra surface make up the request sent to the
     * device.
     */
    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "[CAMFWKPI] startPreviewRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        preparePreviewBufferCallbackForwarder();

        // Looked up through getPublicSetting, which checks CONNECTED again and reads the record
        // request builder.
        Range<Integer> fps = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);
        fps = Optional.ofNullable(fps).orElse(new Range<>(30, 30));
        mRepeatingModeManager.calculateRepeatingCount(fps.getUpper());

        try {
            return mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK))
                    .setSubPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK))
                    .setMainPreviewRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                    .setPreviewExtraRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.PREVIEW_EXTRA_SURFACE))
                    .build(), mCamDevicePreviewStateCallback);
        } catch (CamDeviceException e) {
            CLog.e(VIDEO_BASE_TAG, "startPreviewRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startPreviewRepeating fail", e);
        }
    }

    /**
     * Like startPreviewRepeating, but it first waits up to 5 seconds for record surface
     * pre-allocation, and the request also covers both recorder surfaces. Results come back
     * through mCamDeviceRecordStateCallback.
     */
    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "startRecordRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        waitRecordSurfacePreAlloc();

        preparePreviewBufferCallbackForwarder();

        Range<Integer> fps = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);
        fps = Optional.ofNullable(fps).orElse(new Range<>(30, 30));
        mRepeatingModeManager.calculateRepeatingCount(fps.getUpper());

        try {
            return mCamDevice.startRecordRepeating(CamDeviceRequestCnt.create()
                    .setFirstRecordRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.FIRST_RECORD_SURFACE))
                    .setSecondRecordRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.SECOND_RECORD_SURFACE))
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK))
                    .setSubPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK))
                    .setMainPreviewRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                    .setPreviewExtraRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.PREVIEW_EXTRA_SURFACE))
                    .build(), mCamDeviceRecordStateCallback);
        } catch (CamDeviceException e) {
            CLog.e(VIDEO_BASE_TAG, "startRecordRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startRecordRepeating fail", e);
        }
    }

    /**
     * Sizes the forwarder buffers as padded NV21 at the main preview callback size; an
     * IllegalArgumentException from the preparation is rethrown as InvalidOperationException.
     */
    protected synchronized void preparePreviewBufferCallbackForwarder() {
        try {
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewCbSize),
                    PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }
    }

    /**
     * Called from onConfigured. The one-count latch is created before prepareSurface is called, so
     * onSurfacePrepared counts down the new latch. A 7680x4320 first record surface gets a latch
     * and a prepareSurface call; a 3840x2160 surface does not unless the maker index matches, and
     * then the latch stays at zero and startRecordRepeating does not wait.
     */
    private synchronized void setRecordSurfacePreAlloc() {
        if ((getFirstRecorderSurface() != null) &&
                mCamDevice.getCamCapability().getSamsungFeatureNeedRecordPreAlloc()) {
            try {
                Size recrodSize = NativeUtils.getSurfaceSize(getFirstRecorderSurface());
                // Pre-allocate for widths of 7000 and more, and always for maker index 20
                if ((recrodSize.getWidth() >= 7000) || (20 == getMakerIndex())) {
                    CLog.i(VIDEO_BASE_TAG, "setRecordSurfacePreAlloc - prepareSurface " + recrodSize);
                    mRecordSurfacePreparedLatch = new CountDownLatch(1);
                    mCamDevice.prepareSurface(getFirstRecorderSurface());
                }
            } catch (CamAccessException | CamDeviceException | NativeUtils.BufferQueueAbandonedException e) {
                CLog.e(VIDEO_BASE_TAG, "setRecordSurfacePreAlloc - prepareSurface failed : " + e.toString());
                // Counts down whichever latch is current, so a failed prepareSurface does not
                // leave startRecordRepeating waiting for the full timeout.
                mRecordSurfacePreparedLatch.countDown();
            }
        }
    }

    /**
     * Blocks record start until the latch opens or 5 seconds pass. A timeout or an interrupt is
     * only logged, and record start then continues. A latch that is already open skips the wait.
     */
    protected synchronized void waitRecordSurfacePreAlloc() {
        if (mRecordSurfacePreparedLatch.getCount() != 0 &&
                mCamDevice.getCamCapability().getSamsungFeatureNeedRecordPreAlloc()) {
            try {
                CLog.i(VIDEO_BASE_TAG, "waitRecordSurfacePreAlloc - prepareSurface wait E");
                if (!mRecordSurfacePreparedLatch.await(5, TimeUnit.SECONDS)) {
                    CLog.e(TAG, "waitRecordSurfacePreAlloc - can't wait for preparing of surface is done for 5 sec");
                }
            } catch (InterruptedException e) {
                CLog.e(TAG, "waitRecordSurfacePreAlloc - getting interrupt during " +
                                    "wait for preparing of surface is done");
            }
            CLog.i(VIDEO_BASE_TAG, "waitRecordSurfacePreAlloc - prepareSurface wait X");
        }
    }

    /**
     * Requires CONNECTED; a device error becomes InvalidOperationException.
     */
    @Override
    public synchronized void stopRepeating() throws CamAccessException {
        CLog.i(VIDEO_BASE_TAG, "stopRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        try {
            mCamDevice.stopRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopRepeating fail", e);
        }
    }

    /**
     * Applies several key changes and restarts repeating at most once, if any change altered the
     * counts. Turning on the main preview callback and turning off a record surface while record
     * runs gives one startRecordRepeating call. Returns that call's result, or -1 when nothing
     * changed or neither preview nor record repeating is running.
     */
    @SafeVarargs
    protected final int applyMultiRepeatingKey(Pair<MakerRepeatingModeManager.RepeatingKey, Boolean>... repeatingKeys)
            throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "applyMultiRepeatingKey");

        boolean shouldChangeRepeatingCount = false;
        for (Pair<MakerRepeatingModeManager.RepeatingKey, Boolean> repeatingKey : repeatingKeys) {
            CLog.v(VIDEO_BASE_TAG, "applyMultiRepeatingKey - %s, enable %b", repeatingKey.first,
                    repeatingKey.second);
            // The OR keeps the flag true once any key reports a change, while enableRepeatingKey
            // is still called for every pair.
            shouldChangeRepeatingCount |=
                    mRepeatingModeManager.enableRepeatingKey(repeatingKey.first, repeatingKey.second);
        }

        // Restart the running repeating request: 1 is preview, 2 is record
        if (shouldChangeRepeatingCount) {
            switch (mCamDevice.getRepeatingState().getId()) {
                case 1:
                    return startPreviewRepeating();
                case 2:
                    return startRecordRepeating();
            }
        }

        return -1;
    }

    /**
     * Changes the rate at which the preview extra surface is fed by enabling its key with the
     * given frame rate, and restarts repeating when the counts change. It throws
     * UnsupportedOperationException when there is no preview extra surface, and wraps a
     * CamAccessException in InvalidOperationException.
     */
    protected int setExtraSurfaceUpdateRate(PublicMetadata.FrameRate frameRate) {
        if (getPreviewExtraSurface() == null) {
            throw new UnsupportedOperationException(
                    "mPreviewExtraSurface is null, so can't adjust EXTRA_SURFACE_UPDATING_RATE");
        }

        try {
            return applyRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_EXTRA_SURFACE, frameRate, true);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
    }

    /**
     * Backs up the key's current maximum repeating frame rate before changing it. It then restarts
     * whichever of preview or record repeating is running, if enableRepeatingKey reports a change.
     * Returns the restart's result, or -1.
     */
    protected final int applyRepeatingKey(MakerRepeatingModeManager.RepeatingKey repeatingKey,
                                          PublicMetadata.FrameRate frameRate, boolean enable)
            throws CamAccessException {
        CLog.v(TAG, "applyRepeatingKey - %s, frameRate %s, enable %b", repeatingKey, frameRate, enable);

        mRepeatingModeManager.backUpCurMaxRepeatingFrameRate(repeatingKey);

        if (mRepeatingModeManager.enableRepeatingKey(repeatingKey, frameRate, enable)) {
            switch (mCamDevice.getRepeatingState().getId()) {
                case 1:
                    return startPreviewRepeating();
                case 2:
                    return startRecordRepeating();
            }
        }

        return -1;
    }

    /**
     * Same as the frame rate variant, without a rate: it backs up the maximum rate, enables or
     * disables the key, and restarts the running request only on a reported change.
     */
    protected final int applyRepeatingKey(MakerRepeatingModeManager.RepeatingKey repeatingKey, boolean enable)
            throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "applyRepeatingKey - %s, enable %b", repeatingKey, enable);

        mRepeatingModeManager.backUpCurMaxRepeatingFrameRate(repeatingKey);

        if (mRepeatingModeManager.enableRepeatingKey(repeatingKey, enable)) {
            switch (mCamDevice.getRepeatingState().getId()) {
                case 1:
                    return startPreviewRepeating();
                case 2:
                    return startRecordRepeating();
            }
        }

        return -1;
    }

    /**
     * The key itself is only logged; the caller's condition decides whether the running repeating
     * request is restarted to pick up the setting. A true condition while record runs calls
     * startRecordRepeating, and a false condition returns -1.
     */
    protected final <T> int applyPrivateKey(MakerPrivateKey<T> privateKey, boolean condition)
            throws CamAccessException {
        CLog.i(VIDEO_BASE_TAG, "applyPrivateSetting - privateKey: %s", privateKey.getName());

        if (condition) {
            switch (mCamDevice.getRepeatingState().getId()) {
                case 1:
                    return startPreviewRepeating();
                case 2:
                    return startRecordRepeating();
            }
        }

        return -1;
    }
    /**
     * Fills the preview, picture and record builder maps for the current device. With no device it
     * only logs, and the maps stay as they are.
     */
    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        if (mCamDevice != null) {
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 1, null);
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 4, null);
            createRequestBuilder(mCamDevice, mRecordRequestBuilderMap, 3, null);
        } else {
            CLog.e(VIDEO_BASE_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    protected CamDevice.PreviewStateCallback getCamDevicePreviewStateCallback() {
        return mCamDevicePreviewStateCallback;
    }

    protected CamDevice.RecordStateCallback getCamDeviceRecordStateCallback() {
        return mCamDeviceRecordStateCallback;
    }

    /**
     * Empty hook, called on each applied record request before the client RecordStateCallback;
     * subclasses override it to react to record sequences.
     */
    protected void onRecordRequestApplied(int sequenceId) {
    }

    /**
     * Empty hook, called on each removed record request before the client callback is told.
     */
    protected void onRecordRequestRemoved(int sequenceId) {
    }

    /**
     * Wraps the callback twice: a forwarder bound to the handler, which defaults to the event
     * handler, inside a buffer forwarder. When CONNECTED, the buffer forwarder is prepared at once
     * and the main preview callback key is applied, which may restart repeating and returns that
     * result. Otherwise only the key is set, for setRepeatingKey and the next repeating start, and
     * -1 is returned. The key is on only for a non-null callback.
     */
    @Override
    public synchronized int setMainPreviewCallback(MakerInterface.PreviewCallback mainPreviewCallback,
                                                   Handler eventHandler)
            throws CamAccessException {
        CLog.i(VIDEO_BASE_TAG, "setMainPreviewCallback(%s)",
               Integer.toHexString(System.identityHashCode(mainPreviewCallback)));

        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(mainPreviewCallback,
                                                                       Optional.ofNullable(eventHandler)
                                                                               .orElse(getEventHandler())));

        if (getCamDeviceSessionState().compareState(MakerUtils.CamDeviceSessionState.CONNECTED)) {
            try {
                prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                        ImageUtils.getPaddedNV21BufferSize(mMainPreviewCbSize),
                        PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
            } catch (IllegalArgumentException e) {
                CLog.e(VIDEO_BASE_TAG, "setMainPreviewCallback - IllegalArgumentException: " + e.getMessage());
                throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
            }
            return applyRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                                     mainPreviewCallback != null);
        } else {
            mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                                                     mainPreviewCallback != null);
        }
        return -1;
    }

    /**
     * Package-level access to the session state callback that connectCamDevice hands to the
     * device.
     */
    CamDevice.SessionStateCallback getCamDeviceSessionStateCallback() {
        return mCamDeviceSessionStateCallback;
    }

    /**
     * In this class the connect-failed hook only logs; subclasses can add work.
     */
    @Override
    protected void onCamDeviceConnectFailed() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceConnectFailed");
    }

    @Override
    protected void onCamDeviceConnected() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceConnected");
    }

    @Override
    protected void onCamDeviceDisconnected() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceDisconnected");
    }

    @Override
    protected void onCamDeviceClosed() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceClosed");
    }

    /**
     * Only logs here; subclasses add their own initialization.
     */
    @Override
    protected void initializeMaker() {
        CLog.i(VIDEO_BASE_TAG, "initializeMaker");
    }

    /**
     * Clears the repeating key state. On reconnect, connectCamDevice calls this before
     * setRepeatingKey, so the keys are set again from the newly stored surfaces and callbacks.
     */
    @Override
    protected void releaseMaker() {
        CLog.i(VIDEO_BASE_TAG, "releaseMaker");

        mRepeatingModeManager.reset();
    }

    @Override
    public int getMakerType() {
        return 2;
    }

    protected void prepareStartRecordRepeating() {
    }



    /**
     * Adds two repeating keys, both attached to the main preview callback mode, which subclasses
     * can pass to applyRepeatingKey or applyMultiRepeatingKey.
     */
    protected static class VideoMakerRepeatingModeManager extends MakerRepeatingModeManager {
        protected final static RepeatingKey REPEATING_KEY_EVENT_DRIVEN = new RepeatingKey(1,
                "EVENT_DRIVEN",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_PALM_DETECTION = new RepeatingKey(2,
                "PALM_DETECTION",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);

        public VideoMakerRepeatingModeManager(CLog.Tag makerTag) {
            super(makerTag);
        }
    }
}
