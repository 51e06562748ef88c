/*
 * Runs the photo-maker life cycle over a CamDevice. connectCamDevice validates the configuration,
 * fills the surface, preview-callback, picture, thumbnail and depth fields through the prepare
 * steps, starts maker initialization and asks the device for a capture session; the session state
 * callback then moves the state to CONNECTED, CONNECT_FAILED, DISCONNECTED or DEVICE_CLOSED and
 * releases maker state on the way out. Each preview result is cached and then passed to the
 * callback manager, feature by feature, gated on capability flags. The enabled repeating keys in
 * the mode manager set the per-stream request counts, and a key change restarts preview repeating
 * only while preview repeating is running. Most public operations are synchronized on the instance
 * and first require the CONNECTED state.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageWriter;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * This is the base for photo makers. It opens the capture session through CamDevice, tracks the
 * session state from its callbacks, keeps the preview repeating request in line with the enabled
 * repeating keys, and hands pictures and thumbnails to the maker's callbacks.
 */
public abstract class PhotoMakerBase extends MakerBase {

    /**
     * Passed as the mode argument to every preview forwarder preparation in this class, for both
     * the main and the sub preview callbacks.
     */
    protected static final int PREVIEW_BUFFER_FORWARDER_MODE = 0;
    /**
     * This is passed as the maximum number of concurrent buffers to both preview forwarder
     * preparations.
     */
    protected static final int PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT = 2;
    /**
     * Records which repeating keys are on and turns them into the per-stream request counts that
     * startPreviewRepeating sends. releaseMaker resets it, and setRepeatingKey and the preview
     * callback setters turn keys on again. It is built with the maker tag and uses the photo
     * subclass below, whose extra keys all map to the main preview callback mode.
     */
    protected final MakerRepeatingModeManager mRepeatingModeManager = new PhotoMakerRepeatingModeManager(getMakerTag());
    /**
     * This holds the latest total result of the preview repeating request.
     * Readers use getNow and never block.
     */
    protected final BlockingReference<TotalCaptureResult> mLatestRepeatingCaptureResult = new BlockingReference<>();
    /**
     * Holds the main preview buffer forwarder. It is filled when preview repeating starts or when
     * the main callback is set while CONNECTED, and it is released in onDeviceClosed and
     * onDisconnected.
     */
    protected final MutableReference<BufferForwarder> mMainPreviewBufferForwarderRef = new MutableReference<>(null);
    /**
     * Holds the sub preview buffer forwarder. Its life cycle matches the main one, and its buffer
     * size comes from mSubPreviewCbSize.
     */
    protected final MutableReference<BufferForwarder> mSubPreviewBufferForwarderRef = new MutableReference<>(null);
    /**
     * Holds the burst picture buffer forwarder. In this class it is only released, in
     * onDeviceClosed and onDisconnected, after releaseMaker has run.
     */
    protected final MutableReference<BufferForwarder> mBurstPictureBufferForwarderRef = new MutableReference<>(null);
    /**
     * Client picture callback, wrapped by setPictureCallback in a handler forwarder. The device
     * picture callback reads this field at each event, so replacing it takes effect from the next
     * event onward.
     */
    protected MakerInterface.PictureCallback mPictureCallback;
    /**
     * Read by the device thumbnail callback and by sendJpegThumbnail. sendJpegThumbnail returns
     * early while this field is null.
     */
    protected MakerInterface.ThumbnailCallback mThumbnailCallback;
    /**
     * Set by setRawPictureCallback, with the same fallback to the maker's event handler as the
     * other picture callbacks.
     */
    protected MakerInterface.RawPictureCallback mRawPictureCallback;
    /**
     * Preview depth stream format. A depth stream is only emitted by createDepthCbConfig when this
     * is non-zero and mPreviewDepthCbImageSize is non-null; makers set both in
     * prepareDepthCbConfig.
     */
    protected int mPreviewDepthCbImageFormat;
    protected Size mPreviewDepthCbImageSize;
    /**
     * Picture depth stream format. It follows the same non-zero-and-sized rule as the preview
     * depth pair.
     */
    protected int mPictureDepthCbImageFormat;
    protected Size mPictureDepthCbImageSize;
    /**
     * Registered with the device in onConfigured only if a subclass has set it by then; a later
     * assignment is not registered by this class.
     */
    protected CamDevice.PreviewDepthCallback mCamDevicePreviewDepthCallback;
    /**
     * Like the preview depth callback, this is registered only when it is non-null at the time
     * onConfigured runs.
     */
    protected CamDevice.MultiPictureCallback mCamDeviceMultiPictureCallback;
    /**
     * Format of the thumbnail stream built by createThumbnailCbConfig. Unless a subclass changes
     * it, thumbnails are requested as JPEG.
     */
    protected int mThumbnailCbImageFormat = ImageFormat.JPEG;
    /**
     * Rate of the sub preview callback relative to the preview; every frame when null.
     */
    protected PublicMetadata.FrameRate mSubPreviewCbFrameRate;
    /**
     * Filled by prepareThumbnailCbConfig. It is null when there is no first compressed picture
     * config or when the nearest-size lookup gives null, and in either case
     * createThumbnailCbConfig adds no thumbnail stream.
     */
    protected Size mThumbnailCbImageSize;
    /**
     * While set, the maker itself writes the (processed) preview frames to the main preview
     * surface, and the camera does not stream to that surface.
     */
    private boolean mProducePreviewFrame;
    /**
     * Writer into the main preview surface. queueFrame creates it lazily on the first produced
     * frame, and releaseMaker closes and clears it under the preview process lock.
     */
    private ImageWriter mPreviewImageWriter;
    /**
     * Writer into the preview extra surface. Its life cycle matches mPreviewImageWriter, but it is
     * only used while the HAL does not update the extra surface.
     */
    private ImageWriter mPreviewExtraImageWriter;
    /**
     * Guards every session state event. It is a separate object from the instance monitor used by
     * the synchronized public methods.
     */
    private final Object mSessionStateCbLock = new Object();
    /**
     * Log tag taken once from getMakerTag during field initialization; the callbacks below use it.
     */
    private final CLog.Tag PHOTO_BASE_TAG = getMakerTag();
    /**
     * CamDevice.BurstPictureCallback interface for listening events of burstPicture.
     */
    protected CamDevice.BurstPictureCallback mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
        // Passes only the picture buffer and the device to the burst helper; the capability and
        // the thumbnail flag are not passed on.
        @Override
        public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability camCapability,
                                        boolean hasThumbnailImage) {
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(TAG, mBurstPictureCallback,
                    pictureData, mCamDevice);

        }
        // A burst request that has been applied is reported to the client as the start of the
        // burst, with its sequence id.
        @Override
        public void onBurstRequestApplied(int sequenceId) {
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(TAG, mBurstPictureCallback,
                sequenceId, mCamDevice);
        }
        // A burst request that has been removed is reported to the client as the completion of
        // that burst sequence.
        @Override
        public void onBurstRequestRemoved(int sequenceId) {
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(TAG, mBurstPictureCallback,
                sequenceId, mCamDevice);
        }
        // Burst request failures produce no client callback in this class.
        @Override
        public void onBurstRequestError(CaptureFailure failure) {
        }
    };
    /**
     * Turns each device picture event into the matching client callback through the helper,
     * together with the mCamDevice current at that moment.
     */
    protected CamDevice.PictureCallback mCamDevicePictureCallback = new CamDevice.PictureCallback() {
        // Only the failure reason code reaches the client, not the whole CaptureFailure.
        @Override
        public void onError(CaptureFailure failure) {
            CallbackHelper.PictureCallbackHelper.onError(PHOTO_BASE_TAG, mPictureCallback, failure.getReason(),
                                                         mCamDevice);
        }

        // The buffer and the extra bundle go to the client; the capability and the thumbnail flag
        // are dropped here.
        @Override
        public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extra, CamCapability camCapability,
                                   boolean hasThumbnailImage) {
            CallbackHelper.PictureCallbackHelper.onPictureTaken(PHOTO_BASE_TAG, mPictureCallback, pictureData, extra,
                                                                mCamDevice);
        }

        @Override
        public void onShutter(Long timeStamp) {
            CallbackHelper.PictureCallbackHelper.onShutter(PHOTO_BASE_TAG, mPictureCallback, timeStamp, mCamDevice);
        }
        // Completion of a picture sequence sends nothing to the client in the base class.
        @Override
        public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {

        }
    };
    /**
     * Device thumbnail events go straight to the client thumbnail callback; the capability
     * argument is ignored.
     */
    protected CamDevice.ThumbnailCallback mCamDeviceThumbnailCallback = (thumbnailData, camCapability) ->
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(PHOTO_BASE_TAG, mThumbnailCallback,
                    thumbnailData, mCamDevice);
    /**
     * Passed to createCaptureSession in connectCamDevice. Each event catches
     * IllegalStateException, so a rejected state change is logged and the rest of that event's
     * work is skipped instead of the exception escaping.
     */
    protected CamDevice.SessionStateCallback mCamDeviceSessionStateCallback =
            new CamDevice.SessionStateCallback() {
                @Override
                public void onConfigureFailed() {
                    // Every session callback holds this lock, so configure, close, disconnect,
                    // ready and surface-prepared events never interleave with one another. The
                    // lock is separate from the instance monitor, so these events can still run
                    // alongside the synchronized public methods.
                    synchronized (mSessionStateCbLock) {
                        CLog.i(PHOTO_BASE_TAG, "onConfigureFailed E - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));

                        try {
                            // Each session event first waits for the initialization thread started
                            // in connectCamDevice, so that state changes and releaseMaker never
                            // race initializeMaker.
                            joinInitializeMakerThread();

                            // CONNECT_FAILED is set before releaseMaker, so anything that checks
                            // the state during the release already sees the failure. If setting
                            // the state throws IllegalStateException, the release is skipped and
                            // mCamDevice is kept.
                            setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.CONNECT_FAILED);

                            TraceWrapper.traceBegin(PHOTO_BASE_TAG + "-releaseMaker");
                            releaseMaker();
                            TraceWrapper.traceEnd();

                            // The device reference is cleared only after releaseMaker returns, so
                            // an override of releaseMaker can still reach the device.
                            mCamDevice = null;
                        } catch (IllegalStateException e) {
                            CLog.e(PHOTO_BASE_TAG, "onConfigureFailed - " + e);
                        }

                        CLog.i(PHOTO_BASE_TAG, "onConfigureFailed X - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));
                    }
                }

                @Override
                public void onConfigured() {
                    synchronized (mSessionStateCbLock) {
                        CLog.i(PHOTO_BASE_TAG, "[CAMFWKPI] onConfigured E - sessionStateCallback(%s)",
                                Integer.toHexString(System.identityHashCode(this)));

                        try {
                            joinInitializeMakerThread();

                            // The CONNECTED transition is checked before any callback is
                            // registered. If the check throws IllegalStateException, no callback
                            // is installed and the state never becomes CONNECTED.
                            getCamDeviceSessionState().checkTransitState(MakerUtils.CamDeviceSessionState.CONNECTED);

                            // Every device callback is installed before the state becomes
                            // CONNECTED, so events that follow the state change already find the
                            // maker's handlers.
                            mCamDevice.setMainPreviewCallback(mCamDeviceMainPreviewCallback);
                            mCamDevice.setSubPreviewCallback(mCamDeviceSubPreviewCallback);
                            mCamDevice.setPictureCallback(mCamDevicePictureCallback);
                            mCamDevice.setBurstPictureCallback(mCamDeviceBurstPictureCallback);
                            mCamDevice.setThumbnailCallback(mCamDeviceThumbnailCallback);
                            if (mCamDeviceMultiPictureCallback != null) {
                                mCamDevice.setMultiPictureCallback(mCamDeviceMultiPictureCallback);
                            }
                            if (mCamDevicePreviewDepthCallback != null) {
                                mCamDevice.setPreviewDepthCallback(mCamDevicePreviewDepthCallback);
                            }

                            // The JPEG thumbnail size is set in the picture request builders for
                            // this device id only when a first compressed picture config exists.
                            // It is recomputed here from the capability rather than taken from
                            // mThumbnailCbImageSize.
                            if (mFirstCompPicCbImgSizeConfig != null) {
                                final Size thumbnailSize = ImageUtils.getNearestSizeInRatio(
                                        mFirstCompPicCbImgSizeConfig.getSize(),
                                        mCamDevice.getCamCapability().getJpegAvailableThumbnailSizes());
                                CLog.i(TAG, "Jpeg thumbnail size: " + thumbnailSize);
                                // If no thumbnail size matches the picture ratio, 0x0 is written.
                                // In camera2, a JPEG_THUMBNAIL_SIZE of (0, 0) means no thumbnail
                                // is generated.
                                SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(),
                                        CaptureRequest.JPEG_THUMBNAIL_SIZE,
                                        (thumbnailSize == null) ? new Size(0, 0) : thumbnailSize);
                            }

                            // This is a second join, placed just before the state becomes
                            // CONNECTED, so initialization has finished before CONNECTED-gated
                            // public calls can proceed.
                            joinInitializeMakerThread();

                            setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.CONNECTED);

                            // A pause task is only submitted when none is pending, so repeated
                            // configure events do not queue duplicate pauses. The matching resume
                            // in onDeviceClosed runs synchronously.
                            if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable() &&
                                            (mPausePppTaskFuture == null || mPausePppTaskFuture.isDone())) {
                                // pausePPP runs on the pool, outside the session lock. The future
                                // is kept so that a later onConfigured can tell whether the pause
                                // is still pending.
                                mPausePppTaskFuture = mPausePppThreadPool.submit(() -> {
                                    PictureProcessorManager.getInstance().pausePPP();
                                });
                            }
                        } catch (IllegalStateException e) {
                            CLog.e(PHOTO_BASE_TAG, "onConfigured - " + e);
                        }

                        CLog.i(PHOTO_BASE_TAG, "[CAMFWKPI] onConfigured X - sessionStateCallback(%s)",
                                Integer.toHexString(System.identityHashCode(this)));
                    }
                }

                @Override
                public void onDeviceClosed() {
                    synchronized (mSessionStateCbLock) {
                        CLog.i(PHOTO_BASE_TAG, "onDeviceClosed E - sessionStateCallback(%s)",
                                Integer.toHexString(System.identityHashCode(this)));

                        try {
                            joinInitializeMakerThread();

                            // DEVICE_CLOSED is set before anything is released, so CONNECTED-gated
                            // public calls are refused from this point on. If the set throws, the
                            // rest of the teardown is skipped.
                            setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.DEVICE_CLOSED);

                            // Undoes the PPP pause submitted in onConfigured for the same
                            // capability.
                            if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                                PictureProcessorManager.getInstance().resumePPP();
                            }

                            TraceWrapper.traceBegin(PHOTO_BASE_TAG + "-releaseMaker");
                            releaseMaker();
                            TraceWrapper.traceEnd();

                            // The main preview, sub preview and burst picture forwarders are
                            // released after the maker state.
                            releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);

                            releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);

                            releaseBufferCallbackForwarder(mBurstPictureCallback, mBurstPictureBufferForwarderRef);

                            // Cleared last, after the three forwarders, so every earlier release
                            // step can still use the device.
                            mCamDevice = null;
                        } catch (IllegalStateException e) {
                            CLog.e(PHOTO_BASE_TAG, "onDeviceClosed - " + e);
                        }

                        CLog.i(PHOTO_BASE_TAG, "onDeviceClosed X - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));
                    }
                }

                @Override
                public void onDisconnected() {
                    synchronized (mSessionStateCbLock) {
                        CLog.i(PHOTO_BASE_TAG, "onDisconnected E - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));

                        try {
                            joinInitializeMakerThread();

                            // The state is set first, so CONNECTED-gated public calls see the
                            // disconnect before the release starts.
                            setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.DISCONNECTED);

                            // The release runs only if the state actually reads DISCONNECTED after
                            // the set.
                            if (getCamDeviceSessionState() == MakerUtils.CamDeviceSessionState.DISCONNECTED) {
                                TraceWrapper.traceBegin(PHOTO_BASE_TAG + "-releaseMaker");
                                releaseMaker();
                                TraceWrapper.traceEnd();

                                releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);

                                releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);

                                releaseBufferCallbackForwarder(mBurstPictureCallback, mBurstPictureBufferForwarderRef);

                                // The reference is only cleared on the path where the DISCONNECTED
                                // state was confirmed.
                                mCamDevice = null;
                            }
                        } catch (IllegalStateException e) {
                            CLog.e(PHOTO_BASE_TAG, "onDisconnected - " + e);
                        }

                        CLog.i(PHOTO_BASE_TAG, "onDisconnected X - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));
                    }
                }

                @Override
                public void onReady() {
                    synchronized (mSessionStateCbLock) {
                        CLog.i(PHOTO_BASE_TAG, "onReady E - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));

                        try {
                            joinInitializeMakerThread();

                            // The ready event is skipped when no state callback has been set by
                            // connectCamDevice. Otherwise it carries the current mCamDevice, which
                            // is null if a close or disconnect has already run under this lock.
                            Optional.ofNullable(mMakerStateCallback).ifPresent(
                                callback -> callback.onCamDeviceReady(PhotoMakerBase.this, mCamDevice));
                        } catch (IllegalStateException e) {
                            CLog.e(PHOTO_BASE_TAG, "onReady - " + e);
                        }

                        CLog.i(PHOTO_BASE_TAG, "onReady X - sessionStateCallback(%s)",
                               Integer.toHexString(System.identityHashCode(this)));
                    }
                }

                @Override
                public void onSurfacePrepared(Surface surface) {
                    // photo makers prepare no surface ahead
                }
            };
    /**
     * Handles the results and the request life cycle of the preview repeating request. It is
     * passed to startPreviewRepeating and is exposed to subclasses through
     * getCamDevicePreviewStateCallback.
     */
    private final CamDevice.PreviewStateCallback mCamDevicePreviewStateCallback = new CamDevice.PreviewStateCallback() {
        @Override
        public void onPreviewCaptureResult(TotalCaptureResult result, CamCapability camCapability) {
            // The latest result is stored before anything is dispatched, so
            // getLatestRepeatingCaptureResult already reflects this frame for the listeners below.
            mLatestRepeatingCaptureResult.set(result);
            // The subclass hook sees each total result after the cache update and before any
            // client info callback for the same frame.
            onPreviewResult(result, camCapability);

            // SENSOR_TIMESTAMP may be absent, in which case a null timestamp is passed to every
            // callback below.
            Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

            // The running physical id is only tracked on devices with a second or third picture
            // config or dynamic shot info. On other devices mRunningPhysicalId keeps whatever
            // value it last had.
            if (camCapability.getSamsungFeatureSecondPictureConfigAvailable() ||
                    camCapability.getSamsungFeatureThirdPictureConfigAvailable() ||
                    camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                String newRunningPhysicalId =
                        SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                // The running physical id is updated and logged only when it changes, including
                // changes to or from null.
                if (!Objects.equals(newRunningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = newRunningPhysicalId;
                    CLog.i(PHOTO_BASE_TAG, "onPreviewCaptureResult runningPhysicalId %s ", newRunningPhysicalId);
                }
            }

            // The stream type is only followed when dynamic FOV is available. Example: results
            // carrying stream types 0, 0, 1 update and log the field twice, once for the change
            // from the initial value to 0 and once for the change to 1.
            if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                Integer newDFovStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);

                if (!Objects.equals(newDFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = newDFovStreamType;
                    CLog.i(PHOTO_BASE_TAG, "onPreviewCaptureResult dFovStreamType %s ", newDFovStreamType);
                }
            }

            // AE, AF, touch-AE and DoF information is sent either from partial results or from
            // total results, never from both, depending on usePartialCaptureResult().
            if (!usePartialCaptureResult()) {
                mMakerCallbackManager.sendAeInfoCallback(mCamDevice, timestamp, result);
                mMakerCallbackManager.sendAfInfoCallback(mCamDevice, timestamp, result);
                mMakerCallbackManager.sendTouchAeStateCallback(mCamDevice, timestamp, result);

                if (camCapability.getSamsungControlPafAvailable()) {
                    mMakerCallbackManager.sendDofMultiInfoCallback(mCamDevice, timestamp, result);
                }
            }

            // From here on, info callbacks are sent from every total result, whatever
            // usePartialCaptureResult returns; only the AE, AF, touch-AE and DoF group above is
            // split.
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

            // Each of the following feature callbacks is sent only when the matching capability
            // flag is set, so a device without the feature never gets that callback from this
            // method.
            if (camCapability.getSamsungControlLiveHdrAvailable()) {
                mMakerCallbackManager.sendLiveHdrStateCallback(mCamDevice, timestamp, result);
            }

            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                // The dynamic shot extra info is computed from each result, and only on devices
                // where dynamic shot info is available.
                mMakerCallbackManager.sendDynamicShotInfoCallback(mCamDevice, timestamp, result,
                        getDsExtraInfo(result));
            }

            // Either super night PPP or bokeh night is enough to send the capture duration
            // callback.
            if (camCapability.getSamsungFeatureSuperNightPPPAvailable() ||
                    camCapability.getSamsungFeatureBokehNightAvailable()) {
                mMakerCallbackManager.sendDynamicShotCaptureDurationCallback(mCamDevice, timestamp, result);
            }

            mMakerCallbackManager.sendLightConditionCallback(mCamDevice, timestamp, result);

            // Bokeh info also goes out for the single-bokeh maker index, even when the device has
            // no bokeh capability flag.
            if (checkIfBokehAvailable(camCapability)) {
                mMakerCallbackManager.sendBokehInfoCallback(mCamDevice, timestamp, result);
            }

            mMakerCallbackManager.sendColorTemperatureCallback(mCamDevice, timestamp, result);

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

            // Debug info is sent last, after all feature callbacks for this result.
            mMakerCallbackManager.sendCameraRunningDebugInfo(mCamDevice, timestamp, result);
        }

        @Override
        public void onPreviewPartialCaptureResult(CaptureResult partialResult, CamCapability camCapability) {
            // This is the partial-result half of the split in onPreviewCaptureResult. Only the AE,
            // AF, touch-AE and DoF callbacks are sent from here.
            if (usePartialCaptureResult()) {
                // Partial results carry their own timestamp lookup. It is null when the partial
                // result does not hold SENSOR_TIMESTAMP.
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
            CLog.v(PHOTO_BASE_TAG, "onPreviewRequestApplied - sequenceId " + sequenceId);

            // The field is copied once, so the null check and the callback use the same device
            // even if a session callback clears mCamDevice in the meantime.
            CamDevice localCamDevice = mCamDevice;
            if (localCamDevice != null) {
                // With no client preview state callback registered, the event is dropped without
                // any log.
                Optional.ofNullable(mMakerCallbackManager.getPreviewStateCallback())
                        .ifPresent(callback -> callback.onPreviewRequestApplied(sequenceId, localCamDevice));
            }
        }

        @Override
        public void onPreviewRequestError(CaptureFailure failure) {
            // The warning is suppressed for intentional request errors, but the client callback
            // still receives them.
            if (!isIntentionalRequestError()) {
                CLog.w(PHOTO_BASE_TAG, "onPreviewRequestError - sequenceId " + failure.getSequenceId());
            }

            // The same single read of the field as in onPreviewRequestApplied keeps the null check
            // and the callback consistent.
            CamDevice localCamDevice = mCamDevice;
            if (localCamDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getPreviewStateCallback())
                        .ifPresent(callback -> callback.onPreviewRequestError(failure.getSequenceId(),
                                localCamDevice));
            }
        }

        @Override
        public void onPreviewRequestRemoved(int sequenceId) {
            CLog.v(PHOTO_BASE_TAG, "onPreviewRequestRemoved - sequenceId " + sequenceId);

            // The same single read as above guards the removed event.
            CamDevice localCamDevice = mCamDevice;
            if (localCamDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getPreviewStateCallback()).ifPresent(
                        callback -> callback.onPreviewRequestRemoved(sequenceId, localCamDevice));
            }
        }
    };
    /**
     * The super constructor and the field initializers, including the tag and the repeating mode
     * manager, run before the context null check. A null context is therefore rejected only after
     * MakerBase has already received it.
     */
    protected PhotoMakerBase(Handler eventHandler, Context context) {
        super(eventHandler, context);
        ConditionChecker.checkNotNull(context, "context");
    }

    /**
     * Maker index 25 counts as bokeh-capable regardless of the capability flags.
     */
    private boolean checkIfBokehAvailable(CamCapability camCapability) {
        // Any one of the three bokeh capability flags, or a matching maker index, is enough; the
        // maker index test uses Objects.equals.
        return camCapability.getSamsungFeatureBokehAvailable() ||
                camCapability.getSamsungFeatureBokehSpecialEffectAvailable() ||
                Objects.equals(getMakerIndex(), MAKER_INDEX_SINGLE_BOKEH) ||
                camCapability.getSamsungFeatureVideoBokehAvailable();
    }

    /**
     * Attaches a main preview surface after connect, for a configuration that gave only the
     * preview size. The device must accept the surface before the maker stores it.
     */
    @Override
    public synchronized void addMainPreviewSurface(Surface mainPreviewSurface) throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "addMainPreviewSurface - %s", mainPreviewSurface);
        ConditionChecker.checkNotNull(mainPreviewSurface, "mainPreviewSurface");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        Size mainPreviewSurfaceSize;
        try {
            mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(mainPreviewSurface);
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail", e);
        }

        // The surface must match the size stored at connect time exactly. Example: a connect with
        // size 1920x1080 followed by a 1280x720 surface throws IllegalArgumentException before the
        // device is touched.
        if (!Objects.equals(getMainPreviewSurfaceSize(), mainPreviewSurfaceSize)) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "mainPreviewSurfaceSize %s is not equal with previous size %s " +
                                          "getting in connectCamDevice",
                                  mainPreviewSurfaceSize, getMainPreviewSurfaceSize()));
        }

        try {
            mCamDevice.addMainPreviewSurface(mainPreviewSurface);
        } catch (CamDeviceException e) {
            // A device ILLEGAL_ARGUMENT error is reported as IllegalArgumentException; any other
            // device error becomes InvalidOperationException.
            if (e.getType() == CamDeviceException.Type.ILLEGAL_ARGUMENT) {
                throw new IllegalArgumentException("mainPreviewSurface is invalid - " + e);
            } else {
                throw new InvalidOperationException("addMainPreviewSurface fail", e);
            }
        }
        // The surface is stored and its repeating key enabled only after the device has accepted
        // it.
        setMainPreviewSurface(mainPreviewSurface);

        // Only the key is enabled. The return value is ignored and preview is not restarted here,
        // so the new count takes effect at the next startPreviewRepeating.
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, true);
    }

    /**
     * Null checks only: the device, the configuration and its parameters. Subclasses can override
     * it with stricter checks, and connectCamDevice calls it first.
     */
    protected void checkValidConnection(CamDevice camDevice, DeviceConfiguration deviceConfiguration) {
        CLog.v(TAG, "checkValidConnection");

        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
    }

    /**
     * Checks every configured surface and callback size against the capability tables. Surfaces
     * whose buffer queue is abandoned are rejected with IllegalArgumentException. All failures are
     * unchecked and are thrown out of the lambdas before any maker state changes.
     */
    protected final void checkAvailableDeviceConfiguration(CamDevice camDevice,
                                                           DeviceConfiguration deviceConfiguration) {
        CLog.v(PHOTO_BASE_TAG, "checkAvailableDeviceConfiguration");

        // The capability of the new device is used, not that of mCamDevice, which may still point
        // at a previous device.
        final CamCapability camCapability = camDevice.getCamCapability();
        final Integer streamType;
        // A stream type filters the size tables only when sensor crop is available without dynamic
        // FOV. In every other case, lookups use null.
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
                previewSurfaceSize = NativeUtils.getSurfaceSize(previewSurface);
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("getSurfaceSize for previewSurface fail - " + e);
            }
            // Membership relies on Size equality. A 1920x1080 surface passes only if that exact
            // size is in the preview table for the chosen stream type.
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamType).contains(previewSurfaceSize)) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "previewSize(%s) is not available", previewSurfaceSize));
            }
        });
        // Preview surface size
        Optional.ofNullable(deviceConfiguration.getMainPreviewSurfaceSize()).ifPresent(previewSurfaceSize -> {
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamType).contains(previewSurfaceSize)) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "previewSize(%s) is not available", previewSurfaceSize));
            }
        });
        // The extra surface gets the same preview-size check, against the same table.
        Optional.ofNullable(deviceConfiguration.getPreviewExtraSurface()).ifPresent(previewExtraSurface -> {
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
            // The main preview callback size must also be a valid preview size, not a picture
            // size.
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamType).contains(
                    cbImgSizeConfig.getSize())) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "mainPreviewCbImgSize(%s) is not available",
                                      cbImgSizeConfig.getSize()));
            }
        });
        // SubPreview image callback
        Optional.ofNullable(deviceConfiguration.getSubPreviewCbImgSizeConfig()).ifPresent(cbImgSizeConfig -> {
            // The sub preview callback size is checked against the preview table just like the
            // main one.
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
                    // A picture size is checked only when a size is given and at least one image
                    // format for that slot is non-zero.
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
                    // Same rule as the first slot. Example: with both second formats at 0, any
                    // second size is accepted unchecked.
                    if (mSecondCompPicCbImageFormat != 0 || mSecondUnCompPicCbImageFormat != 0) {
                        if (!camCapability.getSamsungScalerAvailableJpegPictureSizes(streamType).contains(
                                cbImgSizeConfig.getSize())) {
                            throw new IllegalArgumentException(
                                    String.format(Locale.UK, "secondPicCbImgSize(%s) is not available",
                                                  cbImgSizeConfig.getSize()));
                        }
                    }
                });

        // The third slot repeats the rule with its own two formats.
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
     * An explicit preview size takes precedence over the surface's own size. With neither, the
     * size stays null; a surface-less configuration relies on addMainPreviewSurface later.
     */
    protected void prepareSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        // Example: a size of 1280x720 given together with a 1920x1080 surface stores 1280x720, and
        // the surface's own size is not read.
        Size mainPreviewSurfaceSize = null;
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail ", e);
            }
        }

        DeviceConfiguration.Parameters.SensorFlipMode flipMode = deviceConfiguration.getParameters().getSensorFlipMode();
        // The surface returned by createPrivatePreviewSurface is stored, but the size above still
        // comes from the app's surface or the explicit size. A maker that puts its own surface in
        // front must keep that size.
        setMainPreviewSurface(createPrivatePreviewSurface(deviceConfiguration.getMainPreviewSurface(),
                mCamDevice.getCamCapability(), flipMode == null ? 0 : flipMode.getValue()));

        // Usage type 1 sets option bit 0x400, any other type clears it
        if (SurfaceData.SURFACE_USAGE_TYPE_DUMMY == deviceConfiguration.getMainPreviewSurfaceUsageType()) {
            mMainPreviewSurfaceOption |= CamDevice.STREAM_OPTION_DUMMY;
        } else {
            mMainPreviewSurfaceOption &= ~CamDevice.STREAM_OPTION_DUMMY;
        }

        setMainPreviewSurfaceSize(mainPreviewSurfaceSize);

        // The extra surface is stored as given. Its size is only checked in
        // checkAvailableDeviceConfiguration.
        setPreviewExtraSurface(deviceConfiguration.getPreviewExtraSurface());
    }

    /**
     * Must run after prepareSurfaceConfig, because both fallbacks read the main preview surface
     * size stored there.
     */
    protected void preparePreviewCbConfig(DeviceConfiguration deviceConfiguration) {
        // Callback - PreviewCallback
        PreviewCbImgSizeConfig mainPreviewCbImgSizeConfig;
        if ((mainPreviewCbImgSizeConfig = deviceConfiguration.getMainPreviewCbImgSizeConfig()) != null) {
            mMainPreviewCbSize = mainPreviewCbImgSizeConfig.getSize();
        } else {
            // Without an explicit callback size, both preview callbacks use the main preview
            // surface size, which may be null.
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
     * When both first formats are 0, mFirstCompPicCbImgSizeConfig keeps its earlier value. That
     * value is what prepareThumbnailCbConfig, onConfigured and createFirstPicCbConfig then read.
     */
    protected void prepareFirstPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        // Callback - PictureCallback - first
        if (mFirstCompPicCbImageFormat != 0 || mFirstUnCompPicCbImageFormat != 0) {
            mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();
        }
    }

    protected void prepareSecondPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        // Callback - PictureCallback - second
        if (mSecondCompPicCbImageFormat != 0 || mSecondUnCompPicCbImageFormat != 0) {
            mSecondCompPicCbImgSizeConfig = deviceConfiguration.getSecondPicCbImgSizeConfig();

            // Base option 2; a physical id, if given, goes into the bits from 16 upwards
            mSecondCompPicCbOption = CamDevice.STREAM_OPTION_PICTURE;
            // Example: a physical id of "2" gives STREAM_OPTION_PICTURE | (2 <<
            // STREAM_OPTION_PHYSICAL_ID_BIT_SHIFT_CNT). A non-numeric id makes Integer.parseInt
            // throw NumberFormatException out of connectCamDevice.
            Optional.ofNullable(mSecondCompPicCbImgSizeConfig)
                    .filter(picCbImgSizeConfig -> picCbImgSizeConfig.getPhysicalId() != null)
                    .ifPresent(picCbImgSizeConfig -> mSecondCompPicCbOption =
                            mSecondCompPicCbOption | (Integer.parseInt(picCbImgSizeConfig.getPhysicalId()) << CamDevice.STREAM_OPTION_PHYSICAL_ID_BIT_SHIFT_CNT));
        }

        // The uncompressed option is copied even when neither format is set, taking whatever value
        // the compressed option already held.
        mSecondUnCompPicCbOption = mSecondCompPicCbOption;
    }

    protected void prepareThirdPicCbConfig(DeviceConfiguration deviceConfiguration) {
        // Callback - PictureCallback - third
        if (mThirdCompPicCbImageFormat != 0 || mThirdUnCompPicCbImageFormat != 0) {
            mThirdCompPicCbImgSizeConfig = deviceConfiguration.getThirdPicCbImgSizeConfig();

            // This follows the same encoding as the second picture option: base 2 with the
            // physical id in bits 16 and up.
            mThirdCompPicCbOption = CamDevice.STREAM_OPTION_PICTURE;
            // The physical id is parsed with Integer.parseInt exactly as in the second slot, with
            // the same NumberFormatException on a non-numeric id.
            Optional.ofNullable(mThirdCompPicCbImgSizeConfig)
                .filter(picCbImgSizeConfig -> picCbImgSizeConfig.getPhysicalId() != null)
                .ifPresent(picCbImgSizeConfig -> mThirdCompPicCbOption =
                    mThirdCompPicCbOption | (Integer.parseInt(picCbImgSizeConfig.getPhysicalId()) << CamDevice.STREAM_OPTION_PHYSICAL_ID_BIT_SHIFT_CNT));
        }

        // The uncompressed option is copied even when neither format is set, taking whatever value
        // the compressed option already held.
        mThirdUnCompPicCbOption = mThirdCompPicCbOption;
    }

    /**
     * Bundles the stored main preview surface with its option, size and source; the two recorder
     * surfaces with their options; and the extra surface with the HAL-update flag. It reads fields
     * set by the prepare steps, so it must run after them.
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
     * Photo makers always offer the main and sub preview callback streams; a format of 0 leaves
     * the sub stream out.
     */
    protected SessionConfig.PreviewCbConfigCollector createPreviewCbConfig(CamCapability camCapability) {
        // The callback sizes come from preparePreviewCbConfig, so a surface-less connect without
        // explicit callback sizes passes null sizes here.
        return new SessionConfig.PreviewCbConfigCollector(
                new SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mMainPreviewCbSize, mMainPreviewCbOption),
                new SessionConfig.ImageCbConfig(mSubPreviewCbImageFormat, mSubPreviewCbSize, mSubPreviewCbOption));
    }

    /**
     * Compressed and uncompressed outputs share the size of the compressed config. Both sizes are
     * null when it is unset.
     */
    protected SessionConfig.PicCbConfigCollector createFirstPicCbConfig() {
        // Both image configs take their size from mFirstCompPicCbImgSizeConfig, while format and
        // option stay separate per output.
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat,
                        (mFirstCompPicCbImgSizeConfig != null ? mFirstCompPicCbImgSizeConfig.getSize() : null),
                        mFirstCompPicCbOption),
                new SessionConfig.ImageCbConfig(mFirstUnCompPicCbImageFormat,
                        (mFirstCompPicCbImgSizeConfig != null ? mFirstCompPicCbImgSizeConfig.getSize() : null),
                        mFirstUnCompPicCbOption), null);
    }

    /**
     * Same layout as the first slot. The options come from prepareSecondPicCbConfig, where the
     * uncompressed option is a copy of the compressed one.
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
     * Same layout for the third slot, with options from prepareThirdPicCbConfig.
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
     * The thumbnail stream goes with the first compressed picture: a thumbnail of the JPEG
     * thumbnail size nearest in ratio to the picture. Null when the maker takes no picture.
     */
    protected SessionConfig.ImageCbConfig createThumbnailCbConfig() {
        // Both the picture config and the computed thumbnail size are needed. A picture whose
        // ratio matches no thumbnail size therefore gets no thumbnail stream.
        if (mFirstCompPicCbImgSizeConfig == null || mThumbnailCbImageSize == null) {
            return null;
        }
        return new SessionConfig.ImageCbConfig(mThumbnailCbImageFormat, mThumbnailCbImageSize, mThumbnailCbOption);
    }

    /**
     * The thumbnail size nearest in ratio to the first compressed picture.
     */
    protected void prepareThumbnailCbConfig(CamCapability camCapability) {
        mThumbnailCbImageSize = mFirstCompPicCbImgSizeConfig == null ? null : ImageUtils.getNearestSizeInRatio(
                mFirstCompPicCbImgSizeConfig.getSize(), camCapability.getJpegAvailableThumbnailSizes());
    }

    /**
     * Makers that use depth set the depth formats and sizes here.
     */
    protected void prepareDepthCbConfig(CamCapability camCapability) {
    }

    /**
     * Depth streams for the formats and sizes a maker has set; none by default.
     */
    protected SessionConfig.DepthCbConfigCollector createDepthCbConfig() {
        // Example: a preview depth format set without a size gives no preview depth stream. With
        // both depth slots empty the whole collector is null rather than an empty collector.
        SessionConfig.ImageCbConfig previewDepth = (mPreviewDepthCbImageFormat != 0 && mPreviewDepthCbImageSize != null)
                ? new SessionConfig.ImageCbConfig(mPreviewDepthCbImageFormat, mPreviewDepthCbImageSize, mPreviewDepthCbOption) : null;
        SessionConfig.ImageCbConfig pictureDepth = (mPictureDepthCbImageFormat != 0 && mPictureDepthCbImageSize != null)
                ? new SessionConfig.ImageCbConfig(mPictureDepthCbImageFormat, mPictureDepthCbImageSize, mPictureDepthCbOption) : null;
        return (previewDepth == null && pictureDepth == null) ? null
                : new SessionConfig.DepthCbConfigCollector(previewDepth, pictureDepth);
    }

    /**
     * The surface the camera streams preview to; a maker may put its own surface in front of the
     * app's one. The app's surface is used as it is by default.
     */
    protected Surface createPrivatePreviewSurface(Surface previewSurface, CamCapability camCapability, int flipMode) {
        return previewSurface;
    }

    protected SessionConfig.BuilderConfig createBuilderConfig() {
        // The three builder maps are passed as references. In this class,
        // createMakerRequestBuilder fills only the preview and picture maps.
        return new SessionConfig.BuilderConfig(mPreviewRequestBuilderMap, mPictureRequestBuilderMap,
                                               mRecordRequestBuilderMap);
    }

    /**
     * Each key follows what exists right now. Example: a null main preview callback with a set
     * surface enables only the preview surface key.
     */
    protected void setRepeatingKey(CamCapability camCapability) {
        // Setting repeating keys
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                                                 mMainPreviewCallback != null);
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE,
                                                 getMainPreviewSurface() != null);
        // The extra surface key is touched only when the HAL updates the preview. Otherwise it
        // keeps its state, which is the reset state after releaseMaker.
        if (mPreviewUpdateByHal) {
            mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_EXTRA_SURFACE,
                                                     getPreviewExtraSurface() != null);
        }
    }

    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
                                              MakerInterface.StateCallback callback,
                                              Handler handler) throws CamAccessException {
        CLog.i(PHOTO_BASE_TAG, "[CAMFWKPI] connectCamDevice E - %s, %s, %s", camDevice, deviceConfiguration,
               Integer.toHexString(System.identityHashCode(callback)));

        // Check argument / sessionState
        checkValidConnection(camDevice, deviceConfiguration);

        ConditionChecker.checkNotNull(callback, "callback");

        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // Reconnecting the same CamDevice moves to RECONNECTING and releases the previous maker
        // state. A different device moves to CONNECTING.
        boolean sameCamDevice = camDevice.equals(mCamDevice);
        // The transition is checked before any field is changed, so a rejected connect leaves the
        // maker untouched.
        getCamDeviceSessionState().checkTransitState(
                sameCamDevice ? MakerUtils.CamDeviceSessionState.RECONNECTING :
                        MakerUtils.CamDeviceSessionState.CONNECTING);

        // Set stateCallback & eventHandler
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(callback,
                                                                                   Optional.ofNullable(handler).orElse(getEventHandler()));

        // The capability is taken from the argument, because the prepare calls below receive it
        // before or while mCamDevice is switched.
        CamCapability camCapability = camDevice.getCamCapability();

        // mCamDevice must be assigned before the prepare steps and createMakerRequestBuilder,
        // because they read its capability and id.
        mCamDevice = camDevice;

        // Prepare surface, callback and picture configs
        prepareSurfaceConfig(deviceConfiguration);

        // preparePreviewCbConfig falls back to the main preview surface size, so it must follow
        // prepareSurfaceConfig.
        preparePreviewCbConfig(deviceConfiguration);

        prepareFirstPicCbConfig(camCapability, deviceConfiguration);

        prepareSecondPicCbConfig(camCapability, deviceConfiguration);

        prepareThirdPicCbConfig(deviceConfiguration);

        // prepareThumbnailCbConfig reads mFirstCompPicCbImgSizeConfig, so it must follow
        // prepareFirstPicCbConfig.
        prepareThumbnailCbConfig(camCapability);

        // This subclass hook sets the depth formats and sizes before createDepthCbConfig reads
        // them below.
        prepareDepthCbConfig(camCapability);

        // The usage type and the encode format are stored before the builders are created, so both
        // are set by the time the session is requested.
        mDeviceUsageType = deviceConfiguration.getDeviceUsageType();
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();

        // The builders are created from the new device. setSessionKeys then gets the device's
        // available session key names together with the requested session keys.
        createMakerRequestBuilder();
        setSessionKeys(camCapability.getAvailableSamsungSessionKeyNames(),
                       deviceConfiguration.getParameters().getSessionKeys());

        // On reconnect, processes are disabled and maker state is released after the new builders
        // exist but before the new initialization thread starts. releaseMaker resets the repeating
        // modes, which setRepeatingKey restores after the session is created.
        if (sameCamDevice) {
            // re-connect case
            enableProcesses(false);
            TraceWrapper.traceBegin(PHOTO_BASE_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // Initialization starts before the session is requested, so it overlaps session creation.
        // Each session callback and both failure paths below join it first.
        startInitializeMakerThread();

        // call CamDevice createCaptureSession
        try {
            CLog.i(TAG, "[CAMFWKPI] createCaptureSession E");
            // Every create call reads fields filled by the prepare steps above. The thumbnail and
            // depth configs may be null.
            camDevice.createCaptureSession(new SessionConfig.Builder(createSurfaceConfig(deviceConfiguration),
                                                                     createBuilderConfig(),
                                                                     buildCameraParameter(deviceConfiguration.getParameters()),
                                                                     mCamDeviceSessionStateCallback)
                                                   .setPreviewCbConfigs(createPreviewCbConfig(camCapability))
                                                   .setFirstPicCbConfigs(createFirstPicCbConfig())
                                                   .setSecondPicCbConfigs(createSecondPicCbConfig())
                                                    .setThirdPicCbConfigs(createThirdPicCbConfig())
                                                   .setDepthCbConfigs(createDepthCbConfig())
                                                   .setThumbnailCbConfig(createThumbnailCbConfig())
                                                   .build());
            CLog.i(TAG, "[CAMFWKPI] createCaptureSession X");
        } catch (CamDeviceException e) {
            // On failure, the initialization thread is joined before releasing, so releaseMaker
            // does not run while initializeMaker is still running. The session state is left
            // unchanged.
            joinInitializeMakerThread();

            releaseMaker();

            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();

            releaseMaker();

            // The CamAccessException is rethrown as it is, so the caller keeps its reason code.
            throw e;
        }

        // Repeating keys are set from the surfaces and callbacks that actually exist. This must
        // come after releaseMaker has reset the manager.
        setRepeatingKey(camCapability);

        // CONNECTING or RECONNECTING is recorded only after createCaptureSession has returned.
        // CONNECTED is set later by onConfigured.
        setCamDeviceSessionState(sameCamDevice ? MakerUtils.CamDeviceSessionState.RECONNECTING :
                                         MakerUtils.CamDeviceSessionState.CONNECTING);

        CLog.i(TAG, "[CAMFWKPI] connectCamDevice X");
    }

    /**
     * Only asks the device to close the session. This method releases no maker state itself; the
     * release is done in the session state callbacks.
     */
    @Override
    public synchronized void disconnectCamDevice() {
        CLog.i(PHOTO_BASE_TAG, "disconnectCamDevice");
        // The transition is checked before the close call, and DISCONNECTING is set only after the
        // close succeeds, so a failed close leaves the state unchanged.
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
        // Dumps the cached preview result without waiting for a new frame.
        DebugUtils.dumpCaptureResult(mLatestRepeatingCaptureResult.getNow());
    }

    @Override
    public CaptureResult getLatestRepeatingCaptureResult() {
        // Returns the total result cached by onPreviewCaptureResult, without blocking.
        return mLatestRepeatingCaptureResult.getNow();
    }

    @Override
    public PicCbImgSizeConfig getFirstPicCbImgSizeConfig() {
        // Only the compressed config is kept per slot; it also supplies the size of the
        // uncompressed output.
        return mFirstCompPicCbImgSizeConfig;
    }


    @Override
    public PicCbImgSizeConfig getSecondPicCbImgSizeConfig() {
        return mSecondCompPicCbImgSizeConfig;
    }

    @Override
    public synchronized <T> T getPublicSetting(CaptureRequest.Key<T> key) {
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CaptureRequest.Builder builder = null;
        // The setting is read from the first preview builder whose key is the current device id, in
        // map iteration order. Returns null when no such builder exists.
        for (Map.Entry<Pair<String, Set<String>>, CaptureRequest.Builder> entry : mPreviewRequestBuilderMap.entrySet()) {
            // The map key pairs a device id with a set of strings. Only the id is compared here;
            // the set is ignored.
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

    @Override
    public synchronized int restartPreviewRepeating() throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "restartPreviewRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        try {
            // The device's return value is passed back unchanged.
            return mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("restartPreviewRepeating fail", e);
        }
    }

    /**
     * The handler falls back to the maker's event handler when null. This method is not
     * synchronized, and the picture callbacks read the field directly.
     */
    @Override
    public void setPictureCallback(MakerInterface.PictureCallback callback, Handler handler) {
        CLog.v(PHOTO_BASE_TAG, "setPictureCallback " + callback);

        mPictureCallback = CallbackForwarder.PictureCallbackForwarder.newInstance(callback,
                                                                                  Optional.ofNullable(handler)
                                                                                          .orElse(getEventHandler()));
    }

    @Override
    public void setRawPictureCallback(MakerInterface.RawPictureCallback callback, Handler handler) {
        CLog.v(PHOTO_BASE_TAG, "setRawPictureCallback " + callback);

        // Like the other picture callback setters, this is not synchronized, and the handler falls
        // back to the maker's event handler.
        mRawPictureCallback = CallbackForwarder.RawPictureCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(getEventHandler()));
    }

    @Override
    public void setThumbnailCallback(MakerInterface.ThumbnailCallback callback, Handler handler) {
        CLog.v(PHOTO_BASE_TAG, "setThumbnailCallback " + callback);

        mThumbnailCallback = CallbackForwarder.ThumbnailCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(getEventHandler()));
    }

    /**
     * Hands the thumbnail embedded in a JPEG picture to the thumbnail callback.
     */
    protected void sendJpegThumbnail(ImageBuffer jpegData) {
        // Nothing is parsed unless a thumbnail callback is set and a picture buffer was given.
        if (mThumbnailCallback == null || jpegData == null) {
            return;
        }
        // Copies up to the limit through a duplicate, so the caller's buffer position is left
        // untouched. Rewinding the duplicate makes the copy start at index 0 even if jpegData has
        // already been partly read.
        byte[] jpeg = new byte[jpegData.limit()];
        ImageBuffer view = jpegData.duplicate();
        view.rewind();
        view.get(jpeg);
        try {
            // ExifInterface reads the EXIF data from the copied bytes. getThumbnail returns null
            // when no thumbnail is embedded, and then nothing is sent.
            byte[] thumbnail = new ExifInterface(new ByteArrayInputStream(jpeg)).getThumbnail();
            if (thumbnail != null) {
                // Decoding only gives the reported dimensions. If the bytes cannot be decoded, the
                // size is passed as null and the thumbnail bytes are still sent.
                Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(PHOTO_BASE_TAG, mThumbnailCallback,
                        ByteBuffer.wrap(thumbnail), ImageFormat.JPEG,
                        bitmap == null ? null : new Size(bitmap.getWidth(), bitmap.getHeight()), mCamDevice);
            }
        } catch (IOException e) {
            CLog.w(PHOTO_BASE_TAG, "sendJpegThumbnail - " + e);
        }
    }

    /**
     * Switches between the camera streaming to the main preview surface and the maker producing
     * the frames there itself (producePreviewFrame).
     */
    protected void enableProducePreviewFrame(boolean enable) {
        CLog.i(PHOTO_BASE_TAG, "enableProducePreviewFrame - " + enable);
        // The flag changes first, so producePreviewFrame starts or stops writing even when the key
        // below cannot be applied.
        mProducePreviewFrame = enable;
        // With no device or no main preview surface, only the flag changes and the repeating keys
        // are left as they are.
        if (mCamDevice != null && getMainPreviewSurface() != null) {
            try {
                // Producing frames turns the camera's preview surface key off, and stopping turns
                // it back on. The change restarts preview repeating only if it is running.
                applyRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, !enable);
            } catch (CamAccessException e) {
                // The checked exception is wrapped, because this method declares none.
                throw new InvalidOperationException("enableProducePreviewFrame fail", e);
            }
        }
    }

    /**
     * Writes a processed preview frame to the main preview surface while producing is enabled.
     */
    protected void producePreviewFrame(Image image) {
        // Frames are dropped silently while producing is off or while no main preview surface is
        // set.
        if (mProducePreviewFrame && image != null && getMainPreviewSurface() != null) {
            mPreviewImageWriter = queueFrame(mPreviewImageWriter, getMainPreviewSurface(), image);
        }
    }

    /**
     * Writes a preview frame to the preview extra surface when the HAL does not update it.
     */
    protected void produceExtraPreviewFrame(Image image) {
        // The extra surface is only written by the maker when the HAL does not update it.
        if (!mPreviewUpdateByHal && image != null && getPreviewExtraSurface() != null) {
            mPreviewExtraImageWriter = queueFrame(mPreviewExtraImageWriter, getPreviewExtraSurface(), image);
        }
    }

    /**
     * Returns the writer to keep, creating one on the first call. On a runtime failure the error
     * is logged and the writer is still returned, so a newly created writer is not lost.
     */
    private ImageWriter queueFrame(ImageWriter writer, Surface surface, Image image) {
        try {
            if (writer == null) {
                // The writer holds at most 2 images and takes its format from the first frame it
                // receives.
                writer = ImageWriter.newInstance(surface, 2, image.getFormat());
            }
            Image output = writer.dequeueInputImage();
            Image.Plane[] src = image.getPlanes();
            Image.Plane[] dst = output.getPlanes();
            // Planes are copied in pairs up to the shorter plane count. Example: 3 source planes
            // and 2 destination planes copy only planes 0 and 1.
            for (int i = 0; i < Math.min(src.length, dst.length); i++) {
                ByteBuffer from = src[i].getBuffer().duplicate();
                ByteBuffer to = dst[i].getBuffer();
                from.rewind();
                to.rewind();
                // Each copy is capped by the room left in the destination. Example: a 1000-byte
                // source plane and 800 bytes of room copy 800 bytes, so put never overflows.
                from.limit(Math.min(from.capacity(), to.remaining()));
                to.put(from);
            }
            // The source timestamp is kept, so the frame carries its capture time on the output
            // surface.
            output.setTimestamp(image.getTimestamp());
            writer.queueInputImage(output);
        } catch (RuntimeException e) {
            CLog.e(PHOTO_BASE_TAG, "produce frame fail - " + e);
        }
        return writer;
    }

    @Override
    public synchronized int setPrivateCommand(MakerPrivateCommand privateCommand) {
        CLog.v(PHOTO_BASE_TAG, "setPrivateCommand - %s", privateCommand);
        ConditionChecker.checkNotNull(privateCommand, "privateCommand");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // After the null and state checks, the command goes straight to the internal handler and
        // its result is returned.
        return setPrivateCommandInternal(privateCommand);
    }

    @Override
    public synchronized <T> void setTrigger(CaptureRequest.Key<T> key, T value) throws CamAccessException {
        ConditionChecker.checkNotNull(key, "CaptureRequest key");
        CLog.v(PHOTO_BASE_TAG, "setTrigger - %s : %s", key, StringUtils.deepToString(value));

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        try {
            // A device error comes back as InvalidOperationException, while CamAccessException
            // passes through unchanged.
            mCamDevice.setTrigger(key, value);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setTrigger fail", e);
        }
    }

    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "[CAMFWKPI] startPreviewRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // The preview buffer forwarder is prepared before the request starts, so buffers exist for
        // the first preview callbacks.
        preparePreviewBufferCallbackForwarder();

        // getPublicSetting is synchronized on the same instance; the monitor is reentrant, so this
        // nested call does not block.
        Range<Integer> fps = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);
        // If no AE target FPS range is set, 30 fps is assumed. Only the upper bound sets the
        // repeating counts; for example, a range of [15, 60] gives 60.
        fps = Optional.ofNullable(fps).orElse(new Range<>(30, 30));
        mRepeatingModeManager.calculateRepeatingCount(fps.getUpper());

        try {
            // Each stream's count is read from the manager after calculateRepeatingCount. Results
            // of this request reach mCamDevicePreviewStateCallback.
            return mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK))
                    .setSubPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK))
                    .setMainPreviewRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                    .setPreviewExtraRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.PREVIEW_EXTRA_SURFACE))
                    .setPreviewDepthRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.PREVIEW_DEPTH))
                    .setArCoreRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.PREVIEW_AR_CORE))
                    .build(), mCamDevicePreviewStateCallback);
        } catch (CamDeviceException e) {
            CLog.e(PHOTO_BASE_TAG, "startPreviewRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startPreviewRepeating fail", e);
        }
    }

    /**
     * The buffer size comes from mMainPreviewCbSize, so preparePreviewCbConfig must have run
     * first. An IllegalArgumentException from preparation becomes InvalidOperationException.
     */
    protected synchronized void preparePreviewBufferCallbackForwarder() {
        // Both forwarders are sized by getPaddedNV21BufferSize of their callback size, and both
        // use the same concurrency limit and mode.
        try {
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewCbSize),
                    PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
            prepareBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mSubPreviewCbSize),
                    PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }
    }

    @Override
    public synchronized void stopRepeating() throws CamAccessException {
        CLog.i(PHOTO_BASE_TAG, "stopRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        try {
            mCamDevice.stopRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopRepeating fail", e);
        }
    }

    /**
     * Example: if the first key returns false and the second returns true, the OR is true and
     * preview restarts once. Returns the restart's value, or -1 when nothing restarted.
     */
    @SafeVarargs
    protected final int applyMultiRepeatingKey(Pair<MakerRepeatingModeManager.RepeatingKey, Boolean>... repeatingKeys)
            throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "applyMultiRepeatingKey");

        boolean shouldChangeRepeatingCount = false;
        for (Pair<MakerRepeatingModeManager.RepeatingKey, Boolean> repeatingKey : repeatingKeys) {
            CLog.v(PHOTO_BASE_TAG, "applyMultiRepeatingKey - %s, enable %b", repeatingKey.first,
                    repeatingKey.second);
            // Changes are OR-ed across all keys, so every key is applied before at most one
            // restart of the repeating request.
            shouldChangeRepeatingCount |=
                    mRepeatingModeManager.enableRepeatingKey(repeatingKey.first, repeatingKey.second);
        }

        // Restart the running repeating request: 1 is preview
        if (shouldChangeRepeatingCount) {
            // The running repeating request is restarted with the new counts. For any other
            // repeating state nothing is restarted and -1 is returned.
            switch (mCamDevice.getRepeatingState().getId()) {
                case 1:
                    return startPreviewRepeating();
            }
        }

        return -1;
    }

    protected int setExtraSurfaceUpdateRate(PublicMetadata.FrameRate frameRate) {
        // Without an extra surface there is nothing to rate-limit, so this fails before touching
        // the repeating modes.
        if (getPreviewExtraSurface() == null) {
            throw new UnsupportedOperationException(
                    "mPreviewExtraSurface is null, so can't adjust EXTRA_SURFACE_UPDATING_RATE");
        }

        try {
            // The rate is applied together with enabling the key. A failure to restart becomes
            // InvalidOperationException, since this method declares no checked exception.
            return applyRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_EXTRA_SURFACE, frameRate, true);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
    }

    protected final int applyRepeatingKey(MakerRepeatingModeManager.RepeatingKey repeatingKey,
                                          PublicMetadata.FrameRate frameRate, boolean enable)
            throws CamAccessException {
        CLog.v(TAG, "applyRepeatingKey - %s, frameRate %s, enable %b", repeatingKey, frameRate, enable);

        // The current maximum repeating frame rate is backed up before the key changes.
        mRepeatingModeManager.backUpCurMaxRepeatingFrameRate(repeatingKey);

        // A restart happens only when the manager reports that enabling the key changed something.
        if (mRepeatingModeManager.enableRepeatingKey(repeatingKey, frameRate, enable)) {
            switch (mCamDevice.getRepeatingState().getId()) {
                case 1:
                    return startPreviewRepeating();
            }
        }

        return -1;
    }

    /**
     * Same flow as the frame-rate overload, without a rate; the backup comes before the key
     * change.
     */
    protected final int applyRepeatingKey(MakerRepeatingModeManager.RepeatingKey repeatingKey, boolean enable)
            throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "applyRepeatingKey - %s, enable %b", repeatingKey, enable);

        mRepeatingModeManager.backUpCurMaxRepeatingFrameRate(repeatingKey);

        if (mRepeatingModeManager.enableRepeatingKey(repeatingKey, enable)) {
            switch (mCamDevice.getRepeatingState().getId()) {
                case 1:
                    return startPreviewRepeating();
            }
        }

        return -1;
    }

    protected final <T> int applyPrivateKey(MakerPrivateKey<T> privateKey, boolean condition)
            throws CamAccessException {
        CLog.i(PHOTO_BASE_TAG, "applyPrivateSetting - privateKey: %s", privateKey.getName());

        // privateKey is used only for logging. The condition alone decides whether the running
        // repeating request is restarted.
        if (condition) {
            switch (mCamDevice.getRepeatingState().getId()) {
                case 1:
                    return startPreviewRepeating();
            }
        }

        return -1;
    }
    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // With no device, only a log entry is written and the builder maps keep their previous
        // contents.
        if (mCamDevice != null) {
            // Only preview and picture builders are created from the device in this class; the
            // record builder map is left to makers that fill it.
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 1, null);
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 3, null);
        } else {
            CLog.e(PHOTO_BASE_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    protected CamDevice.PreviewStateCallback getCamDevicePreviewStateCallback() {
        return mCamDevicePreviewStateCallback;
    }

    /**
     * The main preview callback setter can be called both before and after the session is
     * CONNECTED.
     */
    @Override
    public synchronized int setMainPreviewCallback(MakerInterface.PreviewCallback mainPreviewCallback,
                                                   Handler eventHandler)
            throws CamAccessException {
        CLog.i(PHOTO_BASE_TAG, "setMainPreviewCallback(%s)",
               Integer.toHexString(System.identityHashCode(mainPreviewCallback)));

        // The callback is wrapped twice, for handler dispatch and for buffer forwarding. The
        // handler falls back to the maker's event handler when null.
        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(mainPreviewCallback,
                                                                       Optional.ofNullable(eventHandler)
                                                                               .orElse(getEventHandler())));

        // When connected, the forwarder is prepared and the repeating key is applied, which may
        // restart the running request. Otherwise only the key is recorded, and it takes effect at
        // the next start. Returns -1 in that case.
        if (getCamDeviceSessionState().compareState(MakerUtils.CamDeviceSessionState.CONNECTED)) {
            try {
                // Preparation failure skips the key change, so the repeating mode stays as it was.
                prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                        ImageUtils.getPaddedNV21BufferSize(mMainPreviewCbSize),
                        PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
            } catch (IllegalArgumentException e) {
                CLog.e(PHOTO_BASE_TAG, "setMainPreviewCallback - IllegalArgumentException: " + e.getMessage());
                throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
            }
            // The raw argument, not the wrapped field, decides whether the key is enabled. A null
            // callback disables it and may restart preview.
            return applyRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                                     mainPreviewCallback != null);
        } else {
            mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                                                     mainPreviewCallback != null);
        }
        return -1;
    }

    @Override
    public synchronized int setSubPreviewCallback(MakerInterface.PreviewCallback subPreviewCallback,
                                                  Handler eventHandler) throws CamAccessException {
        CLog.i(PHOTO_BASE_TAG, "setSubPreviewCallback(%s)",
               Integer.toHexString(System.identityHashCode(subPreviewCallback)));

        mSubPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(subPreviewCallback,
                        Optional.ofNullable(eventHandler).orElse(getEventHandler())));

        if (getCamDeviceSessionState().compareState(MakerUtils.CamDeviceSessionState.CONNECTED)) {
            try {
                prepareBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef,
                        ImageUtils.getPaddedNV21BufferSize(mSubPreviewCbSize),
                        PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
            } catch (IllegalArgumentException e) {
                throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
            }
            // A stored sub preview frame rate selects the rate-aware overload of the key change;
            // with none, the plain overload is used.
            return mSubPreviewCbFrameRate == null
                    ? applyRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_SUB_PREVIEW_CALLBACK, subPreviewCallback != null)
                    : applyRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_SUB_PREVIEW_CALLBACK, mSubPreviewCbFrameRate,
                            subPreviewCallback != null);
        } else if (mSubPreviewCbFrameRate == null) {
            // When not CONNECTED, the key is only recorded, with or without the stored rate, and
            // -1 is returned.
            mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_SUB_PREVIEW_CALLBACK,
                    subPreviewCallback != null);
        } else {
            mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_SUB_PREVIEW_CALLBACK,
                    mSubPreviewCbFrameRate, subPreviewCallback != null);
        }
        return -1;
    }

    /**
     * Package-private access to the session callback for code in the same package.
     */
    CamDevice.SessionStateCallback getCamDeviceSessionStateCallback() {
        return mCamDeviceSessionStateCallback;
    }

    /**
     * Empty hooks that only log; subclasses override the ones they need.
     */
    @Override
    protected void onCamDeviceConnectFailed() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceConnectFailed");
    }

    @Override
    protected void onCamDeviceConnected() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceConnected");
    }

    @Override
    protected void onCamDeviceDisconnected() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceDisconnected");
    }

    @Override
    protected void onCamDeviceClosed() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceClosed");
    }

    /**
     * The base initialization only logs. The session callbacks and the failure paths of
     * connectCamDevice wait for the initialization thread before they go on.
     */
    @Override
    protected void initializeMaker() {
        CLog.i(PHOTO_BASE_TAG, "initializeMaker");
    }

    /**
     * Called on connect failure, on reconnect, and from the configure-failed, closed and
     * disconnected callbacks, so it may run more than once per session. Both writers are nulled
     * after closing, which keeps a repeated call harmless.
     */
    @Override
    protected void releaseMaker() {
        CLog.i(PHOTO_BASE_TAG, "releaseMaker");

        // Resetting drops all enabled repeating keys. Callers must set them again, as
        // connectCamDevice does through setRepeatingKey.
        mRepeatingModeManager.reset();

        // Closed under the preview lock, so a frame being produced never stores a closed writer.
        mPreviewProcessLock.lock();
        try {
            if (mPreviewImageWriter != null) {
                mPreviewImageWriter.close();
                mPreviewImageWriter = null;
            }
            if (mPreviewExtraImageWriter != null) {
                mPreviewExtraImageWriter.close();
                mPreviewExtraImageWriter = null;
            }
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    public int getMakerType() {
        // Fixed type value for every photo maker built on this base.
        return 1;
    }



    /**
     * Adds two more repeating keys, both driving the main preview callback mode.
     */
    protected static class PhotoMakerRepeatingModeManager extends MakerRepeatingModeManager {
        /**
         * Each key below has its own id and name, and all of them map to MAIN_PREVIEW_CALLBACK.
         * Enabling any of them through the manager therefore goes into the main preview callback
         * mode, just like the base main preview callback key.
         */
        protected final static RepeatingKey REPEATING_KEY_LIVE_BEAUTY = new RepeatingKey(1,
                "LIVE_BEAUTY",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_PALM_DETECTION = new RepeatingKey(2,
                "PALM_DETECTION",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_SW_FACE_DETECTION = new RepeatingKey(3,
                "SW_FACE_DETECTION",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_RELIGHT_BEAUTY = new RepeatingKey(4,
                "RELIGHT_BEAUTY",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_SCENE_DETECTION = new RepeatingKey(5,
                "SCENE_DETECTION",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_FACE_LANDMARK = new RepeatingKey(6,
                "FACE_LANDMARK",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_HUMAN_TRACKING = new RepeatingKey(7,
                "HUMAN_TRACKING",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_QR_CODE_DETECTION = new RepeatingKey(8,
                "QR_CODE_DETECTION",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_FACE_ALIGNMENT = new RepeatingKey(9,
                "FACE_ALIGNMENT",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_FACE_RECOGNITION = new RepeatingKey(10,
                "FACE_RECOGNITION",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_FACIAL_ATTRIBUTE = new RepeatingKey(11,
                "FACIAL_ATTRIBUTE",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_FOOD_MAKER = new RepeatingKey(12,
                "FOOD_MAKER",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_LABS_CAPTURE_MODE = new RepeatingKey(13,
                "LABS_CAPTURE_MODE",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_COMPOSITION_GUIDE = new RepeatingKey(14,
                "COMPOSITION_GUIDE",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_EVENT_DRIVEN = new RepeatingKey(15,
                "EVENT_DRIVEN",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected final static RepeatingKey REPEATING_KEY_STITCHING_MAKER = new RepeatingKey(16,
                "STITCHING_MAKER",
                RepeatingMode.MAIN_PREVIEW_CALLBACK);

        /**
         * Only forwards the maker tag to the base manager.
         */
        public PhotoMakerRepeatingModeManager(CLog.Tag makerTag) {
            super(makerTag);
        }
    }
}
